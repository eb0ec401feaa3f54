/*
 * Entry screen that shows either the VK sign-in page in a WebView or the friends stored in
 * DBUsers, grouped by birth month. With a saved token, onCreate shows the stored list at once.
 * Otherwise signIn loads the authorize page, and when the WebView starts loading the redirect URL,
 * the token is saved and loadFriends runs. loadFriends fetches the friends on a worker thread
 * through SitesApp.FriendsGet, which reports progress to mHandler. onFriendsLoaded then rebuilds
 * the list on the UI thread, or goes back to sign-in when the token was refused. The search box
 * and the list rows open FriendProfileActivity with the friend's uid.
 */
package d.artem.vk.happyfriends.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.FilterQueryProvider;
import android.widget.SimpleCursorAdapter;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import d.artem.vk.happyfriends.ConstantsApp;
import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.SitesApp;
import d.artem.vk.happyfriends.db.DBUsers;
import d.artem.vk.happyfriends.dialogs.EmptyDialogFragment;

/**
 * The launcher: signs in to VK, loads the friends and lists them by birth month.
 */
public class ListBirthdayActivity extends BaseActivity {

	/**
	 * Item ids of the options menu. Each item opens its screen through the intent set on it.
	 */
	private static final int ITEM_ID_SYNC = 1, ITEM_ID_SETTINGS = 2;
	/** Category of the friends with no birth date; 1 to 12 are the birth months. */
	private static final int CATEGORY_NO_BDATE = 13;

	/** Set by the progress dialog's cancel button; the loading code reads it. */
	private static boolean stopFlag = false;

	private SitesApp mSitesApp;
	/**
	 * Opened readable in onCreate and closed in onDestroy. The group counts and every child cursor
	 * of the list are queried from it.
	 */
	private DBUsers mDB;
	/**
	 * Month names, indexed by month minus one.
	 */
	private String[] mMonths;
	private ExpandableListView mList;
	private AutoCompleteTextView mSearch;
	private WebView mWebView;
	/**
	 * Created anew by each loadFriends. The handler and onFriendsLoaded act on the latest one.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Created in onCreate with no looper given, so it is bound to the UI thread. Progress messages
	 * sent from the loading thread therefore update the dialog on the UI thread.
	 */
	private Handler mHandler;

	/**
	 * Read access to the cancel flag for code outside the activity.
	 */
	public static boolean getStopFlag() {
		return stopFlag;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_birthday);
		mSitesApp = new SitesApp(this);
		mDB = new DBUsers(this);
		mDB.openReadable();
		mMonths = getResources().getStringArray(R.array.months_names);

