/*
 * On a broadcast, reads the notification switch and a reminder value from default shared
 * preferences. When the switch is on, it schedules a wake-up alarm that starts
 * NotificationsService daily and passes the reminder value as the "repeat" extra.
 */
package d.artem.vk.happyfriends.broadcastReceivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.services.NotificationsService;

public class NotifServiceAutoLoad extends BroadcastReceiver {
	
	boolean isNotifEnable = false;
	long forRememberDay = -1 ;
	
	Context mContext;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		mContext = context;
		
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
		// A failure here keeps the defaults for any field not yet set; for example, a non-numeric
		// reminder string leaves forRememberDay at -1.
		try{
			isNotifEnable = sPref.getBoolean(context.getResources().getString(R.string.pref_notif_checkbox_key), false);
			forRememberDay = Long.parseLong(sPref.getString(context.getResources().getString(R.string.pref_notif_rembr_key), "-1"));
		}catch(Exception e){}
		
		
		if (isNotifEnable) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent mIntent = new Intent(context, NotificationsService.class);
			mIntent.putExtra("repeat", forRememberDay);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent with fresh
			// extras, so setRepeating replaces any earlier alarm for it instead of adding a second
			// one.
			PendingIntent pIntent = PendingIntent.getService(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The first trigger is the current time, so the service starts right away; then once a day.
			am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, pIntent);
		}
		
		
	}

}
