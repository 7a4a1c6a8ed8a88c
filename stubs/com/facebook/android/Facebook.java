package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

/**
 * Stand-in for the old Facebook Android SDK's session (Facebook is a sign-in service: not rebuilt).
 * authorize starts the Facebook app's sign-in activity for a result, which authorizeCallback turns
 * into the session; request and dialog talk to the Graph at the base URL that the system property
 * facebook.graph.url gives.
 */
public class Facebook {
	public static final int AUTHORIZE_ACTIVITY_CODE = 32665;

	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private DialogListener mAuthDialogListener;

	public Facebook(String appId) {
		mAppId = appId;
	}

	public void authorize(Activity activity, DialogListener listener) {
		mAuthDialogListener = listener;
		Intent intent = new Intent();
		intent.setClassName("com.facebook.katana", "com.facebook.katana.ProxyAuth");
		intent.putExtra("client_id", mAppId);
		activity.startActivityForResult(intent, AUTHORIZE_ACTIVITY_CODE);
	}

	/** The sign-in activity's result: access_token and expires_in (seconds), or error. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
		if (requestCode != AUTHORIZE_ACTIVITY_CODE || mAuthDialogListener == null) {
			return;
		}
		DialogListener listener = mAuthDialogListener;
		mAuthDialogListener = null;
		if (resultCode != Activity.RESULT_OK) {
			listener.onCancel();
		} else if (data == null || data.getStringExtra("error") != null) {
			listener.onError(new DialogError(data == null ? "no result" : data.getStringExtra("error")));
		} else {
			setAccessToken(data.getStringExtra("access_token"));
			String expiresIn = data.getStringExtra("expires_in");
			setAccessExpires(expiresIn == null || expiresIn.equals("0") ? 0
					: System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
			if (isSessionValid()) {
				listener.onComplete(data.getExtras());
			} else {
				listener.onFacebookError(new FacebookError("Failed to receive access token."));
			}
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	/** GETs the Graph path with the session's token; answers the Graph's reply. */
	public String request(String graphPath) throws MalformedURLException, IOException {
		URL url = new URL(graphUrl() + graphPath + "?access_token=" + URLEncoder.encode(String.valueOf(mAccessToken), "UTF-8"));
		return read((HttpURLConnection) url.openConnection());
	}

	/**
	 * Sends the dialog's parameters to the Graph as the user's action (for "feed", a post), and
	 * answers on the main thread: onComplete with the reply's fields, onFacebookError when the
	 * Graph refuses, onError when it can't be reached.
	 */
	public void dialog(Context context, final String action, final Bundle parameters, final DialogListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				try {
					StringBuilder form = new StringBuilder("access_token=" + URLEncoder.encode(String.valueOf(mAccessToken), "UTF-8"));
					for (String key : parameters.keySet()) {
						form.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=')
								.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(graphUrl() + "me/" + action).openConnection();
					connection.setDoOutput(true);
					OutputStream out = connection.getOutputStream();
					out.write(form.toString().getBytes("UTF-8"));
					out.close();
					final JSONObject reply = new JSONObject(read(connection));
					handler.post(new Runnable() {
						public void run() {
							if (reply.has("error")) {
								listener.onFacebookError(new FacebookError(reply.optJSONObject("error").optString("message")));
								return;
							}
							Bundle values = new Bundle();
							for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
								String key = keys.next();
								values.putString(key, reply.optString(key));
							}
							listener.onComplete(values);
						}
					});
				} catch (final IOException | JSONException e) {
					handler.post(new Runnable() {
						public void run() {
							listener.onError(new DialogError(e.getMessage()));
						}
					});
				}
			}
		}).start();
	}

	private static String graphUrl() {
		return System.getProperty("facebook.graph.url", "https://graph.facebook.com/");
	}

	private static String read(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
