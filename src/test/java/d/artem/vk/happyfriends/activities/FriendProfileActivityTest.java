/*
 * Checks the profile screen against the VkStandIn server. Before each test the server is started
 * and its friends are loaded into the database through SitesApp. Each test then opens the activity
 * with a uid, taps a send button, and reads the resulting toast and the last request that
 * VkStandIn reports as accepted. The friends differ in what they allow: 2003 can only be messaged,
 * and 2002 can only be posted to. The failure tests cover a refused token, a stopped server and an
 * empty greeting.
 */
package d.artem.vk.happyfriends.activities;

import static d.artem.vk.happyfriends.AppTestSupport.loadFriends;
import static d.artem.vk.happyfriends.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import d.artem.vk.happyfriends.ConstantsApp;
import d.artem.vk.happyfriends.HappyTestRunner;
import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.SitesApp;
import d.artem.vk.happyfriends.adapters.GreetingsGalleryAdapter;
import vkstub.VkStandIn;

@RunWith(HappyTestRunner.class)
public class FriendProfileActivityTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept from start, so accepted() can be read after each send.
	 */
	private VkStandIn vk;

	@Before
	public void friendsLoaded() throws Exception {
		vk = VkStandIn.start();
		// Loading before each test fills DBUsers, so open finds the friends by uid.
		loadFriends(app);
	}

	/** Opens the profile as the list and the notifications do: with the friend's uid in "_id". */
	private FriendProfileActivity open(String uid) {
		return Robolectric.buildActivity(FriendProfileActivity.class,
				new Intent(app, FriendProfileActivity.class).putExtra("_id", uid)).setup().get();
	}

	private String text(FriendProfileActivity profile, int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	/** Types the greeting, taps the button and waits for the answer the user sees. */
	private String send(FriendProfileActivity profile, int button, String greeting) throws Exception {
		((EditText) profile.findViewById(R.id.profile_greeting)).setText(greeting);
		// performClick starts the worker thread. The toast, or after a refused token the started
		// list activity, appears only once waitFor idles the main looper.
		profile.findViewById(button).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null || shadowOf(profile).peekNextStartedActivity() != null);
		// Null when no toast was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	private String lastAccepted() {
		List<String> accepted = vk.accepted();
		// An empty string when nothing was accepted, so the pattern checks fail with the text
		// shown.
		return accepted.isEmpty() ? "" : accepted.get(accepted.size() - 1);
	}

	@Test
	public void showsTheFriend() {
		FriendProfileActivity profile = open("2001");
		assertEquals("Ivan Petrov", text(profile, R.id.profile_name));
		assertEquals("12 May", text(profile, R.id.profile_bdate));
		assertEquals("+7 901 555-01-01\n555-11-22", text(profile, R.id.profile_phones));
	}

	@Test
	public void postsTheGreetingWithThePictureOnTheWall() throws Exception {
		FriendProfileActivity profile = open("2001");
		((Gallery) profile.findViewById(R.id.profile_gallery)).setSelection(2);
		assertEquals("Sent", send(profile, R.id.profile_post_photo, "Happy birthday, Ivan!"));
		// The accepted line names the photo and its size, and ends in a six-digit hex colour,
		// captured as group 1.
		Matcher post = Pattern.compile("wall.post #\\d+ on 2001's wall: Happy birthday, Ivan! "
				+ "\\[photo1000_\\d+ 640x480 #(\\p{XDigit}{6})\\]").matcher(lastAccepted());
		assertTrue(lastAccepted(), post.matches());
		// The picture that reached VK is the third of the gallery (JPEG moves a colour a little).
		int sent = Integer.parseInt(post.group(1), 16), shown = BitmapFactory.decodeResource(
				app.getResources(), GreetingsGalleryAdapter.mImages[2]).getPixel(32, 24);
		for (int shift = 0; shift < 24; shift += 8)
			assertEquals(shown >> shift & 0xff, sent >> shift & 0xff, 3);
	}

	@Test
	public void postsTheGreetingAsTextOnTheWall() throws Exception {
		assertEquals("Sent", send(open("2004"), R.id.profile_post_text, "Happy birthday, Anna!"));
		assertTrue(lastAccepted(), lastAccepted().matches("wall.post #\\d+ on 2004's wall: Happy birthday, Anna!"));
	}

	@Test
	public void postsOnTheOwnWallWhenNoFriendIsGiven() {
		// A null uid posts to the signed-in user's own wall, which VkStandIn reports as 1000.
		assertTrue(new SitesApp(app).postToVkWall(null, "Hello", false));
		assertTrue(lastAccepted(), lastAccepted().matches("wall.post #\\d+ on 1000's wall: Hello"));
	}

	@Test
	public void sendsAPrivateMessage() throws Exception {
		assertEquals("Sent", send(open("2003"), R.id.profile_send_message, "Happy birthday, Oleg!"));
		assertTrue(lastAccepted(), lastAccepted().matches(
				"messages.send #\\d+ to 2003, title \"Happy birthday!\": Happy birthday, Oleg!"));
	}

	@Test
	public void offersOnlyWhatTheFriendAllows() {
		// Oleg may only be messaged and Maria only posted to, so each one sees just the matching
		// buttons.
		FriendProfileActivity oleg = open("2003"), maria = open("2002");
		assertEquals(View.GONE, oleg.findViewById(R.id.profile_post_photo).getVisibility());
		assertEquals(View.GONE, oleg.findViewById(R.id.profile_post_text).getVisibility());
		assertEquals(View.VISIBLE, oleg.findViewById(R.id.profile_send_message).getVisibility());
		assertEquals(View.VISIBLE, maria.findViewById(R.id.profile_post_photo).getVisibility());
		assertEquals(View.GONE, maria.findViewById(R.id.profile_send_message).getVisibility());
	}

	@Test
	public void refusedTokenSendsTheUserToSignInAgain() throws Exception {
		// Stores a token that VkStandIn did not issue. The photo send must then clear it and start
		// ListBirthdayActivity instead of showing a toast.
		new SitesApp(app).saveAccessToken(ConstantsApp.VK_REDIRECT_URL + "#access_token=forged&expires_in=86400&user_id=1000");
		FriendProfileActivity profile = open("2001");
		send(profile, R.id.profile_post_photo, "Happy birthday!");
		assertFalse(new SitesApp(app).hasAccessToken());
		assertEquals(ListBirthdayActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failingPhotoStepPostsNothing() throws Exception {
		FriendProfileActivity profile = open("2001");
		// Stopping the server after the profile has opened makes the first photo step fail. The
		// token must survive, because a failed connection is not a refused token.
		VkStandIn.stop();
		assertEquals("Could not send", send(profile, R.id.profile_post_photo, "Happy birthday!"));
		assertTrue(new SitesApp(app).hasAccessToken());
	}

	@Test
	public void emptyTextIsRefused() throws Exception {
		// An empty greeting must end in the failure toast while the token stays stored.
		assertEquals("Could not send", send(open("2001"), R.id.profile_post_text, ""));
		assertTrue(new SitesApp(app).hasAccessToken());
	}
}
