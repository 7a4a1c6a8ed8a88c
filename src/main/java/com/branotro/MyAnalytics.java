/*
 * Sends game events to analytics services. Each logEvent* method fills a shared property map,
 * hands it to Flurry through logEvent and clears it, then refills it with the short l/st1/st2/st3
 * keys used for a Kontagent custom event. The constructor stores the context, manifest bundle,
 * user id and version in static fields and creates the shared map, so an instance must be built
 * before any static log call. The lifecycle methods start, pause, resume and stop sessions, and
 * onResume also reports install-referrer values that MyBroadcastReceiver saved in the default
 * shared preferences.
 */
package com.branotro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.kontagent.Kontagent;
import com.mixpanel.android.mpmetrics.MPMetrics;

import java.util.HashMap;

public class MyAnalytics {

	private static final String TAG = "Analytics";
	private static final boolean DEBUG = true;
	/**
	 * Static, so each new instance overwrites these values for every static log method.
	 */
	private static String mUuid;
	private static Context mContext;
	private static String mAppVersion;
	private static Bundle mManifestBundle;

	//Services enabling
	private static final boolean KONTAGENT_ANALYTICS = true;
	private static final boolean KONTAGENT_ANALYTICS_DEBUG = false;
	private static final boolean FLURRY_ANALYTICS = true;
	private static final boolean GOOGLE_ANALYTICS = false;
	private static final boolean MIXPANEL_ANALYTICS = false;

	private static MPMetrics mMPMetrics;
	private static GoogleAnalyticsTracker tracker;
	/**
	 * Scratch map reused by every static log method; the methods are synchronized and clear it
	 * after each send, so entries from one event never reach the next.
	 */
	private static HashMap<String, String> mMPProperties;

	public MyAnalytics(Context context, Bundle manifestBundle, String uuid, String appVersion) {
		mUuid = uuid;
		mContext = context;
		mAppVersion = appVersion;
		mManifestBundle = manifestBundle;
		mMPProperties = new HashMap<String, String>();
	}

	public void onStart() {
		/* Flurry */
		if (FLURRY_ANALYTICS) {
			// Keys come from the manifest meta-data bundle; Bundle.getString returns null when a
			// key is absent.
			String key = mManifestBundle.getString("ANALYTICS_KEY_FLURRY");
			FlurryAgent.onStartSession(mContext, key);
			FlurryAgent.setUserId(mUuid);
		}

		/* KontAgent */
		if (KONTAGENT_ANALYTICS) {
			String key = mManifestBundle.getString("ANALYTICS_KEY_KONTAGENT");
			String environment = "production";
			Kontagent.startSession(key, mContext, environment);
			// The device info has major, minor and revision parts; the whole version string goes
			// into v_maj and the other two are fixed at "0".
			HashMap<String, String> device_info = new HashMap<String,String>();
			device_info.put("v_maj", mAppVersion);
			device_info.put("v_min", "0");
			device_info.put("v_rev", "0");
			Kontagent.sendDeviceInformation(device_info);
			Kontagent.heartbeat();
			Kontagent.applicationAdded();
		}
	}

	public void onStop() {
		/* Flurry */
		if (FLURRY_ANALYTICS) {
			FlurryAgent.onEndSession(mContext);
		}
		/* KontAgent */
		if (KONTAGENT_ANALYTICS) {
			Kontagent.stopSession();
		}
	}

	protected void onPause() {
		if (KONTAGENT_ANALYTICS) {
			Kontagent.pauseSession();
		}
	}

	protected void onResume() {
		if (KONTAGENT_ANALYTICS) {
			Kontagent.resumeSession();
		}
		// Runs on every resume, so an install referrer stored while the app was away is reported
		// the next time it comes to the front.
		logEventFromSharedPreferences();
	}

	protected void onDestroy() {
	}

