/*
 * Every screen of the app extends this activity, so each one opens in the colour theme that Utils
 * reports as selected, and the theme is read again on every creation.
 */
package d.artem.vk.happyfriends.activities;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import d.artem.vk.happyfriends.utils.Utils;

/**
 * Base of the app's screens: applies the colour theme chosen in the settings.
 */
public class BaseActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate so the action bar and views pick it up.
		setTheme(Utils.getSelectedThemeResId(this));
		super.onCreate(savedInstanceState);
	}
}
