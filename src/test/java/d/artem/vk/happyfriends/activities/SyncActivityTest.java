/*
 * Tests the calendar export screen in Robolectric against the shadow ContentResolver, which
 * records each insert made into the calendar provider. open() stores two friends before the
 * activity starts; export() taps the button, waits for the closing dialog and returns the inserted
 * columns with their target URI; ids() reads back the event and reminder ids kept in
 * DBCalendarEvends. The tests cover the yearly event, the refusal of a second export, all-day
 * events with a reminder, a provider that refuses inserts, and the menu.
 */
package d.artem.vk.happyfriends.activities;

import static d.artem.vk.happyfriends.AppTestSupport.addFriend;
import static d.artem.vk.happyfriends.AppTestSupport.optionsMenu;
import static d.artem.vk.happyfriends.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import d.artem.vk.happyfriends.HappyTestRunner;
import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.db.DBCalendarEvends;

@RunWith(HappyTestRunner.class)
public class SyncActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private SyncActivity open() {
		// The first friend's birthday is 12 May; the second has day and month 0, and the first
		// test expects one insert, so that friend gets no event.
		addFriend(app, "11", "Ivan", 12, 5, 1, 1);
		addFriend(app, "12", "Oleg", 0, 0, 1, 1);
		return Robolectric.buildActivity(SyncActivity.class).setup().get();
	}

	/** Taps export and waits for the dialog that ends it; returns what the calendar received. */
	private List<ContentValues> export(SyncActivity sync) throws Exception {
		sync.findViewById(R.id.calendarBtExport).performClick();
		// The export ends when the button is enabled again and an AlertDialog is the latest
		// dialog, so the test waits for both.
		waitFor(() -> sync.findViewById(R.id.calendarBtExport).isEnabled() && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		List<ContentValues> inserted = new ArrayList<ContentValues>();
		for (InsertStatement insert : shadowOf(app.getContentResolver()).getInsertStatements()) {
			// Adds the target URI under the key "uri", so tests can tell event inserts from
			// reminder inserts next to their columns.
			insert.getContentValues().put("uri", insert.getUri().toString());
			inserted.add(insert.getContentValues());
		}
		return inserted;
	}

	private String dialogText() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private String ids() {
		DBCalendarEvends events = new DBCalendarEvends(app);
		events.openWritable();
		Cursor rows = events.getData();
		String ids = "";
		// Each row prints as event id/reminder id, and a missing reminder prints as null, as in
		// "1/null".
		while (rows.moveToNext())
			ids += rows.getString(0) + "/" + rows.getString(1) + " ";
		rows.close();
		events.close();
		return ids.trim();
	}

	private Calendar at(ContentValues event, String column) {
		Calendar time = Calendar.getInstance();
		// Turns a millisecond column such as dtstart into a Calendar in the default time zone, so
		// tests can check the date and the hour.
		time.setTimeInMillis(event.getAsLong(column));
		return time;
	}

	@Test
	public void exportsAYearlyEventPerBirthdayOnce() throws Exception {
		SyncActivity sync = open();
		List<ContentValues> inserted = export(sync);
		assertEquals(app.getString(R.string.sync_success_mes), dialogText());
		assertEquals(1, inserted.size());
		ContentValues event = inserted.get(0);
		// The only insert goes to the events table; the friend with no date added nothing.
		assertTrue(event.getAsString("uri").startsWith("content://com.android.calendar/events"));
		assertEquals("Ivan Test", event.getAsString("title"));
		assertEquals("Ivan Test has a birthday", event.getAsString("description"));
		// Title and description are built from the friend's stored name, and the event repeats
		// yearly.
		assertEquals("FREQ=YEARLY", event.getAsString("rrule"));
		Calendar start = at(event, "dtstart"), end = at(event, "dtend");
		// A timed event on 12 May, from 10 to 12 o'clock local time.
		assertEquals(Calendar.MAY, start.get(Calendar.MONTH));
		assertEquals(12, start.get(Calendar.DAY_OF_MONTH));
		assertEquals(10, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(12, end.get(Calendar.HOUR_OF_DAY));
		// The stored row holds event id 1 and no reminder.
		assertEquals("1/null", ids());
		assertTrue(sync.isSync());

		// A second export is refused at once with the already-synced dialog, with no wait, and the
		// insert count stays at 1.
		sync.findViewById(R.id.calendarBtExport).performClick();
		assertEquals(app.getString(R.string.data_is_sync_already_mes), dialogText());
		assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
	}

	@Test
	public void exportsAllDayEventsWithAReminder() throws Exception {
		SyncActivity sync = open();
		((CheckBox) sync.findViewById(R.id.calendarAllDayCheck)).setChecked(true);
		// Choosing all-day disables the start-time field.
		assertFalse(sync.findViewById(R.id.calendarTvFrom).isEnabled());
		((CheckBox) sync.findViewById(R.id.calendarRememberCheck)).setChecked(true);
		((Spinner) sync.findViewById(R.id.calendarRememberPeriod)).setSelection(2);
		// Spinner position 2 is the period that gives the 720-minute reminder checked below.
		List<ContentValues> inserted = export(sync);
		assertEquals(2, inserted.size());
		// The all-day event carries allDay 1 and a one-hour duration, P3600S.
		assertEquals(1, (int) inserted.get(0).getAsInteger("allDay"));
		assertEquals("P3600S", inserted.get(0).getAsString("duration"));
		ContentValues reminder = inserted.get(1);
		assertTrue(reminder.getAsString("uri").startsWith("content://com.android.calendar/reminders"));
		// The reminder points at event id 1, the event just inserted, and ids() pairs them as 1/2.
		assertEquals(1, (long) reminder.getAsLong("event_id"));
		assertEquals(720, (int) reminder.getAsInteger("minutes"));
		assertEquals("1/2", ids());
		assertTrue(sync.isReminder());
	}

	@Test
	public void aRefusedInsertEndsTheExportAsFailed() throws Exception {
		// A calendar provider that takes no event, as on a device with no calendar 1.
		ShadowContentResolver.registerProviderInternal("com.android.calendar", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
			public String getType(Uri uri) { return null; }
			// insert returns null, and the export must treat that as failure.
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		SyncActivity sync = open();
		sync.findViewById(R.id.calendarBtExport).performClick();
		// A refused insert ends with a toast rather than a dialog, so the wait is on the toast.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(app.getString(R.string.sync_failed_mes), ShadowToast.getTextOfLatestToast());
		// The button is enabled again and nothing is marked as synced, so the export can be tried
		// again.
		assertTrue(sync.findViewById(R.id.calendarBtExport).isEnabled());
		assertFalse(sync.isSync());
	}

	@Test
	public void menuOpensListAndSettingsAndHomeCloses() {
		SyncActivity sync = open();
		Menu menu = optionsMenu(sync);
		// Here the ids are the activity's own constants: the list item starts the birthday list
		// and the settings item the settings screen.
		menu.performIdentifierAction(SyncActivity.ITEM_ID_LIST, 0);
		assertEquals(ListBirthdayActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(SyncActivity.ITEM_ID_SETTINGS, 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(sync).getNextStartedActivity().getComponent().getClassName());
		shadowOf(sync).clickMenuItem(android.R.id.home);
		assertTrue(sync.isFinishing());
	}
}
