/*
 * Drives the launcher screen through its paths with Robolectric and the VkStandIn server running.
 * The paths are the chosen theme, sign-in through the WebView, loading with progress, grouping by
 * month, search, the options menu, cancelling a load, a refused token and a failed request. Most
 * tests store a token with signIn first, so the activity skips the sign-in page and shows whatever
 * DBUsers holds. An empty database brings up the empty-list dialog, whose refresh button is how
 * the tests start a load. Friends are either loaded from VkStandIn or written directly with
 * addFriend.
 */
package d.artem.vk.happyfriends.activities;

import static d.artem.vk.happyfriends.AppTestSupport.addFriend;
import static d.artem.vk.happyfriends.AppTestSupport.optionsMenu;
import static d.artem.vk.happyfriends.AppTestSupport.redirectWithToken;
import static d.artem.vk.happyfriends.AppTestSupport.signIn;
import static d.artem.vk.happyfriends.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import d.artem.vk.happyfriends.ConstantsApp;
import d.artem.vk.happyfriends.HappyTestRunner;
import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.SitesApp;
import d.artem.vk.happyfriends.db.DBUsers;
import d.artem.vk.happyfriends.dialogs.EmptyDialogFragment;
import d.artem.vk.happyfriends.utils.Utils;
import vkstub.VkStandIn;

