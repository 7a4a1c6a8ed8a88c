package com.facebook.android;

import java.io.IOException;

/** Stand-in for the Facebook SDK's runner of Graph requests on a background thread. */
public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response);

		void onIOException(IOException e);
	}

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	public void request(final String graphPath, final RequestListener listener) {
		new Thread(new Runnable() {
			public void run() {
				try {
					listener.onComplete(mFacebook.request(graphPath));
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}).start();
	}
}
