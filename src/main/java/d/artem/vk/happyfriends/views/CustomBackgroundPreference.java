/*
 * A preference row whose background follows the chosen theme. The drawable chosen for a theme code
 * is kept in backgroundResId and applied again each time getView builds or reuses the row's view,
 * so it survives list recycling. setBackground changes only the current view.
 */
package d.artem.vk.happyfriends.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.utils.Utils;

public class CustomBackgroundPreference extends Preference {

	private View mView = null;
	
	/**
	 * -1 means no theme background has been chosen yet.
	 */
	private int backgroundResId = -1;

	public CustomBackgroundPreference(Context context) {
		super(context);
	}

	public CustomBackgroundPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomBackgroundPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBackground(int resId) {
		if (mView != null) {
			// Not saved in backgroundResId, so the next getView puts the theme background back.
			mView.setBackgroundResource(resId);
		}
	}
	
	public void setBackgroundByThemeCode(int themeCode) {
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

		// An unknown code keeps whatever background was chosen earlier.
		default:
			break;
		}
		if (mView != null && backgroundResId != -1) {
			mView.setBackgroundResource(backgroundResId);
		}
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View view = super.getView(convertView, parent);
		// Remembered so that later background calls can update the row that is on screen.
		mView = view;
		if (backgroundResId != -1) {
			mView.setBackgroundResource(backgroundResId);
		}
		
		return view;
	}
}
