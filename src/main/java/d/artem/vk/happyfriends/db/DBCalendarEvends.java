/*
 * Keeps a local SQLite table of calendar event ids, each with an optional reminder id, so they can
 * be read back or wiped later. openWritable must run before any insert, query or delete, since mDB
 * stays null until then. close releases the database, after which openWritable is needed again.
 */
package d.artem.vk.happyfriends.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBCalendarEvends {
	
	private static final String DB_NAME = "calendarEvents";
	private static final int DB_VERSION = 1;
	private static final String DB_TABLE_EVENTS_IDS = "eventsIDs";
		
	public static final String COLUMN_EVENT_ID = "event_id";
	public static final String COLUMN_REMINDER_ID = "reminder_id";
	
	/**
	 * The table has no key or unique constraint, so adding the same event id twice stores two
	 * rows.
	 */
	private static final String DB_TABLE_EVENTS_IDS_CREATE = "CREATE  TABLE " + DB_TABLE_EVENTS_IDS +
			 " (" + COLUMN_EVENT_ID + " LONG, "  + COLUMN_REMINDER_ID + " LONG )";
	
	
	
	// BD
	private Context mContext;
	private SQLiteDatabase mDB = null;
	private DBHelper mDBHelper;

	public DBCalendarEvends(Context _context) {
		mContext = _context;
		mDBHelper = new DBHelper(mContext, DB_NAME, null, DB_VERSION);
	}

	public synchronized void openWritable() {
		mDB = mDBHelper.getWritableDatabase();
	}
	
	public synchronized void close() {
		if (mDBHelper != null)
			mDBHelper.close();
	}
	
	// добавить элемент
	public void addEventWithReminder(long eventID, long reminderID) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_EVENT_ID, eventID);
		cv.put(COLUMN_REMINDER_ID, reminderID);
		
		mDB.insert(DB_TABLE_EVENTS_IDS, null, cv);
	}
	
	/**
	 * The reminder column is left NULL for rows added here.
	 */
	public void addEvent(long eventID) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_EVENT_ID, eventID);
		mDB.insert(DB_TABLE_EVENTS_IDS, null, cv);
	}
			
	// Получить все данные из таблицы DB_TABLE_EVENTS_IDS
	public Cursor getData() {
	
		// The returned cursor reads from the open database, so the caller should use it before
		// close and close it when done.
		return mDB.query(DB_TABLE_EVENTS_IDS, null, null, null, null, null, null); 
	}
	
	// Удалить записи из таблицы DB_TABLE_EVENTS_IDS
	public void clearData() {
		// A null where clause deletes every row.
		mDB.delete(DB_TABLE_EVENTS_IDS, null, null);
	}
	
	
	// REALIZATION
	private class DBHelper extends SQLiteOpenHelper {
		
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_TABLE_EVENTS_IDS_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_EVENTS_IDS);
		}
	}
}
