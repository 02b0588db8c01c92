/*
 * Drives the screens reached from the main menu, settings and the report flow, and checks what
 * each one produces: the URL loaded into its web_engine WebView, a mail intent, toasts, or stored
 * preferences. setUp writes the same registered US user to the per-key preference files and to the
 * MainMenu and Preferences statics, because many tests build a screen directly. tearDown closes
 * the Facebook session and signs Google Plus out through their test hooks, so a login cannot carry
 * over. nextStarted() idles the main looper before reading the next started intent, so starts
 * posted to the looper are not missed.
 */
package com.belberio.dpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belberio.dpb.providers.MyUsers;
import com.facebook.Session;
import com.google.android.gms.plus.PlusClient;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11, 12, 17, 18, 19 and 23: the screens reached from the main screen, settings and reports. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		OffMainThread.install();
		// a registered US user, as MainMenu leaves the statics when it starts
		store("csettings_regid", "REGID1001");
		store("csettings_country", "US");
		store("csettings_countrycode", "1");
		store("csettings_language", "en");
		MainMenu.csettings_regid = "REGID1001";
		MainMenu.csettings_country = "US";
		MainMenu.csettings_countrycode = "1";
		// Cleared so that flags left by an earlier test cannot change what the screens show on
		// start.
		MainMenu.alerting = false;
		MainMenu.manualupdate = false;
		MainMenu.confirmcountry = false;
		Preferences.confirmcountry = false;
		Preferences.confirmlanguage = false;
	}

	@After
	public void tearDown() {
		// Both hooks run after every test, whether or not it logged in, so every share test starts
		// logged out.
		Session.closeActiveSessionForTest();
		PlusClient.signOutForTest();
	}

	@Test
	public void afterReportShowsReportedNumberAndReportsAgain() {
		// as ReportNumber sends it on when sharing is off
		Intent after = new Intent().setClassName("com.belberio.dpb", "com.belberio.dpb.AfterReport")
				.putExtra("ReportNumber", "3125550188");
		AfterReport page = Robolectric.buildActivity(AfterReport.class, after).setup().get();
		// The test expects the search URL to carry the English language code, the client id, the
		// country and the number from the extra.
		assertEquals("https://www.callinfo.example/mobile/gs/searchm2.php?lang=EN&clean=yes&client=SUBS201306"
				+ "&country=US&number=3125550188", url(page));
		// The report action opens a choice dialog rather than a screen; its Enter entry starts the
		// manual number entry screen.
		page.findViewById(R.id.actionbar_report).performClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		assertTrue(choice instanceof DialogReportChoice);
		choice.findViewById(R.id.Enter).performClick();
		assertEquals(DialogEnterNumberReport.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void textSearchChecksTextAndNumberThenLoadsResultPage() {
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		main.findViewById(R.id.textsearch).performClick();
		SearchText empty = Robolectric.buildActivity(SearchText.class, nextStarted()).setup().get();
		// Focusing the body field of an empty form hands over to the text log picker and finishes
		// this form.
		empty.findViewById(R.id.EditTextBody).requestFocus();
		assertTrue(empty.isFinishing());
		// the text log is empty: it hands back empty fields
		Intent logs = nextStarted();
		assertEquals(TxtLogSelect.class.getName(), logs.getComponent().getClassName());
		// Built only for its effect: with an empty log, it starts SearchText again, which
		// nextStarted() then picks up.
		Robolectric.buildActivity(TxtLogSelect.class, logs).setup();
		SearchText form = Robolectric.buildActivity(SearchText.class, nextStarted()).setup().get();
		EditText body = form.findViewById(R.id.EditTextBody);
		EditText number = form.findViewById(R.id.EditTextNumber);

		// Each failed check shows one toast and starts nothing; the count of 3 below confirms that
		// no toast was skipped or shown twice.
		form.findViewById(R.id.ButtonSearch).performClick();
		assertEquals(app.getString(R.string.error_txtsearch_txtinvalid), ShadowToast.getTextOfLatestToast());
		// A body of 161 characters is rejected with the same error as an empty body.
		char[] tooLong = new char[161];
		Arrays.fill(tooLong, 'x');
		body.setText(new String(tooLong));
		form.findViewById(R.id.ButtonSearch).performClick();
		assertEquals(app.getString(R.string.error_txtsearch_txtinvalid), ShadowToast.getTextOfLatestToast());
		body.setText("Win a prize & call now");
		form.findViewById(R.id.ButtonSearch).performClick();
		// Once the body is valid, the number is checked next, so the error moves to the number.
		assertEquals(app.getString(R.string.error_txtsearch_numberinvalid), ShadowToast.getTextOfLatestToast());
		assertEquals(3, ShadowToast.shownToastCount());

		number.setText("+1 312-555-0188");
		form.findViewById(R.id.ButtonSearch).performClick();
		// Two seconds of looper time let any delayed step run; the toast count staying at 3 shows
		// the valid form raised no new error.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(3, ShadowToast.shownToastCount());
		Intent result = nextStarted();
		// The typed +1 312-555-0188 arrives with spaces, dashes and the country code 1 removed.
		assertEquals("3125550188", result.getStringExtra("SearchTextNumber"));
		SearchTextResult page = Robolectric.buildActivity(SearchTextResult.class, result).setup().get();
		// The message is form-encoded in the URL: spaces become + and & becomes %26, so the text
		// cannot split the query.
		assertEquals("https://www.app-backend.example/mobile/gs/searchtextm2.php?lang=EN&clean=yes"
				+ "&client=SUBS201306&country=US&number=3125550188&text=Win+a+prize+%26+call+now", url(page));
	}

	@Test
	public void feedbackSendsMailWithFormattedSubjectAndBody() {
		// The form opens with the help tutorial dialog on top.
		FeedbackForm form = Robolectric.buildActivity(FeedbackForm.class, fromSettings("settings_contact")).setup().get();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help instanceof DialogHelpTutorial);
		((EditText) form.findViewById(R.id.EditTextName)).setText("Ann");
		((EditText) form.findViewById(R.id.EditTextFeedbackBody)).setText("Calls still ring.");
		((Spinner) form.findViewById(R.id.SpinnerFeedbackType)).setSelection(2);
		((CheckBox) form.findViewById(R.id.CheckBoxResponse)).setChecked(true);
		form.findViewById(R.id.ButtonSendFeedback).performClick();

		Intent mail = nextStarted();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("service@reporter.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Spinner position 2 is the entry that gives the Problem subject.
		assertEquals("Feedback: Problem", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body is the message, a blank line, the name, whether a reply is wanted, then the
		// client id, regid and country joined by colons.
		assertEquals("Calls still ring.\n\nName: Ann\nReply wanted: Yes for SUBS201306:REGID1001:US",
				mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(form.isFinishing());

		// once the tutorial is done, the form asks no more
		help.findViewById(R.id.ok).performClick();
		assertEquals(TutorialScreen.class.getName(), nextStarted().getComponent().getClassName());
		Robolectric.buildActivity(FeedbackForm.class).setup();
		// assertSame shows that the second form opened no dialog of its own.
		assertSame(help, ShadowDialog.getLatestDialog());
	}

	@Test
	public void moreTutorialAndTranslatePagesLoadForLanguage() {
		MainMenu main = Robolectric.buildActivity(MainMenu.class).setup().get();
		main.findViewById(R.id.actionbar_more).performClick();
		assertEquals("https://www.reporter.example/mobile/gs/addon/addons.php?lang=EN&client=SUBS201306&country=US",
				url(Robolectric.buildActivity(MoreScreen.class, nextStarted()).setup().get()));

		// Built directly on the main screen to reach its OK button, which starts the tutorial
		// screen.
		new DialogWelcomeTutorial(main).findViewById(R.id.ok).performClick();
		TutorialScreen guide = Robolectric.buildActivity(TutorialScreen.class, nextStarted()).setup().get();
		assertEquals("https://www.guide-host.example/mobile/gs/guide/guide.php?lang=EN&client=SUBS201306", url(guide));
		// a link in the guide opens in the browser, and the guide stays where it is
		WebView page = guide.findViewById(R.id.web_engine);
		// Returning true keeps the WebView on its current page; the link is started as an intent
		// whose data is the link instead.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.guide-host.example/more"));
		assertEquals("https://www.guide-host.example/more", nextStarted().getDataString());

		// The translate page URL carries the regid in place of the country.
		assertEquals("https://www.app-backend.example/mobile/gs/translatem2.php?lang=EN&client=SUBS201306&regid=REGID1001",
				url(Robolectric.buildActivity(TranslateHelp.class, fromSettings("settings_translate")).setup().get()));
	}

	@Test
	public void agreementClosesOnOk() {
		Activity screen = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Returns false while the agreement is not yet accepted, and shows its dialog.
		assertFalse(Eula.show(screen));
		Dialog agreement = ShadowDialog.getLatestDialog();
		agreement.findViewById(R.id.ok).performClick();
		// OK dismisses the dialog without finishing the screen, and the next call then returns
		// true.
		assertFalse(agreement.isShowing());
		assertFalse(screen.isFinishing());
		assertTrue(Eula.show(screen));
	}

	@Test
	public void loggedOutShareScreensCountAttemptsAndSwitchReportingOffAfterThree() {
		for (Class<? extends Activity> screen : Arrays.asList(FacebookConnect.class, GoogleConnect.class)) {
			// Each share screen has its own reporting toggle in the default preferences, its own
			// attempt counter file and its own logged-out text.
			String setting = screen == FacebookConnect.class ? "settings_facebookreport" : "settings_googlereport";
			String count = screen == FacebookConnect.class ? "csettings_fbreportattempts" : "csettings_greportattempts";
			int loggedOut = screen == FacebookConnect.class ? R.string.fb_connector_loggedout : R.string.g_connector_loggedout;
			// as ReportNumber opens it after a report
			Intent share = new Intent().setClassName("com.belberio.dpb", screen.getName())
					.putExtra("ShareReport", "3125550188").putExtra("ShareIssue", "Scam");
			// Each logged-out visit is counted by the time the screen is destroyed. The third
			// visit resets the counter to 0 and turns that screen's reporting toggle off.
			for (int visit = 1; visit <= 3; visit++) {
				// Read with a default of true, so a missing toggle counts as on.
				assertTrue(defaults().getBoolean(setting, true));
				ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, share).setup();
				shadowOf(Looper.getMainLooper()).idle();
				assertEquals(app.getString(loggedOut), ((TextView) c.get().findViewById(R.id.txt)).getText().toString());
				c.pause().stop().destroy();
				// The expected counter is 1, then 2, then 0 on the third visit.
				assertEquals(visit == 3 ? 0 : visit, storedInt(count));
			}
			assertFalse(screen.getSimpleName(), defaults().getBoolean(setting, true));
		}
		// with Facebook reporting off, a visit is not counted
		Robolectric.buildActivity(FacebookConnect.class).setup().pause().stop().destroy();
		assertEquals(0, storedInt("csettings_fbreportattempts"));
	}

	@Test
	public void storedLanguageReachesResourcesAndUrlsElseDeviceLanguageIsKept() {
		// A stored language takes priority over the device language: resources and the URL both
		// use it, upper-cased in the URL.
		store("csettings_language", "de");
		MoreScreen more = Robolectric.buildActivity(MoreScreen.class).setup().get();
		assertEquals("de", more.getResources().getConfiguration().getLocales().get(0).getLanguage());
		assertTrue(url(more).contains("lang=DE&"));

		Locale device = Locale.getDefault();
		try {
			// The default Locale applies to the whole JVM, so it is restored in finally to keep
			// other tests on the device language.
			Locale.setDefault(Locale.FRANCE);
			// With no stored language, the screen takes the device language and writes it to the
			// language file.
			app.getSharedPreferences("csettings_language", 0).edit().clear().commit();
			TutorialScreen tutorial = Robolectric.buildActivity(TutorialScreen.class).setup().get();
			assertEquals("fr", app.getSharedPreferences("csettings_language", 0).getString("csettings_language", ""));
			assertEquals("fr", tutorial.getResources().getConfiguration().getLocales().get(0).getLanguage());
			assertTrue(url(tutorial).contains("lang=FR&"));
			// The test expects the title to stay in English under this French locale.
			assertEquals("Tutorial", tutorial.getString(R.string.tutorial_screen_title));
		} finally {
			Locale.setDefault(device);
		}
	}

	@Test
	public void languageChosenInSettingsShowsItsTextsAfterRestartAndMyNumbersKeepWorking() {
		// Both numbers get their statuses while English is active.
		edit("AddNumber", "5551230001");
		edit("UnblockNumber", "5551230002");

		MainMenu main = chooseLanguageAndRestart("de - Deutsch");
		// After the switch, a status written under the old language reads as ?. Statuses are
		// compared as label text here, as with label_blockstat_block in ServerJobsTest.
		assertEquals("?", status("5551230001"));
		assertEquals("Nummer suchen", ((TextView) main.findViewById(R.id.search)).getText().toString());
		assertEquals("Sprache", Robolectric.buildActivity(Preferences.class).setup().get()
				.findPreference("settings_languageselect").getTitle().toString());
		main.findViewById(R.id.block).performClick();
		assertEquals("Aus der Anrufliste",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.CallLog)).getText().toString());
		// Editing again under German rewrites both statuses with German labels and shows the toast
		// in German.
		edit("AddNumber", "5551230002");
		assertEquals("Nummer gesperrt.", ShadowToast.getTextOfLatestToast());
		edit("UnblockNumber", "5551230001");
		assertEquals("erlaubt", status("5551230001"));
		assertEquals("gesperrt", status("5551230002"));

		main = chooseLanguageAndRestart("en - English");
		assertEquals("Search number", ((TextView) main.findViewById(R.id.search)).getText().toString());
		// Switching back makes the status written under German read as ? in turn.
		assertEquals("?", status("5551230002"));
	}

	/**
	 * Settings, language, the entry, Save; the save ends the process (System.exit), which the
	 * phone does and the test stops here. Then the app is started again.
	 */
	private MainMenu chooseLanguageAndRestart(String entry) {
		// Tapping the language entry starts Preferences again, and that new instance shows the
		// language dialog.
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference language = settings.findPreference("settings_languageselect");
		language.getOnPreferenceClickListener().onPreferenceClick(language);
		Robolectric.buildActivity(Preferences.class, nextStarted()).setup();
		Dialog choose = ShadowDialog.getLatestDialog();
		Spinner languages = choose.findViewById(R.id.spinner_languages);
		// Selects by visible label, so the entry must match the spinner text exactly; if nothing
		// matches, the selection stays as it was.
		for (int i = 0; i < languages.getCount(); i++) {
			if (languages.getItemAtPosition(i).toString().equals(entry)) languages.setSelection(i);
		}
		// Allows every permission but turns System.exit into a SecurityException, so the JVM
		// survives the save and the test can go on.
		SecurityManager phone = new SecurityManager() {
			@Override public void checkPermission(java.security.Permission p) {}
			@Override public void checkExit(int status) { throw new SecurityException("process ends"); }
		};
		System.setSecurityManager(phone);
		String toast = null;
		try {
			choose.findViewById(R.id.save).performClick();
			assertFalse(choose.isShowing());
			// Read before idling, because the process ends during the idle and the restart toast
			// must already be shown by then.
			toast = ShadowToast.getTextOfLatestToast();
			// 3.5 s of looper time covers the delay before the exit; if no exit happens, the
			// AssertionError fails the test.
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3500));
			throw new AssertionError("the process did not end");
		} catch (SecurityException ended) {
			// the toast that asks for a restart has its time before the process ends
			assertEquals(choose.getContext().getString(R.string.settings_language_restartrequired), toast);
		} finally {
			// Removed in every case, so the code that runs afterwards does so without this
			// manager.
			System.setSecurityManager(null);
		}
		// A new MainMenu stands for the next app start and reads the chosen language.
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	/** Opens my numbers with the extra that adds, unblocks or deletes a number. */
	private void edit(String extra, String number) {
		// Each call makes one change: the extra names the action and its value is the number.
		Robolectric.buildActivity(EditNumbers.class, new Intent(app, EditNumbers.class).putExtra(extra, number)).setup();
	}

	private String status(String number) {
		// Looks only at personal rows and returns null when the number has no such row.
		try (android.database.Cursor c = app.getContentResolver().query(MyUsers.User.CONTENT_URI,
				new String[] {"BLOCK_STATUS"}, "NUMBER = ? AND PERSONAL = '1'", new String[] {number}, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Taps an entry of the settings screen and returns the screen it starts. */
	private Intent fromSettings(String key) {
		Preferences settings = Robolectric.buildActivity(Preferences.class).setup().get();
		Preference entry = settings.findPreference(key);
		// Calls the click listener directly instead of clicking the settings list, so the row's
		// position does not matter.
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		return nextStarted();
	}

	private Intent nextStarted() {
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first lets activity starts posted to the main looper land before the queue is
		// read.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String url(Activity screen) {
		return shadowOf((WebView) screen.findViewById(R.id.web_engine)).getLastLoadedUrl();
	}

	private android.content.SharedPreferences defaults() {
		// Toggles such as settings_facebookreport live in the default preferences, unlike the
		// csettings values, which each have their own file.
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void store(String key, String value) {
		app.getSharedPreferences(key, 0).edit().putString(key, value).commit();
	}

	private int storedInt(String key) {
		// -1 marks a missing value, so a counter reset to 0 can be told apart from one that was
		// never written.
		return app.getSharedPreferences(key, 0).getInt(key, -1);
	}
}
