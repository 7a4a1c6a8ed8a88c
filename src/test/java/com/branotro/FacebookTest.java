/*
 * Runs the Facebook flows of the started app against server, which records Graph posts as maps of
 * their form fields and can refuse a game-server login. Results are read from the saved
 * preferences, the activities the app starts and the native calls. signInAs answers the request
 * for a result that the SDK stub's authorize starts. saveSession stores a session beforehand, so
 * the flow runs without any sign-in.
 */
package com.branotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.branotro.facebook.FriendsList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

/** Facebook sign-in, posts, invitations and likes, with the Graph and game server stand-ins. */
public class FacebookTest extends AppTest {

	/** The Facebook app's sign-in answers with the Graph user of token. */
	private void signInAs(String token) {
		// This must follow the call that starts the sign-in. The result carries the token and
		// expires_in as seconds (3600, one hour), which the SDK turns into an expiry time.
		pump();
		ShadowActivity.IntentForResult signIn = shadowOf(app).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana", signIn.intent.getComponent().getPackageName());
		app.onActivityResult(signIn.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("access_token", token).putExtra("expires_in", "3600"));
	}

	/**
	 * Stores the token under access_token with an expiry one hour ahead (3 600 000 ms). commit()
	 * writes synchronously, before the app is called.
	 */
	private void saveSession(String token) {
		app.getPreferences(Activity.MODE_PRIVATE).edit().putString("access_token", token)
				.putLong("access_expires", System.currentTimeMillis() + 3600000).commit();
	}

	/**
	 * Assumes at least one recorded post, since an empty list would ask for index -1.
	 */
	private Map<String, String> lastGraphPost() {
		return server.graphPosts().get(server.graphPosts().size() - 1);
	}

	@Test
	public void loginSignsInSavesTheTokenAndReachesTheGame() throws Exception {
		nativeReady();
		app.loginWithFacebook();
		signInAs("ann-token");
		assertEquals("ann-token", app.getPreferences(Activity.MODE_PRIVATE).getString("access_token", null));
		await(() -> nativeCalls().contains("nativeLoginWithFacebookSuccess 100001 ann@example.com female"));
	}

	@Test
	public void loginRefusedByTheGameServerFails() throws Exception {
		// The game server refuses 100002, the Graph id for bob-token. The Facebook sign-in still
		// succeeds, but the game gets nativeLoginWithFacebookFail.
		server.refuseFacebookLogin("100002");
		nativeReady();
		app.loginWithFacebook();
		signInAs("bob-token");
		await(() -> nativeCalls().contains("nativeLoginWithFacebookFail"));
	}

	@Test
	public void loginWithASavedSessionAsksNoSignIn() throws Exception {
		saveSession("ann-token");
		nativeReady();
		app.loginWithFacebook();
		await(() -> nativeCalls().contains("nativeLoginWithFacebookSuccess 100001"));
		// No request for a result was started, because the saved session took the place of the
		// sign-in.
		assertNull(shadowOf(app).getNextStartedActivityForResult());
	}

	@Test
	public void postSignsInFirstThenPostsAndPostsAtOnceWithASession() throws Exception {
		// The count is taken first because the server's list may already hold posts. The first
		// post waits for the sign-in and then sends a "feed" post with the message. The second
		// reuses the session and starts no sign-in.
		int posts = server.graphPosts().size();
		app.postOnFacebook("I built a reef");
		signInAs("ann-token");
		await(() -> server.graphPosts().size() == posts + 1);
		assertEquals("feed", lastGraphPost().get("action"));
		assertEquals("I built a reef", lastGraphPost().get("message"));
		app.postOnFacebook("Level 3");
		await(() -> server.graphPosts().size() == posts + 2);
		assertEquals("Level 3", lastGraphPost().get("message"));
		assertNull(shadowOf(app).getNextStartedActivityForResult());
	}

	@Test
	public void inviteListsTheFriendsAndInvitesTheOnePicked() throws Exception {
		saveSession("ann-token");
		app.inviteFriendsOnFacebook();
		// The friends list fills from the Graph in the background, hence the await for two
		// entries. Clicking position 1, "Cid", sends an apprequests post to Cid's id, 100003.
		pump();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(FriendsList.class.getName(), opened.getComponent().getClassName());
		FriendsList friends = Robolectric.buildActivity(FriendsList.class, opened).setup().get();
		ListView list = friends.getListView();
		await(() -> list.getCount() == 2);
		assertEquals("Cid", list.getItemAtPosition(1));
		int posts = server.graphPosts().size();
		shadowOf(list).performItemClick(1);
		await(() -> server.graphPosts().size() == posts + 1);
		assertEquals("apprequests", lastGraphPost().get("action"));
		assertEquals("100003", lastGraphPost().get("to"));
	}

	@Test
	public void likeReachesTheGameOnlyWhenTheGraphListsThePage() throws Exception {
		nativeReady();
		// The Graph's likes for bob-token do not list the page, so no native call follows. Those
		// for ann-token do, and either entry point then reaches nativeUserLikesOurFBPage.
		Application.facebook.setAccessToken("bob-token");
		app.checkIfUserLikeOurPage();
		settle();
		assertFalse(nativeCalls().contains("nativeUserLikesOurFBPage"));
		Application.facebook.setAccessToken("ann-token");
		app.checkIfUserLikeOurPageMessage();
		await(() -> nativeCalls().contains("nativeUserLikesOurFBPage"));
	}

	@Test
	public void likePageOpensAndBackClosesItAndChecksTheLike() throws Exception {
		nativeReady();
		Application.facebook.setAccessToken("ann-token");
		app.facebookLike();
		pump();
		// The like page is the last child of the text field's parent, the layout the app adds its
		// views to. Back removes the page and then checks the like.
		ViewGroup layout = (ViewGroup) app.findViewById(com.facebook.android.R.id.textField).getParent();
		WebView page = (WebView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals("http://www.facebook.com/coralcity", shadowOf(page).getLastLoadedUrl());
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		await(() -> nativeCalls().contains("nativeUserLikesOurFBPage"));
		assertNull(page.getParent());
	}
}
