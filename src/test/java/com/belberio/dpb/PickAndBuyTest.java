/*
 * Robolectric tests that drive the real screens the way a user would. A click on a view idles the
 * main looper; follow() then takes the next started intent, checks which screen it targets and
 * builds that screen from it, so its extras arrive unchanged. Each test starts from a registered
 * US user written to per-key preference files, a reset NumbersServer and cleared MainMenu flags.
 * Paid flags set through BillingService are cleared after every test, so a purchase cannot carry
 * into the next one.
 */
package com.belberio.dpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.ListAdapter;

import com.belberio.dpb.providers.MyUsers;
import com.example.billing.BillingService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import numbersserver.NumbersServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Picking from the call log, browsing the NumberCop list, and the two purchase screens. */
@RunWith(RobolectricTestRunner.class)
public class PickAndBuyTest {

	/** The host's call log: one call. */
	public static class CallLogProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores projection, selection and sort and always returns the same single row, so the
		 * call log picker sees exactly one call. The other operations change nothing.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] {CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE});
			c.addRow(new Object[] {"+1 (202) 555-0143", "Pat", 1700000000000L});
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private Application app;

	@Before
	public void setUp() {
		OffMainThread.install();
		app = RuntimeEnvironment.getApplication();
		NumbersServer.start();
		NumbersServer.reset();
		// MainMenu keeps these flags as statics, which outlive a single test; clearing them keeps
		// values set by an earlier test out of this one.
		MainMenu.alerting = MainMenu.tcid_alerting = MainMenu.manualupdate = MainMenu.confirmcountry = false;
		// Each value goes to a preference file named after its own key, the same layout that put()
		// writes and credit() reads.
		put("csettings_regid", "REGID1001");
		put("csettings_country", "US");
		put("csettings_countrycode", "1");
	}

	@After
	public void tearDown() {
		// Both products are reset, including the one the test did not touch, so the order the
		// tests run in does not matter.
		BillingService.setPaidForTest("subscription", false);
		BillingService.setPaidForTest("premiumlookup", false);
	}

	@Test
	public void callLogPickSendsCleanedNumberToAddSearchAndReport() {
		// Registered under the platform call log authority, so the picker reads the one fake call
		// instead of a real log.
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		int[] buttons = {R.id.block, R.id.search, R.id.report};
		// Row j belongs to buttons[j] and holds two things: the boolean extra the picker receives,
		// and the screen that gets the number after a pick. For example, block leads to
		// EditNumbers under the AddNumber extra.
		String[][] jobs = {{"AddNumber", "EditNumbers"}, {"SearchNumber", "SearchNumber"}, {"ReportNumber", "ReportNumber"}};
		for (int j = 0; j < 3; j++) {
			String action = jobs[j][0];
			click(main.findViewById(buttons[j]));
			// The chooser dialog opened by each button offers the call log; that entry starts
			// CallLogSelect.
			click(ShadowDialog.getLatestDialog().findViewById(R.id.CallLog));
			CallLogSelect pick = follow(CallLogSelect.class);
			assertTrue(pick.getIntent().getBooleanExtra(action, false));
			// A row reads as the number, a colon, the cached name and a line break; the text after
			// the break is not checked.
			assertTrue(pick.m_lvCalls.getAdapter().getItem(0).toString().startsWith("+1 (202) 555-0143: Pat\n"));
			shadowOf(pick.m_lvCalls).performItemClick(0);
			Intent picked = shadowOf(app).getNextStartedActivity();
			assertEquals("com.belberio.dpb." + jobs[j][1], picked.getComponent().getClassName());
			// The test expects spaces, brackets, dash and the leading country code 1 to be
			// removed: +1 (202) 555-0143 becomes 2025550143.
			assertEquals("2025550143", picked.getStringExtra(action));
			// The action bar entry switches to the text log picker and passes the same job flag
			// on.
			click(pick.findViewById(R.id.actionbar_call));
			Intent txt = shadowOf(app).getNextStartedActivity();
			assertEquals(TxtLogSelect.class.getName(), txt.getComponent().getClassName());
			assertTrue(txt.getBooleanExtra(action, false));
		}
	}

	@Test
	public void browseFromEmptyHistoryShowsTheEmptyLabel() {
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		click(main.findViewById(R.id.history));
		// follow() also checks that BlockHistory was the screen started; its dialog then offers
		// Browse.
		follow(BlockHistory.class);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.Browse));
		BrowseNumberCop browse = follow(BrowseNumberCop.class);
		// No update ran in this test, so there are no NC rows and the screen shows the empty label
		// instead of the list.
		assertEquals(View.VISIBLE, browse.m_tvEmpty.getVisibility());
		assertEquals(app.getString(R.string.label_browsenumbercop_empty), browse.m_tvEmpty.getText().toString());
		assertEquals(View.GONE, browse.m_lvNumbers.getVisibility());
	}

	@Test
	public void browseFromSettingsListsTheNumbersTheUpdateStored() throws Exception {
		// Only create() is called. The NC rows are written off the main thread, so the loop below
		// polls for up to 10 s of real time until one appears.
		Robolectric.buildService(UpdateService.class).create();
		long end = System.currentTimeMillis() + 10000;
		while (!hasNcRow() && System.currentTimeMillis() < end) Thread.sleep(50);
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		click(main.findViewById(R.id.actionbar_command));
		Preferences settings = follow(Preferences.class);
		// performClick on the preference runs the same path a tap on the settings row would.
		settings.findPreference("settings_browse").performClick(settings.getPreferenceScreen());
		BrowseNumberCop browse = follow(BrowseNumberCop.class);
		ListAdapter rows = browse.m_lvNumbers.getAdapter();
		Set<Object> shown = new HashSet<Object>();
		for (int i = 0; i < rows.getCount(); i++) shown.add(rows.getItem(i));
		// Compared as sets, so row order does not matter; each entry is the country code, a dash
		// and the number.
		assertEquals(new HashSet<Object>(Arrays.asList("US-2025550143", "US-3125550188")), shown);
		assertEquals(View.GONE, browse.m_tvEmpty.getVisibility());
	}

	@Test
	public void buyButtonWhenSexpiredOpensBuyNowWhichUnpaidBuysNothing() {
		BuyNowIPT buy = buyNowFromMain();
		// Without a paid flag, the purchase screen finishes at once with the not-bought toast and
		// leaves the server untouched.
		assertTrue(buy.isFinishing());
		assertEquals(app.getString(R.string.toast_buy_notbought), ShadowToast.getTextOfLatestToast());
		assertFalse(MainMenu.manualupdate);
		assertTrue(NumbersServer.extensions().isEmpty());
	}

	@Test
	public void paidSubscriptionIsToldToTheServerAndUpdatesNextStart() throws Exception {
		BillingService.setPaidForTest("subscription", true);
		BuyNowIPT buy = buyNowFromMain();
		assertTrue(buy.isFinishing());
		// The test expects a paid subscription to set manualupdate, so the next MainMenu start
		// runs an update.
		assertTrue(MainMenu.manualupdate);
		long end = System.currentTimeMillis() + 10000;
		while (NumbersServer.extensions().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50);
		List<Map<String, String>> ext = NumbersServer.extensions();
		assertEquals(1, ext.size());
		assertEquals("REGID1004", ext.get(0).get("regid"));
		assertEquals("subscription", ext.get(0).get("extension"));
		// More than 300 days left shows that the server applied the subscription extension.
		assertTrue(NumbersServer.daysLeft("REGID1004") > 300);
		assertNotEquals(app.getString(R.string.toast_buy_notbought), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void premiumLookupWithoutCreditOpensBuyPlcWhichUnpaidBuysNothing() {
		SearchNumber search = Robolectric.buildActivity(SearchNumber.class,
				new Intent().putExtra("SearchNumber", "2025550143")).setup().get();
		click(search.findViewById(R.id.premiumreport_btn));
		// With no credit stored, the premium report button leads to the lookup purchase screen.
		BuyPlcIPT buy = follow(BuyPlcIPT.class);
		assertTrue(buy.isFinishing());
		assertEquals(app.getString(R.string.toast_buy_notbought), ShadowToast.getTextOfLatestToast());
		assertEquals(0, credit());
	}

	@Test
	public void paidPremiumLookupRaisesTheCreditByOne() {
		BillingService.setPaidForTest("premiumlookup", true);
		// Starting the credit at 2 lets the test see the paid purchase add exactly one.
		app.getSharedPreferences("csettings_premiumReportCredit", 0).edit().putInt("csettings_premiumReportCredit", 2).commit();
		BuyPlcIPT buy = Robolectric.buildActivity(BuyPlcIPT.class,
				new Intent().setClassName("com.belberio.dpb", "com.belberio.dpb.BuyPlcIPT")).setup().get();
		assertTrue(buy.isFinishing());
		assertEquals(3, credit());
		assertNotEquals(app.getString(R.string.toast_buy_notbought), ShadowToast.getTextOfLatestToast());
	}

	private BuyNowIPT buyNowFromMain() {
		// Written before MainMenu is built, because the main screen reads these values when it
		// starts; sexpired makes the buy button open BuyNowIPT.
		put("csettings_subs", "sexpired");
		put("csettings_regid", "REGID1004");
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		click(main.findViewById(R.id.buy));
		return follow(BuyNowIPT.class);
	}

	private boolean hasNcRow() {
		// Goes through the content provider, so the check sees the same rows the app's own queries
		// see.
		Cursor c = app.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"NUMBER"}, "BLOCK_STATUS = 'NC'", null, null);
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	private int credit() {
		// A missing credit reads as 0.
		return app.getSharedPreferences("csettings_premiumReportCredit", 0).getInt("csettings_premiumReportCredit", 0);
	}

	private void put(String key, String value) {
		app.getSharedPreferences(key, 0).edit().putString(key, value).commit();
	}

	private static void click(View v) {
		// performClick returns true only when a click listener ran, so a view with no handler
		// fails here. Idling afterwards runs posted work such as showing a dialog or starting an
		// activity.
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T follow(Class<T> screen) {
		// Started intents come out in start order, so each call consumes exactly one. A stray
		// start before the expected one makes the class check fail.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}
}
