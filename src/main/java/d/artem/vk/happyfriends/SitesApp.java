/*
 * Wraps the VK HTTP API. Each call builds a GET URL from ConstantsApp, adds the token kept by
 * Session, sends it with sendRequest, and checks the JSON with parseErrorCode before parsing.
 * Posting a photo needs a fixed order: getWallUploadVkServer stores upload_url in params,
 * uploadImage posts the bitmap there and stores server, photo and hash, VkSaveWallPhoto turns
 * those into a photo id, and postToVkWall with withPhoto attaches that id. Error code 5 wipes the
 * stored token and raises the ifChangedIP flag.
 */
package d.artem.vk.happyfriends;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import d.artem.vk.happyfriends.activities.ListBirthdayActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SitesApp {
	
	private Context mContext;
	private Session mSession;
	private ParseData parseResponse;
	private boolean ifChangedIP = false;
	/**
	 * Last parsed response map, shared between the photo upload steps and exposed through
	 * getResponseParams. It is null until one of them succeeds.
	 */
	private HashMap<String, String> params;
	private Handler listFriendsHandler;
	
	public SitesApp(Context context){				
		mContext = context;
		mSession = new Session(mContext);
		parseResponse = new ParseData(mContext);
	}	
	
	/**
	 * Valid when fewer seconds have passed since saving than expires_in. Example: a token saved
	 * 1000 s ago with expires_in 86400 gives true.
	 */
	public boolean hasAccessToken() {	
					
		long expireTime;
		boolean result = false;
			
		String[] params = mSession.getAccessToken();
					
		if (params != null) {				
			long accessTime = Long.parseLong(params[3]);					
			long currentTime = System.currentTimeMillis();					
			expireTime = (currentTime - accessTime) / 1000;	
			
				// Non-short-circuit & means all four stored values must be in the reset state for
				// the token to count as absent. After resetAccessToken this is false, so the empty
				// expires_in is never parsed.
				if (!((params[0].equals("") & params[1].equals("")) & params[2].equals("") & Long.parseLong(params[3]) == 0)) {
					if (expireTime < Long.parseLong(params[1])) {
						result = true;
					}
				}				
		}
			
		return result;
	}
	
	public void saveAccessToken(String url) {
			
		String [] authData = parseUrlParams(url);
				
		mSession.saveAccessToken(authData[0], authData[1], authData[2]);
	}
		
	public void resetAccessToken() {
		mSession.resetAccessToken();
	} 	
	
	public String[] parseUrlParams(String url){
	
		// Expects the redirect fragment in the order access_token, expires_in, user_id. For
		// example, "...#access_token=abc&expires_in=86400&user_id=42" gives {"abc","86400","42"}.
		String [] auth = url.split("#")[1].split("&");
		String [] accessData = new String[3];							
		accessData[0] = auth[0].split("=")[1];
		accessData[1] = auth[1].split("=")[1];
		accessData[2] = auth[2].split("=")[1];
			
		return accessData;
	}
	
	public boolean postToVkWall(String uid, String message, boolean withPhoto){
		
		String accessToken = mSession.getToken();
		String request = ConstantsApp.VK_POST_TO_WALL_URL;		
		boolean result = false;
		
		// A null uid posts on the user's own wall.
		if(uid != null)
			request += "owner_id=" + uid;
	
		if(message != null && message.length() > 0)
		 request += "&message=" + Uri.encode(message);
		
		// The attachment is the id held in params, so VkSaveWallPhoto must have succeeded just
		// before.
		if(withPhoto)
			request += "&attachments="+params.get(ParseData.TAG_ID);
		
		request += "&access_token="+accessToken;
		
		try {			
			JSONObject jsonObj = new JSONObject(sendRequest(request));
				
			int errorCode = parseResponse.parseErrorCode(jsonObj);
			
			// Any API error gives false. Code 5 also resets the token and sets ifChangedIP for the
			// caller to check.
			if(errorCode != -1){
				if(errorCode == 5) { // требуется обновить токен авторизации
					resetAccessToken();					
					setIfChangedIP(true);					
				}
			}
			else
				result = true;
							
		} catch (JSONException e) {
			result = false;
		}		
		
		return result;
	}
	
	public boolean VkSaveWallPhoto(String uid){
		
		boolean result = false;
		String accessToken = mSession.getToken();	
		String encodedServer, encodedPhoto, encodedHash;
		
		try{	
			// Needs server, photo and hash from uploadImage. If params is null or a key is
			// missing, the encode throws and false is returned before any request.
			encodedServer = URLEncoder.encode(params.get(ParseData.TAG_SERVER));		
			encodedPhoto = URLEncoder.encode(params.get(ParseData.TAG_PHOTO));
			encodedHash = URLEncoder.encode(params.get(ParseData.TAG_HASH));		
		}
		catch(Exception ex){
			return result;
		}
								
		String request;
			
		if(uid == null)
			request = ConstantsApp.VK_SAVE_WALL_PHOTO + "server=" + encodedServer +					
						"&photo=" + encodedPhoto + "&hash=" + encodedHash + "&access_token=" + accessToken;
		else
			request = ConstantsApp.VK_SAVE_WALL_PHOTO + "server=" + encodedServer +					
						"&photo=" + encodedPhoto + "&hash=" + encodedHash + "&uid=" + uid + "&access_token=" + accessToken;
			
		try{
			JSONObject jsonObj = new JSONObject(sendRequest(request));
				
			int errorCode = parseResponse.parseErrorCode(jsonObj);
			
			if(errorCode != -1)					
				result = false;
			else
			{
				// Gets back the same shared map, now also holding id and the other saved-photo
				// fields.
				params = parseResponse.parseVkSaveWallPhoto(jsonObj);
				result = true;
			}						
		}
		catch(JSONException ex){
			result = false;
		}
		
		return result;
	}
	
	public boolean getWallUploadVkServer(String uid){
	
		boolean result = false;
		
		String [] paramsMethod = mSession.getAccessToken();
		String accessToken = paramsMethod[0];
		String ownerId = paramsMethod[2]; 
		
		try {
			// A null uid falls back to the logged-in user's id from Session.
			if(uid == null)
				uid = ownerId;
									
			JSONObject jsonObj = new JSONObject(sendRequest(ConstantsApp.VK_GET_UPLOAD_SERVER + "uid="+uid+"&access_token="+accessToken)); 
			
			int errorCode = parseResponse.parseErrorCode(jsonObj);
			
			if(errorCode != -1){
				if(errorCode == 5) { // требуется обновить токен авторизации
					resetAccessToken();
					setIfChangedIP(true);					
				}
			}
			else
			{
				params =  parseResponse.parseVkWallUploadServer(jsonObj);
				result = true;
			}					
		} catch (JSONException e) {
			result = false;
		}
				
		return result;
	}
			
	public boolean FriendsGet(Handler _handler)
	{					
		listFriendsHandler = _handler;
		boolean result = false;
		
		String [] paramsMethod = mSession.getAccessToken();
		String accessToken = paramsMethod[0];
		String ownerId = paramsMethod[2];
		
		// A stop requested before the request is reported with message 107, as parseFriendsGet
		// does.
		if(ListBirthdayActivity.getStopFlag()){
			listFriendsHandler.sendEmptyMessage(107);
			return false;
		} 				
								
		try {
			JSONObject jsonObj = new JSONObject(sendRequest(ConstantsApp.VK_FRIENDS_GET	+ "uid=" + ownerId +		
							"&fields=uid,fifirst_name,last_name,bdate,sex,photo,contacts,can_write_private_message,can_post" +
							"&access_token=" + accessToken));
			
			int errorCode = parseResponse.parseErrorCode(jsonObj);
			
			if(errorCode != -1){
				if(errorCode == 5) { // требуется обновить токен авторизации
					resetAccessToken();					
					setIfChangedIP(true);					
				}
			}
			else{
				// Parsing also writes the friends into the database; false from it comes from a
				// stop.
				result = parseResponse.parseFriendsGet(jsonObj, listFriendsHandler);				
			}						
		} catch (JSONException e) {
			result = false;	
		}	
					
		return result;
	}
	
	public boolean messagesSend(String uid, String title, String message){
		
		boolean result = false;
		String accessToken = mSession.getToken();
		String encodedText, titleText;
												
		// A null message sends nothing and returns false; the title is optional.
		if(message != null)
		{				
			try{
				encodedText = URLEncoder.encode(message);				 				
				String request = ConstantsApp.VK_MESSAGES_SEND + "uid=" + uid + "&message=" + encodedText;
				if(title != null){					
					titleText = URLEncoder.encode(title);
					request += "&title=" + titleText;
				}					
					
				request += "&access_token=" + accessToken;
				
				JSONObject jsonObj = new JSONObject(sendRequest(request));
					
				int errorCode = parseResponse.parseErrorCode(jsonObj);
				
				if(errorCode != -1){
					if(errorCode == 5) { // требуется обновить токен авторизации
						resetAccessToken();
						setIfChangedIP(true);					
					}
				}
				else
					result = true;						
			}
			catch(JSONException ex){
				result = false;
			}		
		}
				
		return result;		
	}
	
	/**
	 * Returns the body as text, or "error" when the request fails. "error" is not JSON, so each
	 * caller's new JSONObject throws and the caller returns false.
	 */
	public String sendRequest(String request) {	
		String result = null;				
		  HttpClient httpClient = new DefaultHttpClient();
		  
		  HttpGet httpGet = new HttpGet(request);
		  
		  try {
			  HttpResponse response = httpClient.execute(httpGet);
		      HttpEntity httpEntity = response.getEntity();               			                              
		      
		      result = EntityUtils.toString(httpEntity);		      
		  	}
		    catch (ClientProtocolException e) {} 
		    catch (IOException e) {}
				
		  if(result == null)
			  result = "error";
		  
		return result;
	}
	
	public boolean uploadImage(String serverUrl,
								 Bitmap bitmap) {

		HttpClient httpClient;
		HttpPost postRequest;
		String sBuf;
		StringBuilder resp = new StringBuilder();	     

	     try {
	      httpClient = new DefaultHttpClient();
	      httpClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);	       	         
		  postRequest = new HttpPost(serverUrl);		
		  
		  ByteArrayOutputStream bos = new ByteArrayOutputStream();
		  		  		  
		  // The image is resized to exactly 640x480 whatever its aspect ratio, then encoded as
		  // JPEG at quality 100.
		  int sizeH = 480;
		  int sizeW = 640;  		  

		  Bitmap bmpCompressed = Bitmap.createScaledBitmap(bitmap, sizeW, 
													sizeH, true);
	      
		  bmpCompressed.compress(Bitmap.CompressFormat.JPEG, 100, bos);
	     
		  byte[] data = bos.toByteArray();
	      
	      MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);  
	      
		  reqEntity.addPart(ParseData.TAG_PHOTO, new ByteArrayBody(data, 
							"image/jpeg", "photo.jpg"));						// attach photo
		  						
		  postRequest.setEntity(reqEntity);					

		  HttpResponse response = httpClient.execute(postRequest);

		  // The reply is read line by line as UTF-8 and joined without separators before parsing.
		  // Its server, photo and hash go into params for VkSaveWallPhoto.
		  BufferedReader reader = 
				  new BufferedReader(new InputStreamReader(
							response.getEntity().getContent(), "UTF-8"));

			while ((sBuf = reader.readLine()) != null) {
				resp.append(sBuf);				
			}
	 
			JSONObject jsonObj = new JSONObject(resp.toString());
						
			int errorCode = parseResponse.parseErrorCode(jsonObj);
			
			if(errorCode != -1)						
				return false;
			else
				params = parseResponse.parseExecuteMultipartPost(jsonObj);													
	     
	    	} catch (Exception ex) {
	    		// Any failure, whether network, image or JSON, returns false and leaves params as
	    		// it was.
	    		return false;  
	    	}

	    return true;		
	}
	
	/**
	 * Set by the API calls on error code 5 and not cleared by them; only setIfChangedIP changes it
	 * back.
	 */
	public boolean ifChangedIP(){
		return ifChangedIP;
	}
	
	public void setIfChangedIP(boolean _ifChangedIP){
		ifChangedIP = _ifChangedIP;
	}		
	
	/**
	 * Returns the shared map itself, so later parses change what the caller holds.
	 */
	public HashMap<String, String> getResponseParams(){		
		return params;
	}				
}
