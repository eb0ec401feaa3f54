/*
 * Holds the VK endpoint URLs and OAuth settings. Other classes append query parameters to the
 * method URLs, each of which ends in '?'.
 */
package d.artem.vk.happyfriends;

public class ConstantsApp {
	
	// URI для VK
	public final static String VK_ID_CLIENT = "YOUR_VK_CLIENT_ID";
	/**
	 * Refers to VK_SCOPE and the values after it through the class name, so it can use them before
	 * they are declared. Every part is a constant, so the whole URL is folded at compile time.
	 */
	public final static String VK_OAUTH_AUTHORIZE_URL = 
			"https://oauth.vk.com/authorize?" +
			"client_id="+VK_ID_CLIENT+
			"&scope="+ConstantsApp.VK_SCOPE+
			"&redirect_uri="+ConstantsApp.VK_REDIRECT_URL+
			"&display="+ConstantsApp.TYPE_DISPLAY+
			"&response_type=token";
	public final static String VK_API_URL = 
			"https://api.vkontakte.ru/method/";
	public final static String VK_FRIENDS_GET = 
			"https://api.vkontakte.ru/method/friends.get?";
	public final static String VK_POST_TO_WALL_URL = 
			"https://api.vkontakte.ru/method/wall.post?";	
	public final static String VK_GET_UPLOAD_SERVER = 
			"https://api.vkontakte.ru/method/photos.getWallUploadServer?";	
	public final static String VK_SAVE_WALL_PHOTO = 
			"https://api.vkontakte.ru/method/photos.saveWallPhoto?";	
	public final static String VK_MESSAGES_SEND = 
			"https://api.vkontakte.ru/method/messages.send?"; 

	public final static String VK_REDIRECT_URL = "https://oauth.vk.com/blank.html";
	public final static String VK_REDIRECT_URL_OLD = "http://api.vkontakte.ru/blank.html";
	public final static String VK_SCOPE = "friends,wall,messages,photos";
	public final static String TYPE_DISPLAY = "touch";
}
