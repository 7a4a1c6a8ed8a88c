package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;
import android.util.Log;

/** Stand-in for the SponsorPay advertiser SDK (an ad service, not here): logs each call. */
public class SponsorPayAdvertiser {
	private static final String TAG = "SponsorPayAdvertiser";

	public static void register(Context context) {
		Log.i(TAG, "register " + context.getPackageName());
	}
}
