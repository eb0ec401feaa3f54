/*
 * Runs the app once, end to end, on the JVM. After VkStandIn.start, it builds and sets up whatever
 * activity the manifest's launch intent names. If the sign-in WebView is showing, it fetches the
 * redirect over HTTP and hands it to the WebView's client. It then runs the main looper until the
 * friends list has groups, prints each month with its friends and their birthdays, and tears the
 * activity down.
 */
package d.artem.vk.happyfriends;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import vkstub.VkStandIn;

/**
 * Starts the app in Robolectric, its host, against the VK stand-in: launches the manifest's
 * launcher activity, does the browser's part of the VK sign-in, lets the friends load and prints
 * the list screen. Run it with the README's start command.
 */
@RunWith(HappyTestRunner.class)
public class HappyFriendsStart {

	@Test
	public void start() throws Exception {
		VkStandIn.start();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
		// setup takes the activity through create, start and resume. With a saved token the
		// WebView stays hidden and sign-in is skipped.
		Activity activity = controller.setup().get();
		WebView web = activity.findViewById(R.id.vk_auth_web);
		if (web.getVisibility() == View.VISIBLE)
			signIn(web);
		ExpandableListView list = activity.findViewById(R.id.list_friends);
		// Polls up to 100 times at 100 ms, about ten seconds, idling the main looper each time so
		// the posted load result can rebuild the list.
		for (int i = 0; i < 100 && (list.getExpandableListAdapter() == null
				|| list.getExpandableListAdapter().getGroupCount() == 0); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		print(activity, list);
		controller.pause().stop().destroy();
	}

	/** The browser's part: hands the WebView's client the redirect VK's page answers with. */
	static void signIn(WebView web) throws Exception {
		// The WebView's shadow records the last URL passed to loadUrl, which is the authorize URL
		// that the activity's signIn loaded.
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println("Sign-in page: " + url);
		// Calling onPageStarted with the redirect makes the activity save the token and start
		// loading the friends.
		shadowOf(web).getWebViewClient().onPageStarted(web, redirectFrom(url), null);
	}

	/** VK's page answers the authorize URL with a redirect carrying the token. */
	static String redirectFrom(String authorizeUrl) throws Exception {
		HttpURLConnection page = (HttpURLConnection) new URL(authorizeUrl).openConnection();
		// Redirects are not followed, so the Location header can be read instead of the page it
		// points to.
		page.setInstanceFollowRedirects(false);
		String redirect = page.getHeaderField("Location");
		page.disconnect();
		return redirect;
	}

	private static void print(Activity activity, ExpandableListView list) {
		System.out.println("== " + activity.getTitle() + " ==");
		ExpandableListAdapter months = list.getExpandableListAdapter();
		for (int g = 0; g < months.getGroupCount(); g++) {
			System.out.println(text(months.getGroupView(g, true, null, list), android.R.id.text1));
			for (int c = 0; c < months.getChildrenCount(g); c++) {
				// isLastChild is true only for the last row of the group, as the list itself would
				// pass it.
				View row = months.getChildView(g, c, c == months.getChildrenCount(g) - 1, null, list);
				System.out.println("    " + text(row, android.R.id.text1) + "    " + text(row, android.R.id.text2));
			}
		}
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
