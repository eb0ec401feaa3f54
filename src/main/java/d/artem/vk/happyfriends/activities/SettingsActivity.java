/*
 * Runs the settings screen built from the preferences XML. It lets the user pick a color theme,
 * turn a daily notification alarm on or off with a chosen list value, and wipe the calendar data
 * that a sync wrote. A theme choice goes through a managed dialog: onClickTheme maps the clicked
 * view's id to a theme code, saves it through Utils, and recolors both the preference row and the
 * action bar. The alarm is driven by setEnableNotif and setDisableNotif, which share
 * forRememberDay and the AlarmManager field. Clearing shows a confirm dialog and then starts an
 * AsyncTask, which deletes the provider rows listed in the local table, empties that table, and
 * drops the "sync" and "reminder" flags.
 */
package d.artem.vk.happyfriends.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.db.DBCalendarEvends;
import d.artem.vk.happyfriends.services.NotificationsService;
import d.artem.vk.happyfriends.utils.Utils;
import d.artem.vk.happyfriends.views.CustomBackgroundPreference;

public class SettingsActivity extends SherlockPreferenceActivity{

	
	private static final int ITEM_ID_FRIENDS = 0;
	private static final int ITEM_ID_SYNC = 2;
	
	public static final String LANGUAGE_RU = "ru";
	public static final String LANGUAGE_ENG = "en";
	

	/**
	 * Custom preference row that opens the theme dialog instead of a stock list; its background
	 * follows the selected theme.
	 */
	private CustomBackgroundPreference themeList;
	private ListPreference listRememberNotif;
	private CheckBoxPreference enableNotif;
	
	private CheckBoxPreference clearCalendar;

	/**
	 * Integer value from the reminder list, put into the service intent as the "repeat" extra; it
	 * is set in onCreate and on every list change, so a rebuilt PendingIntent carries the current
	 * choice.
	 */
	long forRememberDay = 0;
	
	/**
	 * Fetched in onCreate; setEnableNotif and setDisableNotif rely on it being set by then.
	 */
	AlarmManager am;
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is read and applied before super.onCreate, because a theme set after the views
		// are created does not restyle them.
		int themeCode = Utils.getSelectedThemeCode(getApplicationContext());

		setTheme(Utils.getThemeResIdByCode(themeCode));
		
		super.onCreate(savedInstanceState);
		
		showActionBar();
		addPreferencesFromResource(R.xml.preferences);
		
		am = (AlarmManager) getApplicationContext().getSystemService(ALARM_SERVICE);
		
		themeList = (CustomBackgroundPreference) findPreference(getString(R.string.pref_notif_theme_key));
		themeList.setBackgroundByThemeCode(themeCode);
		
		themeList.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				showDialog(R.id.dialog_theme_list);
				
