/*
 * Tests NotificationsService by starting it with the "repeat" extra that the daily alarm carries
 * and reading what the shadow NotificationManager then holds. It also checks that a boot broadcast
 * re-arms that alarm from the default preferences. bornIn() stores friends whose birthday falls a
 * chosen number of days from today, so the tests hold on any run date, and notify() reduces each
 * notification to its ticker text and the uid its tap opens.
 */
package d.artem.vk.happyfriends.services;

import static d.artem.vk.happyfriends.AppTestSupport.addFriend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import d.artem.vk.happyfriends.HappyTestRunner;
import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.activities.FriendProfileActivity;

@RunWith(HappyTestRunner.class)
public class NotificationsServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the service as the alarm does and returns "ticker text -> uid opened on tap". */
	private List<String> notify(long repeat) {
		// create() and then startCommand with flags 0 and start id 1, the calls made when the
		// alarm's intent starts the service.
		Robolectric.buildService(NotificationsService.class,
				new Intent(app, NotificationsService.class).putExtra("repeat", repeat)).create().startCommand(0, 1);
		List<String> shown = new ArrayList<String>();
		for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
			Intent tap = shadowOf(n.contentIntent).getSavedIntent();
			// Each notification's tap must open FriendProfileActivity, with the friend's uid in
			// the "_id" extra.
			assertEquals(FriendProfileActivity.class.getName(), tap.getComponent().getClassName());
			shown.add(n.tickerText + " -> " + tap.getStringExtra("_id"));
		}
		return shown;
	}

	/** Stores a friend born the given number of days after today. */
	private String bornIn(String uid, String name, int days) {
		Calendar date = Calendar.getInstance();
		// Calendar.add carries over months and years, so a date near the end of a month lands in
		// the next one.
		date.add(Calendar.DAY_OF_MONTH, days);
		// Months are stored 1 to 12, while Calendar counts from 0.
		addFriend(app, uid, name, date.get(Calendar.DAY_OF_MONTH), date.get(Calendar.MONTH) + 1, 1, 1);
		// Returns "day monthname", using the zero-based month as the index into months_names; the
		// "soon" tickers start with this text.
		return date.get(Calendar.DAY_OF_MONTH) + " " + app.getResources().getStringArray(R.array.months_names)[date.get(Calendar.MONTH)];
	}

	@Test
	public void notifiesOfBirthdaysTodayAndRemindsOfThoseAhead() {
		bornIn("11", "Ivan", 0);
		bornIn("12", "Anna", 0);
		String soon = bornIn("13", "Oleg", 2);
		// With repeat 2, today's two birthdays and the one two days ahead are shown, and the one
		// three days ahead is not.
		bornIn("14", "Pavel", 3);
		List<String> shown = notify(2);
		assertEquals(3, shown.size());
		assertTrue(shown.contains("Test Ivan has a birthday today -> 11"));
		assertTrue(shown.contains("Test Anna has a birthday today -> 12"));
		assertTrue(shown.contains(soon + " Test Oleg has a birthday soon -> 13"));
	}

	@Test
	public void remindsAcrossTheEndOfTheMonth() {
		Calendar today = Calendar.getInstance();
		// Days to the first of next month: on 30 April it is 30 − 30 + 1 = 1, and on 15 February
		// of a common year 28 − 15 + 1 = 14.
		int toNextMonth = today.getActualMaximum(Calendar.DAY_OF_MONTH) - today.get(Calendar.DAY_OF_MONTH) + 1;
		String first = bornIn("11", "Ivan", toNextMonth);
		// The reminder crosses the month boundary and still shows exactly once.
		assertEquals("[" + first + " Test Ivan has a birthday soon -> 11]", notify(toNextMonth).toString());
	}

	@Test
	public void minusOneTurnsNotificationsOff() {
		bornIn("11", "Ivan", 0);
		// -1 posts nothing, even for a birthday today.
		assertTrue(notify(-1).isEmpty());
	}

	@Test
	public void bootReArmsTheAlarmOnlyWhenNotificationsAreOn() {
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// With no preferences set, the boot broadcast schedules no alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		// The day count is stored as the string "3" and still reaches the service as the long 3.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_notif_checkbox_key), true)
				.putString(app.getString(R.string.pref_notif_rembr_key), "3").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// peekNextScheduledAlarm leaves the alarm in place, so getNextScheduledAlarm below still
		// finds it.
		assertEquals(AlarmManager.INTERVAL_DAY, shadowOf(alarms).peekNextScheduledAlarm().getIntervalMs());
		Intent service = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(NotificationsService.class.getName(), service.getComponent().getClassName());
		assertEquals(3, service.getLongExtra("repeat", 0));
	}
}
