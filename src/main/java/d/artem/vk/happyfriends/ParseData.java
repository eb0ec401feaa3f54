/*
 * Turns VK API JSON responses into string maps or database rows. The three wall-photo parsers
 * write into one shared map and return that same instance, so keys from earlier calls stay in it.
 * parseFriendsGet instead refills the users table, reporting progress to a Handler and polling the
 * activity's stop flag. parseErrorCode is meant to run first on each response, since the other
 * parsers throw JSONException when their fields are missing.
 */
package d.artem.vk.happyfriends;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import d.artem.vk.happyfriends.activities.ListBirthdayActivity;
import d.artem.vk.happyfriends.db.DBUsers;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParseData {

	private Context mContext;
	/**
	 * Created once per instance and never cleared, so it collects upload_url, server/photo/hash
	 * and the saved-photo fields across calls.
	 */
	private HashMap<String, String> params;
	
	public ParseData(Context _context){			
		mContext = _context;	
		params = new HashMap<String, String>();		
	}
	
	// тэги VkWallUploadServer
	public final static String TAG_RESPONSE = "response";
	public final static String TAG_UPLOAD_URL = "upload_url";
	
		public HashMap<String, String> parseVkWallUploadServer(
						JSONObject jsonObj) throws JSONException{				
				
			// Expects {"response":{"upload_url":...}}; a missing key throws JSONException to the
			// caller.
			JSONObject obj = jsonObj.getJSONObject(TAG_RESPONSE);
				
			params.put(TAG_UPLOAD_URL, obj.getString(TAG_UPLOAD_URL));
										
			return params;
		}
	
	// ошибка
		public int parseErrorCode(JSONObject jsonObj){	
		
			// -1 means no error, and is also returned when the error object lacks an integer
			// error_code. For example, {"error":{"error_code":5}} yields 5 and {} yields -1.
			int errCode = -1;
		
			if(jsonObj.has("error"))
			{
				try{							
					JSONObject obj = jsonObj.getJSONObject("error");
					errCode = obj.getInt("error_code");							
				}
				catch(JSONException ex){					
				}				
			}										
		    return errCode;	
		}
		
	// тэги VkSaveWallUploadServer 
	public final static String TAG_ID = "id";
	public final static String TAG_PID = "pid";	
	public final static String TAG_AID = "aid";
	public final static String TAG_OWNER_ID = "owner_id";
	public final static String TAG_SRC = "src";
	public final static String TAG_SRC_BIG = "src_big";
	public final static String TAG_SRC_SMALL = "src_small";
	public final static String TAG_CREATED = "created";
	public final static String TAG_POST_ID = "post_id";
	
		public HashMap<String, String> parseVkSaveWallPhoto(
						JSONObject jsonObj) throws JSONException{				
			
			// Reads only the first element of the response array.
			JSONArray objArray = jsonObj.getJSONArray(TAG_RESPONSE);					
			JSONObject obj = objArray.getJSONObject(0);
						
			params.put(TAG_ID, obj.getString(TAG_ID));	
			params.put(TAG_PID, obj.getString(TAG_PID));
			params.put(TAG_AID, obj.getString(TAG_AID));
			params.put(TAG_OWNER_ID, obj.getString(TAG_OWNER_ID));
			params.put(TAG_SRC, obj.getString(TAG_SRC));
			params.put(TAG_SRC_BIG, obj.getString(TAG_SRC_BIG));
			params.put(TAG_SRC_SMALL, obj.getString(TAG_SRC_SMALL));
			params.put(TAG_CREATED, obj.getString(TAG_CREATED));						
										
			return params;
		}
	
	// тэги ExecuteMultipartPost 	
	public final static String TAG_SERVER = "server";
	public final static String TAG_PHOTO = "photo";
	public final static String TAG_HASH = "hash";
			
		public HashMap<String, String> parseExecuteMultipartPost(
						JSONObject jsonObj) throws JSONException{				
						
			// Reads top-level keys with no response wrapper, unlike the other parsers.
			params.put(TAG_SERVER, jsonObj.getString(TAG_SERVER));			
			params.put(TAG_PHOTO, jsonObj.getString(TAG_PHOTO));
			params.put(TAG_HASH, jsonObj.getString(TAG_HASH));						
										
			return params;
		}			
				
	// тэги FriendsGet	
	public final static String TAG_UID = "uid";
	public final static String TAG_FIRST_NAME = "first_name";
	public final static String TAG_LAST_NAME = "last_name";
	public final static String TAG_BDATE = "bdate";
	public final static String TAG_USER_PHOTO = "photo";
	public final static String TAG_SEX = "sex";
	public final static String TAG_MOBILE_PHONE = "mobile_phone";
	public final static String TAG_HOME_PHONE = "home_phone";
	public final static String TAG_PRIVATE_MESSAGE = "can_write_private_message";
	public final static String TAG_CAN_POST = "can_post";
		
		public boolean parseFriendsGet(JSONObject jsonObj, Handler handler) throws JSONException{
			
			String bdate="", mobile_phone="", home_phone="", user_photo="";
			int sex=0, month=0, day=0;			
			
			JSONArray objArray = jsonObj.getJSONArray(TAG_RESPONSE);
			int count = objArray.length();
			
			DBUsers mDB = new DBUsers(mContext);
			mDB.openWritable();
			// Old rows are dropped before inserting, so the table ends up holding only this
			// response's friends.
			mDB.clearUsersTable();
									
			// Message 106 carries the friend count in arg1. Message 105 then carries one progress
			// text per friend, and 107 signals a stop.
			Message msg = handler.obtainMessage(106, count, 0);
			handler.sendMessage(msg);					
						
			for( int i = 0; i < count; i++){
				
				// On stop, the table is cleared again so no partly filled list remains, the
				// database is closed and 107 is sent. False tells the caller the load did not
				// finish.
				if(ListBirthdayActivity.getStopFlag()){
					mDB.clearUsersTable();
					mDB.close(); 
					handler.sendEmptyMessage(107);
					return false;} 						
										   				   				   
				JSONObject obj = objArray.getJSONObject(i);				
				
				String firstName = obj.getString(TAG_FIRST_NAME);
				String lastName = obj.getString(TAG_LAST_NAME);
				
				String mes = mContext.getString(R.string.prog_dialog_mes) + " " + firstName + " " + lastName;						
				msg = handler.obtainMessage(105, mes);
				handler.sendMessage(msg);					
				
				// Absent optional fields get defaults: sex 0, mobile phone a single space, and
				// home phone the no_tel string.
				if (obj.has(TAG_SEX))
					sex = obj.getInt(TAG_SEX);
				else
					sex = 0;
				
				
				if (obj.has(TAG_MOBILE_PHONE))
					mobile_phone = obj.getString(TAG_MOBILE_PHONE);
				else
					mobile_phone = " ";
				
				if (obj.has(TAG_HOME_PHONE))
					home_phone = obj.getString(TAG_HOME_PHONE);
				else
					home_phone = mContext.getString(R.string.no_tel);
				
				// Category is the birth month as text, or "13" when there is no bdate. Example:
				// bdate "3.11.1990" gives day 3, month 11 and category "11", and only "3" is kept
				// as bdate.
				String category = "13";
				if(obj.has(TAG_BDATE)){					
					bdate = obj.getString(TAG_BDATE);
					
					String[] pDate = parseDate(bdate);
					category = pDate[1];
					day = Integer.parseInt(pDate[0]);
					month = Integer.parseInt(pDate[1]);
					bdate = pDate[0];
				}	
				else{
					bdate = " ";	
					day = 0;
					month = 0;	
				}
					
				// The flag is checked again after the per-friend work, so a stop raised meanwhile
				// still discards the table before this row is written.
				if(!ListBirthdayActivity.getStopFlag()){
					user_photo = obj.optString(TAG_USER_PHOTO);
						
					String uid = obj.getString(TAG_UID);
										 
					// can_post and can_write_private_message are read with getInt, so a friend
					// lacking either throws JSONException out of the method.
					mDB.addUser(uid, firstName, lastName, sex, bdate, 
							day, month, category, user_photo, mobile_phone, home_phone,	
							obj.getInt(TAG_CAN_POST), obj.getInt(TAG_PRIVATE_MESSAGE));
				}
				else{ 
					mDB.clearUsersTable();
					mDB.close(); 
					handler.sendEmptyMessage(107);
					return false;}					
			}
			mDB.close(); 
								
			return true;
		}				
				
	/**
	 * Splits on '.' into day, month and an optional year. A missing year leaves the third slot
	 * null, e.g. "12.5" gives {"12","5",null}. Input is expected to have at most two dots.
	 */
	public String[] parseDate(String date){	// bdate 
		
		String dat[] = new String[3];					
		int pos = 0;
		dat[pos] = ""; 
		
		for(int i = 0; i < date.length(); i++)
		{			
			if(date.charAt(i) != '.')
				dat[pos] += date.charAt(i);					
			else
				dat[++pos] = "";				
		}			
								
		return dat;
	}
}
