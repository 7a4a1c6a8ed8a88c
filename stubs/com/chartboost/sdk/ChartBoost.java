package com.chartboost.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the ChartBoost ad SDK (an ad service, not here): one shared instance that logs each call. */
public class ChartBoost {
	private static final String TAG = "ChartBoost";
	private static ChartBoost sShared;

	public static ChartBoost getSharedChartBoost() {
		if (sShared == null) {
			sShared = new ChartBoost();
		}
		return sShared;
	}

	public void setContext(Context context) {
		Log.i(TAG, "setContext " + context.getPackageName());
	}

	public void setAppId(String appId) {
		Log.i(TAG, "setAppId " + appId);
	}

	public void setAppSignature(String signature) {
		Log.i(TAG, "setAppSignature " + signature);
	}

	public void install() {
		Log.i(TAG, "install");
	}

	public void loadInterstitial() {
		Log.i(TAG, "loadInterstitial");
	}
}
