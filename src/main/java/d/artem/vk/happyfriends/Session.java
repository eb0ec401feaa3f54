/*
 * Persists the VK access token, its lifetime in seconds, the user id and the time of saving in a
 * private SharedPreferences file. One Editor is reused for every write, and each write commits
 * before returning.
 */
package d.artem.vk.happyfriends;

import android.content.Context;
import android.content.SharedPreferences;

public class Session {
		
	private Context mContext; 
	private SharedPreferences mPrefs; 
    private final static String SOC_SETTING = "SocNet:Settings"; 
    private SharedPreferences.Editor mEditor;
    
	public Session(Context context) { 
		mContext = context; 
		mPrefs = mContext.getSharedPreferences(SOC_SETTING, Context.MODE_PRIVATE); 
		mEditor = mPrefs.edit();
	}	
		
	void saveAccessToken(String accessToken, String expiresIn, String userId) {		
		mEditor.putString("AccessToken", accessToken);
		mEditor.putString("ExpiresIn", expiresIn);
		mEditor.putString("UserId", userId);		
		mEditor.putLong("AccessTime", System.currentTimeMillis());	
		mEditor.commit();
	} 
        
	String[] getAccessToken() {
		
		// Order is token, expires_in, user id, then save time in milliseconds as text. An empty
		// store yields three empty strings and "0", which hasAccessToken in SitesApp treats as no
		// token.
		String[] params = { mPrefs.getString("AccessToken", ""),
							mPrefs.getString("ExpiresIn", ""),
							mPrefs.getString("UserId", ""),
							String.valueOf(mPrefs.getLong("AccessTime", 0))};	 
        return params;
	}  
	
	String getToken() { 
		return mPrefs.getString("AccessToken", "");
	}
	
	void resetAccessToken() {
			mEditor.putString("AccessToken", "");
			mEditor.putString("ExpiresIn", "");
			mEditor.putString("UserId", "");
			mEditor.putLong("AccessTime", 0);
			mEditor.commit();
		}     
	}
