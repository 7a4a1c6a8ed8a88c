package com.tapjoy;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tapjoy SDK (an ad and offer-wall service, not here): logs each call. The
 * instance exists once requestTapjoyConnect has been called.
 */
public class TapjoyConnect {
	private static final String TAG = "TapjoyConnect";
	private static TapjoyConnect sInstance;

	private final String mAppId;

	private TapjoyConnect(String appId) {
		mAppId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		Log.i(TAG, "requestTapjoyConnect " + appId + " " + secretKey);
		sInstance = new TapjoyConnect(appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void actionComplete(String actionId) {
		Log.i(TAG, "actionComplete " + actionId + " app " + mAppId);
	}

	public void setUserID(String userId) {
		Log.i(TAG, "setUserID " + userId);
	}

	public void showOffers() {
		Log.i(TAG, "showOffers app " + mAppId);
	}
}
