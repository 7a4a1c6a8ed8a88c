/*
 * Starts the marketing SDKs in onCreate with ids read from the manifest meta-data bundle. It also
 * stores the first launch time in the given preferences so that it can report return visits. The
 * constructor fills the static fields that onCreate reads, so it must run first.
 */
package com.branotro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;

import com.chartboost.sdk.ChartBoost;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.tapjoy.TapjoyConnect;

import java.util.Calendar;

public class MyMarketing {

	private static final String TAG = "Marketing";
	private static final boolean DEBUG = true;
	private static String mUuid;

	private static Bundle mManifestBundle;
	private static SharedPreferences mPrefs;

	//Services enabling
	private static final boolean TAPJOY = true;
	private static final boolean CHART_BOOST = true;
	private static final boolean JUMP_TAP = false;
	private static final boolean BURSTLY = false;
	private static final boolean INMOBI = false;
	private static final boolean SPONSOR_PAY = true;
	

	public MyMarketing(Bundle manifestBundle, SharedPreferences prefs, String uuid) {
		mUuid = uuid; 
		mPrefs = prefs;
		mManifestBundle = manifestBundle;
	}
	
	
	public void onCreate(Context context) {

		if (TAPJOY) {
			// Bundle.getString yields null for a missing key, and that null is passed on as it is.
			String id = mManifestBundle.getString("TAPJOY_APP_ID");
			String secretKey = mManifestBundle.getString("TAPJOY_SECRED_KEY");
			// The connect request is made before the return-day checks below, which call
			// getTapjoyConnectInstance.
			TapjoyConnect.requestTapjoyConnect(context, id, secretKey);
			Calendar c = Calendar.getInstance();
			long currentTime = c.getTimeInMillis();
			// -1 means no first launch has been recorded yet; that run stores the current time and
			// reports no return action.
			long firstStartTime = mPrefs.getLong("firstStartTime", -1L);
			if (firstStartTime == -1L) {
				SharedPreferences.Editor prefsEditor = mPrefs.edit();
				prefsEditor.putLong("firstStartTime", currentTime);
				prefsEditor.commit();
			} else {
				// Picks a return action by time since first launch: 24–48 h, 48–72 h and 72–96 h.
				// Nothing is reported before 24 h or from 96 h on. Each launch inside a window
				// reports that action again.
				if (currentTime >= (firstStartTime + DateUtils.DAY_IN_MILLIS) && currentTime < (firstStartTime + 2 * DateUtils.DAY_IN_MILLIS)) {
					// Example: a launch 30 hours after the stored first start falls in the first
					// window and reports this action.
					String action = mManifestBundle.getString("TAPJOY_ACTION_RETURN_NEXT_DAY");
					TapjoyConnect.getTapjoyConnectInstance().actionComplete(action);
				} else if (currentTime >= (firstStartTime + 2 * DateUtils.DAY_IN_MILLIS) && currentTime < (firstStartTime + 3 * DateUtils.DAY_IN_MILLIS)) {
					String action = mManifestBundle.getString("TAPJOY_ACTION_RETURN_3_DAY");
					TapjoyConnect.getTapjoyConnectInstance().actionComplete(action);
				} else if (currentTime >= (firstStartTime + 3 * DateUtils.DAY_IN_MILLIS) && currentTime < (firstStartTime + 4 * DateUtils.DAY_IN_MILLIS)) {
					String action = mManifestBundle.getString("TAPJOY_ACTION_RETURN_4_DAY");
					TapjoyConnect.getTapjoyConnectInstance().actionComplete(action);
				}
			}
		}

		if (CHART_BOOST) {
			String id = mManifestBundle.getString("CHART_BOOST_APP_ID");
			String signature = mManifestBundle.getString("CHART_BOOST_APP_SIGNNATURE");
			// The shared instance is given its context, id and signature before install and
			// loadInterstitial are called.
			ChartBoost chartBoost = ChartBoost.getSharedChartBoost();
			chartBoost.setContext(context);
			chartBoost.setAppId(id);
			chartBoost.setAppSignature(signature);
			chartBoost.install();
			chartBoost.loadInterstitial();
		}

		if (SPONSOR_PAY) {
			SponsorPayAdvertiser.register(context);
		}
	}

	
	public void onStart(Context context) {
	}

	public void onStop(Context context) {		
	}

	protected void onPause(Context context) {
	}

	protected void onResume(Context context) {
	}

	protected void onDestroy(Context context) {
	}

}
