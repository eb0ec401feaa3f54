/*
 * Helpers that the activity tests share. They obtain a redirect the way the sign-in page would,
 * and store its token or load the friends through SitesApp. They also write friend rows straight
 * into DBUsers, build an options menu without a real window, and pump the main looper while the
 * app's threads finish. Each helper opens its own SitesApp or DBUsers, so they share only the
 * stored token and the database.
 */
package d.artem.vk.happyfriends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.MenuBuilder;

import java.util.concurrent.Callable;

import d.artem.vk.happyfriends.db.DBUsers;
import vkstub.VkStandIn;

/** Shared steps of the tests: the VK stand-in's sign-in, stored friends, waiting for threads. */
public class AppTestSupport {

	/** Signs in at the stand-in as the browser would and returns the redirect URL with the token. */
	public static String redirectWithToken() throws Exception {
		VkStandIn.start();
		return HappyFriendsStart.redirectFrom(ConstantsApp.VK_OAUTH_AUTHORIZE_URL);
	}

	public static void signIn(Context context) throws Exception {
		new SitesApp(context).saveAccessToken(redirectWithToken());
	}

	/** Signs in and loads the stand-in's friends through SitesApp, as the list screen does. */
	public static void loadFriends(Context context) throws Exception {
		signIn(context);
		// Fails the test at once when the load returns false.
		assertTrue(new SitesApp(context).FriendsGet(new Handler(Looper.getMainLooper())));
	}

	/** Stores a friend as ParseData does: category is the birth month, "13" with no date. */
	public static void addFriend(Context context, String uid, String name, int day, int month, int canPost, int canWrite) {
		DBUsers db = new DBUsers(context);
		db.openWritable();
		// Day 0 stores a single space as the bdate text, and month 0 files the friend under
		// category "13". The second name is always "Test", which the tests see in full names such
		// as "Ivan Test".
		db.addUser(uid, name, "Test", 2, day == 0 ? " " : String.valueOf(day), day, month,
				month == 0 ? "13" : String.valueOf(month), "", " ", "no phone", canPost, canWrite);
		db.close();
	}

	/** The options menu as the window builds it; its items act through the activity. */
	public static MenuBuilder optionsMenu(final Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		// Routing selections to onMenuItemSelected with the options panel id lets the activity
		// handle items as it would from a window, item intents included.
		menu.setCallback(new MenuBuilder.Callback() {
			@Override
			public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
				return activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			}

			@Override
			public void onMenuModeChange(MenuBuilder menu) {
			}
		});
		// Fills the menu through the activity's own options-menu code, as the window would.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** Runs the main looper until the condition holds: the app's own threads post their results to it. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 300 rounds of 20 ms, about six seconds. The check after the loop turns a timeout
		// into a failed assertion rather than a silent return.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		assertTrue("timed out", condition.call());
	}
}
