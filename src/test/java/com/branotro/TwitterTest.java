/*
 * Posts through postOnTwitter against server, which records each status as "token: text". The
 * nanoTime in every text keeps a match from hitting a post left by another run.
 */
package com.branotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** Posting on Twitter, with a saved token or after the web sign-in, against the Twitter stand-in. */
public class TwitterTest extends AppTest {

	private boolean posted(String status) {
		return server.statuses().contains(status);
	}

	@Test
	public void savedTokenPostsTheStatus() throws Exception {
		nativeReady();
		String text = "Saved " + System.nanoTime();
		// A token other than NONE is used as given, so the status arrives prefixed with "7-saved".
		app.postOnTwitter(text, "7-saved", "secret");
		await(() -> posted("7-saved: " + text));
	}

	@Test
	public void webSignInGetsTheTokenPostsAndClosesThenPostsStraightOut() throws Exception {
		nativeReady();
		String text = "Web " + System.nanoTime();
		// With NONE as token and secret, the app opens a WebView at the authorization URL with a
		// request token. The test follows the server's 302 itself and hands its Location to the
		// view's client, as a browser would. The app then posts, removes the WebView and keeps the
		// token, so the second post opens no page and the layout is back to its two children.
		app.postOnTwitter(text, "NONE", "NONE");
		pump();
		ViewGroup layout = (ViewGroup) app.findViewById(com.facebook.android.R.id.textField).getParent();
		WebView web = (WebView) layout.getChildAt(layout.getChildCount() - 1);
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page.startsWith(System.getProperty("twitter4j.oauth.authorizationURL") + "?oauth_token="));
		HttpURLConnection signIn = (HttpURLConnection) new URL(page).openConnection();
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, signIn.getHeaderField("Location"));
		await(() -> web.getParent() == null && server.statuses().stream().anyMatch(s -> s.endsWith(": " + text)));
		app.postOnTwitter(text + " again", "NONE", "NONE");
		await(() -> server.statuses().stream().anyMatch(s -> s.endsWith(": " + text + " again")));
		assertNull(web.getParent());
		assertEquals(layout.getChildCount(), 2);
	}

	@Test
	public void refusedPostReachesTheGameAsFail() throws Exception {
		nativeReady();
		String text = "Twice " + System.nanoTime();
		app.postOnTwitter(text, "8-saved", "secret");
		await(() -> posted("8-saved: " + text));
		// The same text with the same token is posted twice, and the server refuses the second
		// one, which reaches the game as nativeTwitterFail.
		app.postOnTwitter(text, "8-saved", "secret");
		await(() -> nativeCalls().contains("nativeTwitterFail"));
	}
}
