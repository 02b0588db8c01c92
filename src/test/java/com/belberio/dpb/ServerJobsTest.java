/*
 * Runs the app's server jobs against the local NumbersServer, which is started once per class and
 * reset before each test. Each test checks both the app side (preference files, rows behind
 * MyUsers.User.CONTENT_URI, notifications, toasts, started screens) and what the server recorded.
 * runUpdate() drives UpdateService until its worker thread is parked, then idles the main looper
 * and destroys the service, so every update check sees a finished run. Background work is waited
 * for with OffMainThread.await. hour() moves the default time zone so the wall clock shows a
 * chosen hour, and tearDown puts the original zone back.
 */
package com.belberio.dpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belberio.dpb.providers.MyUsers;

import java.io.File;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

import numbersserver.NumbersServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	private Application app;
	/**
	 * Captured when the test instance is built, before any hour() call changes the default.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@BeforeClass
	public static void server() {
		// Started once for the class; setUp only resets what it recorded, except where a test
		// stops and restarts it.
		NumbersServer.start();
	}

	@Before
	public void setUp() {
		OffMainThread.install();
		NumbersServer.reset();
		app = RuntimeEnvironment.getApplication();
		// MainMenu statics outlive a single test, so the alert flags, the incoming number and the
		// regid, country and balance copies are blanked before each one.
		MainMenu.alerting = MainMenu.nc_alerting = MainMenu.tcid_alerting = false;
		MainMenu.manualupdate = MainMenu.confirmcountry = false;
		MainMenu.incomingspamnr = "";
		MainMenu.csettings_regid = MainMenu.csettings_country = MainMenu.csettings_countrycode = "";
		MainMenu.subscriptionbalance = "";
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(zone);
	}

	// ---- job 3: update from the server ----

	@Test
	public void firstUpdateRegistersAndAsksForTheCountry() {
		// No regid is stored, so this first update has to register the phone.
		runUpdate(new Intent(app, UpdateService.class));

		Map<String, String> reg = NumbersServer.registration("REGID100001");
		// The test expects the new registration under REGID100001 with country WW, and MainMenu
		// started afterwards so it can ask for the country.
		assertEquals("WW", reg.get("country"));
		assertEquals("REGID100001", pref("csettings_regid"));
		assertEquals("WW", pref("csettings_country"));
		assertEquals("active", pref("csettings_subs"));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainMenu.class, main).setup();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogConfirmCountry);
	}

	@Test
	public void updateStoresTheListsAndSavesTheLogos() {
		register("REGID1001", "US");
		runUpdate(new Intent(app, UpdateService.class));

		// The NC and TCID lists each arrive as one row whose NUMBER holds comma-led number=1
		// pairs.
		assertEquals(",2025550143=1,3125550188=1", row("NC"));
		assertEquals(",8005550100=1,8885550123=1", row("TCID"));
		// Every TCID id the server lists for the country must have a non-empty logo file.
		for (String id : NumbersServer.tcids("US")) {
			File logo = new File(app.getFilesDir(), id + ".png");
			assertTrue(logo.getName(), logo.length() > 0);
		}
		assertEquals("active", pref("csettings_subs"));
	}

	@Test
	public void expiredAndSexpiredReplies() {
		// 20:00 lies inside the window in which the sexpired alert may start, so the missing start
		// after the expired reply comes from that reply, not from the clock.
		hour(20);
		register("REGID1003", "US");
		insert(",2025550143=1", 0, "NC");
		UpdateService s = runUpdate(new Intent(app, UpdateService.class));
		assertEquals("expired", pref("csettings_subs"));
		// An expired reply removes the stored NC list and starts no screen.
		assertNull(row("NC"));
		assertNotNull(notification(s, R.string.update_service_expired));
		assertNull(shadowOf(app).getNextStartedActivity());

		// Switching to this regid on the same phone makes the next reply sexpired.
		register("REGID1004", "US");
		s = runUpdate(new Intent(app, UpdateService.class));
		assertEquals("sexpired", pref("csettings_subs"));
		// The first sexpired reply raises the counter from 0 to 1; the test expects the sexpired
		// notification and not the expired one.
		assertEquals(1, app.getSharedPreferences("csettings_sexpired_count", 0).getInt("csettings_sexpired_count", 0));
		assertNotNull(notification(s, R.string.update_service_sexpired));
		assertNull(notification(s, R.string.update_service_expired));
		Intent alert = shadowOf(app).getNextStartedActivity();
		assertEquals(SubsChangeAlert.class.getName(), alert.getComponent().getClassName());
	}

	@Test
	public void offlineWhileUnregisteredPauses() {
		// With no active network and no regid yet, the update cannot register: the status becomes
		// paused and the server never sees REGID100001.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		UpdateService s = runUpdate(new Intent(app, UpdateService.class));
		assertEquals("paused", pref("csettings_subs"));
		assertNotNull(notification(s, R.string.error_no_connection));
		assertNull(NumbersServer.registration("REGID100001"));
	}

	@Test
	public void manualUpdateFromSettingsShowsSubscriptionActive() {
		register("REGID1001", "US");
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// The settings entry only shows a toast and finishes; the test expects the next MainMenu
		// start to request UpdateService.
		clickPref(prefs, "settings_updatesubs");
		assertEquals(app.getString(R.string.toast_manualupdate_wait), ShadowToast.getTextOfLatestToast());
		assertTrue(prefs.isFinishing());

		Robolectric.buildActivity(MainMenu.class).setup();
		Intent update = shadowOf(app).getNextStartedService();
		// The service intent names UpdateService only by its action, so the test sets the class
		// before running it.
		assertEquals("com.belberio.dpb.UpdateService", update.getAction());
		update.setClass(app, UpdateService.class);
		runUpdate(update);

		// A manual update that finds an active subscription starts SubsActiveAlert and clears
		// manualupdate.
		assertNotNull(started(SubsActiveAlert.class));
		assertFalse(MainMenu.manualupdate);
		assertEquals(",2025550143=1,3125550188=1", row("NC"));
	}

	// SubsChangeAlert only between 18:00 and 22:59, below 30 times and without do-not-disturb;
	// the count goes up on every SEXPIRED reply; a registered phone keeps its status on no answer.
	@Test
	public void updateRulesForSexpiredAndFailedAnswers() {
		register("REGID1004", "US");
		// Noon and 23:00 both lie outside the alert window, so no screen starts even though the
		// reply is sexpired.
		hour(12);
		runUpdate(new Intent(app, UpdateService.class));
		assertNull(shadowOf(app).getNextStartedActivity());
		hour(23);
		runUpdate(new Intent(app, UpdateService.class));
		assertNull(shadowOf(app).getNextStartedActivity());
		hour(18);
		// The two runs above already raised the count, so it is set to 28. This run raises it to
		// 29 and alerts; the next raises it to 30 and, no longer below 30, does not alert.
		app.getSharedPreferences("csettings_sexpired_count", 0).edit().putInt("csettings_sexpired_count", 28).commit();
		runUpdate(new Intent(app, UpdateService.class));
		assertNotNull(shadowOf(app).getNextStartedActivity());
		runUpdate(new Intent(app, UpdateService.class));
		assertEquals(30, app.getSharedPreferences("csettings_sexpired_count", 0).getInt("csettings_sexpired_count", 0));
		assertNull(shadowOf(app).getNextStartedActivity());

		register("REGID999999", "US"); // unknown to the server: "" keeps the status
		runUpdate(new Intent(app, UpdateService.class));
		assertEquals("sexpired", pref("csettings_subs"));
	}

	// ---- job 4: blocked numbers and TCID ticks reported ----

	@Test
	public void blockedCallIsReportedThirtySecondsAfterTheAlert() {
		register("REGID1001", "US");
		// The country code lets the incoming +12025550143 match 2025550143 in the NC list.
		setPref("csettings_countrycode", "1");
		insert(",2025550143=1,3125550188=1", 0, "NC");
		ring("+12025550143");
		// A blocked call starts MainMenu, which shows the alert.
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainMenu.class.getName(), main.getComponent().getClassName());
		Robolectric.buildActivity(MainMenu.class, main).setup();
		// Nothing is reported at once; the report is due 30 s after the alert.
		assertEquals(0, NumbersServer.spamCount("US", "2025550143"));

		// Advances looper time by 30 s so the delayed report is posted, then waits for the
		// background send to reach the server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		OffMainThread.await(() -> NumbersServer.spamCount("US", "2025550143") == 1);
		// The test expects a row keyed by the bare number, with BLOCK_COUNT 0 after the report.
		try (Cursor c = app.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"BLOCK_COUNT"},
				"NUMBER = '2025550143'", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("0", c.getString(0));
		}
	}

	@Test
	public void trustedCallerIsTicked() {
		register("REGID1001", "US");
		setPref("csettings_countrycode", "1");
		insert(",8005550100=1,8885550123=1", 0, "TCID");
		// Given without + but with the leading country code 1; the test expects it to match
		// 8005550100 and count as a tick, not as spam.
		ring("18005550100");
		Robolectric.buildActivity(MainMenu.class, shadowOf(app).getNextStartedActivity()).setup();
		OffMainThread.await(() -> NumbersServer.tcidTicks("US", "8005550100") == 1);
		assertEquals(0, NumbersServer.spamCount("US", "8005550100"));
	}

	// ---- job 10: a report ----

	@Test
	public void reportIsPostedAndComesBackInTheNextUpdate() {
		register("REGID1001", "US");
		ReportNumber form = Robolectric.buildActivity(ReportNumber.class,
				new Intent(app, ReportNumber.class).putExtra("ReportNumber", "3105550111")).setup().get();
		((TextView) form.findViewById(R.id.EditTextName)).setText("Ann");
		((TextView) form.findViewById(R.id.EditTextReportBody)).setText("Calls every day");
		form.findViewById(R.id.ButtonSendReport).performClick();
		// Two seconds of looper time for the delayed step after Send; the form is then expected to
		// finish once the post is done.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		OffMainThread.await(form::isFinishing);

		// The server stores the name typed in the form as luser, alongside the number, country and
		// regid.
		Map<String, String> report = NumbersServer.reports().get(0);
		assertEquals("3105550111", report.get("number"));
		assertEquals("US", report.get("country"));
		assertEquals("REGID1001", report.get("regid"));
		assertEquals("Ann", report.get("luser"));
		assertEquals(app.getString(R.string.toast_report_send), ShadowToast.getTextOfLatestToast());

		runUpdate(new Intent(app, UpdateService.class));
		// The reported number comes back in the NC list of the next update; the row text is used
		// as the assertion message.
		assertTrue(row("NC"), row("NC").contains(",3105550111=1"));
	}

	// ---- job 13: premium lookup ----

	@Test
	public void premiumOrderIsPostedAndSpendsACredit() {
		register("REGID1001", "US");
		// With two credits, a spent credit shows as 1 and a failed order keeps the count at 2.
		app.getSharedPreferences("csettings_premiumReportCredit", 0).edit().putInt("csettings_premiumReportCredit", 2).commit();
		SearchNumber search = Robolectric.buildActivity(SearchNumber.class,
				new Intent(app, SearchNumber.class).putExtra("SearchNumber", "3125550188")).setup().get();
		search.findViewById(R.id.premiumreport_btn).performClick();
		Dialog order = ShadowDialog.getLatestDialog();
		assertTrue(order instanceof DialogPremiumReport);
		// The dialog shows the number with the country prefix.
		assertEquals("US-3125550188", ((TextView) order.findViewById(R.id.dialogtextviewmsg)).getText().toString());

		((TextView) order.findViewById(R.id.dialogedittext)).setText("ann@example");
		// This address is refused with the enter-email toast, and nothing reaches the server.
		order.findViewById(R.id.order).performClick();
		assertEquals(app.getString(R.string.error_enter_email), ShadowToast.getTextOfLatestToast());
		assertTrue(NumbersServer.orders().isEmpty());

		NumbersServer.stop(); // an order that does not arrive is neither confirmed nor paid
		// start() in finally brings the server back even if an assertion fails, so the later steps
		// and tests still have it.
		try {
			((TextView) order.findViewById(R.id.dialogedittext)).setText("ann@example.com");
			order.findViewById(R.id.order).performClick();
			OffMainThread.await(() -> app.getString(R.string.error_no_connection).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(2, app.getSharedPreferences("csettings_premiumReportCredit", 0).getInt("csettings_premiumReportCredit", 0));
		} finally {
			NumbersServer.start();
		}
		// A fresh dialog from the button, so this order goes out with the server running again.
		search.findViewById(R.id.premiumreport_btn).performClick();
		order = ShadowDialog.getLatestDialog();
		((TextView) order.findViewById(R.id.dialogedittext)).setText("ann@example.com");
		order.findViewById(R.id.order).performClick();
		OffMainThread.await(() -> app.getString(R.string.premium_report_confirmation).equals(ShadowToast.getTextOfLatestToast()));
		Map<String, String> sent = NumbersServer.orders().get(0);
		assertEquals("3125550188", sent.get("number"));
		assertEquals("ann@example.com", sent.get("email"));
		assertEquals("REGID1001", sent.get("regid"));
		// Only a confirmed order spends a credit: 2 becomes 1.
		assertEquals(1, app.getSharedPreferences("csettings_premiumReportCredit", 0).getInt("csettings_premiumReportCredit", 0));
		assertEquals(app.getString(R.string.premium_report_confirmation), ShadowToast.getTextOfLatestToast());
	}

	// ---- job 15: settings that ask the server ----

	@Test
	public void purchaseChecksTheSubscriptionFirst() {
		OffMainThread.allowForSettings();
		register("REGID1001", "US");
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		clickPref(prefs, "settings_purchasesubs");
		// With an active subscription, the entry shows the days left (365 for this regid) and does
		// not start the purchase screen.
		Dialog popup = ShadowDialog.getLatestDialog();
		assertTrue(popup instanceof DialogSubsPopup);
		assertEquals("365 " + app.getString(R.string.label_subsinfo_days), text(popup, R.id.info));
		assertNull(started(BuyNowIPT.class));

		// sexpired sends the same entry straight to BuyNowIPT; the MainMenu static regid is set
		// too, because the entry is expected to read it.
		setPref("csettings_subs", "sexpired");
		MainMenu.csettings_regid = "REGID1001";
		clickPref(prefs, "settings_purchasesubs");
		assertNotNull(started(BuyNowIPT.class));

		setPref("csettings_subs", "active");
		// A REGID0 registration with country WW counts as unregistered: a toast and no purchase
		// screen.
		register("REGID0", "WW");
		MainMenu.csettings_regid = "REGID0";
		clickPref(prefs, "settings_purchasesubs");
		assertEquals(app.getString(R.string.error_no_regid_buynow), ShadowToast.getTextOfLatestToast());
		assertNull(started(BuyNowIPT.class));
	}

	@Test
	public void backupBlockBombAndBlockUnknownNeedMoreThan31Days() {
		OffMainThread.allowForSettings();
		// This regid starts with 31 days left, which per the method name is not enough.
		register("REGID1002", "US");
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		clickPref(prefs, "settings_backupmynumbers");
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogBackupNotEligable);
		clickPref(prefs, "settings_blockbomb");
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogBlockBombNotEligable);
		clickPref(prefs, "settings_blockunknown");
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogBlockUnknownNotEligable);
		// The refusals leave all three toggles off in the default preferences.
		assertFalse(setting("settings_backupmynumbers") || setting("settings_blockbomb") || setting("settings_blockunknown"));

		// 32 days is one more than 31, so backup opens its dialog and both toggles turn on.
		NumbersServer.setDaysLeft("REGID1002", 32);
		prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		clickPref(prefs, "settings_backupmynumbers");
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogBackupNumbers);
		clickPref(prefs, "settings_blockbomb");
		clickPref(prefs, "settings_blockunknown");
		assertTrue(setting("settings_blockbomb") && setting("settings_blockunknown"));
	}

	// ---- job 7: the backup promo once three numbers are kept ----

	@Test
	public void myNumbersOffersBackupFromTheThirdNumberByBalance() {
		register("REGID1002", "US"); // 31 days left: not eligible
		// Two numbers are not yet enough to offer a backup.
		for (String n : new String[] {"2125550171", "2125550172"})
			Robolectric.buildActivity(EditNumbers.class, new Intent(app, EditNumbers.class).putExtra("AddNumber", n)).setup();
		assertNull(ShadowDialog.getLatestDialog());
		// The third number triggers the offer after a background check; with 31 days left, it is
		// the not-eligible variant.
		Robolectric.buildActivity(EditNumbers.class, new Intent(app, EditNumbers.class).putExtra("AddNumber", "2125550173")).setup();
		OffMainThread.await(() -> ShadowDialog.getLatestDialog() instanceof DialogBackupNotEligable);

		register("REGID1001", "US"); // 365 days left
		// Reopening my numbers without an extra runs the check again; with 365 days left, the
		// backup dialog is offered.
		Robolectric.buildActivity(EditNumbers.class).setup();
		OffMainThread.await(() -> ShadowDialog.getLatestDialog() instanceof DialogBackupNumbers);
	}

	// ---- job 16: backup, then restore with the code shown ----

	@Test
	public void backupThenRestoreWithTheShownCode() {
		// A fresh US regid with 365 days left.
		String regid = NumbersServer.register(null, "US", 365, true);
		// The test expects the restore code to be the regid without its first five characters.
		String code = regid.substring(5);
		register(regid, "US");
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// allowForSettings is set only around this click; install() is called again right after
		// it.
		OffMainThread.allowForSettings();
		clickPref(prefs, "settings_backupmynumbers");
		OffMainThread.install();
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.backup_activate), text(offer, R.id.dialogtext));
		// Accepting the offer shows a confirmation that quotes the restore code.
		offer.findViewById(R.id.btn1).performClick();
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.backup_confirmation, code), text(done, R.id.dialogtext));

		// Adding a number once backup is on sends my numbers to the server, which stores them as
		// +12125550177=0.
		Robolectric.buildActivity(EditNumbers.class,
				new Intent(app, EditNumbers.class).putExtra("AddNumber", "+12125550177")).setup();
		OffMainThread.await(() -> NumbersServer.backup(regid) != null);
		assertEquals("+12125550177=0", NumbersServer.backup(regid).get("nums"));

		app.getContentResolver().delete(MyUsers.User.CONTENT_URI, null, null); // a new phone
		// The confirmation's button starts the restore code screen; started() skips any other
		// starts queued before it.
		done.findViewById(R.id.btn1).performClick();
		Robolectric.buildActivity(DialogEnterRestoreCode.class, started(DialogEnterRestoreCode.class)).setup();
		enterRestoreCode(code);
		assertEquals(app.getString(R.string.restore_success), ShadowToast.getTextOfLatestToast());
		// The restored number comes back without the +, as a personal row carrying the block label
		// of the current language.
		try (Cursor c = app.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"BLOCK_STATUS"},
				"NUMBER = '12125550177' AND PERSONAL = '1'", null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(app.getString(R.string.label_blockstat_block), c.getString(0));
		}
	}

	// A restore needs digits, a backup under that code and the same country; a toggle needs a
	// registration and a connection. Each failure says so and changes nothing.
	@Test
	public void restoreAndSettingsErrorPaths() {
		register("REGID1005", "DE");
		// One dialog serves all four attempts; enterRestoreCode clears toasts first so each check
		// sees a fresh one.
		Robolectric.buildActivity(DialogEnterRestoreCode.class).setup();
		for (String code : new String[] {"", "abc", "999", "1001"}) { // 1001 is a US backup
			enterRestoreCode(code);
			assertEquals(code, app.getString(R.string.restore_fail), ShadowToast.getTextOfLatestToast());
		}
		// No failed attempt added any row.
		try (Cursor c = app.getContentResolver().query(MyUsers.User.CONTENT_URI, null, null, null, null)) {
			assertEquals(0, c.getCount());
		}

		register("REGID0", "WW");
		// REGID0 with WW counts as no registration, so the toggle is refused with the no-regid
		// toast.
		clickPref(Robolectric.buildActivity(Preferences.class).setup().get(), "settings_blockunknown");
		assertEquals(app.getString(R.string.error_no_regid_action), ShadowToast.getTextOfLatestToast());
		register("REGID1001", "US");
		// Registered but offline: this toggle is refused for the missing connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		clickPref(Robolectric.buildActivity(Preferences.class).setup().get(), "settings_blockbomb");
		assertEquals(app.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
		assertFalse(setting("settings_blockbomb") || setting("settings_blockunknown"));
	}

	// ---- job 19: a pay share tells the server ----

	@Test
	public void payShareWithFacebookSessionExtendsTheSubscription() {
		register("REGID1005", "DE");
		MainMenu.csettings_regid = "REGID1005";
		MainMenu.csettings_country = "DE";
		Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
		// The share entry in settings starts a share marked SharePay; this intent is reused for
		// both FacebookConnect instances below.
		clickPref(prefs, "settings_share");
		Intent share = shadowOf(prefs).getNextStartedActivity();
		assertTrue(share.getBooleanExtra("SharePay", false));

		com.facebook.Session.openActiveSessionForTest(); // logged in, not yet allowed to post
		try {
			// The count is read before the screen opens, so only requests made by this instance
			// add to it.
			int asked = com.facebook.Session.permissionRequestsForTest();
			ActivityController<FacebookConnect> refused = Robolectric.buildActivity(FacebookConnect.class, share).setup();
			com.facebook.Session.refusePermissionsForTest(); // asked once, not again after a refusal
			// Pausing and resuming after a refusal must not ask again, so the total goes up by
			// exactly one.
			refused.pause().resume();
			assertEquals(asked + 1, com.facebook.Session.permissionRequestsForTest());
			refused.pause().stop().destroy();

			Robolectric.buildActivity(FacebookConnect.class, share).setup();
			// Toasts are cleared so that the single toast counted below comes from the post made
			// once permission is granted.
			ShadowToast.reset();
			com.facebook.Session.openActiveSessionForTest("publish_actions"); // allowed: posted once
			assertEquals(1, ShadowToast.shownToastCount());
		} finally {
			com.facebook.Session.closeActiveSessionForTest();
		}
		OffMainThread.await(() -> !NumbersServer.extensions().isEmpty());
		Map<String, String> ext = NumbersServer.extensions().get(0);
		assertEquals("REGID1005", ext.get("regid"));
		assertEquals("share", ext.get("extension"));
		// The test expects 17 days left for this regid after the share extension, and one post
		// recorded in the post counter file.
		assertEquals(17, (int) NumbersServer.daysLeft("REGID1005"));
		assertEquals(1, app.getSharedPreferences("csettings_fbpostDone", 0).getInt("csettings_fbpostDone", 0));
	}

	@Test
	public void payShareWithGooglePlusTellsTheServer() {
		register("REGID1005", "DE");
		MainMenu.csettings_regid = "REGID1005";
		MainMenu.csettings_country = "DE";
		GoogleConnect google = Robolectric.buildActivity(GoogleConnect.class,
				new Intent(app, GoogleConnect.class).putExtra("SharePay", true)).setup().get();
		// Delivers the result a finished share would send; the screen then finishes and tells the
		// server in the background.
		google.onActivityResult(3, android.app.Activity.RESULT_OK, null); // the share was posted
		assertTrue(google.isFinishing());
		OffMainThread.await(() -> !NumbersServer.extensions().isEmpty());
		assertEquals("share", NumbersServer.extensions().get(0).get("extension"));
	}

	// ---- helpers ----

	/**
	 * Runs UpdateService as the alarm or startService would, until its worker has done the work
	 * and waits out its 15 s (real time) before stopSelf; then ends it as the system would.
	 */
	private UpdateService runUpdate(Intent intent) {
		// Threads alive before the start are recorded, so a leftover AlarmService_Service thread
		// from an earlier run is not taken for this run's worker.
		java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
		ServiceController<UpdateService> c = Robolectric.buildService(UpdateService.class, intent).create().startCommand(0, 1);
		Thread worker = null;
		// Polls every 10 ms, at most 1500 times (about 15 s of real time), until the new worker
		// exists and is parked.
		for (int i = 0; i < 1500 && (worker == null || !waiting(worker)); i++) {
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (!before.contains(t) && t.getName().equals("AlarmService_Service")) worker = t;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("update did not finish", worker != null && waiting(worker));
		// Runs whatever the worker posted to the main looper, so its results land before the
		// service is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		c.destroy();
		// Returned after destroy so callers can still read posted notifications through its
		// NotificationManager.
		return c.get();
	}

	private static boolean waiting(Thread t) {
		StackTraceElement[] st = t.getStackTrace();
		// Skips the java.lang.Object frames at the top of the stack, where a thread blocked in
		// Object.wait sits.
		int i = 0;
		while (i < st.length && st[i].getClassName().equals("java.lang.Object")) i++;
		// True for a finished thread, or for one whose first frame below those Object frames
		// belongs to UpdateService or a nested class, meaning UpdateService code itself is
		// waiting. A thread not yet waiting has no Object frame on top.
		return !t.isAlive() || i > 0 && i < st.length && st[i].getClassName().startsWith(UpdateService.class.getName());
	}

	private static Object notification(UpdateService s, int id) {
		return shadowOf((NotificationManager) s.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** A time zone in which the wall clock now shows the given hour (Calendar reads the real clock). */
	private static void hour(int h) {
		int utc = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
		// Shifts h minus the UTC hour into the range -12..11. For h 20 and UTC hour 3:
		// floorMod(29, 24) is 5, minus 12 gives -7, and GMT-07:00 shows 20:00.
		int offset = Math.floorMod(h - utc + 12, 24) - 12;
		// %+03d always writes a sign and two digits, such as -07 or +05, a form getTimeZone
		// accepts.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	private void enterRestoreCode(String code) {
		// Cleared so the wait below sees only the toast this attempt raises.
		ShadowToast.reset();
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.dialogedittext)).setText(code);
		d.findViewById(R.id.save).performClick();
		// Waits until the attempt has produced its toast, whether success or failure.
		OffMainThread.await(() -> ShadowToast.getTextOfLatestToast() != null);
	}

	/** The next activity started of that class, skipping others; null if none. */
	private Intent started(Class<?> screen) {
		Intent next;
		// Every intent read here is consumed, including the skipped ones, so a later started()
		// cannot find them again.
		do next = shadowOf(app).getNextStartedActivity();
		while (next != null && !screen.getName().equals(next.getComponent().getClassName()));
		return next;
	}

	private boolean setting(String key) {
		// A missing toggle reads as off.
		return PreferenceManager.getDefaultSharedPreferences(app).getBoolean(key, false);
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Writes only the preference files; tests that need the MainMenu statics set them separately.
	 */
	private void register(String regid, String country) {
		setPref("csettings_regid", regid);
		setPref("csettings_country", country);
	}

	private void setPref(String key, String value) {
		// Each key lives in a preference file of the same name, the layout that pref() reads.
		app.getSharedPreferences(key, 0).edit().putString(key, value).commit();
	}

	private String pref(String key) {
		// Returns null when the file holds no such key.
		return app.getSharedPreferences(key, 0).getString(key, null);
	}

	/**
	 * PERSONAL 0 marks a list row, unlike the personal rows that queries with PERSONAL = '1'
	 * select.
	 */
	private void insert(String number, int personal, String status) {
		ContentValues v = new ContentValues();
		v.put("NUMBER", number);
		v.put("PERSONAL", personal);
		v.put("BLOCK_STATUS", status);
		app.getContentResolver().insert(MyUsers.User.CONTENT_URI, v);
	}

	private String row(String status) {
		try (Cursor c = app.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"NUMBER"},
				"BLOCK_STATUS = ?", new String[] {status}, null)) {
			// Returns only the first matching row's NUMBER, or null when there is none.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private void ring(String number) {
		// The same broadcast the platform sends on an incoming call, with the ringing state and
		// the caller's number.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
		// Idling lets the receivers, and any screen start they post, run before the test checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickPref(Preferences prefs, String key) {
		// Idles first so the preference list is filled before its adapter is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = prefs.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Matches the Preference object by identity, then clicks its row the way a tap on the
			// settings list would.
			if (adapter.getItem(i) == prefs.findPreference(key)) {
				list.performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when the key has no row in the list.
		fail("no preference " + key);
	}
}
