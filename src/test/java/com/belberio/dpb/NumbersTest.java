/*
 * Exercises the number screens end to end with Robolectric: the my-numbers list in EditNumbers,
 * the three ways of adding a number, the block history and the report form. Screens are chained by
 * taking the intent each click queues with next(), which also asserts the target class, and
 * building that activity from it. EditNumbers is reopened with extras such as AddNumber,
 * UnblockNumber and DeleteNumber to change the stored list. Results are checked through list rows,
 * toasts, and direct queries of the MyUsers content provider. MainMenu's static fields are reset
 * before each test, and its nested thread classes are interrupted after it.
 */
package com.belberio.dpb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belberio.dpb.providers.MyUsers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7 (my numbers), 8 (add a number), 14 (block history) and 10 (report form, no server). */
@RunWith(RobolectricTestRunner.class)
public class NumbersTest {
	private Application app;

	/** Stands in for the phone's SMS inbox or contacts: each query gets the rows a test set. */
	public static class FakeProvider extends ContentProvider {
		/**
		 * Each test sets this before the provider is queried. query() hands it only the URI and
		 * ignores projection, selection and sort order, so the function alone decides the rows; if
		 * it was never set, a query throws NullPointerException.
		 */
		Function<Uri, Cursor> answer;

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return answer.apply(u); }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		// Makes any main-thread network call throw, as on a device.
		OffMainThread.install();
		app = RuntimeEnvironment.getApplication();
		MainMenu.alerting = false;
		MainMenu.nc_alerting = false;
		MainMenu.tcid_alerting = false;
		MainMenu.incomingspamnr = "";
		MainMenu.manualupdate = false;
		MainMenu.confirmcountry = false;
		// Cleared as well, so no country code from an earlier test applies when numbers are
		// cleaned.
		MainMenu.csettings_countrycode = "";
	}

	@After
	public void stopToastThreads() {
		// Interrupts every live thread whose class is nested in MainMenu, so threads started
		// during a test are asked to stop before the next test runs.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith("com.belberio.dpb.MainMenu$")) t.interrupt();
		}
	}

	/**
	 * Builds a personal list through EditNumbers extras: add 0003, add 0001, allow 0002, then
	 * delete 0003. That leaves 0001 blocked and 0002 allowed, shown as 'number (status)'. The test
	 * then works through the row dialog's actions.
	 */
	@Test
	public void myNumbersListsFiltersAndActsOnNumbers() {
		click(main(), R.id.mynumbers);
		Intent open = next("com.belberio.dpb.EditNumbers");
		edit("AddNumber", "5551230003");
		edit("AddNumber", "5551230001");
		assertEquals("Number blocked.", ShadowToast.getTextOfLatestToast());
		edit("UnblockNumber", "5551230002");
		assertEquals("Number allowed.", ShadowToast.getTextOfLatestToast());
		EditNumbers e = edit("DeleteNumber", "5551230003");
		assertEquals("Number deleted.", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("5551230001 (blocked)", "5551230002 (allowed)"), rows(e.m_lvContacts));

		// The filter does not update the list synchronously, so the loop drains the main looper
		// until one row remains or 5 s pass; a timeout shows up as a wrong list in the assertion
		// below.
		e.m_etSearch.setText("allow");
		for (long end = System.nanoTime() + 5_000_000_000L; e.m_lvContacts.getAdapter().getCount() != 1
				&& System.nanoTime() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.yield();
		}
		assertEquals(List.of("5551230002 (allowed)"), rows(e.m_lvContacts));

		// act() rebuilds EditNumbers from the intent the main menu queued, with no filter text, so
		// the first row and every action here apply to 5551230001.
		act(open, R.id.Unblock);
		assertEquals("Number allowed.", ShadowToast.getTextOfLatestToast());
		act(open, R.id.Block);
		assertEquals("Number blocked.", ShadowToast.getTextOfLatestToast());
		act(open, R.id.Lookup);
		// Lookup and Report pass the number in an extra named after the target screen.
		assertEquals("5551230001", next("com.belberio.dpb.SearchNumber").getStringExtra("SearchNumber"));
		act(open, R.id.Report);
		assertEquals("5551230001", next("com.belberio.dpb.ReportNumber").getStringExtra("ReportNumber"));
		// Reopening shows that Lookup and Report changed nothing; Delete then removes the first
		// number.
		assertEquals(List.of("5551230001 (blocked)", "5551230002 (allowed)"), rows(open(open).m_lvContacts));
		act(open, R.id.Delete);
		assertEquals(List.of("5551230002 (allowed)"), rows(open(open).m_lvContacts));
	}

	/**
	 * Each adding path ends by queuing EditNumbers with an AddNumber extra of digits only: from a
	 * text, from a contact's second phone, and from typed input. Finally, a stored last number
	 * shows in the choice dialog and is blocked with one tap.
	 */
	@Test
	public void addNumberFromTextsContactsTypingAndTheLastNumber() {
		// Registered under the sms and contacts authorities, so the app's queries there get the
		// rows below. The contacts function tells the phone query from the contact list by
		// 'phones' in the path.
		FakeProvider sms = Robolectric.setupContentProvider(FakeProvider.class, "sms");
		sms.answer = u -> cursor(new String[] {"body", "address", "date"},
				new Object[] {"Win a prize, call us now", "+49 301 234567", 0L});
		FakeProvider contacts = Robolectric.setupContentProvider(FakeProvider.class, "com.android.contacts");
		contacts.answer = u -> u.getPath().contains("phones")
				? cursor(new String[] {"data1"}, new Object[] {"555-0101"}, new Object[] {"0044 20 7946 0000"})
				: cursor(new String[] {"_id", "display_name"}, new Object[] {7, "Ann"});
		MainMenu m = main();

		click(m, R.id.block);
		Dialog choice = ShadowDialog.getLatestDialog();
		// With no last number stored, the choice dialog hides that row.
		assertEquals(View.GONE, choice.findViewById(R.id.LastNum).getVisibility());
		choice.findViewById(R.id.TxtLog).performClick();
		TxtLogSelect texts = Robolectric.buildActivity(TxtLogSelect.class, next("com.belberio.dpb.TxtLogSelect")).setup().get();
		// A row shows the sender and a cut-off body: here 'Win a prize, call us now' keeps its
		// first 20 characters and ends in '...'.
		assertTrue(rows(texts.m_lvContacts).get(0).startsWith("+49 301 234567: 'Win a prize, call us...'"));
		texts.m_lvContacts.performItemClick(null, 0, 0);
		// '+49 301 234567' comes back as 49301234567, with the plus sign and spaces removed.
		assertEquals("49301234567", next("com.belberio.dpb.EditNumbers").getStringExtra("AddNumber"));

		click(m, R.id.block);
		ShadowDialog.getLatestDialog().findViewById(R.id.Contacts).performClick();
		ContactSelect people = Robolectric.buildActivity(ContactSelect.class, next("com.belberio.dpb.ContactSelect")).setup().get();
		assertEquals(List.of("Ann"), rows(people.m_lvContacts));
		people.m_lvContacts.performItemClick(null, 0, 0);
		// Picking the contact lists its phones. Item 1, '0044 20 7946 0000', becomes 442079460000
		// once the spaces and leading zeros are removed.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		assertEquals("442079460000", next("com.belberio.dpb.EditNumbers").getStringExtra("AddNumber"));

		click(m, R.id.block);
		ShadowDialog.getLatestDialog().findViewById(R.id.Enter).performClick();
		Activity typed = Robolectric.buildActivity(DialogEnterNumber.class, next("com.belberio.dpb.DialogEnterNumber")).setup().get();
		Dialog enter = ShadowDialog.getLatestDialog();
		// Saving an empty field only toasts.
		enter.findViewById(R.id.save).performClick();
		assertEquals("Please enter a number.", ShadowToast.getTextOfLatestToast());
		((TextView) enter.findViewById(R.id.dialogedittext)).setText("0301 234 567");
		enter.findViewById(R.id.save).performClick();
		// '0301 234 567' yields 301234567 once the spaces and leading zero go; the entry activity
		// then finishes.
		assertEquals("301234567", next("com.belberio.dpb.EditNumbers").getStringExtra("AddNumber"));
		assertTrue(typed.isFinishing());

		// Same layout the app reads: a preferences file named after the key, holding that key.
		app.getSharedPreferences("csettings_lastNumber", 0).edit().putString("csettings_lastNumber", "5551230009").commit();
		click(m, R.id.block);
		TextView last = ShadowDialog.getLatestDialog().findViewById(R.id.LastNum);
		assertEquals("Last number: 5551230009", last.getText().toString());
		last.performClick();
		// The queued EditNumbers must be built for the add to take effect; only then does the
		// provider hold the number as a personal, blocked row.
		Robolectric.buildActivity(EditNumbers.class, next("com.belberio.dpb.EditNumbers")).setup();
		assertEquals("blocked", status("5551230009"));
	}

	/**
	 * The first part opens history three times with nothing logged, once per button of its empty
	 * dialog. Browse opens BrowseNumberCop, Add shows the input choice, and Test restarts
	 * MainMenu, which alerts a sample spam text. The second part adds one row and checks the list.
	 */
	@Test
	public void blockHistoryShowsNewestFirstAndAnEmptyDialog() {
		MainMenu m = main();
		click(m, R.id.history);
		Intent history = next("com.belberio.dpb.BlockHistory");
		Robolectric.buildActivity(BlockHistory.class, history).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.Browse).performClick();
		next("com.belberio.dpb.BrowseNumberCop");
		Robolectric.buildActivity(BlockHistory.class, history).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.Add).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogInputChoice);
		Robolectric.buildActivity(BlockHistory.class, history).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.Test).performClick();
		Robolectric.buildActivity(MainMenu.class, next("com.belberio.dpb.MainMenu")).setup();
		// The Test alert is a toast with a custom view; alertToastText polls for it rather than
		// reading it once.
		assertEquals("Spam text!\nBlocked WW-15555550100", alertToastText());

		// Cleared so the null check below proves that a non-empty history opens no dialog.
		ShadowDialog.reset();
		historyRow("Unknown", 2);
		BlockHistory h = Robolectric.buildActivity(BlockHistory.class, history).setup().get();
		assertNull(ShadowDialog.getLatestDialog());
		// 3 matches the one blocked test text plus the total of 2 set on the new row.
		assertEquals("3", h.m_NumCount.getText().toString());
		List<String> shown = rows(h.m_lvContacts);
		// Newest first: the added row's BLOCK_TIME is a minute ahead, so it leads and the Test row
		// follows.
		assertTrue(shown.get(0).startsWith("Unknown (Spam call)"));
		assertTrue(shown.get(1).startsWith("15555550100 (Spam text)\n\tCommunity list. Blocked at"));
		h.m_lvContacts.performItemClick(null, 0, 0);
		// 'Unknown' has no number to look up, so tapping it only toasts.
		assertEquals("An unknown number cannot be searched.", ShadowToast.getTextOfLatestToast());
		h.findViewById(R.id.actionbar_mynums).performClick();
		next("com.belberio.dpb.EditNumbers");
		// Tapping a real number opens SearchNumber with it and finishes the history screen.
		h.m_lvContacts.performItemClick(null, 1, 0);
		assertEquals("15555550100", next("com.belberio.dpb.SearchNumber").getStringExtra("SearchNumber"));
		assertTrue(h.isFinishing());
	}

	/**
	 * Before sending, the form requires a name and then a comment. Focusing the comment shows an
	 * intro dialog once. With the block box ticked, a send blocks the number, toasts, and queues a
	 * share screen with the ShareReport extra.
	 */
	@Test
	public void reportFormWantsNameAndCommentAndCanBlock() {
		ReportNumber r = Robolectric.buildActivity(ReportNumber.class,
				new Intent(app, ReportNumber.class).putExtra("ReportNumber", "2025550143")).setup().get();
		assertEquals("Report WW-2025550143", ((TextView) r.findViewById(R.id.ReportTitle)).getText().toString());
		click(r, R.id.ButtonSendReport);
		assertEquals("Please enter your name.", ShadowToast.getTextOfLatestToast());
		((TextView) r.findViewById(R.id.EditTextName)).setText("Ann");
		click(r, R.id.ButtonSendReport);
		assertEquals("Please enter a comment.", ShadowToast.getTextOfLatestToast());

		View body = r.findViewById(R.id.EditTextReportBody);
		assertTrue(body.requestFocus());
		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro instanceof DialogReportIntro);
		intro.findViewById(R.id.ok).performClick();
		r.findViewById(R.id.EditTextName).requestFocus();
		body.requestFocus();
		// Leaving and refocusing the field must not show the intro again, so the latest dialog is
		// still the first one.
		assertSame(intro, ShadowDialog.getLatestDialog());

		((TextView) body).setText("Calls every day at dinner time");
		r.findViewById(R.id.CheckBoxAddToBlock).performClick();
		click(r, R.id.ButtonSendReport);
		// Sending runs off the main thread, where OffMainThread allows requests; the looper is
		// moved 2 s ahead, then await keeps draining it until the activity finishes or 10 s pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		OffMainThread.await(r::isFinishing);
		assertEquals("blocked", status("2025550143"));
		assertEquals("Report sent. Thank you!", ShadowToast.getTextOfLatestToast());
		assertEquals("2025550143", next("com.belberio.dpb.FacebookConnect").getStringExtra("ShareReport"));
		assertTrue(r.isFinishing());
	}

	// ---- helpers ----

	private MainMenu main() {
		// Built without an intent; setup() runs through onResume.
		return Robolectric.buildActivity(MainMenu.class).setup().get();
	}

	/**
	 * Draining the looper after the click makes dialogs and started intents from the handler exist
	 * before the test reads them.
	 */
	private void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Fails unless the oldest queued start targets screen; an empty queue fails with
	 * NullPointerException rather than an assertion.
	 */
	private Intent next(String screen) {
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(screen, i.getComponent().getClassName());
		return i;
	}

	/**
	 * Opens EditNumbers with one change request, which the activity applies when created, as the
	 * toasts read afterwards show.
	 */
	private EditNumbers edit(String extra, String number) {
		return open(new Intent(app, EditNumbers.class).putExtra(extra, number));
	}

	private EditNumbers open(Intent i) {
		return Robolectric.buildActivity(EditNumbers.class, i).setup().get();
	}

	/** Opens my numbers, taps the first row and picks an action in the action dialog. */
	private void act(Intent open, int action) {
		EditNumbers e = open(open);
		e.m_lvContacts.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(action).performClick();
		// Every action closes the list screen.
		assertTrue(e.isFinishing());
	}

	/**
	 * Builds each row view from the adapter, as the list would, and reads its text1, so the
	 * strings are what a user sees; rows must have an android.R.id.text1 view.
	 */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			out.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		}
		return out;
	}

	/**
	 * One row per array, values in column order.
	 */
	private static MatrixCursor cursor(String[] columns, Object[]... rows) {
		MatrixCursor c = new MatrixCursor(columns);
		for (Object[] r : rows) c.addRow(r);
		return c;
	}

	/**
	 * Looks only at personal rows, PERSONAL matched as the string '1'; null when the number has
	 * none.
	 */
	private String status(String number) {
		try (Cursor c = app.getContentResolver().query(MyUsers.User.CONTENT_URI, new String[] {"BLOCK_STATUS"},
				"NUMBER = ? AND PERSONAL = '1'", new String[] {number}, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** A history row as MainMenu.updateHistory leaves it, newer than the rows before. */
	private void historyRow(String number, int total) {
		// PERSONAL 0 keeps the row out of my numbers; a BLOCK_TIME a minute ahead puts it first in
		// newest-first order.
		ContentValues v = new ContentValues();
		v.put("NUMBER", number);
		v.put("PERSONAL", 0);
		v.put("BLOCK_TIME", System.currentTimeMillis() + 60_000);
		v.put("BLOCK_COUNT_TOTAL", total);
		v.put("NUMBER_LOG", number + " (Spam call)\n\tBlocked at 01 Jan 12:00");
		app.getContentResolver().insert(MyUsers.User.CONTENT_URI, v);
	}

	/**
	 * Polls up to 5 s for a toast whose view holds R.id.text, skipping toasts without it, and
	 * fails if none appears.
	 */
	private String alertToastText() {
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
}
