// Stand-in for the app's numbers server (every https://…example/mobile/gs/… request of the app):
// an HTTPS server on 127.0.0.1:443 built on the JDK's own com.sun.net.httpserver, answering each
// request from NumbersState. Tests call NumbersServer.start() and read or set the state through
// the static methods below; main() runs it by hand.
//
// Settings (system properties): numbers.keystore (default target/server/keystore.p12, made by
// make-cert.sh, password changeit), numbers.seed (default stubs/server/seed.txt), numbers.port
// (default 443).
package numbersserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class NumbersServer {

	/**
	 * The running server is registered here, in the JVM-wide MBean server, so it is found from
	 * every class loader: Robolectric loads this class again in its sandbox, and a second copy
	 * must neither bind 443 again nor keep a state of its own.
	 */
	private static final String NAME = "numbersserver:type=NumbersServer";

	private static boolean log;

	private NumbersServer() {
	}

	/** Starts the server unless it already runs in this JVM. */
	public static synchronized void start() {
		MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
		ObjectName name = objectName();
		if (beans.isRegistered(name)) return;
		initJdkTls();
		int port = Integer.getInteger("numbers.port", 443);
		try {
			NumbersState state = new NumbersState(file("numbers.seed", "stubs/server/seed.txt", "seed.txt"));
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			ExecutorService threads = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "numbers-server");
				t.setDaemon(true);
				return t;
			});
			server.setExecutor(threads);
			server.createContext("/", exchange -> answer(exchange, state));
			server.start();
			state.onShutdown(() -> {
				server.stop(0);
				threads.shutdown();
			});
			beans.registerMBean(state, name);
		} catch (BindException e) {
			// Someone else holds the port (a server run by hand in another process): use that one.
			System.err.println("numbers server: port " + port + " is taken, using the server already there");
		} catch (Exception e) {
			throw new IllegalStateException("numbers server: cannot start", e);
		}
	}

	/**
	 * The JDK's TLS classes set themselves up once per JVM, at the first handshake, and fail for
	 * good if Robolectric's Conscrypt provider comes first then (it refuses some EC curves the JDK
	 * lists): set them up now, with that provider put aside for the moment.
	 */
	private static void initJdkTls() {
		java.security.Provider[] providers = java.security.Security.getProviders();
		java.security.Security.removeProvider("Conscrypt");
		try {
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(null, null, null);
			tls.createSSLEngine();
		} catch (Exception e) {
			throw new IllegalStateException("numbers server: no TLS", e);
		} finally {
			for (int i = 0; i < providers.length; i++) {
				if (providers[i].getName().equals("Conscrypt")) java.security.Security.insertProviderAt(providers[i], i + 1);
			}
		}
	}

	/** Stops the server started in this JVM, if any. */
	public static synchronized void stop() {
		if (!ManagementFactory.getPlatformMBeanServer().isRegistered(objectName())) return;
		call("shutdown");
		try {
			ManagementFactory.getPlatformMBeanServer().unregisterMBean(objectName());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws Exception {
		log = true;
		start();
		System.out.println("numbers server: listening on https://127.0.0.1:" + Integer.getInteger("numbers.port", 443));
		new CountDownLatch(1).await();
	}

	// ---- state, for tests (see NumbersStateMBean) ----

	@SuppressWarnings("unchecked")
	public static Map<String, String> registration(String regid) { return (Map<String, String>) call("registration", regid); }

	public static String register(String regid, String country, int daysLeft, boolean bought) { return (String) call("register", regid, country, daysLeft, bought); }

	public static Integer daysLeft(String regid) { return (Integer) call("daysLeft", regid); }

	public static void setDaysLeft(String regid, int daysLeft) { call("setDaysLeft", regid, daysLeft); }

	@SuppressWarnings("unchecked")
	public static List<String> spamList(String country) { return (List<String>) call("spamList", country); }

	public static int spamCount(String country, String number) { return (Integer) call("spamCount", country, number); }

	@SuppressWarnings("unchecked")
	public static List<String> tcids(String country) { return (List<String>) call("tcids", country); }

	public static void addTcid(String country, String number) { call("addTcid", country, number); }

	public static int tcidTicks(String country, String number) { return (Integer) call("tcidTicks", country, number); }

	@SuppressWarnings("unchecked")
	public static Map<String, String> backup(String regid) { return (Map<String, String>) call("backup", regid); }

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> reports() { return (List<Map<String, String>>) call("reports"); }

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> orders() { return (List<Map<String, String>>) call("orders"); }

	@SuppressWarnings("unchecked")
	public static List<Map<String, String>> extensions() { return (List<Map<String, String>>) call("extensions"); }

	/** Forgets everything and reads the seed file again. */
	public static void reset() { call("reset"); }

	/** Calls the running server's state, whichever class loader started it. */
	private static Object call(String operation, Object... args) {
		String[] signature = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			signature[i] = args[i] instanceof Integer ? "int" : args[i] instanceof Boolean ? "boolean" : String.class.getName();
		}
		try {
			return ManagementFactory.getPlatformMBeanServer().invoke(objectName(), operation, args, signature);
		} catch (InstanceNotFoundException e) {
			throw new IllegalStateException("numbers server: not started in this JVM (NumbersServer.start())");
		} catch (MBeanException e) {
			throw e.getTargetException() instanceof RuntimeException
					? (RuntimeException) e.getTargetException() : new IllegalStateException(e.getTargetException());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- the requests ----

	private static void answer(HttpExchange exchange, NumbersState state) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String query = exchange.getRequestURI().getRawQuery();
			String body;
			try (InputStream in = exchange.getRequestBody()) {
				body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			// like a PHP server, the query and the form body are read alike (the body wins)
			Map<String, String> p = parse(query);
			p.putAll(parse(body));
			String page = path.startsWith("/mobile/gs/") ? path.substring("/mobile/gs/".length()) : "";
			String reply;
			switch (page) {
				case "getcontacts2.php": reply = state.contacts(p.get("regid"), p.get("country")); break;
				case "get_subscription.php": reply = state.subscription(p.get("regid")); break;
				case "markblocked2.php": reply = state.markBlocked(p.get("country"), numberKeys(p)); break;
				case "marktcid2.php": reply = state.tcidTick(p.get("country"), numberKeys(p)); break;
				case "reportm2.php": reply = state.report(p); break;
				case "backupnums2.php": reply = state.backup(p.get("regid"), p.get("country"), p.get("nums")); break;
				case "restorenums2.php": reply = state.restore(p.get("regid"), p.get("country")); break;
				case "premiumreport2.php": reply = state.premiumOrder(p); break;
				case "google_ipt.php": reply = state.extension(p.get("regid"), p.get("extension"), p.get("country")); break;
				default: reply = null;
			}
			if (reply != null) {
				send(exchange, 200, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
			} else if (page.matches("tcid/[A-Za-z]+-[0-9]+\\.png")) {
				String[] id = page.substring(5, page.length() - 4).split("-");
				byte[] png = state.logo(id[0], id[1]);
				if (png != null) send(exchange, 200, "image/png", png);
				else send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
			if (log) System.out.println(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query)
					+ (body.isEmpty() ? "" : " [" + body + "]") + " -> " + exchange.getResponseCode()
					+ (reply == null ? "" : " \"" + reply + "\""));
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/** The "number=1" pairs of markblocked2.php and marktcid2.php: every key that is not a field. */
	private static List<String> numberKeys(Map<String, String> p) {
		List<String> numbers = new ArrayList<>();
		for (Map.Entry<String, String> e : p.entrySet()) {
			if (!e.getKey().equals("country") && !e.getKey().equals("client") && "1".equals(e.getValue())) numbers.add(e.getKey());
		}
		return numbers;
	}

	/** a=1&b=2 into a map; a value may hold '=' unencoded (only the first '=' of a pair splits). */
	private static Map<String, String> parse(String form) {
		Map<String, String> p = new LinkedHashMap<>();
		if (form == null || form.isEmpty()) return p;
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(decode(key), decode(value));
		}
		return p;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) { // a stray '%': keep it as it came
			return s;
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- set-up ----

	private static SSLContext sslContext() throws Exception {
		Path keystore = file("numbers.keystore", "target/server/keystore.p12", null);
		char[] password = "changeit".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keystore)) {
			keys.load(in, password);
		}
		// the JDK's own provider, whatever a test (Robolectric's Conscrypt) put in front of it
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	/** The file a system property names, else the default under the working folder, else the alternative. */
	private static Path file(String property, String byDefault, String alternative) {
		String named = System.getProperty(property);
		if (named != null) return Paths.get(named);
		Path path = Paths.get(byDefault);
		if (!Files.exists(path) && alternative != null && Files.exists(Paths.get(alternative))) path = Paths.get(alternative);
		if (!Files.exists(path)) throw new IllegalStateException("numbers server: no " + path.toAbsolutePath() + " (set -D" + property + ")");
		return path;
	}

	private static ObjectName objectName() {
		try {
			return new ObjectName(NAME);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
