/*
 * Posts birthday notifications for friends stored in DBUsers, then stops itself. onStartCommand
 * reads how many days ahead to warn from the "repeat" extra; checkBirthDates queries today's date
 * and then each of the following days down to one day ahead, passing each cursor to sendNotif.
 * Each notification opens FriendProfileActivity for that friend and uses the friend's _id as the
 * notification id, so a later notification for the same friend replaces an earlier one.
 */
package d.artem.vk.happyfriends.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.activities.FriendProfileActivity;
import d.artem.vk.happyfriends.db.DBUsers;

import java.util.Calendar;

public class NotificationsService extends Service {
	NotificationManager nm;
	DBUsers mDB;
	Cursor mCursor;
	Calendar repCalendar;
	String[] month;
	/**
	 * -1 turns off every notification and 0 checks only today.
	 */
	long repeatNotif = 0;   //за сколько дней напомнить о дне рождения

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// With no intent the exception is swallowed and the previous value is kept, 0 on a
			// fresh service.
			repeatNotif = intent.getLongExtra("repeat",0);
		}catch (Exception e) {
			
		}
		if (repeatNotif != -1){
			checkBirthDates();
		}
		stopSelf();
		return super.onStartCommand(intent, flags, startId);
	}

	public int getCurrentMonth() {
		return Calendar.getInstance().get(Calendar.MONTH);
	}

	public int getCurrentDay() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
	}

	void checkBirthDates() {
		mDB = new DBUsers(this);
		mDB.openReadable();
		//сегодня
		mCursor = mDB.getUsersByDate(getCurrentMonth() + 1, getCurrentDay()); //+1:)
		sendNotif(false, mCursor);
		//если найдены друзья с днем рождения за X дней раньше - посылаем оповещение
		while (repeatNotif>0){
			repCalendar = Calendar.getInstance();
			// Example: today is the 30th of a 31-day month and repeatNotif is 3; 33 is past 31, so
			// the day becomes 2 and the month moves forward by one. Calendar is lenient by
			// default, so moving December forward lands on January.
			if (getCurrentDay() + repeatNotif > repCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				repCalendar.set(Calendar.DAY_OF_MONTH, (int) (getCurrentDay() + repeatNotif - repCalendar.getActualMaximum(Calendar.DAY_OF_MONTH))); //календарь за день до Х дней
				//перемещаем календарь на следующий месяц
				repCalendar.set(Calendar.MONTH, getCurrentMonth() + 1);
			}else {
				repCalendar.set(Calendar.DAY_OF_MONTH, (int) (getCurrentDay() + repeatNotif));//календарь за день до Х дней
			}
			// The previous day's cursor is closed before it is replaced.
			mCursor.close();
			mCursor = mDB.getUsersByDate(repCalendar.get(Calendar.MONTH) + 1, repCalendar.get(Calendar.DAY_OF_MONTH));
			sendNotif(true, mCursor);
			repeatNotif --;
		}
		mDB.close();
		mCursor.close();
	}
	
	void sendNotif(boolean rememberNotif, Cursor cursor) {
		month = getResources().getStringArray(R.array.months_names);
		String last_name, first_name, _id;
		if (mCursor != null && mCursor.moveToFirst()) {
			do {
				last_name = mCursor.getString(mCursor.getColumnIndex("last_name"));
				first_name = mCursor.getString(mCursor.getColumnIndex("first_name"));
				_id = mCursor.getString(mCursor.getColumnIndex("_id"));
				// The reminder text is built from repCalendar, so it must already hold the date
				// that was just queried.
				if (rememberNotif)
					createNotifRemember(last_name, first_name, repCalendar.get(Calendar.MONTH),repCalendar.get(Calendar.DAY_OF_MONTH), _id);
				else
					createNotif(last_name, first_name, _id);
			} while (mCursor.moveToNext());
		}
	}

	void createNotif(String last_name, String first_name, String _id) {
		Notification notif = new Notification(R.drawable.ic_notification, last_name + " " + first_name + " " + getString(R.string.notification_status_bar_desc), System.currentTimeMillis());
		Intent intent = new Intent(this, FriendProfileActivity.class);
		intent.putExtra("_id", _id);
		// The friend's id is also the request code, so each friend gets a separate PendingIntent
		// and its own _id extra is not merged into another friend's.
		PendingIntent pIntent = PendingIntent.getActivity(this, Integer.parseInt(_id), intent, 0);
		notif.setLatestEventInfo(this, last_name + " " + first_name + " " + getString(R.string.notification_status_bar_desc), getString(R.string.notification_text), pIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		notif.flags |= Notification.FLAG_SHOW_LIGHTS;
		nm.notify(Integer.parseInt(_id), notif);
	}

	void createNotifRemember(String last_name, String first_name, int month_id, int day_id, String _id) {
		// month_id is zero-based and indexes the months_names array directly.
		String sBarText = day_id + " " + month[month_id] + " " + last_name + " " + first_name + " " + getString(R.string.notification_remember_status_bar_desc);
		Notification notif = new Notification(R.drawable.ic_notification, sBarText, System.currentTimeMillis());
		Intent intent = new Intent(this, FriendProfileActivity.class);
		intent.putExtra("_id", _id);
		PendingIntent pIntent = PendingIntent.getActivity(this, Integer.parseInt(_id), intent, 0);
		notif.setLatestEventInfo(this, sBarText, getString(R.string.notification_remember_text), pIntent);
		notif.flags |= Notification.FLAG_AUTO_CANCEL;
		nm.notify(Integer.parseInt(_id), notif);
	}
}