		mList = (ExpandableListView) findViewById(R.id.list_friends);
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The child is the adapter's child cursor, already moved to the tapped row, so the
				// uid is read from its current position.
				Cursor friend = (Cursor) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
				openProfile(friend.getString(friend.getColumnIndex(DBUsers.COLUMN_UID)));
				// Returning true marks the click as handled.
				return true;
			}
		});
		// Both setups must run before signIn or showFriends below, which use mSearch, mList and
		// mWebView.
		setupSearch();
		setupWebView();

		// 106 gives the number of friends, 105 the text for each friend, 107 ends a stopped load.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 106:
					mProgressDialog.setMax(msg.arg1);
					break;
				case 105:
					mProgressDialog.setMessage((String) msg.obj);
					mProgressDialog.incrementProgressBy(1);
					break;
				case 107:
					mProgressDialog.dismiss();
					break;
				}
			}
		};

		// The token alone decides the first view. A stored list is shown without contacting VK, so
		// it can be empty until the user refreshes.
		if (mSitesApp.hasAccessToken())
			showFriends();
		else
			signIn();
	}

	@Override
	protected void onDestroy() {
		// Closes the database the list's cursors read from.
		mDB.close();
		super.onDestroy();
	}

	private void setupWebView() {
		mWebView = (WebView) findViewById(R.id.vk_auth_web);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// VK sends the browser to the redirect page with the token in the fragment.
				if (url.startsWith(ConstantsApp.VK_REDIRECT_URL)
						|| url.startsWith(ConstantsApp.VK_REDIRECT_URL_OLD)) {
					// saveAccessToken gets the whole redirect URL and takes the token from it.
					mSitesApp.saveAccessToken(url);
					mWebView.setVisibility(View.GONE);
					mSearch.setVisibility(View.VISIBLE);
					mList.setVisibility(View.VISIBLE);
					// A fresh token goes straight to loading the friends, not just to showing the
					// stored list.
					loadFriends();
				}
			}
		});
	}

	/**
	 * Hides the search box and the list so only the sign-in page is visible. It first dismisses
	 * the empty-list dialog so it does not sit over the page.
	 */
	private void signIn() {
		EmptyDialogFragment.dismissDialog();
		mSearch.setVisibility(View.GONE);
		mList.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.loadUrl(ConstantsApp.VK_OAUTH_AUTHORIZE_URL);
	}

	private void loadFriends() {
		// Without a token there is nothing to load with, so this falls back to the sign-in page.
		if (!mSitesApp.hasAccessToken()) {
			signIn();
			return;
		}
		// Cleared before each load, so a cancel from an earlier load does not stop this one.
		stopFlag = false;
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.prog_dialog_tl);
		mProgressDialog.setMessage(getString(R.string.prog_dialog_mes));
		// Back cannot dismiss the dialog. The load is stopped only through the cancel button,
		// which sets stopFlag for the loading code to read.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.bt_cancel_tl),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						stopFlag = true;
					}
				});
		mProgressDialog.show();
		// FriendsGet makes network requests, so it runs on its own thread. Its result is posted to
		// mHandler, so onFriendsLoaded runs on the UI thread after the progress messages already
		// queued.
		new Thread() {
			@Override
			public void run() {
				final boolean loaded = mSitesApp.FriendsGet(mHandler);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						onFriendsLoaded(loaded);
					}
				});
			}
		}.start();
	}

	private void onFriendsLoaded(boolean loaded) {
		// Dismissed on every outcome, including a cancelled load.
		mProgressDialog.dismiss();
		if (mSitesApp.ifChangedIP()) {
			// The token was refused: sign in again.
			mSitesApp.setIfChangedIP(false);
			signIn();
			return;
		}
		// A cancelled load is not reported as a failure. The list is rebuilt either way from
		// whatever DBUsers now holds.
		if (!loaded && !stopFlag)
			Toast.makeText(this, R.string.load_failed_mes, Toast.LENGTH_LONG).show();
		showFriends();
	}

	/**
	 * Builds the groups as an in-memory cursor of (_id, name), with one row for each category from
	 * 1 to 13 that has at least one friend. The rows come in calendar order with no birth date
	 * last. Friends in May and friends with no date give rows (5, mMonths[4]) and (13, the no-date
	 * title).
	 */
	private void showFriends() {
		MatrixCursor months = new MatrixCursor(new String[] { "_id", "name" });
		for (int category = 1; category <= CATEGORY_NO_BDATE; category++) {
			// This cursor only counts the category and is closed. The adapter queries each group's
			// children again through getChildrenCursor.
			Cursor friends = mDB.getDataByCategory(String.valueOf(category));
			if (friends.getCount() > 0)
				months.addRow(new Object[] { category, category == CATEGORY_NO_BDATE
						? getString(R.string.no_bdate_tl) : mMonths[category - 1] });
			friends.close();
		}
		// Groups show the name column, and children show the full name in text1. text2 of the
		// two-line row is filled in by bindChildView.
		mList.setAdapter(new SimpleCursorTreeAdapter(this, months,
				android.R.layout.simple_expandable_list_item_1, new String[] { "name" },
				new int[] { android.R.id.text1 }, android.R.layout.simple_list_item_2,
				new String[] { DBUsers.COLUMN_FULL_NAME }, new int[] { android.R.id.text1 }) {

			@Override
			protected Cursor getChildrenCursor(Cursor month) {
				// Column 0 of a group row is its category number, passed on as a string to the
				// query.
				return mDB.getDataByCategory(month.getString(0));
			}

			@Override
			protected void bindChildView(View view, Context context, Cursor friend, boolean isLastChild) {
				super.bindChildView(view, context, friend, isLastChild);
				((TextView) view.findViewById(android.R.id.text2)).setText(birthday(friend, mMonths));
			}
		});
		// Every group starts expanded.
		for (int i = 0; i < months.getCount(); i++)
			mList.expandGroup(i);

		// A non-empty list dismisses the empty dialog. An empty list shows it unless a fragment
		// with its tag is already attached, so rebuilding never stacks a second dialog. The
		// dialog's button starts a new load.
		if (months.getCount() > 0)
			EmptyDialogFragment.dismissDialog();
		else if (getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.TAG) == null)
			EmptyDialogFragment.newInstance(getSupportFragmentManager(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadFriends();
				}
			});
	}

	/** The friend's birthday as "12 May", or "" with no birth date (the bdate column holds the day). */
	static String birthday(Cursor friend, String[] months) {
		// A month of 0 or less means no birth date. Otherwise months 1 to 12 index the names:
		// month 5 with bdate "12" gives "12 " plus months[4].
		int month = friend.getInt(friend.getColumnIndex(DBUsers.COLUMN_BDATE_MONTH));
		return month > 0 ? friend.getString(friend.getColumnIndex(DBUsers.COLUMN_BDATE)) + " "
				+ months[month - 1] : "";
	}

	/**
	 * The dropdown adapter starts with no cursor. Each typed constraint runs runQuery on the
	 * filter's background thread, which opens its own DBUsers instead of using mDB.
	 */
	private void setupSearch() {
		mSearch = (AutoCompleteTextView) findViewById(R.id.search_friend);
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				android.R.layout.simple_dropdown_item_1line, null,
				new String[] { DBUsers.COLUMN_FULL_NAME }, new int[] { android.R.id.text1 }, 0);
		adapter.setFilterQueryProvider(new FilterQueryProvider() {
			@Override
			public Cursor runQuery(CharSequence constraint) {
				// A null constraint is passed on as null.
				return new DBUsers(ListBirthdayActivity.this).getMatchingUsers(
						constraint == null ? null : constraint.toString());
			}
		});
		// After a completion, the chosen friend's full name goes into the text box.
		adapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter() {
			@Override
			public CharSequence convertToString(Cursor friend) {
				return friend.getString(friend.getColumnIndex(DBUsers.COLUMN_FULL_NAME));
			}
		});
		mSearch.setAdapter(adapter);
		// The item is the filtered cursor at that position, so the uid comes from the row the user
		// picked.
		mSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor friend = (Cursor) parent.getItemAtPosition(position);
				openProfile(friend.getString(friend.getColumnIndex(DBUsers.COLUMN_UID)));
			}
		});
	}

	/**
	 * FriendProfileActivity reads the uid back from the "_id" extra.
	 */
	private void openProfile(String uid) {
		startActivity(new Intent(this, FriendProfileActivity.class).putExtra("_id", uid));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items always show in the action bar. With no onOptionsItemSelected here, the intent
		// set on each item starts SyncActivity or SettingsActivity when it is tapped.
		menu.add(Menu.NONE, ITEM_ID_SYNC, 0, getString(R.string.menu_sync_tl))
				.setIcon(R.drawable.ic_ab_action_sync)
				.setIntent(new Intent(this, SyncActivity.class))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(Menu.NONE, ITEM_ID_SETTINGS, 1, getString(R.string.menu_settings_tl))
				.setIcon(R.drawable.ic_ab_action_settings)
				.setIntent(new Intent(this, SettingsActivity.class))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}
}
