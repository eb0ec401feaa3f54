/*
 * Drives the settings screen in Robolectric the way a user does and checks the effects outside it:
 * the chosen colour theme on this and other screens, the daily alarm that starts
 * NotificationsService, the reminder-day choice, the clearing of exported calendar entries and the
 * menu. Each test opens a fresh activity with open() and clicks rows with tap(), which runs the
 * main looper so dialogs and listeners have acted before the asserts. Alarms are read from the
 * shadow AlarmManager. Calendar deletions are read from the shadow ContentResolver, after
 * exported() has seeded both DBCalendarEvends and the SyncActivity preferences that mark an
 * export.
 */
package d.artem.vk.happyfriends.activities;

import static d.artem.vk.happyfriends.AppTestSupport.optionsMenu;
import static d.artem.vk.happyfriends.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import d.artem.vk.happyfriends.HappyTestRunner;
import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.db.DBCalendarEvends;
import d.artem.vk.happyfriends.services.NotificationsService;
import d.artem.vk.happyfriends.utils.Utils;

@RunWith(HappyTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private SettingsActivity open() {
		// setup() takes the activity through create, start, postCreate, resume and visible, so its
		// preference list and action bar exist before a test reads them.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	/** Taps the preference row with this key, as the user does on the settings list. */
	private Preference tap(SettingsActivity settings, int key) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter holds Preference objects in display order, so a row is found by
			// comparing each preference key with the string of the key resource.
			Preference preference = (Preference) list.getAdapter().getItem(i);
			if (app.getString(key).equals(preference.getKey())) {
				// The click goes through the ListView with a null view and id 0, the path a tap
				// takes, so the screen's own click handling runs rather than a direct setter.
				list.performItemClick(null, i, 0);
				// Runs tasks posted to the main looper, so a dialog shown or a preference changed
				// by the click is in place when the caller asserts.
				shadowOf(Looper.getMainLooper()).idle();
				return preference;
			}
		}
		// Failing here names the missing key instead of ending in a later null pointer.
		throw new AssertionError("no row " + app.getString(key));
	}

	private List<ScheduledAlarm> alarms() {
		// Cancelled alarms leave this list, which switchesBirthdayNotificationsOnAndOff relies on
		// when it expects it empty.
		return shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms();
	}

	private long repeatOf(ScheduledAlarm alarm) {
		// Checks first that the alarm's PendingIntent targets NotificationsService, so a repeat
		// value is never read from some other alarm's intent.
		assertEquals(NotificationsService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// -2 is the default when the extra is missing, so it can't be mistaken for a day count or
		// for -1, which NotificationsServiceTest uses for notifications off.
		return shadowOf(alarm.operation).getSavedIntent().getLongExtra("repeat", -2);
	}

	/** The drawable the action bar shows, as the framework's action bar container holds it. */
	private int actionBarColour(Activity activity) {
		View bar = activity.getWindow().getDecorView().findViewById(
				activity.getResources().getIdentifier("action_bar_container", "id", "android"));
		// Reads the container's private mBackground field by reflection, so this works only while
		// the framework keeps that field name; getCreatedFromResId gives the drawable resource the
		// background was loaded from, which the tests compare with R.drawable ids.
		return shadowOf((Drawable) ReflectionHelpers.getField(bar, "mBackground")).getCreatedFromResId();
	}

	@Test
	public void choosesTheColourThemeForEveryScreen() {
		SettingsActivity settings = open();
		// Orange is what the screen shows before any theme is chosen.
		assertEquals(R.drawable.theme_orange, actionBarColour(settings));
		Preference row = tap(settings, R.string.pref_notif_theme_key);
		// The theme row opens an AlertDialog, and getLatestDialog is the one it just showed.
		AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
		themes.findViewById(R.id.theme_list_blue).performClick();
		// Picking a colour closes the dialog by itself.
		assertFalse(themes.isShowing());
		assertEquals(Utils.THEME_BLUE, Utils.getSelectedThemeCode(app));
		// The choice is stored through Utils and applied to the open settings screen without
		// reopening it.
		assertEquals(R.drawable.theme_blue, actionBarColour(settings));
		// getView builds the theme row's view anew, and its background follows the chosen colour
		// too.
		assertEquals(R.drawable.theme_blue, shadowOf(row.getView(null, settings.getListView())
				.getBackground()).getCreatedFromResId());

		// A screen opened after the choice reads the stored theme: its theme style, its action bar
		// and the date field's background all turn blue.
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		assertEquals(R.style.Theme_HappyFriends_Blue, sync.getThemeResId());
		assertEquals(R.drawable.theme_blue, actionBarColour(sync));
		assertEquals(R.drawable.date_tv_bg_blue, shadowOf(sync.findViewById(R.id.calendarTvFrom)
				.getBackground()).getCreatedFromResId());
	}

	@Test
	public void unknownThemeCodeFallsBackToOrange() {
		// 9 matches no theme code the test knows of, so getThemeResId must come back as the orange
		// style.
		Utils.setSelectedTheme(app, 9);
		assertEquals(R.style.Theme_HappyFriends_Orange, open().getThemeResId());
	}

	@Test
	public void switchesBirthdayNotificationsOnAndOff() {
		SettingsActivity settings = open();
		// The checkbox starts unchecked, so the first tap switches notifications on and schedules
		// exactly one alarm.
		assertTrue(((CheckBoxPreference) tap(settings, R.string.pref_notif_checkbox_key)).isChecked());
		assertEquals(1, alarms().size());
		// With no reminder day chosen yet, the service is started with repeat 1.
		assertEquals(1, repeatOf(alarms().get(0)));
		assertEquals(AlarmManager.RTC_WAKEUP, alarms().get(0).getType());
		// The trigger time is now or earlier, so the first run is due at once, and then every
		// INTERVAL_DAY.
		assertTrue(alarms().get(0).getTriggerAtMs() <= System.currentTimeMillis());
		assertEquals(AlarmManager.INTERVAL_DAY, alarms().get(0).getIntervalMs());

		// A second tap unchecks the box and cancels the alarm instead of leaving it scheduled.
		tap(settings, R.string.pref_notif_checkbox_key);
		assertTrue(alarms().isEmpty());
	}

	@Test
	public void remindsTheChosenNumberOfDaysAhead() {
		SettingsActivity settings = open();
		// Turns notifications on first, so that the day choice below changes an alarm that exists.
		tap(settings, R.string.pref_notif_checkbox_key);
		tap(settings, R.string.pref_notif_rembr_key);
		AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
		// Position 3 of the day list is the choice that gives repeat 3; the idle lets the list's
		// click handler run.
		days.getListView().performItemClick(null, 3, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// Still one alarm: the new day count replaces the old alarm rather than adding a second
		// one.
		assertEquals(1, alarms().size());
		assertEquals(3, repeatOf(alarms().get(0)));
	}

	/** Records an export of events first and first + 2, with the next ids as reminders or none. */
	private void exported(boolean reminder, long first) {
		DBCalendarEvends events = new DBCalendarEvends(app);
		events.openWritable();
		// Runs twice, for first and first + 2; for first = 5 it stores events 5 and 7, with
		// reminders 6 and 8 when reminder is true.
		for (long event = first; event < first + 4; event += 2)
			if (reminder)
				events.addEventWithReminder(event, event + 1);
			else
				events.addEvent(event);
		events.close();
		// Marks the export as done and says whether reminders were written, as SyncActivity's
		// preferences record after an export.
		app.getSharedPreferences(SyncActivity.CALENDAR_SHARE_PREF_NAME, 0).edit()
				.putBoolean(SyncActivity.CALENDAR_IS_SYNC, true)
				.putBoolean(SyncActivity.CALENDAR_IS_REMINDER, reminder).commit();
	}

	private List<String> clearCalendar() throws Exception {
		SettingsActivity settings = open();
		CheckBoxPreference clear = (CheckBoxPreference) tap(settings, R.string.pref_calendar_key);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirms with the positive button, after which the clearing runs and the test has to
		// wait for it.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The clear row turning unchecked marks the end of the clearing, and the asserts below
		// need that state.
		waitFor(() -> !clear.isChecked());
		assertEquals(app.getString(R.string.calendar_clear_success_mes),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		assertFalse(clear.isEnabled());
		// After clearing, the screen no longer reports a synced calendar.
		assertFalse(settings.isSync());
		List<String> deleted = new ArrayList<String>();
		// getDeletedUris lists every delete made during the whole test, so a second call also
		// returns the first clear's URIs.
		for (Uri uri : shadowOf(app.getContentResolver()).getDeletedUris())
			deleted.add(uri.toString());
		return deleted;
	}

	@Test
	public void clearsTheExportedEventsAndReminders() throws Exception {
		exported(true, 5);
		// For each stored row the event is deleted before its reminder, in the order the rows were
		// stored.
		assertEquals("[content://com.android.calendar/events/5, content://com.android.calendar/reminders/6, "
				+ "content://com.android.calendar/events/7, content://com.android.calendar/reminders/8]",
				clearCalendar().toString());
	}

	@Test
	public void clearsOnlyEventsWhenNoReminderWasExported() throws Exception {
		exported(false, 5);
		// With the reminder flag off, only the event URIs are deleted.
		assertEquals("[content://com.android.calendar/events/5, content://com.android.calendar/events/7]",
				clearCalendar().toString());
	}

	@Test
	public void aSecondClearDeletesOnlyTheSecondExport() throws Exception {
		exported(false, 5);
		clearCalendar();
		exported(true, 9);
		// The list holds both clears: the first deleted 5 and 7, the second only 9 to 12, so the
		// first clear also emptied the stored ids.
		assertEquals("[content://com.android.calendar/events/5, content://com.android.calendar/events/7, "
				+ "content://com.android.calendar/events/9, content://com.android.calendar/reminders/10, "
				+ "content://com.android.calendar/events/11, content://com.android.calendar/reminders/12]",
				clearCalendar().toString());
	}

	@Test
	public void clearingIsOfferedOnlyAfterAnExport() {
		// With no export the row is disabled, and tapping it opens no dialog.
		assertFalse(tap(open(), R.string.pref_calendar_key).isEnabled());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void menuOpensFriendsAndSyncAndHomeCloses() {
		SettingsActivity settings = open();
		Menu menu = optionsMenu(settings);
		// Item ids are used as plain numbers here: 0 starts the birthday list and 2 the sync
		// screen.
		menu.performIdentifierAction(0, 0);
		assertEquals(ListBirthdayActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(2, 0);
		assertEquals(SyncActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		// The home button finishes the screen rather than starting another.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}
}
