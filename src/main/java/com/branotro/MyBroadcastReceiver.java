/*
 * Handles the com.android.vending.INSTALL_REFERRER broadcast. It passes the intent on to two
 * advertising SDKs, parses the referrer query string into a map and saves the utm source, medium
 * and campaign in the default shared preferences. MyAnalytics later reads and removes those keys
 * in logEventFromSharedPreferences and sends the install event.
 */
package com.branotro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.inmobi.adtracker.androidsdk.IMAdTrackerAnalytics;
import com.sponsorpay.sdk.android.advertiser.InstallReferrerReceiver;

import java.net.URLDecoder;
import java.util.HashMap;

public class MyBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "MyBroadcastReceiver";
    private static final boolean DEBUG = false;

	@Override
    public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String referrerString = extras.getString("referrer");
		
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			//SponsorPay
			InstallReferrerReceiver spInstallReferrerReceiver = new InstallReferrerReceiver();
			spInstallReferrerReceiver.onReceive(context, intent);
			
			
			//Inmobi
			IMAdTrackerAnalytics.getInstance().setReferer(context, referrerString);
			
			/* Analytics */
			HashMap<String, String> utmMap = new HashMap<String,String>();
	    	try {
		        if(intent.hasExtra("referrer")) {
		            // Splits the referrer on "&" and then "=", URL-decoding both sides:
		            // "utm_source=ads&utm_medium=cpc" gives {utm_source=ads, utm_medium=cpc}.
		            String[] refTags = intent.getStringExtra("referrer").split("&");
		            for (String tag: refTags) {
		        		String[] pairs = tag.split("=");
		        		// A tag without "=" throws ArrayIndexOutOfBoundsException; the empty catch
		        		// then ends parsing and keeps the pairs already read.
		        		utmMap.put(URLDecoder.decode(pairs[0]), URLDecoder.decode(pairs[1]));	
		        	}
		        }
	    	} catch (Exception e) {}
	    	// When nothing was parsed, all three keys become "unknown", so the install is still
	    	// recorded.
	    	if (utmMap.size() == 0) {
	    		utmMap.put(MyAnalytics.ANALYTICS_UTM_SOURCE, MyAnalytics.ANALYTICS_UNKNOWN);
	    		utmMap.put(MyAnalytics.ANALYTICS_UTM_MEDIUM, MyAnalytics.ANALYTICS_UNKNOWN);
	    		utmMap.put(MyAnalytics.ANALYTICS_UTM_CAMPAIGN, MyAnalytics.ANALYTICS_UNKNOWN);
	    	}
	    	
	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	    	SharedPreferences.Editor editor = prefs.edit();
	    	
	    	// Only the three utm keys are saved; any other referrer parameters are dropped here.
	    	String utmSourceValue = utmMap.get(MyAnalytics.ANALYTICS_UTM_SOURCE);
	    	if (utmSourceValue != null) {
	    		editor.putString(MyAnalytics.ANALYTICS_UTM_SOURCE, utmSourceValue);		
	    	}
	    	String utmMediumValue = utmMap.get(MyAnalytics.ANALYTICS_UTM_MEDIUM);
	    	if (utmMediumValue != null) {
	    		editor.putString(MyAnalytics.ANALYTICS_UTM_MEDIUM, utmMediumValue);		
	    	}
	    	String utmCampaignValue = utmMap.get(MyAnalytics.ANALYTICS_UTM_CAMPAIGN);
	    	if (utmCampaignValue != null) {
	    		editor.putString(MyAnalytics.ANALYTICS_UTM_CAMPAIGN, utmCampaignValue);		
	    	}
	    	editor.commit();
		}
	}
}
