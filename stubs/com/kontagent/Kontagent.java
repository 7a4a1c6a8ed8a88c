/*
 * Calls only log; the Kontagent SDK sends sessions, events and revenue to its analytics service.
 */
package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/** Stand-in for the Kontagent analytics SDK (an outside service, not here): logs each call. */
public class Kontagent {
	private static final String TAG = "Kontagent";

	public static void startSession(String apiKey, Context context, String mode) {
		Log.i(TAG, "startSession " + apiKey + " " + mode);
	}

	public static void sendDeviceInformation(Map<String, String> info) {
		Log.i(TAG, "sendDeviceInformation " + info);
	}

	public static void heartbeat() {
		Log.i(TAG, "heartbeat");
	}

	public static void applicationAdded() {
		Log.i(TAG, "applicationAdded");
	}

	public static void customEvent(String eventName, Map<String, String> parameters) {
		Log.i(TAG, "customEvent " + eventName + " " + parameters);
	}

	public static void revenueTracking(int value, Map<String, String> parameters) {
		Log.i(TAG, "revenueTracking " + value + " " + parameters);
	}

	public static void pauseSession() {
		Log.i(TAG, "pauseSession");
	}

	public static void resumeSession() {
		Log.i(TAG, "resumeSession");
	}

	public static void stopSession() {
		Log.i(TAG, "stopSession");
	}
}
