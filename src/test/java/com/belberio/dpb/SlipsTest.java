/*
 * Drives the app's screens, its update service and a ringing-phone broadcast under Robolectric
 * against the local NumbersServer, then checks what the server stored or what the app showed.
 * setUp starts the shared server, resets it to its seed, clears MainMenu's static flags and writes
 * the country and registration values that the screens read. Each test moves from screen to screen
 * with click(), which idles the main looper after a click, and follow(), which builds the activity
 * named by the next started intent. stopToastThreads ends MainMenu's helper threads after every
 * test.
 */
package com.belberio.dpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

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

/**
 * Slips of the first version, each through the job that showed it. Slip 2 (the premium credit read
 * before one is spent) is caught by ServerJobsTest.premiumOrderIsPostedAndSpendsACredit.
 */
@RunWith(RobolectricTestRunner.class)
public class SlipsTest {

	private Application app;

	@Before
	public void setUp() {
		OffMainThread.install();
		app = RuntimeEnvironment.getApplication();
		// start() returns at once when a server is already registered in this JVM, and reset()
		// reloads the seed, so every test begins from the same server data.
		NumbersServer.start();
		NumbersServer.reset();
		// These are static fields that can keep values set by an earlier test, so they are set
		// back before each screen is built.
		MainMenu.alerting = MainMenu.tcid_alerting = MainMenu.nc_alerting = MainMenu.manualupdate = false;
		MainMenu.confirmcountry = Preferences.confirmcountry = false;
		MainMenu.incomingspamnr = "";
		// put() stores each value in a preferences file named after its own key, not in the
		// default preferences.
		put("csettings_regid", "REGID1001");
		put("csettings_country", "US");
		put("csettings_working_country", "US");
		put("csettings_countrycode", "1");
	}

	/** Slip 1: a number blocked from the report form is backed up as blocked (=0), an allowed one as =1. */
	@Test
	public void reportFormBacksUpBlockedAsZeroAndAllowedAsOne() {
		// Backup is turned on, and both social report options are turned off.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("settings_backupmynumbers", true)
				.putBoolean("settings_facebookreport", false).putBoolean("settings_googlereport", false).commit();
		// Opening EditNumbers with UnblockNumber adds 3125550188 as an allowed number, which the
		// final check expects as 3125550188=1.
		Robolectric.buildActivity(EditNumbers.class, new Intent().putExtra("UnblockNumber", "3125550188")).setup();
		ReportNumber report = Robolectric.buildActivity(ReportNumber.class,
				new Intent().putExtra("ReportNumber", "2025550143")).setup().get();
		((EditText) report.findViewById(R.id.EditTextName)).setText("Pat");
		((EditText) report.findViewById(R.id.EditTextReportBody)).setText("Calls at night");
		((CheckBox) report.findViewById(R.id.CheckBoxAddToBlock)).setChecked(true);
		click(report.findViewById(R.id.ButtonSendReport));
		// Advancing the main looper clock by 3 s runs the work the send button posted with a
		// delay.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// The backup upload runs off the main thread, so this waits until the server's stored list
		// contains the reported number.
		OffMainThread.await(() -> NumbersServer.backup("REGID1001").get("nums").contains("2025550143"));
		String nums = NumbersServer.backup("REGID1001").get("nums");
		// nums is a comma-separated list of number=flag pairs, for example
		// 3125550188=1,2025550143=0; containsAll ignores order and extra entries, and the full
		// string is printed if the check fails.
		assertTrue(nums, Arrays.asList(nums.split(",")).containsAll(Arrays.asList("3125550188=1", "2025550143=0")));
	}

