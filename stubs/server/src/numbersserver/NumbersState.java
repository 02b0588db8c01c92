// Stand-in for the app's numbers server: the state it keeps (registrations, each country's spam
// list, trusted caller IDs, backups, reports, premium orders, extensions) and the answer to each
// request, worked out from that state. Kept in memory, seeded from stubs/server/seed.txt.
package numbersserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class NumbersState implements NumbersStateMBean {

	private static final class Registration {
		String regid, country;
		LocalDate end;     // the trial or subscription runs until (excluding) this day
		boolean bought;    // a bought subscription, not a trial
	}

	private final Path seed;
	private Runnable onShutdown = () -> { };

	private final Map<String, Registration> registrations = new LinkedHashMap<>();
	private final Map<String, Map<String, Integer>> spam = new HashMap<>();   // country → number → reports
	private final Map<String, Set<String>> tcids = new HashMap<>();           // country → trusted IDs
	private final Map<String, Integer> tcidTicks = new HashMap<>();            // "country-number" → ticks
	private final Map<String, Map<String, String>> backups = new HashMap<>(); // regid → country, nums
	private final List<Map<String, String>> reports = new ArrayList<>();
	private final List<Map<String, String>> orders = new ArrayList<>();
	private final List<Map<String, String>> extensions = new ArrayList<>();
	private final Map<String, Integer> extensionDays = new HashMap<>();
	private final Set<String> boughtExtensions = new HashSet<>();           // extensions that are a purchase
	private int trialDays = 30;
	private long lastRegid = 100000;

	NumbersState(Path seed) {
		this.seed = seed;
		reset();
	}

	void onShutdown(Runnable r) {
		onShutdown = r;
	}

	// ---- the requests ----

	/** getcontacts2.php: registers REGID0, otherwise the registration's status and lists. */
	synchronized String contacts(String regid, String country) {
		country = clean(country);
		if ("REGID0".equals(regid)) {
			Registration r = new Registration();
			do { r.regid = "REGID" + (++lastRegid); } while (registrations.containsKey(r.regid));
			// the app sends no country here, so the registration starts as WW and the app asks
			r.country = country.isEmpty() ? "WW" : country;
			r.end = today().plusDays(trialDays);
			registrations.put(r.regid, r);
			return r.regid + ":" + r.country + (r.country.equals("WW") ? "OK" : listAnswer(r.country));
		}
		Registration r = registrations.get(regid);
		if (r == null) return "";
		if (!country.isEmpty()) r.country = country;
		if (daysLeft(r) <= 0) return r.bought ? "SEXPIRED" : "EXPIRED";
		return listAnswer(r.country);
	}

	/** "OK" + ",number=1" for each spam number, then "TCID" + the trusted IDs the same way if any. */
	private String listAnswer(String country) {
		StringBuilder answer = new StringBuilder("OK");
		for (String number : spam.getOrDefault(country, Map.of()).keySet()) answer.append(',').append(number).append("=1");
		Set<String> ids = tcids.getOrDefault(country, Set.of());
		if (!ids.isEmpty()) {
			answer.append("TCID");
			for (String number : ids) answer.append(',').append(number).append("=1");
		}
		return answer.toString();
	}

	/** get_subscription.php: whole days left (0 once ran out), "" for an unknown regid. */
	synchronized String subscription(String regid) {
		Registration r = registrations.get(regid);
		return r == null ? "" : String.valueOf(Math.max(0, daysLeft(r)));
	}

	/** markblocked2.php: each number joins the country's spam list. */
	synchronized String markBlocked(String country, List<String> numbers) {
		for (String number : numbers) addSpam(clean(country), number);
		return "OK";
	}

	/** marktcid2.php: a tick for each trusted ID. */
	synchronized String tcidTick(String country, List<String> numbers) {
		for (String number : numbers) {
			number = digits(number);
			if (!number.isEmpty()) tcidTicks.merge(clean(country) + "-" + number, 1, Integer::sum);
		}
		return "OK";
	}

	/** reportm2.php: keeps the report; the number joins the country's spam list. */
	synchronized String report(Map<String, String> fields) {
		reports.add(new LinkedHashMap<>(fields));
		addSpam(clean(fields.get("country")), fields.getOrDefault("number", ""));
		return "OK";
	}

	/** backupnums2.php: keeps the regid's list ("number=0" blocked, "number=1" unblocked). */
	synchronized String backup(String regid, String country, String nums) {
		if (regid == null || !regid.startsWith("REGID") || regid.length() <= 6) return "";
		Map<String, String> b = new LinkedHashMap<>();
		b.put("country", clean(country));
		b.put("nums", nums == null ? "" : nums.trim());
		backups.put(regid, b);
		return "OK";
	}

	/** restorenums2.php: "OK:<country>:<nums>" of the regid's backup, "" if it has none. */
	synchronized String restore(String regid, String country) {
		Map<String, String> b = backups.get(regid);
		return b == null ? "" : "OK:" + b.get("country") + ":" + b.get("nums");
	}

	/** premiumreport2.php: keeps the order. */
	synchronized String premiumOrder(Map<String, String> fields) {
		orders.add(new LinkedHashMap<>(fields));
		return "OK";
	}

	/** google_ipt.php: adds the extension's days to the registration; a bought one makes it a bought subscription. */
	synchronized String extension(String regid, String extension, String country) {
		Registration r = registrations.get(regid);
		if (r == null) return "";
		int days = extensionDays.getOrDefault(extension, 0);
		LocalDate from = r.end.isAfter(today()) ? r.end : today();
		r.end = from.plusDays(days);
		if (boughtExtensions.contains(extension)) r.bought = true;
		Map<String, String> e = new LinkedHashMap<>();
		e.put("regid", regid);
		e.put("extension", String.valueOf(extension));
		e.put("country", clean(country));
		e.put("days", String.valueOf(days));
		extensions.add(e);
		return "OK";
	}

	/** tcid/<country>-<number>.png: a plain PNG for a trusted ID of that country, null otherwise. */
	synchronized byte[] logo(String country, String number) {
		if (!tcids.getOrDefault(country, Set.of()).contains(number)) return null;
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int colour = 0x204080 | (number.hashCode() & 0x3f3f3f);
		for (int x = 0; x < 32; x++)
			for (int y = 0; y < 32; y++)
				image.setRGB(x, y, x < 2 || y < 2 || x > 29 || y > 29 ? 0xffffff : colour);
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			return png.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// ---- for tests (NumbersStateMBean) ----

	@Override
	public synchronized Map<String, String> registration(String regid) {
		Registration r = registrations.get(regid);
		if (r == null) return null;
		Map<String, String> m = new LinkedHashMap<>();
		m.put("regid", r.regid);
		m.put("country", r.country);
		m.put("daysLeft", String.valueOf(daysLeft(r)));
		m.put("bought", String.valueOf(r.bought));
		m.put("state", daysLeft(r) > 0 ? "active" : r.bought ? "SEXPIRED" : "EXPIRED");
		return m;
	}

	@Override
	public synchronized String register(String regid, String country, int daysLeft, boolean bought) {
		Registration r = new Registration();
		if (regid == null) {
			do { regid = "REGID" + (++lastRegid); } while (registrations.containsKey(regid));
		}
		r.regid = regid;
		r.country = clean(country).isEmpty() ? "WW" : clean(country);
		r.end = today().plusDays(daysLeft);
		r.bought = bought;
		registrations.put(regid, r);
		return regid;
	}

	@Override
	public synchronized Integer daysLeft(String regid) {
		Registration r = registrations.get(regid);
		return r == null ? null : daysLeft(r);
	}

	@Override
	public synchronized void setDaysLeft(String regid, int daysLeft) {
		Registration r = registrations.get(regid);
		if (r == null) throw new IllegalArgumentException("no registration " + regid);
		r.end = today().plusDays(daysLeft);
	}

	@Override
	public synchronized List<String> spamList(String country) {
		return new ArrayList<>(spam.getOrDefault(country, Map.of()).keySet());
	}

	@Override
	public synchronized int spamCount(String country, String number) {
		return spam.getOrDefault(country, Map.of()).getOrDefault(number, 0);
	}

	@Override
	public synchronized List<String> tcids(String country) {
		return new ArrayList<>(tcids.getOrDefault(country, Set.of()));
	}

	@Override
	public synchronized void addTcid(String country, String number) {
		tcids.computeIfAbsent(clean(country), c -> new LinkedHashSet<>()).add(digits(number));
	}

	@Override
	public synchronized int tcidTicks(String country, String number) {
		return tcidTicks.getOrDefault(country + "-" + number, 0);
	}

	@Override
	public synchronized Map<String, String> backup(String regid) {
		Map<String, String> b = backups.get(regid);
		return b == null ? null : new LinkedHashMap<>(b);
	}

	@Override
	public synchronized List<Map<String, String>> reports() {
		return copy(reports);
	}

	@Override
	public synchronized List<Map<String, String>> orders() {
		return copy(orders);
	}

	@Override
	public synchronized List<Map<String, String>> extensions() {
		return copy(extensions);
	}

	@Override
	public synchronized void reset() {
		registrations.clear(); spam.clear(); tcids.clear(); tcidTicks.clear(); backups.clear();
		reports.clear(); orders.clear(); extensions.clear(); extensionDays.clear(); boughtExtensions.clear();
		lastRegid = 100000;
		List<String> lines;
		try {
			lines = Files.readAllLines(seed);
		} catch (IOException e) {
			throw new UncheckedIOException("numbers server: cannot read seed " + seed, e);
		}
		for (String line : lines) {
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			switch (w[0]) {
				case "trial-days": trialDays = Integer.parseInt(w[1]); break;
				case "extension":
					extensionDays.put(w[1], Integer.parseInt(w[2]));
					if (w.length > 3 && w[3].equals("bought")) boughtExtensions.add(w[1]);
					break;
				case "tcid": addTcid(w[1], w[2]); break;
				case "spam": spam.computeIfAbsent(w[1], c -> new LinkedHashMap<>()).put(digits(w[2]), 0); break;
				case "reg": register(w[1], w[2], Integer.parseInt(w[3]), w[4].equals("bought")); break;
				case "backup": backup(w[1], w[2], w.length > 3 ? w[3] : ""); break;
				default: throw new IllegalArgumentException("numbers server seed: unknown line: " + line);
			}
		}
	}

	@Override
	public void shutdown() {
		onShutdown.run();
	}

	// ---- helpers ----

	private void addSpam(String country, String number) {
		number = digits(number);
		if (!number.isEmpty()) spam.computeIfAbsent(country, c -> new LinkedHashMap<>()).merge(number, 1, Integer::sum);
	}

	private static int daysLeft(Registration r) {
		return (int) ChronoUnit.DAYS.between(today(), r.end);
	}

	private static LocalDate today() {
		return LocalDate.now();
	}

	/** Numbers are kept as digits only: the app's lists are ",number=1" entries it matches by digits. */
	private static String digits(String number) {
		return number == null ? "" : number.replaceAll("[^0-9]", "");
	}

	private static String clean(String country) {
		return country == null ? "" : country.trim();
	}

	private static List<Map<String, String>> copy(List<Map<String, String>> list) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> m : list) out.add(new LinkedHashMap<>(m));
		return out;
	}
}
