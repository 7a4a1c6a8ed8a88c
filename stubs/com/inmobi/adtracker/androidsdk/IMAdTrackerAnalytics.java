package com.inmobi.adtracker.androidsdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for InMobi's ad tracker (an ad service, not here): one instance that logs each call. */
public class IMAdTrackerAnalytics {
	private static final String TAG = "IMAdTrackerAnalytics";
	private static IMAdTrackerAnalytics sInstance;

	public static IMAdTrackerAnalytics getInstance() {
		if (sInstance == null) {
			sInstance = new IMAdTrackerAnalytics();
		}
		return sInstance;
	}

	public void setReferer(Context context, String referrer) {
		Log.i(TAG, "setReferer " + referrer);
	}
}
