/*
 * Shows a non-cancelable, untitled dialog whose whole content is one button from the empry_db
 * layout, and lets callers close it later without holding a reference. The click listener and the
 * shown dialog live in static fields, so newInstance must store the listener before show()
 * triggers onCreateView, and dismissDialog acts on whichever dialog was shown most recently.
 */
package d.artem.vk.happyfriends.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import d.artem.vk.happyfriends.R;

public class EmptyDialogFragment extends DialogFragment {
	public static final String TAG = EmptyDialogFragment.class.getName();

	private static View.OnClickListener mOnClickListenerOk = null;
	private static Dialog mDialog = null;
	private Button mBtnRefresh = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());

		setCancelable(false);
	}

	/**
	 * Закрытие диалогового окна
	 */
	public static void dismissDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	/**
	 * Создание диалогового окна
	 * 
	 * @param fragmentManager
	 *            - менеджер для отображения фрагмента
	 * @param onClickListenerOk
	 *            - обработчик для кнопки "ОК"
	 */
	public static void newInstance(FragmentManager fragmentManager,
			View.OnClickListener onClickListenerOk) {
		EmptyDialogFragment emptyDialog = new EmptyDialogFragment();
		mOnClickListenerOk = onClickListenerOk;
		emptyDialog.show(fragmentManager, TAG);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout root is cast to Button, so that layout must have a Button as its root
		// element.
		mBtnRefresh = (Button) inflater.inflate(R.layout.empry_db, null, false);
		mBtnRefresh.setOnClickListener(mOnClickListenerOk);
		// Kept so the static dismissDialog can reach this dialog.
		mDialog = getDialog();
		return mBtnRefresh;
	}
}
