package d.artem.vk.happyfriends.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**Класс, который работает с БД <p>
 * метод {@link #addUser(String _UID, String _firstName, String _lastName, int _sex, String _bdate, int day, int month, String category, String _photo_url, String mobilePhone, String homePhone, int can_post, int cw_priv_msg) addUser} <p>
 * 	добавить пользователя <p>
 * метод {@link #delUser(String _uid) delUser} <p>
 * 	удалить пользователя по ID<p>
 * метод {@link #clearUsersTable() clearUsersTable} <p>
 * 	Удалить записи из таблицы 
 * @see #DB_NAME
 * @see #DB_TABLE_USERS
 * @see #COLUMN_UID
 * @see #COLUMN_FIRST_NAME
 * @see #COLUMN_LAST_NAME
 * @see #COLUMN_SEX
 * @see #COLUMN_PHOTO
 * @see #COLUMN_PHOTO_URL
 * @see #COLUMN_BDATE
 * @see #COLUMN_BDATE_DAY
 * @see #COLUMN_BDATE_MONTH
 * @see #COLUMN_CATEGORY
 * @see #COLUMN_MOBILE_PHONE
 * @see #COLUMN_HOME_PHONE
 * @see #COLUMN_FULL_NAME
 * 
 * */
public class DBUsers {
	
	private static final String DB_NAME = "friends";
	private static final int DB_VERSION = 12;
	private static final String DB_TABLE_USERS = "users";
		
	//columns names 
	public static final String COLUMN_UID = "_id";
	/**
	 * The key column is named "_id" because CursorAdapter requires a column with that name.
	 */
	public static final String COLUMN_FIRST_NAME = "first_name";
	public static final String COLUMN_LAST_NAME = "last_name";
	public static final String COLUMN_SEX = "sex";
	public static final String COLUMN_PHOTO = "photo";
	public static final String COLUMN_PHOTO_URL = "photo_url";
	public static final String COLUMN_BDATE = "bdate";
	public static final String COLUMN_BDATE_DAY = "day";
	public static final String COLUMN_BDATE_MONTH = "month";
	public static final String COLUMN_CATEGORY  = "category";
	public static final String COLUMN_MOBILE_PHONE = "mobile_phone";
	public static final String COLUMN_HOME_PHONE = "home_phone";
	public static final String COLUMN_FULL_NAME = "full_name";
	public static final String COLUMN_CAN_POST = "can_post";
	public static final String COLUMN_CAN_WRITE_PRIVATE_MESSAGE = "can_write_private_message";
		
	//creating table
	private static final String DB_TABLE_USERS_CREATE = "CREATE  TABLE " + DB_TABLE_USERS +
			"  (" + COLUMN_UID + " TEXT PRIMARY KEY  NOT NULL , " + COLUMN_FIRST_NAME + " TEXT, "
			+ COLUMN_LAST_NAME + " TEXT, " + COLUMN_SEX + " INTEGER, " + COLUMN_PHOTO + " BLOB, " + COLUMN_PHOTO_URL + " TEXT, "
			+ COLUMN_BDATE + " TEXT, " + COLUMN_BDATE_DAY + " INTEGER, " + COLUMN_BDATE_MONTH + " INTEGER, "
			+ COLUMN_CATEGORY + " TEXT, " + COLUMN_MOBILE_PHONE + " TEXT, " + COLUMN_HOME_PHONE + " TEXT, "
			+ COLUMN_FULL_NAME + " TEXT, " + COLUMN_CAN_POST + " INTEGER, " + COLUMN_CAN_WRITE_PRIVATE_MESSAGE + " INTEGER )";
	
		
	// BD
	private Context mContext;
	private SQLiteDatabase mDB = null;
	private DBHelper mDBHelper;
	
	/**
	 * конструктор <p>
	 * При создании класса необходимо указывать контекст<p>
	 * установка версии БД, имени БД<p>
	 * {@link #DB_NAME},{@link #DB_VERSION}
	 * */
	public DBUsers(Context _context) {
		mContext = _context;
		mDBHelper = new DBHelper(mContext, DB_NAME, null, DB_VERSION);
	}
		
	/**
	 * Открыть БД для записи
	 * */
	public synchronized void openWritable() {
		mDB = mDBHelper.getWritableDatabase();
	}
	
	/**
	 * Replaces mDB with the readable handle, overwriting any handle opened before.
	 */
	public synchronized void openReadable() {
		mDB = mDBHelper.getReadableDatabase();
	}
	/**
	 * Закрыть БД 
	 * */
	public synchronized void close() {
		if (mDBHelper != null)
			mDBHelper.close();
	}
	
	/**
	 * Добавить пользователя в табилцу
	 * */
	public void addUser(String _UID, String _firstName, String _lastName, int _sex, String _bdate, int day, int month, String category, String _photo_url, String mobilePhone, String homePhone, int can_post, int cw_priv_msg) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_UID, _UID);
		cv.put(COLUMN_FIRST_NAME, _firstName);
		cv.put(COLUMN_LAST_NAME, _lastName);
		cv.put(COLUMN_SEX, _sex);
		cv.put(COLUMN_PHOTO_URL, _photo_url);
		cv.put(COLUMN_BDATE_DAY, day);
		cv.put(COLUMN_BDATE_MONTH, month);
		cv.put(COLUMN_BDATE, _bdate);
		cv.put(COLUMN_CATEGORY, category);
		cv.put(COLUMN_MOBILE_PHONE, mobilePhone);
		cv.put(COLUMN_HOME_PHONE, homePhone);
		
		cv.put(COLUMN_CAN_POST, can_post);
		cv.put(COLUMN_CAN_WRITE_PRIVATE_MESSAGE, cw_priv_msg);
		
		// The full name is stored so it can be searched with LIKE. "Ivan" and "Petrov" give "Ivan
		// Petrov". A null part shows up as "null" in the joined text.
		cv.put(COLUMN_FULL_NAME, _firstName + " " + _lastName);
		
		
		
		mDB.insert(DB_TABLE_USERS, null, cv);	
	}
		
	// Получить все данные из таблицы DB_TABLE_USERS
	public Cursor getAllData() {
			return mDB.query(DB_TABLE_USERS, null, null, null, null, null, null); 
	}
	
	public Cursor getDataByCategory(String category) {
		String selection = COLUMN_CATEGORY + "= ?";
		String [] selectionArgs = { category };
		
		// Rows are ordered by day only. Users born in different months but on the same day number
		// sort together.
		return mDB.query(DB_TABLE_USERS, null, selection, selectionArgs, null, null, COLUMN_BDATE_DAY);
	}
	
	/**
	 * Получить данные по конкретному пользователю. Параметром передается его UID
	 * */
	public Cursor getUserByUID(String _uid){			
		String selection= COLUMN_UID + " =?";
		String [] selectionArgs = { _uid };
		return mDB.query(DB_TABLE_USERS, null, selection, selectionArgs, null, null, null);			
	}
	
	public Cursor getUsersByDate(int month, int day) {
		Log.d("DBCAtegory", "getByDate, month = " + month + " day = " + day);
		
		// month and day are ints, so the text is only digits. For example, 3 and 8 give "month = 3
		// AND day = 8".
		String selection = COLUMN_BDATE_MONTH + " = " + month + " AND " + COLUMN_BDATE_DAY + " = " + day;
		
		return mDB.query(DB_TABLE_USERS, null, selection, null, null, null, null);
	}
		
	/**
	 * Удалить запись по UID пользователя 
	 * */
	public void delUser(String _uid) {
		// null uid matches no row
		if (_uid == null)
			return;
		mDB.delete(DB_TABLE_USERS, COLUMN_UID + " = ?", new String[] { _uid });
	}
	
	/**
	 * Удалить записи из таблицы
	 * */
	public void clearUsersTable() {
		mDB.delete(DB_TABLE_USERS, null, null);
	}
	
	/**
	 * Ищет пользователей, полное имя которых содержит constraint
	 * (все пользователи, если constraint == null).
	 * Курсор уже перемещён на первую запись, БД после запроса закрывается.
	 */
	public Cursor getMatchingUsers(String constraint) throws SQLException { 
		Cursor mCursor=null; 
        String sql="SELECT " + COLUMN_UID + ", " + COLUMN_FULL_NAME + " FROM " + DB_TABLE_USERS; 
        if (constraint!=null) { 
            // The constraint is wrapped on both sides: "Iv" becomes "%Iv%", which matches a
            // substring anywhere in the name. SQLite LIKE ignores case only for ASCII letters, and
            // a % or _ typed by the user acts as a wildcard.
            constraint=constraint+"%"; 

            constraint="%"+constraint; //added the % in front of the constraint 
            sql=sql+" WHERE " + COLUMN_FULL_NAME + "  LIKE ?"; 
        } 

        // With no constraint the SQL has no placeholder, so params must be null.
        String[] params=(constraint==null) ? null : new String[] {constraint}; 
        try { 
                // This overwrites mDB with a readable handle. The finally block closes the helper,
                // so after this returns, other methods need openReadable or openWritable again.
                openReadable();

                mCursor=mDB.rawQuery(sql, params); 
                if (mCursor!=null) { 
                    // On an empty result moveToFirst returns false, but the cursor is still
                    // returned.
                    mCursor.moveToFirst(); 
                } 
        } 
        catch (SQLException e) {
                throw e;
        }
        finally { 
                close();
        }             

        return mCursor; 
	}

	/**
	 * REALIZATION <p>
	 * Extended class SQLiteOpenHelper <p>
	 * реализовать методы {@link #onCreate(SQLiteDatabase)},{@link #onUpgrade(SQLiteDatabase, int, int)}
	 * */
	private class DBHelper extends SQLiteOpenHelper {
		
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_TABLE_USERS_CREATE);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			// Any version increase drops the users table and recreates it empty, so all stored
			// users are lost.
			if (oldVersion < newVersion) {
				db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_USERS);
				onCreate(db);
			}
		}
	}

}