				return true;
			}
		});
		

		listRememberNotif = (ListPreference) findPreference(getString(R.string.pref_notif_rembr_key));
		// The list stores its entries as strings, so the value is parsed; a non-numeric or missing
		// value would throw NumberFormatException here.
		forRememberDay = Integer.parseInt(listRememberNotif.getValue());
		listRememberNotif.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference,
					Object newValue) {

				// The alarm is cancelled and then set again, while notifications are on, so the
				// service receives the new "repeat" extra. Setting it first and then cancelling
				// would leave no alarm at all.
				forRememberDay = Integer.parseInt((String) newValue);
				setDisableNotif();
				if (enableNotif.isChecked())
					setEnableNotif();
				
				return true;
			}
		});
		
		enableNotif = (CheckBoxPreference) findPreference(getString(R.string.pref_notif_checkbox_key));
		enableNotif.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new state arrives in newValue before the checkbox saves it, so it is read
				// from there rather than from isChecked(); returning true lets the preference
				// store it.
				if ((Boolean) newValue) {
					setEnableNotif();
				} else {
					setDisableNotif();
				}
				
				return true;
			}
		});
		
		// Clear calendar data
		clearCalendar = (CheckBoxPreference) findPreference(getString(R.string.pref_calendar_key));
		
		// The box stays checked while the confirm dialog is open. "No" or the back key unchecks it
		// at once, and "Yes" unchecks it after the deletion finishes.
		clearCalendar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				
				// Only the move to checked asks for confirmation; when the user unchecks the box,
				// nothing happens here.
				if ((Boolean) newValue) {
					showDialog(R.id.dialog_del_calendar_confirm);
				}
				
				return true;
			}
		});
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// The up arrow closes this screen; the call still goes on to super, whose result is
		// returned.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("deprecation")
	private void showActionBar() {
		
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
	
	
	@SuppressWarnings("deprecation")
	public void setBackgroundByThemeCode(int themeCode) {
		// -1 marks no match, so an unknown code leaves the current action bar background as it is.
		int backgroundResId = -1;
		
		switch (themeCode) {
			case Utils.THEME_ORANGE:
				backgroundResId = R.drawable.theme_orange;
				break;
			case Utils.THEME_BLUE:
				backgroundResId = R.drawable.theme_blue;
				break;
			case Utils.THEME_GREEN:
				backgroundResId = R.drawable.theme_green;
				break;
			case Utils.THEME_PURPLE:
				backgroundResId = R.drawable.theme_purple;
				break;
			case Utils.THEME_RED:
				backgroundResId = R.drawable.theme_red;
				break;
		}
		
		if (backgroundResId != -1) {
			getSupportActionBar().setBackgroundDrawable (
					getResources().getDrawable(backgroundResId));
		}
		
		// Asks for the options menu to be rebuilt after the action bar background changes.
		supportInvalidateOptionsMenu();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Checked again on every resume, so coming back from a screen that set the "sync" flag
		// enables the box, and a removed flag disables it.
		clearCalendar.setEnabled(isSync());
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// The activity keeps each dialog by id after the first call, so these builders run once
		// per id and later showDialog calls reuse the same instance.
		switch (id) {
			case R.id.dialog_theme_list:
				dialog = createDialogThemeList();
				break;
			case R.id.dialog_del_calendar_confirm:
				dialog = createDialogClearCalendarConfirm();
				break;
			case R.id.dialog_del_calendar_progress:
				dialog = createDialogProgClearCal();
				break;
			case R.id.dialog_del_calendar_success:
				dialog = createDialogClearSuccess();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Each item carries an intent, so choosing it opens that screen even though
		// onOptionsItemSelected handles only the home id.
		menu.add(Menu.NONE, ITEM_ID_FRIENDS, Menu.NONE,
				getString(R.string.menu_friends_tl))
				.setIntent(new Intent(this, ListBirthdayActivity.class))
				.setIcon(R.drawable.ic_ab_social_group)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, ITEM_ID_SYNC, 1,
				getString(R.string.menu_sync_tl))
				.setIcon(R.drawable.ic_ab_action_sync)
				.setIntent(new Intent(this, SyncActivity.class))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
	
	public void onClickTheme(View v) {
		// Read before the switch so the code can tell afterwards whether the choice changed;
		// clicking the color already in use does not recolor the action bar.
		int themeCode = Utils.getSelectedThemeCode(getApplicationContext()); 

		
		switch(v.getId()) {
		case R.id.theme_list_blue:
			Utils.setSelectedTheme(getApplicationContext() , Utils.THEME_BLUE);
			themeList.setBackgroundByThemeCode(Utils.THEME_BLUE);
			break;
		case R.id.theme_list_purple:
			Utils.setSelectedTheme(getApplicationContext() , Utils.THEME_PURPLE);
			themeList.setBackgroundByThemeCode(Utils.THEME_PURPLE);
			break;
		case R.id.theme_list_green:
			Utils.setSelectedTheme(getApplicationContext() , Utils.THEME_GREEN);
			themeList.setBackgroundByThemeCode(Utils.THEME_GREEN);
			break;
		case R.id.theme_list_orange:
			Utils.setSelectedTheme(getApplicationContext() , Utils.THEME_ORANGE);
			themeList.setBackgroundByThemeCode(Utils.THEME_ORANGE);
			break;
		case R.id.theme_list_red:
			Utils.setSelectedTheme(getApplicationContext() , Utils.THEME_RED);
			themeList.setBackgroundByThemeCode(Utils.THEME_RED);
			break;
		}
		
		// dismissDialog throws if the dialog was never shown through showDialog; the exception is
		// swallowed, and that also skips the recolor step below.
		try {
			dismissDialog(R.id.dialog_theme_list);
			
			int newThemeCode = Utils.getSelectedThemeCode(getApplicationContext()); 
			if (themeCode != newThemeCode) {
				 setBackgroundByThemeCode(newThemeCode);
			}
		} catch (Exception e) {
			
		}
		
	
	}
	
	 /**
	  * The dialog content is only the inflated theme_list layout, with no buttons; it closes
	  * through onClickTheme or the back key.
	  */
	 public Dialog createDialogThemeList() {
		  AlertDialog.Builder adb = new AlertDialog.Builder(this);
		  
		  // LayoutInflater
		  View themeItemsView = getLayoutInflater().inflate(R.layout.theme_list , null);
		  adb.setView(themeItemsView);
		  
		  return adb.create();
	 }
	 
	 public Dialog createDialogClearCalendarConfirm() {
		  AlertDialog.Builder adb = new AlertDialog.Builder(this);
		  
		  adb.setTitle(R.string.calendar_clear_comfirm_tl);
		  adb.setMessage(R.string.calendar_clear_comfirm_mes);
		  
		  adb.setNegativeButton(getString(R.string.calendar_clear_confirm_n_b_tl), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				clearCalendar.setChecked(false);
				dialog.dismiss();
			}
		});
		  
		  adb.setPositiveButton(R.string.calendar_clear_confirm_p_b_tl , new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The positive button dismisses the dialog by default; the deletion itself moves
				// to a background task.
				clearCalendarData();
			}
		});
		  
		  adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				clearCalendar.setChecked(false);
			}
		});
		  
		  return adb.create();
	}
	 
	public Dialog createDialogClearSuccess() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		adb.setMessage(R.string.calendar_clear_success_mes);
		  
		adb.setNeutralButton(R.string.bt_ok_tl ,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		 
		return adb.create();
	}
	
	public Dialog createDialogProgClearCal() {
		 ProgressDialog pd = new ProgressDialog(this); 
		 
		pd.setMessage(getString(R.string.calenadr_clear_prog_mes));
		// Not cancelable, so the user cannot leave the progress dialog before onPostExecute
		// dismisses it.
		pd.setCancelable(false);
		
		return pd;
	}
	
	private void refreshActivity() {
		// Restarts this screen by launching a fresh instance and finishing the current one, which
		// applies the stored theme again in onCreate.
		Intent refresh = new Intent(this , SettingsActivity.class);
		startActivity(refresh);
		finish();
	}
	
    public boolean isSync() {
      // Both flags live in the "calendarDate" file, which deleteSyncInfo clears; a missing key
      // reads as false.
      SharedPreferences pref = getSharedPreferences("calendarDate", MODE_PRIVATE);
     return pref.getBoolean("sync", false);
    }
    
    public boolean isReminder() {
        SharedPreferences pref = getSharedPreferences("calendarDate", MODE_PRIVATE);
       return pref.getBoolean("reminder", false);
      }

	
	public void clearCalendarData() {
		
 	   // onPreExecute and onPostExecute run on the main thread around doInBackground, which runs
 	   // off it, so the dialogs and the checkbox are touched only from the main thread.
 	   new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				showDialog(R.id.dialog_del_calendar_progress);
			}
			
			@Override
			protected Void doInBackground(Void... params) {
				deleteCalendarData();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void  v) {
				dismissDialog(R.id.dialog_del_calendar_progress);
				showDialog(R.id.dialog_del_calendar_success);
				
				clearCalendar.setChecked(false);
				// deleteSyncInfo has just removed "sync", so isSync() now returns false and the
				// box stays disabled until another sync sets the flag again.
				clearCalendar.setEnabled(isSync());
			}
			
		}.execute();	
	}
	
	public void deleteCalendarData() {
    	// The local table lists the provider rows this app created; it is read before clearData
    	// empties it, since after that the ids would be gone.
    	DBCalendarEvends mEventsDB = new DBCalendarEvends(this);
    	mEventsDB.openWritable();
    	
    	// With the "reminder" flag set, the reminders are deleted too, through the reminders URI.
    	if (isReminder()) {
    		deleteEventsWithReminder(mEventsDB.getData());
    	} else {
    		deleteEvents(mEventsDB.getData());
    	}
    	
    	mEventsDB.clearData();
    	mEventsDB.close();
		
    	// Runs last, so the flags are dropped only after the provider rows and the local table are
    	// cleared.
    	deleteSyncInfo();
	}
    
	/**
	 * Closes the cursor it is given, so callers must not use that cursor afterwards.
	 */
	public void deleteEvents(Cursor cursor) {
		
		long id; 
		
    	if (cursor != null && cursor.moveToFirst()) {
    		
    		do {   		
    			// Each id is appended to the event URI; for example, id 42 becomes the event URI
    			// followed by "/42", which addresses that single event.
    			id = cursor.getLong(cursor.getColumnIndex("event_id"));
    			
    			// A failure on one row is swallowed, so the loop goes on to the next row.
    			try {
    				getContentResolver().delete(ContentUris.withAppendedId(
    						  SyncActivity.calendarEventURI, id), null, null);
    			} catch (Exception e) {
    			}
    		} while(cursor.moveToNext());
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    }
	
	/**
	 * Same walk as deleteEvents, but each row also names a reminder row, which is deleted through
	 * the reminder URI.
	 */
	public void deleteEventsWithReminder(Cursor cursor) {
		
		long id; 
		long reminderID;
		
    	if (cursor != null && cursor.moveToFirst()) {
    		
    		do {   		
    			id = cursor.getLong(cursor.getColumnIndex("event_id"));
    			reminderID = cursor.getLong(cursor.getColumnIndex("reminder_id"));
    			// Both deletes share one try, so if the event delete throws, that row's reminder
    			// delete does not run.
    			try {
    				getContentResolver().delete(ContentUris.withAppendedId(
    						  SyncActivity.calendarEventURI, id), null, null);
    				
    			getContentResolver().delete(ContentUris.withAppendedId(
    						  SyncActivity.calendarReminderURI, reminderID), null, null);
    			} catch (Exception e) {
    			}
    		} while(cursor.moveToNext());
    	}
    	
    	if (cursor != null) {
    		cursor.close();
    	}
    }
	
	public void deleteSyncInfo() {
		// commit writes synchronously; here it runs on the background thread started by
		// clearCalendarData.
		SharedPreferences sPref = getSharedPreferences("calendarDate", MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.remove("sync");
		ed.remove("reminder");
		ed.commit();
	}
	
	void setEnableNotif() {
		// The first check runs right away, then once a day.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), AlarmManager.INTERVAL_DAY, createPendingIntentAM());
	}
	
	/**
	 * cancel removes the alarm whose PendingIntent matches; exceptions are swallowed, so turning
	 * notifications off never fails the preference change.
	 */
	void setDisableNotif() {
		try {
			am.cancel(createPendingIntentAM());
		} catch (Exception e) {
			
		}
	}
	
	PendingIntent  createPendingIntentAM() {
		Intent intent = new Intent(getApplicationContext(), NotificationsService.class);
		intent.putExtra("repeat", forRememberDay);
		// Request code 0 and the same target service mean every call yields a matching
		// PendingIntent. Intent matching ignores extras, so cancel() finds the alarm set earlier
		// even after forRememberDay has changed, and FLAG_UPDATE_CURRENT puts the new extra in it.
		return PendingIntent.getService(getApplicationContext(), 0, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
}
