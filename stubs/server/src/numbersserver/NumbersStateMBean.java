// Stand-in for the app's numbers server: what tests may read and set in its state. It is an MBean
// interface so that a test in any class loader (Robolectric loads classes again in its sandbox)
// reaches the one running server through the JVM's MBean server; NumbersServer's static methods
// do that for the tests.
package numbersserver;

import java.util.List;
import java.util.Map;

public interface NumbersStateMBean {

	/** regid, country, daysLeft, bought ("true"/"false") and state (active, EXPIRED, SEXPIRED); null if unknown. */
	Map<String, String> registration(String regid);

	/** Adds or replaces a registration; a null regid gets a new one. Returns the regid. */
	String register(String regid, String country, int daysLeft, boolean bought);

	/** Days left, null for an unknown regid. */
	Integer daysLeft(String regid);

	void setDaysLeft(String regid, int daysLeft);

	/** The country's spam list, oldest first. */
	List<String> spamList(String country);

	/** How often the number was reported (markblocked2.php and reportm2.php), 0 if never. */
	int spamCount(String country, String number);

	List<String> tcids(String country);

	void addTcid(String country, String number);

	/** Ticks marktcid2.php counted for that trusted ID. */
	int tcidTicks(String country, String number);

	/** country and nums of the regid's backup; null if it has none. */
	Map<String, String> backup(String regid);

	/** Every reportm2.php post, its fields as sent. */
	List<Map<String, String>> reports();

	/** Every premiumreport2.php order, its fields as sent. */
	List<Map<String, String>> orders();

	/** Every google_ipt.php extension: regid, extension, country and the days it added. */
	List<Map<String, String>> extensions();

	/** Forgets everything and reads the seed file again. */
	void reset();

	/** Stops the server (used by NumbersServer.stop from any class loader). */
	void shutdown();
}