	/* Events functions */
	private static void logEvent(String eventName, String mainProperty, HashMap<String, String> map) {
		// With DEBUG on, each event is also written to logcat as its name followed by the map's
		// contents.
		if (DEBUG) {
			Log.i(TAG, eventName + map.toString() + "\n");
		}

		if (FLURRY_ANALYTICS) {
			FlurryAgent.logEvent(eventName, map);
		}
	}
	/* generic event func */
	public static synchronized void logEventAction(String actionName, int playerLevel, int pearls, int squids) {
		String eventName = "Action";
		//Actions
		mMPProperties.put("level", Integer.toString(playerLevel));
		mMPProperties.put("pearls", Integer.toString(pearls));
		mMPProperties.put("squids", Integer.toString(squids));
		mMPProperties.put("id", actionName);
		logEvent(eventName, actionName, mMPProperties);
		mMPProperties.clear();
		//Action detailed
		String st2 = "Others";
		String st3 = actionName;
		if (actionName.contains("FM_")) {
			st2 = "Show";
		}
		else if (actionName.contains("ID_")) {
			st2 = "Touch";
		}
		else if (actionName.contains("Buy")) {
			st2 = "Buy";
			// Drops the first four characters, expecting a "Buy_" prefix: "Buy_Shell" gives st3
			// "Shell".
			st3 = st3.substring(4);
		}
		else if (actionName.contains("Info")) {
			st2 = "Info";
			// Drops the first five characters, expecting an "Info_" prefix: "Info_Map" gives st3
			// "Map".
			st3 = st3.substring(5);
		}
		else {
			st2 = "Others";
			st3 = actionName;
		}

		mMPProperties.put("l", Integer.toString(playerLevel));
		mMPProperties.put("st1", "Action");
		mMPProperties.put("st2", st2);
		mMPProperties.put("st3", st3);
		Kontagent.customEvent("Action", mMPProperties);
		mMPProperties.clear();

		// Each action also produces a second Kontagent event, "Generic", that carries only the
		// level.
		mMPProperties.put("l", Integer.toString(playerLevel));
		mMPProperties.put("st1", "Generic");
		Kontagent.customEvent("Generic", mMPProperties);
		mMPProperties.clear();
	}

