/*
 * Drives the app's receivers with real broadcasts: a phone-state intent for calls and an
 * SMS_RECEIVED ordered broadcast carrying a built PDU for texts. It then checks which screen was
 * started, whether the text was aborted and what MainMenu's static flags hold. Numbers are blocked
 * or allowed through EditNumbers and lists are inserted as provider rows, as the app does. The
 * helpers idle the main looper after each broadcast so its work has run before the checks.
 */
package com.belberio.dpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 (block a call), 5 (block a text), 6 (alert popup) and the blocking rules. */
@RunWith(RobolectricTestRunner.class)
public class BlockingTest {
	private static final String SMS = "android.provider.Telephony.SMS_RECEIVED";
	private Application app;

	@Before
	public void setUp() {
		OffMainThread.install();
		app = RuntimeEnvironment.getApplication();
		// MainMenu keeps these flags in static fields, so each test resets them to the same start.
		MainMenu.alerting = false;
		MainMenu.nc_alerting = false;
		MainMenu.tcid_alerting = false;
		MainMenu.incomingspamnr = "";
		MainMenu.manualupdate = false;
		MainMenu.confirmcountry = false;
		MainMenu.csettings_countrycode = "";
	}

	@After
	public void stopToastThreads() {
		// MainMenu re-shows its alert toasts from a thread for ~10 s; end it with the test.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matches MainMenu's inner and anonymous classes by name and interrupts their threads.
			if (t.getClass().getName().startsWith("com.belberio.dpb.MainMenu$")) t.interrupt();
		}
	}

	@Test
	public void blockedCallAlertsWithToastNotificationAndHistory() {
		// The call path end to end: the receiver starts MainMenu, whose setup shows the toast,
		// posts the notification and writes the history row.
		block("5551230001");
		Intent started = call("5551230001");
		assertEquals(MainMenu.class.getName(), started.getComponent().getClassName());

		Robolectric.buildActivity(MainMenu.class, started).setup();
		assertEquals("Spam call!\nBlocked WW-5551230001", alertToastText());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Blocked Spam call", shadowOf(nm).getNotification(R.drawable.icon_25).tickerText.toString());
		try (Cursor c = row("5551230001")) {
			assertTrue(c.getString(c.getColumnIndexOrThrow("NUMBER_LOG")).startsWith("5551230001 (Spam call)\n\tBlocked at "));
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow("BLOCK_COUNT_TOTAL")));
			assertEquals(1, c.getInt(c.getColumnIndexOrThrow("BLOCK_COUNT")));
		}
		// Once the alert has been shown, the flag is back to false.
		assertFalse(MainMenu.alerting);
	}

	@Test
	public void blockedTextIsRemovedAndTextBombsAreAborted() {
		block("5551230001");
		list("TCID", ",8005550100=1");
		// block-bomb: the same text again (any sender, any case) is aborted
		pref("settings_blockbomb", true);
		// The first copy of a text is delivered; the second, differing only in case and sender, is
		// aborted; a new text is delivered again. No screen is started in this mode.
		assertFalse(text("5559990000", "Buy now"));
		assertTrue(text("5559990001", "BUY NOW"));
		assertFalse(text("5559990000", "Something else"));
		assertNull(shadowOf(app).getNextStartedActivity());

		pref("settings_blockbomb", false);
		pref("settings_removetxt", true);
		// With remove-text on, a blocked sender's text is aborted and MainMenu is started with
		// spam type 1.
		assertTrue(text("5551230001", "Cheap loans today"));
		assertEquals(MainMenu.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, MainMenu.incomingspamtype);
		assertFalse(text("5559990000", "Hello there"));
		// a trusted sender is announced but its text is kept
		MainMenu.alerting = false;
		assertFalse(text("8005550100", "Your code is 1234"));
		assertTrue(MainMenu.tcid_alerting);
	}

	@Test
	public void alertPopupLooksUpAndUnblocks() {
		// Toast off and notification on, so MainMenu is expected to show AlertScreenPopup.
		pref("settings_shownotification_toast", false);
		pref("settings_shownotification", true);
		block("5551230001");
		Dialog popup = popupFor(call("5551230001"));
		assertEquals("Blocked WW-5551230001", ((TextView) popup.findViewById(R.id.info)).getText().toString());
		// Lookup starts SearchNumber with the number as it was blocked.
		popup.findViewById(R.id.lookup).performClick();
		Intent search = shadowOf(app).getNextStartedActivity();
		assertEquals("com.belberio.dpb.SearchNumber", search.getComponent().getClassName());
		assertEquals("5551230001", search.getStringExtra("SearchNumber"));

		numbersserver.NumbersServer.start(); // with backup on, the allowed number is backed up
		String regid = numbersserver.NumbersServer.register(null, "WW", 365, true);
		pref("settings_backupmynumbers", true);
		app.getSharedPreferences("csettings_regid", 0).edit().putString("csettings_regid", regid).commit();
		popupFor(call("5551230001")).findViewById(R.id.unblock).performClick();
		assertEquals("Number allowed.", ShadowToast.getTextOfLatestToast());
		// The backup arrives from another thread, so the test waits until the server holds it.
		OffMainThread.await(() -> numbersserver.NumbersServer.backup(regid) != null);
		assertEquals("5551230001=1", numbersserver.NumbersServer.backup(regid).get("nums"));
		pref("settings_backupmynumbers", false);
		// Once allowed, the same call starts nothing.
		assertNull(call("5551230001"));

		pref("settings_blockunknown", true);
		// A call with no number: lookup refuses with a toast, and unblock turns
		// settings_blockunknown off instead of allowing a number.
		popupFor(call(null)).findViewById(R.id.lookup).performClick();
		assertEquals("An unknown number cannot be searched.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
		popupFor(call(null)).findViewById(R.id.unblock).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("settings_blockunknown", true));
		assertNull(call(null));
	}

	@Test
	public void numberCopTakesTheFirstListThatMatches() {
		block("1001");
		allow("1002");
		allow("1003");
		list("TCID", ",1001=1,1002=1");
		list("NC", ",1001=1,1003=1,1004=1");
		// The same order holds for calls (false) and texts (true): block list, then TCID, then the
		// allowed list, then NC.
		for (boolean sms : new boolean[] {false, true}) {
			assertTrue(blocked(sms, "1001")); // block list over TCID and NC
			assertFalse(MainMenu.tcid_alerting);
			assertFalse(MainMenu.nc_alerting);
			assertTrue(blocked(sms, "1002")); // TCID over the authorised list
			assertTrue(MainMenu.tcid_alerting);
			assertFalse(blocked(sms, "1003")); // authorised over NC
			assertTrue(blocked(sms, "1004")); // NC alone
			assertTrue(MainMenu.nc_alerting);
			assertFalse(blocked(sms, "1005")); // on no list
		}
	}

	@Test
	public void unknownCallersBlockedOnlyWhenAskedAndActive() {
		// Without settings_blockunknown a numberless call starts nothing; with it, the call is
		// blocked as "Unknown" and not as NC, but not while the subscription is paused or expired.
		assertNull(call(null));
		pref("settings_blockunknown", true);
		assertNotNull(call(null));
		assertEquals("Unknown", MainMenu.incomingspamnr);
		assertFalse(MainMenu.nc_alerting);
		csetting("csettings_subs", "paused");
		assertNull(call(null));
		csetting("csettings_subs", "expired");
		assertNull(call(null));
	}

	@Test
	public void nothingIsBlockedWhilePaused() {
		block("5551230001");
		list("NC", ",5551230002=1");
		pref("settings_removetxt", true);
		// A paused subscription lets through blocked numbers, NC numbers and texts alike.
		csetting("csettings_subs", "paused");
		assertNull(call("5551230001"));
		assertNull(call("5551230002"));
		assertFalse(text("5551230001", "Still delivered"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(MainMenu.alerting);
	}

	@Test
	public void cleanNumberStripsOnePrefixTheSameEverywhere() {
		// Each case is {dialing code, input, expected}. Under code 1, "0015551234567" loses the 00
		// and the own code 1, while "00445551234" keeps the foreign 44; with no code, symbols and
		// a leading 0 or 00 are dropped, so "0049301" gives "49301".
		String[][] cases = {
				{"1", "+1 (555) 123-4567", "5551234567"}, {"1", "15551234567", "5551234567"},
				{"1", "0015551234567", "5551234567"}, {"1", "00445551234", "445551234"},
				{"1", "05551234", "5551234"}, {"1", "+445551234", "445551234"}, {"1", "555-1234", "5551234"},
				{"49", "+49 30 1234567", "301234567"}, {"49", "0049301234567", "301234567"},
				{"49", "0033123456", "33123456"}, {"49", "0301234567", "301234567"},
				{"49", "+33123456", "33123456"}, {"49", "30/123", "30123"},
				{"", "+15551234567", "15551234567"}, {"", "0049301", "49301"}, {"", "0301", "301"},
				{"", "(555) 123", "555123"}};
		for (String[] c : cases) {
			MainMenu.csettings_countrycode = c[0];
			// MainMenu and both receivers have their own CleanNumber and must agree; the text
			// receiver is called with 1 as second argument.
			CustomBroadcastReceiver calls = new CustomBroadcastReceiver();
			calls.csettings_countrycode = c[0];
			CustomMessageReceiver texts = new CustomMessageReceiver();
			texts.csettings_countrycode = c[0];
			String what = c[0] + ": " + c[1];
			assertEquals(what, c[2], MainMenu.CleanNumber(c[1], 0));
			assertEquals(what, c[2], calls.CleanNumber(c[1], 0));
			assertEquals(what, c[2], texts.CleanNumber(c[1], 1));
		}
		// the receivers read the dialing code the settings store
		csetting("csettings_countrycode", "49");
		block("301234567");
		// "+49 30 1234567" cleans to the blocked 301234567, so the call is caught.
		assertNotNull(call("+49 30 1234567"));
		MainMenu.alerting = false;
		// The return value is not checked; the cleaned sender shows up in incomingspamnr.
		text("+49301234567", "Hallo");
		assertEquals("301234567", MainMenu.incomingspamnr);
	}

	// ---- helpers ----

	private void idle() {
		// Runs everything posted to the main looper, so receiver work is done before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void pref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
	}

	private void csetting(String key, String value) {
		// One preferences file per key, named after the key, as the app stores its csettings.
		app.getSharedPreferences(key, 0).edit().putString(key, value).commit();
	}

	/** Puts a number on the block list the way the app does: EditNumbers' AddNumber extra. */
	private void block(String number) {
		Robolectric.buildActivity(EditNumbers.class, new Intent(app, EditNumbers.class).putExtra("AddNumber", number)).setup();
	}

	private void allow(String number) {
		// UnblockNumber puts the number on the allowed list that NC is checked against.
		Robolectric.buildActivity(EditNumbers.class, new Intent(app, EditNumbers.class).putExtra("UnblockNumber", number)).setup();
	}

	/** A list row as UpdateService.updateNCStore / updateTCIDStore write it. */
	private void list(String status, String numbers) {
		ContentValues v = new ContentValues();
		v.put("NUMBER", numbers);
		// PERSONAL 0 keeps the list row apart from the user's own numbers.
		v.put("PERSONAL", 0);
		v.put("BLOCK_STATUS", status);
		app.getContentResolver().insert(MyUsers.User.CONTENT_URI, v);
	}

	private Cursor row(String number) {
		// Returns an open cursor already on the first match; callers close it.
		Cursor c = app.getContentResolver().query(MyUsers.User.CONTENT_URI, null, "NUMBER = ?", new String[] {number}, null);
		assertTrue(c.moveToFirst());
		return c;
	}

	/** A ringing call sent to the app; returns the screen the receiver started, if any. */
	private Intent call(String number) {
		Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		// Leaving the extra out makes an unknown caller.
		if (number != null) i.putExtra("incoming_number", number);
		app.sendBroadcast(i);
		idle();
		// Takes the next started activity off Robolectric's queue; null when the receiver started
		// none.
		return shadowOf(app).getNextStartedActivity();
	}

	/** An SMS_RECEIVED ordered broadcast; true when it was aborted before a lower receiver. */
	private boolean text(String from, String body) {
		// A one-element array, so the anonymous receiver can set it.
		boolean[] reached = {false};
		BroadcastReceiver inbox = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				reached[0] = true;
			}
		};
		IntentFilter f = new IntentFilter(SMS);
		f.setPriority(-1); // Robolectric gives the manifest receiver priority 0
		app.registerReceiver(inbox, f);
		app.sendOrderedBroadcast(new Intent(SMS).putExtra("pdus", new Object[] {pdu(from, body)}), null);
		idle();
		app.unregisterReceiver(inbox);
		// The inbox at priority -1 hears the text only when the app's receiver did not abort it.
		return !reached[0];
	}

	private boolean blocked(boolean sms, String number) {
		MainMenu.alerting = false;
		if (sms) {
			text(number, "hi");
			// For texts, blocked means a screen was started, not that the text was aborted.
			return shadowOf(app).getNextStartedActivity() != null;
		}
		return call(number) != null;
	}

	private Dialog popupFor(Intent started) {
		Robolectric.buildActivity(MainMenu.class, started).setup();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof AlertScreenPopup);
		return d;
	}

	private String alertToastText() {
		// The alert toast is shown from another thread, so this polls for up to 5 seconds.
		long end = System.nanoTime() + 5_000_000_000L;
		while (System.nanoTime() < end) {
			Toast t = ShadowToast.getLatestToast();
			if (t != null && t.getView() != null && t.getView().findViewById(R.id.text) != null) {
				return ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
			}
			Thread.yield();
		}
		throw new AssertionError("no alert toast");
	}

	/** An SMS-DELIVER PDU in GSM 7-bit, without service centre. */
	static byte[] pdu(String from, String body) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		// A zero service-centre length comes first, then the first octet.
		o.write(0);
		o.write(0x04);
		// The address length counts digits, not bytes: 10 for "5551230001".
		o.write(digits.length());
		// 0x91 marks a number given with "+", 0x81 one without.
		o.write(from.startsWith("+") ? 0x91 : 0x81);
		String d = digits.length() % 2 == 1 ? digits + "F" : digits;
		// Digits are packed two per byte, the second digit in the high half: "5551230001" gives
		// 0x55, 0x15, 0x32, 0x00, 0x10; an odd count is padded with F.
		for (int i = 0; i < d.length(); i += 2) o.write(Integer.parseInt("" + d.charAt(i + 1) + d.charAt(i), 16));
		// Protocol id and data coding 0, the default 7-bit alphabet.
		o.write(0);
		o.write(0);
		o.write(new byte[] {0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
		// The user-data length counts characters (septets), not bytes.
		o.write(body.length());
		int acc = 0, bits = 0;
		for (char c : body.toCharArray()) {
			// Each character's low 7 bits are appended to a bit buffer, low bits first, and full
			// bytes are written as they fill: "hi" gives 0xE8 then 0x34.
			acc |= (c & 0x7f) << bits;
			bits += 7;
			while (bits >= 8) {
				o.write(acc & 0xff);
				acc >>>= 8;
				bits -= 8;
			}
		}
		// Leftover bits go out as a last, partly filled byte.
		if (bits > 0) o.write(acc & 0xff);
		return o.toByteArray();
	}
}
