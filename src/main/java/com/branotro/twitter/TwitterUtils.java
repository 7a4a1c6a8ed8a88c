package com.branotro.twitter;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.branotro.Application;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Signs the user in to Twitter (with a saved token, or on the web in a web view) and posts the
 * game's statuses. A failure reaches the game as Application.nativeTwitterFail().
 */
public class TwitterUtils {
	private static final String TAG = "TwitterUtils";
	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/** Where the authorization page sends the browser once the user has signed in. */
	public static final String CALLBACK_URL = "twitter-callback://oauth";

	private final Twitter mTwitter;
	private Application mApplication;
	private String mText;
	private RequestToken mRequestToken;
	private AccessToken mAccessToken;

	public TwitterUtils() {
		mTwitter = new TwitterFactory().getInstance();
		mTwitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
	}

	public void setApplication(Application application) {
		mApplication = application;
	}

	/** The text to post once the web sign-in completes. */
	public void setText(String text) {
		mText = text;
	}

	/** Null until the user is signed in. */
	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/** Signs in with a saved token. */
	public void initUser(String token, String secret) {
		mAccessToken = new AccessToken(token, secret);
		mTwitter.setOAuthAccessToken(mAccessToken);
	}

	/**
	 * Starts the web sign-in in webView, off the UI thread. Answers false when none is needed (the
	 * user is signed in) or none can start; otherwise the authorization page opens, and its
	 * callback gets the access token, posts the text given to setText and removes the web view.
	 */
	public boolean initUser(final WebView webView) {
		if (mAccessToken != null) {
			return false;
		}
		try {
			mRequestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
		} catch (TwitterException e) {
			Log.e(TAG, "No request token", e);
			fail();
			return false;
		}
		mApplication.runOnUiThread(new RunnableWithParams(mRequestToken.getAuthorizationURL()) {
			@Override
			public void run() {
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						if (!url.startsWith(CALLBACK_URL)) {
							return false;
						}
						final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
						new Thread(new Runnable() {
							public void run() {
								completeSignIn(webView, verifier);
							}
						}).start();
						return true;
					}
				});
				webView.loadUrl(m_Param1);
			}
		});
		return true;
	}

	private void completeSignIn(WebView webView, String verifier) {
		try {
			mAccessToken = mTwitter.getOAuthAccessToken(mRequestToken, verifier);
			post(mText);
		} catch (TwitterException e) {
			Log.e(TAG, "No access token", e);
			fail();
		}
		mApplication.removeWebView(webView);
	}

	/** Posts text as the signed-in user, off the UI thread. */
	public void post(final String text) {
		new Thread(new Runnable() {
			public void run() {
				try {
					mTwitter.updateStatus(text);
				} catch (TwitterException e) {
					Log.e(TAG, "Status not posted", e);
					fail();
				}
			}
		}).start();
	}

	private void fail() {
		if (mApplication.isNativeReady()) {
			Application.nativeTwitterFail();
		}
	}
}