@RunWith(HappyTestRunner.class)
public class ListBirthdayActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** Launches the launcher activity as the manifest declares it. */
	private ListBirthdayActivity launch() {
		// Fails early if the manifest's launcher is no longer this activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ListBirthdayActivity.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(ListBirthdayActivity.class, launch).setup().get();
	}

	private ExpandableListAdapter list(ListBirthdayActivity activity) {
		return ((ExpandableListView) activity.findViewById(R.id.list_friends)).getExpandableListAdapter();
	}

	/**
	 * Renders the groups as name/count pairs, such as "May/2 No birth date/1". The name is column
	 * 1 of each group cursor.
	 */
	private String groups(ListBirthdayActivity activity) {
		ExpandableListAdapter months = list(activity);
		StringBuilder text = new StringBuilder();
		for (int g = 0; g < months.getGroupCount(); g++)
			text.append(((Cursor) months.getGroup(g)).getString(1)).append('/')
					.append(months.getChildrenCount(g)).append(' ');
		return text.toString().trim();
	}

	private EmptyDialogFragment emptyDialog(ListBirthdayActivity activity) {
		return (EmptyDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(EmptyDialogFragment.TAG);
	}

	/** The empty list dialog's refresh button, inside the frame the support library wraps it in. */
	private View refreshButton(ListBirthdayActivity activity) {
		// The refresh button is the first child of the fragment's view.
		return ((ViewGroup) emptyDialog(activity).getView()).getChildAt(0);
	}

	/** Taps the empty list's refresh button and waits until the load has ended. */
	private void refresh(ListBirthdayActivity activity) throws Exception {
		// The click starts loadFriends, whose progress dialog is then the latest dialog. Waiting
		// until it stops showing covers success, failure and cancel alike, because onFriendsLoaded
		// always dismisses it.
		refreshButton(activity).performClick();
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		waitFor(() -> !progress.isShowing());
	}

	@Before
	public void standInUp() throws Exception {
		VkStandIn.start();
	}

	@Test
	public void startsInTheChosenTheme() {
		Utils.setSelectedTheme(app, Utils.THEME_GREEN);
		// BaseActivity sets the stored theme before the layout, so the activity's theme id shows
		// the stored choice.
		assertEquals(R.style.Theme_HappyFriends_Green, launch().getThemeResId());
	}

	@Test
	public void signsInAndLoadsTheFriends() throws Exception {
		ListBirthdayActivity activity = launch();
		WebView web = (WebView) activity.findViewById(R.id.vk_auth_web);
		assertEquals(View.VISIBLE, web.getVisibility());
		// No token is stored, so the WebView is visible and has loaded the authorize URL.
		assertEquals(ConstantsApp.VK_OAUTH_AUTHORIZE_URL, shadowOf(web).getLastLoadedUrl());

		// Handing the redirect to onPageStarted does what the page load would do.
		shadowOf(web).getWebViewClient().onPageStarted(web, redirectWithToken(), null);
		assertTrue(new SitesApp(app).hasAccessToken());
		assertEquals(View.GONE, web.getVisibility());
		// The friends that VkStandIn serves fill four groups.
		waitFor(() -> list(activity) != null && list(activity).getGroupCount() == 4);
	}

	@Test
	public void loadingShowsEachFriendInTheProgressDialog() throws Exception {
		signIn(app);
		ListBirthdayActivity activity = launch();
		refresh(activity);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Five friends loaded give a maximum of 5, and one increment per friend message gives a
		// progress of 5.
		assertEquals(5, progress.getMax());
		assertEquals(5, progress.getProgress());
		// Groups come in calendar order, with the no-date group last.
		assertEquals("January/1 May/2 December/1 No birth date/1", groups(activity));
	}

	@Test
	public void listsTheFriendsByMonthAndOpensOne() throws Exception {
		signIn(app);
		// Friends written directly: two in May and one with no date, all with both flags set.
		addFriend(app, "11", "Ivan", 12, 5, 1, 1);
		addFriend(app, "12", "Anna", 7, 5, 1, 1);
		addFriend(app, "13", "Oleg", 0, 0, 1, 1);
		ListBirthdayActivity activity = launch();
		assertEquals("May/2 No birth date/1", groups(activity));
		ExpandableListView view = (ExpandableListView) activity.findViewById(R.id.list_friends);
		// The first child of May is expected to be Anna, with day 7.
		View row = list(activity).getChildView(0, 0, false, null, view);
		assertEquals("Anna Test", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("7 May", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		// Flat position 2 is May's second child, Ivan: position 0 is the May header and position 1
		// is Anna. The click opens Ivan's profile.
		view.performItemClick(row, 2, 0);
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(FriendProfileActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("11", opened.getStringExtra("_id"));
	}

	@Test
	public void emptyListOffersRefreshAndClosesOnceLoaded() throws Exception {
		signIn(app);
		ListBirthdayActivity activity = launch();
		// With a token but no friends stored, the list is empty and the dialog shows at launch.
		DialogFragment empty = emptyDialog(activity);
		assertTrue(empty.getDialog().isShowing());
		refresh(activity);
		// getDialog can be null once the fragment is dismissed, so either state passes.
		assertFalse(empty.getDialog() != null && empty.getDialog().isShowing());
		assertEquals(4, list(activity).getGroupCount());
	}

	@Test
	public void findsAFriendByNameAndOpensThem() throws Exception {
		signIn(app);
		addFriend(app, "11", "Ivan", 12, 5, 1, 1);
		addFriend(app, "12", "Anna", 7, 5, 1, 1);
		ListBirthdayActivity activity = launch();
		AutoCompleteTextView search = (AutoCompleteTextView) activity.findViewById(R.id.search_friend);
		// Typing "iva" filters on a background thread. The wait lasts until the filtered cursor
		// holds only Ivan.
		search.setText("iva");
		waitFor(() -> search.getAdapter().getCount() == 1);
		search.showDropDown();
		shadowOf(Looper.getMainLooper()).idle();
		search.setListSelection(0);
		// performCompletion writes the converter's full name into the box and fires the item click
		// that opens the profile.
		search.performCompletion();
		assertEquals("Ivan Test", search.getText().toString());
		assertEquals("11", shadowOf(activity).getNextStartedActivity().getStringExtra("_id"));
	}

	@Test
	public void menuOpensSyncAndSettings() throws Exception {
		signIn(app);
		addFriend(app, "11", "Ivan", 12, 5, 1, 1);
		ListBirthdayActivity activity = launch();
		Menu menu = optionsMenu(activity);
		assertEquals(2, menu.size());
		// Item 0 is sync and item 1 is settings, as added with orders 0 and 1. Each opens through
		// the intent set on the item.
		menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
		assertEquals(SyncActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelStopsTheLoadAndKeepsNothing() throws Exception {
		signIn(app);
		ListBirthdayActivity activity = launch();
		ExpandableListAdapter before = list(activity);
		refreshButton(activity).performClick();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The cancel button sets stopFlag. Idling the main looper lets the click take effect
		// before the flag is read.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ListBirthdayActivity.getStopFlag());
		// A new adapter shows that onFriendsLoaded has rebuilt the list after the cancelled load.
		waitFor(() -> list(activity) != before);
		assertFalse(progress.isShowing());
		DBUsers db = new DBUsers(app);
		db.openReadable();
		// A cancelled load keeps no friends in the database.
		assertEquals(0, db.getAllData().getCount());
		db.close();
		// A cancel gives no failure toast, and the empty list brings the dialog back.
		assertNull(ShadowToast.getLatestToast());
		assertTrue(emptyDialog(activity).getDialog().isShowing());
	}

	@Test
	public void refusedTokenLeadsToSigningInAgain() throws Exception {
		// Stores a token that VkStandIn did not issue. The load must clear it and bring the
		// sign-in page back.
		new SitesApp(app).saveAccessToken(ConstantsApp.VK_REDIRECT_URL + "#access_token=forged&expires_in=86400&user_id=1000");
		ListBirthdayActivity activity = launch();
		refresh(activity);
		assertFalse(new SitesApp(app).hasAccessToken());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.vk_auth_web).getVisibility());
	}

	@Test
	public void failedRequestSaysSo() throws Exception {
		signIn(app);
		ListBirthdayActivity activity = launch();
		// With the server stopped, the load fails without a refused token, so the failure toast
		// appears.
		VkStandIn.stop();
		refresh(activity);
		assertEquals(app.getString(R.string.load_failed_mes), ShadowToast.getTextOfLatestToast());
	}
}
