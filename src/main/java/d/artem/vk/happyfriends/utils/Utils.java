/*
 * Stores the user's color theme as an integer code in the default shared preferences and maps each
 * code to a style resource. Callers read the code or the style id, and setSelectedTheme saves a
 * code and applies its style to the application context.
 */
package d.artem.vk.happyfriends.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import d.artem.vk.happyfriends.R;

public class Utils {

	public final static int THEME_ORANGE = 1;
	public final static int THEME_BLUE = 2;
	public final static int THEME_GREEN = 3;
	public final static int THEME_PURPLE = 4;
	public final static int THEME_RED = 5;

	private final static String PREF_KEY_CURRENT_THEME = "current_theme";

	public static int getSelectedThemeResId(Context context) {
		// A null context or a missing preference gives -1, which getThemeResIdByCode maps to the
		// orange style.
		int code = -1;
		if (context != null) code = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_CURRENT_THEME, -1);
		return getThemeResIdByCode(code);
	}

	public static int getSelectedThemeCode(Context context) {
		int code = -1;
		if (context != null) code = PreferenceManager.getDefaultSharedPreferences(context).getInt(PREF_KEY_CURRENT_THEME, THEME_ORANGE); //если не определено - значит первой запускается(после установки) или переустановлена - выставляем тему по умолчанию - будто выбрана оранжевая
		return code;
	}

	/**
	 * Any code outside 1 to 5 falls back to the orange style, so the result is always one of the
	 * five theme styles.
	 */
	public static int getThemeResIdByCode(int themeCode) {
		int resId;
		switch (themeCode) {
		case THEME_ORANGE:
			resId = R.style.Theme_HappyFriends_Orange;
			break;
		case THEME_BLUE:
			resId = R.style.Theme_HappyFriends_Blue;
			break;
		case THEME_GREEN:
			resId = R.style.Theme_HappyFriends_Green;
			break;
		case THEME_PURPLE:
			resId = R.style.Theme_HappyFriends_Purple;
			break;
		case THEME_RED:
			resId = R.style.Theme_HappyFriends_Red;
			break;
		default:
			resId = R.style.Theme_HappyFriends_Orange;
			break;
		}
		return resId;
	}

	public static void setSelectedTheme(Context context, int themeId) {
		if (context != null) {
			try {
				// commit writes synchronously, so the new code can be read back at once; any
				// exception here is swallowed and the theme stays unchanged.
				PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(PREF_KEY_CURRENT_THEME, themeId).commit();
				context.getApplicationContext().setTheme(getThemeResIdByCode(themeId));
			} catch (Exception e) {
			}
		}
	}

}
