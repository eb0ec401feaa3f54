/*
 * Shows one friend, read from DBUsers by the uid in the intent, and sends that friend a greeting
 * through SitesApp. onCreate fills in the name, birthday and phones, and shows only the send
 * buttons that the friend's stored flags allow. A click reads the typed text and the selected
 * picture on the UI thread. A worker thread then runs send, and its result comes back to onSent on
 * the UI thread. onSent checks SitesApp's refused-token flag before it reports success or failure
 * in a toast.
 */
package d.artem.vk.happyfriends.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.TextView;
import android.widget.Toast;

import d.artem.vk.happyfriends.ParseData;
import d.artem.vk.happyfriends.R;
import d.artem.vk.happyfriends.SitesApp;
import d.artem.vk.happyfriends.adapters.GreetingsGalleryAdapter;
import d.artem.vk.happyfriends.db.DBUsers;

/**
 * A friend's profile, opened with the friend's uid in the extra "_id": shows the friend and sends
 * a greeting on the wall (with a picture from the gallery or as text) or as a private message.
 */
@SuppressWarnings("deprecation")
public class FriendProfileActivity extends BaseActivity implements View.OnClickListener {

	private SitesApp mSitesApp;
	private String mUid;
	private Gallery mGallery;
	private EditText mGreeting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_profile);
		mSitesApp = new SitesApp(this);
		mUid = getIntent().getStringExtra("_id");
		mGallery = (Gallery) findViewById(R.id.profile_gallery);
		mGallery.setAdapter(new GreetingsGalleryAdapter(this));
		mGreeting = (EditText) findViewById(R.id.profile_greeting);

		// The database stays open only while the row is read, and is closed again at the end of
		// onCreate.
		DBUsers mDB = new DBUsers(this);
		mDB.openReadable();
		Cursor friend = mDB.getUserByUID(mUid);
		// With no row for the uid, the fields keep the layout's content, and the buttons keep
		// their layout visibility with no listener. With a row, the mobile and home phones are
		// joined by a newline, and trim drops that newline when one of them is empty: "" and
		// "555-11-22" give "555-11-22".
		if (friend.moveToFirst()) {
			((TextView) findViewById(R.id.profile_name)).setText(
					friend.getString(friend.getColumnIndex(DBUsers.COLUMN_FULL_NAME)));
			((TextView) findViewById(R.id.profile_bdate)).setText(ListBirthdayActivity.birthday(
					friend, getResources().getStringArray(R.array.months_names)));
			((TextView) findViewById(R.id.profile_phones)).setText((friend.getString(
					friend.getColumnIndex(DBUsers.COLUMN_MOBILE_PHONE)) + "\n"
					+ friend.getString(friend.getColumnIndex(DBUsers.COLUMN_HOME_PHONE))).trim());
			// The flags are stored as integers, and only 1 counts as allowed.
			boolean canPost = friend.getInt(friend.getColumnIndex(DBUsers.COLUMN_CAN_POST)) == 1;
			boolean canWrite = friend.getInt(
					friend.getColumnIndex(DBUsers.COLUMN_CAN_WRITE_PRIVATE_MESSAGE)) == 1;
			setupButton(R.id.profile_post_photo, canPost);
			setupButton(R.id.profile_post_text, canPost);
			setupButton(R.id.profile_send_message, canWrite);
		}
		friend.close();
		mDB.close();
	}

	/**
	 * A button the friend does not allow is hidden with GONE, so it takes no space. Every button
	 * shares this activity as its click listener.
	 */
	private void setupButton(int id, boolean offered) {
		View button = findViewById(id);
		button.setVisibility(offered ? View.VISIBLE : View.GONE);
		button.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The inputs are read here on the UI thread, because the worker thread must not touch the
		// views. The gallery's item is the picture's drawable resource id, which send decodes.
		final int buttonId = v.getId();
		final String text = mGreeting.getText().toString();
		final int imageResId = (Integer) mGallery.getSelectedItem();
		// The VK requests go off the UI thread; the result is shown on it.
		new Thread() {
			@Override
			public void run() {
				final boolean sent = send(buttonId, text, imageResId);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onSent(sent);
					}
				});
			}
		}.start();
	}

	/**
	 * Picks the request from the clicked button. Any id other than the two wall buttons sends a
	 * private message.
	 */
	private boolean send(int buttonId, String text, int imageResId) {
		switch (buttonId) {
		case R.id.profile_post_photo:
			// The photo post is four requests chained with &&. The first false stops the chain, so
			// a failed step posts nothing. getResponseParams is read right after
			// getWallUploadVkServer, because it holds the upload URL from that response, so this
			// order must stay.
			return mSitesApp.getWallUploadVkServer(mUid)
					&& mSitesApp.uploadImage(mSitesApp.getResponseParams().get(ParseData.TAG_UPLOAD_URL),
							BitmapFactory.decodeResource(getResources(), imageResId))
					&& mSitesApp.VkSaveWallPhoto(mUid)
					&& mSitesApp.postToVkWall(mUid, text, true);
		case R.id.profile_post_text:
			return mSitesApp.postToVkWall(mUid, text, false);
		default:
			return mSitesApp.messagesSend(mUid, getString(R.string.message_title), text);
		}
	}

	/**
	 * Runs on the UI thread after every send, whatever its outcome.
	 */
	private void onSent(boolean sent) {
		if (mSitesApp.ifChangedIP()) {
			// The token was refused: the list screen signs in again.
			mSitesApp.setIfChangedIP(false);
			// CLEAR_TOP returns to the list screen that is already in the task and closes this
			// profile above it, instead of stacking a new list.
			startActivity(new Intent(this, ListBirthdayActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			return;
		}
		Toast.makeText(this, sent ? R.string.send_success_mes : R.string.send_failed_mes,
				Toast.LENGTH_LONG).show();
	}
}