	/* level function */
	public static synchronized void logEventReachLevel(int playerLevel, int pearls, int squids, int usedTiles, int freeTiles) {
		String eventName = "Reach level";
		mMPProperties.put("level", Integer.toString(playerLevel));
		mMPProperties.put("pearls", Integer.toString(pearls));
		mMPProperties.put("squids", Integer.toString(squids));
		mMPProperties.put("usedTiles", Integer.toString(usedTiles));
		mMPProperties.put("freeTiles", Integer.toString(freeTiles));
		logEvent(eventName, Integer.toString(playerLevel), mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("l", Integer.toString(playerLevel));
		mMPProperties.put("st1", "Reach_level");
		mMPProperties.put("st2", Integer.toString(playerLevel));
		Kontagent.customEvent(eventName, mMPProperties);
		mMPProperties.clear();
	}

	/* Build function */
	public static synchronized void logEventBuild(String objectName, int playerLevel, int paymentType) { 
		// Takes the text before the first underscore: "house_big" gives "Build_house". objectName
		// must contain an underscore, or substring(0, -1) throws StringIndexOutOfBoundsException.
		String eventName = "Build_" + objectName.substring(0, objectName.indexOf("_"));
		// Any name containing "seaweed" is reported to Flurry as "Plant", while the Kontagent st2
		// below still gets the prefix, for example "seaweed".
		if (objectName.indexOf("seaweed") != -1) {
			eventName = "Plant";
		}
		mMPProperties.put("id", objectName);
		mMPProperties.put("level", Integer.toString(playerLevel));
		// Type 0 means pearls; every other value is reported as squids.
		String payment = (paymentType == 0) ? "Pearls" : "Squids";
		mMPProperties.put("currency", payment);
		logEvent(eventName, objectName, mMPProperties);
		mMPProperties.clear();
		
		String st2 = objectName.substring(0, objectName.indexOf("_"));
		String st3 = objectName;
		mMPProperties.put("l", Integer.toString(playerLevel));
		mMPProperties.put("st1", "Place");
		mMPProperties.put("st2", st2);
		mMPProperties.put("st3", st3);
		Kontagent.customEvent("Place", mMPProperties);
		mMPProperties.clear();
	}

	/* Tutorial functions */
	public static synchronized void logEventSkipTutorial(int step) {
		String eventName = "Skip tutorial";
		mMPProperties.put("state", Integer.toString(step));
		logEvent(eventName, Integer.toString(step), mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("st1", "Skip_tutorial");
		mMPProperties.put("st2", Integer.toString(step));
		Kontagent.customEvent("Skip_tutorial", mMPProperties);
		mMPProperties.clear();
	}
	public static synchronized void logEventSkipDialog(String speakerId, String speachId) {
		String eventName = "Skip dialog";		
		mMPProperties.put("speakerId", speakerId);
		mMPProperties.put("speachId", speachId);
		logEvent(eventName, speakerId, mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("st1", "Skip_dialog");
		mMPProperties.put("st2", speakerId);
		mMPProperties.put("st3", speachId);
		Kontagent.customEvent("Skip_dialog", mMPProperties);
		mMPProperties.clear();
	}

	/* Expand function */
	public static synchronized void logEventExpand(int playerLevel, int pearls, int squids, int usedTiles, int freeTiles) {
		String eventName = "Expand";
		mMPProperties.put("level", Integer.toString(playerLevel));
		mMPProperties.put("pearls", Integer.toString(pearls));
		mMPProperties.put("squids", Integer.toString(squids));
		mMPProperties.put("usedTiles", Integer.toString(usedTiles));
		mMPProperties.put("freeTiles", Integer.toString(freeTiles));
		logEvent(eventName, Integer.toString(playerLevel), mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("l", Integer.toString(playerLevel));
		mMPProperties.put("st1", "Expand");
		mMPProperties.put("st2", Integer.toString(playerLevel));
		// Packs all counters into one string: pearls 10, squids 2, used 5 and free 3 give
		// "Perals_10_Squids_2_UTiles_5_FTiles_3".
		mMPProperties.put("st3", "Perals_" + pearls + "_Squids_" + squids + "_UTiles_" + usedTiles + "_FTiles_" + freeTiles);
		Kontagent.customEvent("Expand", mMPProperties);
		mMPProperties.clear();
	}

	/* Quit function */
	public static synchronized void logEventQuit(String formName, int energyAmount) {
		String eventName = "Quit game";
		mMPProperties.put("formName", formName);
		mMPProperties.put("energy", Integer.toString(energyAmount));
		logEvent(eventName, formName, mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("st1", "Quit");
		mMPProperties.put("st2", formName);
		mMPProperties.put("st3", Integer.toString(energyAmount));
		Kontagent.customEvent("Quit", mMPProperties);
		mMPProperties.clear();
	}

	/* Revenue function */
	public static synchronized void logEventRevenue(int revenueAmount, int paymentType) {
		String eventName = "Revenue";
		String revenueType_kontagent = "credits";
		String revenueType_analytics = "Money";
		String revenueValue = Integer.toString(revenueAmount);
		// Type 0 maps to Pearls/other and 1 to Squids/other; any other type keeps Money/credits,
		// so logEventRevenue(5, 7) reports currency "Money" and tu "credits".
		if (paymentType == 0) {
			revenueType_analytics = "Pearls";
			revenueType_kontagent = "other";
		} else if (paymentType == 1) {
			revenueType_analytics = "Squids";
			revenueType_kontagent = "other";
		}

		mMPProperties.put("currency", revenueType_analytics);
		mMPProperties.put("value", revenueValue);
		logEvent(eventName, revenueType_analytics, mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("v", revenueValue);
		mMPProperties.put("st1", revenueType_analytics);
		mMPProperties.put("tu", revenueType_kontagent);
		// Revenue goes through Kontagent's revenue call with the raw amount instead of a custom
		// event.
		Kontagent.revenueTracking(revenueAmount, mMPProperties);
		mMPProperties.clear();
	}

	/* Error functions */
	public static synchronized void logEventError(String errorName, String errorText) {
		String eventName = "Error";		
		FlurryAgent.onError(errorName, errorText, "");
		mMPProperties.put("type", errorName);
		mMPProperties.put("message", errorText);
		logEvent(eventName, errorName, mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("st1", "Error");
		mMPProperties.put("st2", errorName);
		mMPProperties.put("st3", errorText);
		Kontagent.customEvent("Error", mMPProperties);
		mMPProperties.clear();
	}

	/* Spend function */
	public static synchronized void logEventSpend(String purchaseType, int paymentType) {
		// Type 0 gives the event "Spend money" and any other value gives "Spend pearls".
		String payment = (paymentType == 0) ? "money" : "pearls";
		String eventName = "Spend " + payment;		
		mMPProperties.put("id", purchaseType);
		logEvent(eventName, purchaseType, mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("st1", "Spend");
		mMPProperties.put("st2", payment);
		mMPProperties.put("st3", purchaseType);
		Kontagent.customEvent("Spend", mMPProperties);
		mMPProperties.clear();
	}

	/* Pearls function */
	public static synchronized void logEventPearls(String spendingOperation, int balanceChanges, int playerLevel) {
		String eventName = "Pearls";		
		mMPProperties.put("source", spendingOperation);
		mMPProperties.put("level", Integer.toString(playerLevel));
		mMPProperties.put("id", Integer.toString(balanceChanges));
		logEvent(eventName, "source", mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("l", Integer.toString(playerLevel));
		mMPProperties.put("st1", "Pearls");
		mMPProperties.put("st2", spendingOperation);
		mMPProperties.put("st3", Integer.toString(balanceChanges));
		Kontagent.customEvent("Pearls", mMPProperties);
		mMPProperties.clear();
	}

	/* Installs function */
	public static synchronized void logEventInstall(HashMap<String, String> utmMap) {
		String eventName = "Installs";		
		// The caller's utm map itself goes to Flurry, so every key it holds becomes an event
		// property; the clear that follows only empties the shared map before it is reused.
		logEvent(eventName, "source", utmMap);
		mMPProperties.clear();

		mMPProperties.put("l", "0");
		mMPProperties.put("st1", "Installs");
		// A key missing from utmMap yields a null value here, which HashMap accepts.
		mMPProperties.put("st2", utmMap.get(MyAnalytics.ANALYTICS_UTM_SOURCE));
		mMPProperties.put("st3", utmMap.get(MyAnalytics.ANALYTICS_UTM_CAMPAIGN));
		Kontagent.customEvent("Installs", mMPProperties);
		mMPProperties.clear();
	}

	/* first start function */
	public static synchronized void logEventFirstStart(String formName) {
		String eventName = "First start";		
		mMPProperties.put("formName", formName);
		logEvent(eventName, "formName", mMPProperties);
		mMPProperties.clear();

		mMPProperties.put("l", "1");
		mMPProperties.put("st1", "First_start");
		mMPProperties.put("st2", formName);
		Kontagent.customEvent("First_start", mMPProperties);
		mMPProperties.clear();
	}

	/**
	 * Preference keys shared with MyBroadcastReceiver, which writes them, and
	 * logEventFromSharedPreferences, which reads and then removes them.
	 */
	public static final String ANALYTICS_UTM_SOURCE = "utm_source";
	public static final String ANALYTICS_UTM_MEDIUM = "utm_medium";
	public static final String ANALYTICS_UTM_CAMPAIGN = "utm_campaign";
	public static final String ANALYTICS_UNKNOWN = "unknown";
	
	/**
	 * Reports a stored install referrer once. The event is sent only when utm_source is stored;
	 * medium and campaign are added only when present.
	 */
	public void logEventFromSharedPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String utmSourceValue = prefs.getString(ANALYTICS_UTM_SOURCE, null);
		if (utmSourceValue != null) {
			HashMap<String, String> utmMap = new HashMap<String, String>();
			utmMap.put(ANALYTICS_UTM_SOURCE, utmSourceValue);
			String utmMediumValue = prefs.getString(ANALYTICS_UTM_MEDIUM, null);
			if (utmMediumValue != null) {
				utmMap.put(ANALYTICS_UTM_MEDIUM, utmMediumValue);
			}
			String utmCampaignValue = prefs.getString(ANALYTICS_UTM_CAMPAIGN, null);
			if (utmCampaignValue != null) {
				utmMap.put(ANALYTICS_UTM_CAMPAIGN, utmCampaignValue);
			}
			
			logEventInstall(utmMap);
			
			// Removing the keys after logging keeps later resumes from sending the same install
			// again; commit writes synchronously before returning.
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(ANALYTICS_UTM_SOURCE).remove(ANALYTICS_UTM_MEDIUM).remove(ANALYTICS_UTM_CAMPAIGN);
			editor.commit();			
		}				
	}
}
