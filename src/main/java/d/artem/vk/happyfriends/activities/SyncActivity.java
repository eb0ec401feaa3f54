/*
 * Exports birthdays from the local user database into the device calendar as yearly recurring
 * events, either timed within a chosen hour range or all-day, with an optional reminder. The
 * layout's checkboxes, time fields and spinner only collect options; the export button runs
 * syncData, which checks a shared-preferences flag and then does the inserts on a worker thread.
 * That thread reports to the UI only through mHandler messages, which toggle the button and the
 * dialogs. The event and reminder ids are recorded in a separate database. A successful pass sets
 * the flag, so further exports are refused until deleteSyncInfo clears it.
 */
package d.artem.vk.happyfriends.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.db.DBCalendarEvends;
import d.artem.vk.happyfriends.db.DBUsers;
import d.artem.vk.happyfriends.utils.Utils;

import java.util.Calendar;
import java.util.TimeZone;

public class SyncActivity extends BaseActivity implements View.OnClickListener {

	private TextView mTvFrom, mTvTo, mFromTl, mToTl;
	private CheckBox mRemember, mAllDayCheck;
	private Button mBtExport;
	private Spinner mSpinnerRembrPeriod;
	/**
	 * Start and end of a timed event in 24-hour form; the pickers write these and the worker
	 * thread reads them when it builds each event.
	 */
	private int mHourFrom = 10, mMinutesFrom = 0, mHourTo = 12,
			mMinutesTo = 0;
	/**
	 * Message codes for mHandler and ids for the menu items; ITEM_ID_LIST and HANDLER_STOP_SYNC
	 * share the value 1 but are used in different places.
	 */
	public static final int HANDLER_START_SYNC = 0,
			HANDLER_STOP_SYNC = 1, HANDLER_FAIL_SYNC = 2, ITEM_ID_LIST = 1, ITEM_ID_SETTINGS = 2;
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_event_settings);
		setupComponents();
		showActionBar();
	}

	private void setupComponents() {
		// Created in onCreate on the UI thread, so it is bound to the main looper and lets the
		// worker thread in syncData touch views.
		mHandler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);

				// HANDLER_START_SYNC disables export and shows the progress dialog.
				// HANDLER_STOP_SYNC re-enables it and swaps the progress dialog for the success
				// notice; HANDLER_FAIL_SYNC does the same with a failure notice.
				switch (msg.what) {
				case HANDLER_START_SYNC:
					mBtExport.setEnabled(false);
					showDialog(R.id.dialog_sync_progress);
					break;
				case HANDLER_STOP_SYNC:
					mBtExport.setEnabled(true);
					dismissDialog(R.id.dialog_sync_progress);
					showDialog(R.id.dialog_sync_success);
					break;
				case HANDLER_FAIL_SYNC:
					mBtExport.setEnabled(true);
					dismissDialog(R.id.dialog_sync_progress);
					Toast.makeText(SyncActivity.this, R.string.sync_failed_mes, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}

		};
		// Setup All day option
		mAllDayCheck = (CheckBox) findViewById(R.id.calendarAllDayCheck);
		// With the box unchecked at start, the time fields stay enabled, matching
		// setAllDayNotChecked.
		mAllDayCheck.setChecked(false);
		mAllDayCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					setAllDayChecked();
				else
					setAllDayNotChecked();
			}
		});
		mFromTl = (TextView) findViewById(R.id.calendarPeriodFromTl);
		// Setup time picker
		mTvFrom = (TextView) findViewById(R.id.calendarTvFrom);
		mTvFrom.setOnClickListener(this);
		// The text is set before the watcher is added, so this first value does not open the
		// picker.
		mTvFrom.setText(timeToString(mHourFrom, mMinutesFrom));
		mTvFrom.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				showDialog(R.id.dialog_time_pick_from);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mToTl = (TextView) findViewById(R.id.calendarToTl);
		mTvTo = (TextView) findViewById(R.id.calendarTvTo);
		// As with mTvFrom, the text goes in before the watcher is attached so that no dialog opens
		// during setup.
		mTvTo.setText(timeToString(mHourTo, mMinutesTo));
		mTvTo.setOnClickListener(this);
		mTvTo.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				showDialog(R.id.dialog_time_pick_to);
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Must come after both time fields are looked up, since it sets their backgrounds.
		updateUserTimeStroke();
		// Setup Export button
		mBtExport = (Button) findViewById(R.id.calendarBtExport);
		mBtExport.setOnClickListener(this);
		// Setup remember option
		mSpinnerRembrPeriod = (Spinner) findViewById(R.id.calendarRememberPeriod);
		ArrayAdapter<String> adapterPeriod = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, getResources()
						.getStringArray(R.array.calendar_remember_period));
		mSpinnerRembrPeriod.setAdapter(adapterPeriod);
		mRemember = (CheckBox) findViewById(R.id.calendarRememberCheck);
		mRemember.setChecked(false);
		// The remember box was just unchecked, so the spinner starts disabled until the user opts
		// into a reminder.
		mSpinnerRembrPeriod.setEnabled(mRemember.isChecked());
		mRemember.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					mSpinnerRembrPeriod.setEnabled(true);
				else
					mSpinnerRembrPeriod.setEnabled(false);
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-applies the tint when the user comes back, so a theme picked elsewhere shows up. An
		// unknown theme code leaves the backgrounds as they were.
		updateUserTimeStroke();
	}

	// Tints the time fields according to the selected theme code
	private void updateUserTimeStroke() {
		int code = Utils.getSelectedThemeCode(getApplicationContext());
		if (code == Utils.THEME_GREEN) {
			mTvTo.setBackgroundResource(R.drawable.date_tv_bg_green);
			mTvFrom.setBackgroundResource(R.drawable.date_tv_bg_green);
		} else if (code == Utils.THEME_BLUE) {
			mTvTo.setBackgroundResource(R.drawable.date_tv_bg_blue);
			mTvFrom.setBackgroundResource(R.drawable.date_tv_bg_blue);
		} else if (code == Utils.THEME_ORANGE) {
			mTvTo.setBackgroundResource(R.drawable.date_tv_bg_orange);
			mTvFrom.setBackgroundResource(R.drawable.date_tv_bg_orange);
		} else if (code == Utils.THEME_PURPLE) {
			mTvTo.setBackgroundResource(R.drawable.date_tv_bg_purple);
			mTvFrom.setBackgroundResource(R.drawable.date_tv_bg_purple);
		} else if (code == Utils.THEME_RED) {
			mTvTo.setBackgroundResource(R.drawable.date_tv_bg_red);
			mTvFrom.setBackgroundResource(R.drawable.date_tv_bg_red);
		}

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up navigation closes this screen, but super still runs so the base class can also handle
		// the item.
		if(item.getItemId()==android.R.id.home) finish();
		return super.onOptionsItemSelected(item);
	}
	
	private void showActionBar() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * The Activity-managed dialog API calls this only the first time each id is shown and then
	 * reuses the dialog, so each time picker is built once with the hour and minute in effect at
	 * that moment.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;
		switch (id) {
		case R.id.dialog_time_pick_from:
			dialog = new TimePickerDialog(this,
					mTimePickerFromCB, mHourFrom, mMinutesFrom, true);
			break;
		case R.id.dialog_time_pick_to:
			dialog = new TimePickerDialog(this, mTimePickerToCB,
					mHourTo, mMinutesTo, true);
			break;
		case R.id.dialog_sync_progress:
			dialog = createDialogSyncProgress();
			break;
		case R.id.dialog_sync_success:
			dialog = createDialogSyncSuccess();
			break;
		case R.id.dialog_is_sync_data_already:
			dialog = createDialogIsSyncAlready();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	public Dialog createDialogSyncProgress() {
		ProgressDialog pd = new ProgressDialog(this,
				ProgressDialog.STYLE_SPINNER);
		// Back cannot close the progress dialog, so it stays up until the handler dismisses it on
		// stop or failure.
		pd.setCancelable(false);
		pd.setMessage(getString(R.string.sync_prog_tl));
		return pd;
	}

	public Dialog createDialogSyncSuccess() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(R.string.sync_success_mes);
		adb.setNeutralButton(R.string.bt_ok_tl,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return adb.create();
	}

	public Dialog createDialogIsSyncAlready() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setMessage(getString(R.string.data_is_sync_already_mes));
		adb.setNeutralButton(R.string.bt_ok_tl,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		return adb.create();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items go in group ITEM_ID_LIST and carry an intent, so choosing one that no handler
		// consumes starts that intent's activity.
		menu.add(ITEM_ID_LIST, ITEM_ID_LIST, 0, getString(R.string.menu_friends_tl))
				.setIcon(R.drawable.ic_ab_social_group).setIntent(new Intent(this, ListBirthdayActivity.class))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(ITEM_ID_LIST, ITEM_ID_SETTINGS, 1, getString(R.string.menu_settings_tl))
				.setIntent(new Intent(this, SettingsActivity.class))
				.setIcon(R.drawable.ic_ab_action_settings)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.calendarBtExport:
			syncData();
			break;
		case R.id.calendarTvFrom:
			showDialog(R.id.dialog_time_pick_from);
			break;
		case R.id.calendarTvTo:
			showDialog(R.id.dialog_time_pick_to);
			break;
		default:
			break;
		}
	}

	TimePickerDialog.OnTimeSetListener mTimePickerFromCB = new TimePickerDialog.OnTimeSetListener() {

		// Stores the chosen start time and shows it. The text change also fires the TextWatcher on
		// mTvFrom.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHourFrom = hourOfDay;
			mMinutesFrom = minute;
			mTvFrom.setText(timeToString(mHourFrom, mMinutesFrom));
		}
	};

	TimePickerDialog.OnTimeSetListener mTimePickerToCB = new TimePickerDialog.OnTimeSetListener() {

		// Same as the start-time callback, for the end time and mTvTo.
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			mHourTo = hourOfDay;
			mMinutesTo = minute;
			mTvTo.setText(timeToString(mHourTo, mMinutesTo));
		}
	};

	/**
	 * In all-day mode the hour range is not used, so both time fields and their labels are greyed
	 * out.
	 */
	private void setAllDayChecked() {
		mTvFrom.setEnabled(false);
		mTvTo.setEnabled(false);
		mToTl.setEnabled(false);
		mFromTl.setEnabled(false);
	}

	private void setAllDayNotChecked() {
		mTvFrom.setEnabled(true);
		mTvTo.setEnabled(true);
		mToTl.setEnabled(true);
		mFromTl.setEnabled(true);
	}

	/**
	 * Zero-pads each part to two digits, e.g. (9, 5) gives "09:05" and (14, 30) gives "14:30".
	 */
	public String timeToString(int hour, int minute) {
		String text = "";
		if (hour < 10)
			text += "0" + hour;
		else
			text += hour;
		text += ":";
		if (minute < 10)
			text += "0" + minute;
		else
			text += minute;
		return text;
	}

	public String getTimeZone() {
		// ID of the default zone, such as "Europe/Moscow", stored as eventTimezone on each event.
		return TimeZone.getDefault().getID();
	}

	/**
	 * Content provider tables for calendar events and reminders; the insert helpers below write
	 * rows into them.
	 */
	public static final Uri calendarEventURI = Uri
			.parse("content://com.android.calendar/events/");
	public static final Uri calendarReminderURI = Uri
			.parse("content://com.android.calendar/reminders/");

	/**
	 * Month is zero-based as Calendar expects. Seconds and milliseconds stay as they were at the
	 * moment of the call, because set() does not touch them.
	 */
	public long getDateInMillis(int year, int month, int day, int hoursOfDay,
			int minutes) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day, hoursOfDay, minutes);
		return c.getTimeInMillis();
	}

	/**
	 * Only the date is set, so the hour, minute and second of the current moment carry over into
	 * the result.
	 */
	public long getDateInMillis(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(year, month, day);
		return c.getTimeInMillis();
	}

	/**
	 * Timed event in calendar 1 with explicit start and end, repeating every year. The new event
	 * id is parsed from the last path segment of the returned URI; a null URI or a non-numeric
	 * segment throws, and syncData catches it.
	 */
	private long addEvent(String title, String desc, long startDate,
			long endDate, String timeZone) {
		ContentValues eventData = new ContentValues();
		eventData.put("calendar_id", 1);
		eventData.put("title", title);
		eventData.put("description", desc);
		eventData.put("dtstart", startDate); // long (start date)
		eventData.put("dtend", endDate); // long (end date)
		eventData.put("rrule", "FREQ=YEARLY");
		eventData.put("eventTimezone", timeZone);

		Uri uri = getContentResolver().insert(calendarEventURI, eventData);
		return Long.parseLong(uri.getLastPathSegment()); // get event id
	}

	/**
	 * All-day overload; note its parameter order (start, zone, desc) differs from the timed one.
	 * It sets a duration instead of an end time and gives no dtend.
	 */
	private long addEvent(String title, long startDate, String timeZone,
			String desc) {
		ContentValues eventData = new ContentValues();
		eventData.put("calendar_id", 1);
		eventData.put("title", title);
		eventData.put("description", desc);
		eventData.put("dtstart", startDate); // long (start date)
		eventData.put("rrule", "FREQ=YEARLY");
		eventData.put("allDay", 1);
		eventData.put("duration", "P3600S");
		eventData.put("eventTimezone", timeZone);

		Uri uri = getContentResolver().insert(calendarEventURI, eventData);
		return Long.parseLong(uri.getLastPathSegment()); // get event id
	}

	/**
	 * Attaches a reminder with method 1 to the given event, firing the given number of minutes
	 * ahead, and returns the new reminder id from the URI.
	 */
	private long addReminder(long eventID, int minutes) {
		ContentValues reminderData = new ContentValues();
		reminderData.put("event_id", eventID); // long
		reminderData.put("method", 1); // int
		reminderData.put("minutes", minutes); // int
		Uri uri = getContentResolver().insert(calendarReminderURI,
				reminderData);
		return Long.parseLong(uri.getLastPathSegment()); // get reminder id
	}

	/**
	 * Runs only when the sync flag is unset; otherwise it just shows the already-synced notice.
	 */
	public void syncData() {
		if (isSync())
			showDialog(R.id.dialog_is_sync_data_already);
		else {
			new Thread() {

				public void run() {
					// Sent first so the button is disabled while the export runs, which blocks a
					// second concurrent start.
					mHandler.sendEmptyMessage(HANDLER_START_SYNC);
					DBCalendarEvends mEventsDB = new DBCalendarEvends(
							SyncActivity.this);
					mEventsDB.openWritable();
					Calendar c = Calendar.getInstance();
					// Every birthday is placed in the current year, and the yearly rule repeats it
					// after that.
					int currentYear = c.get(Calendar.YEAR);
					DBUsers mDB = new DBUsers(SyncActivity.this);
					mDB.openReadable();
					Cursor cursor = mDB.getAllData();
					// A failed insert into the calendar (a null URI or an exception from the
					// provider) ends the export: the sync flag stays unset and HANDLER_FAIL_SYNC
					// is sent instead of HANDLER_STOP_SYNC.
					boolean failed = false;
					try {
						if (cursor != null && cursor.moveToFirst()) {
							do {
								// Rows whose bdate is a single space are skipped. A null bdate
								// throws here, and the catch below treats that as a failure.
								if (!cursor.getString(
										cursor.getColumnIndex("bdate"))
										.equals(" ")) {
									int day = cursor.getInt(cursor
											.getColumnIndex("day"));
									int month = cursor.getInt(cursor
											.getColumnIndex("month"));
									String firstName = cursor
											.getString(cursor
													.getColumnIndex("first_name"));
									String lastName = cursor
											.getString(cursor
													.getColumnIndex("last_name"));
									String tl = firstName + " " + lastName;
									String desc = tl + " "
											+ getString(R.string.calendar_event_desc);
									long eventID;
									// The checkbox states and picker times are read from the
									// worker thread for every row, so they are whatever the UI
									// holds at that moment.
									if (!mAllDayCheck.isChecked())
										eventID = addEvent(
												tl,
												desc,
												getDateInMillis(currentYear,
														(month - 1), day, mHourFrom,
														mMinutesFrom),
												getDateInMillis(currentYear,
														(month - 1), day, mHourTo,
														mMinutesTo), getTimeZone());
									else
										// All day event
										eventID = addEvent(tl,
												getDateInMillis(currentYear,
														(month - 1), day),
												getTimeZone(), desc);
									// The reminder id is stored with the event id; without a
									// reminder only the event id is recorded.
									if (mRemember.isChecked()) {
										long reminderID = addReminder(eventID,
												getMinutesFromSpinner());
										mEventsDB.addEventWithReminder(eventID,
												reminderID);
									} else
										mEventsDB.addEvent(eventID);
								}
							} while (cursor.moveToNext());
							// Reached only when the cursor had at least one row and no insert
							// threw. With an empty or null cursor the flag is not saved, yet
							// HANDLER_STOP_SYNC is still sent.
							saveSyncInfo(mRemember.isChecked());
						}
					} catch (RuntimeException e) {
						// Events inserted before the failure stay in the calendar and in
						// mEventsDB.
						failed = true;
					}
					// Resources are closed whether or not the loop failed, before the final
					// message is sent.
					if (cursor != null)
						cursor.close();
					mDB.close();
					mEventsDB.close();
					mHandler.sendEmptyMessage(failed ? HANDLER_FAIL_SYNC : HANDLER_STOP_SYNC);
				}
			}.start();
		}
	}

	/**
	 * Preferences file and keys that hold whether an export has been done and whether it included
	 * reminders.
	 */
	public static final String CALENDAR_SHARE_PREF_NAME = "calendarDate",
			CALENDAR_IS_REMINDER = "reminder", CALENDAR_IS_SYNC = "sync";

	public boolean isSync() {
		SharedPreferences sPref = getSharedPreferences(
				CALENDAR_SHARE_PREF_NAME, MODE_PRIVATE);
		// Defaults to false, so before the first successful export syncData proceeds.
		return sPref.getBoolean(CALENDAR_IS_SYNC, false);
	}

	public boolean isReminder() {
		SharedPreferences sPref = getSharedPreferences(
				CALENDAR_SHARE_PREF_NAME, MODE_PRIVATE);
		// Reminder setting of the last successful export; false if none has run.
		return sPref.getBoolean(CALENDAR_IS_REMINDER, false);
	}

	/**
	 * Maps the selected label to minutes by its leading digits. The "12" test must come before "1"
	 * and "24" before "2", or "12…" would give 60 and "24…" 2880. A label matching no prefix gives
	 * 0.
	 */
	public int getMinutesFromSpinner() {
		String data = mSpinnerRembrPeriod.getSelectedItem().toString();
		if (data.startsWith("12"))
			return 720;// 60*12=720
		else if (data.startsWith("1"))
			return 60;
		else if (data.startsWith("3"))
			return 180;// 60*3=180
		else if (data.startsWith("24"))
			return 1440;// 60*24=1440
		else if (data.startsWith("2"))
			return 2880;// 60*24*2=2880

		return 0;
	}

	/**
	 * Written from the worker thread; commit writes synchronously, so the flag is stored before
	 * HANDLER_STOP_SYNC is sent.
	 */
	private void saveSyncInfo(boolean isReminder) {
		SharedPreferences sPref = getSharedPreferences(
				CALENDAR_SHARE_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.putBoolean(CALENDAR_IS_SYNC, true);
		if (isReminder)
			ed.putBoolean(CALENDAR_IS_REMINDER, true);
		else
			ed.putBoolean(CALENDAR_IS_REMINDER, false);
		ed.commit();
	}

	/**
	 * Removing both keys makes isSync and isReminder return false again, so syncData will run a
	 * new export.
	 */
	public void deleteSyncInfo() {
		SharedPreferences sPref = getSharedPreferences(
				CALENDAR_SHARE_PREF_NAME, MODE_PRIVATE);
		SharedPreferences.Editor ed = sPref.edit();
		ed.remove(CALENDAR_IS_SYNC);
		ed.remove(CALENDAR_IS_REMINDER);
		ed.commit();
	}
}
