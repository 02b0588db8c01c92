/*
 * Drives the launcher activity through Robolectric and checks what its screen, buttons and
 * onResume prompts leave behind: the status label, scheduled alarms, started activities and
 * services, toasts and values written to shared preferences. Every test starts with MainMenu's
 * static flags cleared and an uptime past two minutes. Each test then reopens the activity with
 * open(), which also drains the main looper so posted work has run. The store and stored helpers
 * keep each setting in a preferences file named after its own key, holding that one key.
 */
package com.belberio.dpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1, 2, 9 and 20: the main screen, its buttons and the prompts of its onResume. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// Installed before any activity is built, so a network request made on the main thread
		// during setup throws, as on a device.
		OffMainThread.install();
		// MainMenu keeps these flags in static fields, which can outlive one activity and one
		// test; resetting them keeps a prompt or alert from one test out of the next.
		MainMenu.alerting = false;
		MainMenu.tcid_alerting = false;
		MainMenu.nc_alerting = false;
		MainMenu.manualupdate = false;
		MainMenu.confirmcountry = false;
		MainMenu.incomingspamnr = "";
		// past the first minute of uptime, in which onResume shows no dialog
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
	}

	/**
	 * A fresh install opens in trial mode. The repeating alarm wakes the device on the
	 * elapsed-realtime clock, fires 1 s after launch and repeats every six hours to start
	 * UpdateService.
	 */
	@Test
	public void launcherOpensTrialAndSetsUpdateAlarm() {
		// Read before open() so the expected trigger is taken from the launch moment;
		// Robolectric's clock does not move by itself, so now + 1000 is exact.
		long now = SystemClock.elapsedRealtime();
		MainMenu main = open();
		assertEquals(app.getString(R.string.chronometer_TRIAL), status(main));
		ScheduledAlarm alarm = nextAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(now + 1000, alarm.getTriggerAtMs());
		// 6 * 60 * 60 * 1000 = 21,600,000 ms, six hours.
		assertEquals(6 * 60 * 60 * 1000L, alarm.getIntervalMs());
		// The alarm's PendingIntent must name UpdateService by class, which is read from the
		// intent the shadow saved.
		assertEquals(UpdateService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
	}

	/**
	 * With a regid stored the user counts as registered, so the label follows csettings_subs and
	 * the first update fires 30 s after launch rather than 1 s.
	 */
	@Test
	public void statusAndFirstUpdateFollowStoredSubscriptionOfRegisteredUser() {
		store("csettings_regid", "REGID1001");
		store("csettings_country", "US");
		// subs and labels are parallel arrays: the stored value at index i must yield the label at
		// index i.
		String[] subs = { "active", "paused", "expired", "sexpired" };
		int[] labels = { R.string.chronometer_ACTIVE, R.string.chronometer_PAUSED,
				R.string.chronometer_expired, R.string.chronometer_sexpired };
		for (int i = 0; i < subs.length; i++) {
			store("csettings_subs", subs[i]);
			long now = SystemClock.elapsedRealtime();
			MainMenu main = open();
			// The stored value is the assertion message, so a failure names the subscription state
			// that went wrong.
			assertEquals(subs[i], app.getString(labels[i]), status(main));
			assertEquals(now + 30 * 1000, nextAlarm().getTriggerAtMs());
		}
		// launches are counted only while active
		assertEquals(1, storedInt("csettings_launchCounter"));
	}

	/**
	 * In trial the buy button works as an on/off switch. The first tap pauses and starts no
	 * service; the second restores active and starts UpdateService by its action string.
	 */
	@Test
	public void buyButtonSwitchesBlockingOffAndOn() {
		MainMenu main = open();
		main.findViewById(R.id.buy).performClick();
		// The click's effects are posted to the main looper, so it is drained before the label and
		// toast are read.
		idle();
		assertEquals(app.getString(R.string.chronometer_PAUSED), status(main));
		assertEquals(app.getString(R.string.toast_onoff_paused), ShadowToast.getTextOfLatestToast());
		assertEquals("paused", stored("csettings_subs"));
		// getNextStartedService removes what it returns, so the later check sees only the service
		// started by the second tap.
		assertNull(shadowOf(app).getNextStartedService());

		main.findViewById(R.id.buy).performClick();
		idle();
		assertEquals(app.getString(R.string.chronometer_ACTIVE), status(main));
		assertEquals(app.getString(R.string.toast_onoff_active), ShadowToast.getTextOfLatestToast());
		assertEquals("active", stored("csettings_subs"));
		assertEquals("com.belberio.dpb.UpdateService", shadowOf(app).getNextStartedService().getAction());
	}

	/**
	 * Once a subscription has run out, the button sells instead of switching. 'sexpired' opens
	 * BuyNowIPT and 'expired' opens the store's details page. With no network the tap only toasts,
	 * and both the label and the stored state stay at expired.
	 */
	@Test
	public void buyButtonOnRunOutSubscriptionBuysOnlineAndToastsOffline() {
		store("csettings_subs", "sexpired");
		open().findViewById(R.id.buy).performClick();
		assertEquals("com.belberio.dpb.BuyNowIPT", nextStarted().getComponent().getClassName());

		store("csettings_subs", "expired");
		MainMenu main = open();
		main.findViewById(R.id.buy).performClick();
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.belberio.dpb", market.getDataString());

		// A null active network makes the app's connectivity check report offline.
		offline();
		main.findViewById(R.id.buy).performClick();
		idle();
		assertEquals(app.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
		// Offline, no activity is started; the shadow returns null once its queue of started
		// activities is empty.
		assertNull(nextStarted());
		assertEquals(app.getString(R.string.chronometer_expired), status(main));
		assertEquals("expired", stored("csettings_subs"));
	}

	/**
	 * Walks the search path: choice dialog, then number entry, then the SearchNumber page. That
	 * page must load the lookup page with the country and language taken from preferences.
	 */
	@Test
	public void searchTypedNumberLoadsSearchPageAndOfflineCloses() {
		store("csettings_regid", "REGID1001");
		store("csettings_country", "US");
		store("csettings_countrycode", "1");
		store("csettings_language", "en");
		MainMenu main = open();
		main.findViewById(R.id.search).performClick();
		idle();
		Dialog choice = ShadowDialog.getLatestDialog();
		assertTrue(choice instanceof DialogSearchChoice);
		// The entry screen is a separate activity started by the dialog; building it from the
		// queued intent makes its own dialog the latest one.
		choice.findViewById(R.id.Enter).performClick();
		DialogEnterNumberSearch entry = Robolectric.buildActivity(DialogEnterNumberSearch.class, nextStarted())
				.setup().get();
		Dialog enter = ShadowDialog.getLatestDialog();
		((EditText) enter.findViewById(R.id.dialogedittext)).setText("+1 202-555-0143");
		// With country code 1 stored, '+1 202-555-0143' must reach the page as 2025550143:
		// separators are dropped and the leading 1 is stripped. The stored language 'en' appears
		// as EN.
		enter.findViewById(R.id.save).performClick();
		assertTrue(entry.isFinishing());
		Intent search = nextStarted();
		SearchNumber page = Robolectric.buildActivity(SearchNumber.class, search).setup().get();
		assertEquals("https://www.callcheck.example/mobile/gs/searchm2.php?lang=EN&clean=yes&client=SUBS201306"
				+ "&country=US&number=2025550143", loadedUrl(page.findViewById(R.id.web_engine)));
		assertFalse(page.isFinishing());

		offline();
		// Only create() runs here: offline, SearchNumber must toast and finish already in
		// onCreate.
		SearchNumber closed = Robolectric.buildActivity(SearchNumber.class, search).create().get();
		assertEquals(app.getString(R.string.error_no_internet), ShadowToast.getTextOfLatestToast());
		assertTrue(closed.isFinishing());
	}

	/**
	 * Each block sets one condition and reopens the menu to see which dialog onResume shows.
	 */
	@Test
	public void resumePromptsCountryTutorialAndReview() {
		// registered, but no country chosen yet (WW)
		store("csettings_regid", "REGID1005");
		open();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogConfirmCountry);

		// the tutorial asked for by an update
		store("csettings_country", "DE");
		// A value of 2 asks for the tutorial; tapping ok opens TutorialScreen and writes 1, so the
		// next launch shows nothing new.
		store("csettings_tutorialDone", 2);
		open();
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome instanceof DialogWelcomeTutorial);
		welcome.findViewById(R.id.ok).performClick();
		assertEquals(TutorialScreen.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(1, storedInt("csettings_tutorialDone"));

		// the 30th active launch asks nothing, the 31st asks for a review
		store("csettings_launchCounter", 29);
		open();
		// The counter goes from 29 to 30 without a dialog, so the welcome dialog is still the
		// latest; the next launch reaches 31 and asks for a review.
		assertEquals(welcome, ShadowDialog.getLatestDialog());
		open();
		Dialog review = ShadowDialog.getLatestDialog();
		assertTrue(review instanceof DialogGoReview);
		// Showing the review resets the counter to 0; its second button opens the store page and
		// sets csettings_reviewDone to 1.
		assertEquals(0, storedInt("csettings_launchCounter"));
		review.findViewById(R.id.btn2).performClick();
		assertEquals("market://details?id=com.belberio.dpb", nextStarted().getDataString());
		assertEquals(1, storedInt("csettings_reviewDone"));
	}

	/**
	 * Builds a new MainMenu from the real launcher intent, first checking that the launcher entry
	 * is MainMenu. setup() runs create, start and resume, so prompts and alarms happen here.
	 */
	private MainMenu open() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(MainMenu.class.getName(), launch.getComponent().getClassName());
		MainMenu main = Robolectric.buildActivity(MainMenu.class, launch).setup().get();
		idle();
		return main;
	}

	private ScheduledAlarm nextAlarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	/**
	 * Removes and returns the oldest activity start not yet read, so each call moves on; null when
	 * none is left.
	 */
	private Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	private static String status(MainMenu main) {
		return ((TextView) main.findViewById(R.id.chronometer)).getText().toString();
	}

	private static String loadedUrl(android.view.View web) {
		return shadowOf((WebView) web).getLastLoadedUrl();
	}

	/**
	 * Runs everything already posted to the main looper without moving the clock.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * commit() writes synchronously, so the next launch reads the value.
	 */
	private void store(String key, String value) {
		app.getSharedPreferences(key, 0).edit().putString(key, value).commit();
	}

	private void store(String key, int value) {
		app.getSharedPreferences(key, 0).edit().putInt(key, value).commit();
	}

	private String stored(String key) {
		return app.getSharedPreferences(key, 0).getString(key, null);
	}

	/**
	 * -1 marks a missing value.
	 */
	private int storedInt(String key) {
		return app.getSharedPreferences(key, 0).getInt(key, -1);
	}
}