	/** Slip 3: a trusted caller's toast shows the logo the update saved. */
	@Test
	public void trustedCallToastShowsTheLogoTheUpdateSaved() throws Exception {
		// Creating the service starts an update that saves the caller's logo in the app's files
		// folder; the loop below polls every 50 ms for up to 10 s until the file has bytes.
		Robolectric.buildService(UpdateService.class).create();
		File logo = app.getFileStreamPath("8005550100.png");
		long end = System.currentTimeMillis() + 10000;
		while (logo.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
		assertTrue(logo.length() > 0);
		// The number is sent in its spaced international form, and the test expects it to reach
		// the toast for 8005550100, using country code 1 from setUp.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
				.putExtra("incoming_number", "+1 800 555 0100"));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast starts MainMenu, and that screen is what shows the toast.
		follow(MainMenu.class);
		ImageView image = null;
		end = System.currentTimeMillis() + 5000;
		// This polls the newest toast for up to 5 s. If no trusttoast view appears, image stays
		// null and the assertion below fails with a NullPointerException.
		while (image == null && System.currentTimeMillis() < end) {
			Toast shown = ShadowToast.getLatestToast();
			if (shown != null && shown.getView() != null && shown.getView().getId() == R.id.trusttoast) {
				image = (ImageView) shown.getView().findViewById(R.id.image);
			} else Thread.sleep(20);
		}
		assertNotNull(image.getDrawable());
	}

	/** The trusted-caller toast is shown again from a thread for 18 s: end it before the next test. */
	@After
	public void stopToastThreads() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Only classes nested in MainMenu have names that begin with MainMenu$, so other
			// threads are left running.
			if (t.getClass().getName().startsWith(MainMenu.class.getName() + "$")) t.interrupt();
		}
	}

	/** Slip 4: saving the country again keeps its dialing code for the numbers typed afterwards. */
	@Test
	public void savedCountryKeepsTheDialingCodeForTypedNumbers() {
		put("csettings_country", "DE");
		put("csettings_working_country", "DE");
		// The German country and dialing code 49 replace the US values written by setUp.
		put("csettings_countrycode", "49");
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		click(main.findViewById(R.id.actionbar_command));
		Preferences settings = follow(Preferences.class);
		// Clicking the country entry restarts Preferences and opens the country dialog, so the
		// screen is followed again before the dialog is read.
		settings.findPreference("settings_countryselect").performClick(settings.getPreferenceScreen());
		settings = follow(Preferences.class);
		Dialog country = ShadowDialog.getLatestDialog();
		// The spinner must start on the saved country, because pressing save keeps whatever is
		// selected.
		assertEquals("DE-Germany", ((Spinner) country.findViewById(R.id.spinner_countries)).getSelectedItem());
		click(country.findViewById(R.id.save));
		settings.findPreference("settings_editnumbers").performClick(settings.getPreferenceScreen());
		EditNumbers numbers = follow(EditNumbers.class);
		click(numbers.findViewById(R.id.actionbar_add));
		// The Enter choice of the add dialog starts DialogEnterNumber.
		click(ShadowDialog.getLatestDialog().findViewById(R.id.Enter));
		follow(DialogEnterNumber.class);
		Dialog enter = ShadowDialog.getLatestDialog();
		((EditText) enter.findViewById(R.id.dialogedittext)).setText("+49 30 1234567");
		click(enter.findViewById(R.id.save));
		Intent add = shadowOf(app).getNextStartedActivity();
		assertEquals(EditNumbers.class.getName(), add.getComponent().getClassName());
		// Removing the spaces and the saved code 49 from +49 30 1234567 gives 301234567.
		assertEquals("301234567", add.getStringExtra("AddNumber"));
	}

	private void put(String key, String value) {
		// Mode 0 is MODE_PRIVATE. commit() writes before returning, so a screen built right after
		// already sees the value.
		app.getSharedPreferences(key, 0).edit().putString(key, value).commit();
	}

	private static void click(View v) {
		// performClick() returns true only when a click listener ran, so a button without a
		// listener fails here.
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T follow(Class<T> screen) {
		// getNextStartedActivity() takes the intent off the queue, so every follow() consumes the
		// next screen the app started.
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(screen, next).setup().get();
	}
}
