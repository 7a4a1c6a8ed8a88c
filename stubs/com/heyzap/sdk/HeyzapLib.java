package com.heyzap.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the Heyzap SDK (an outside service, not here): logs each call. */
public class HeyzapLib {
	private static final String TAG = "HeyzapLib";

	public static void load(Context context, boolean showGetNotification) {
		Log.i(TAG, "load " + context.getPackageName() + " " + showGetNotification);
	}

	public static void checkin(Context context, String message) {
		Log.i(TAG, "checkin " + context.getPackageName() + " " + message);
	}
}
