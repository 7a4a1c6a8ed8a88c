package com.branotro;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * One id per installation: made on the first start and kept in the device_id.xml preferences,
 * so every later start reads the same one.
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id.xml";
	private static final String PREFS_DEVICE_ID = "device_id";

	private final String mUuid;

	public DeviceUuidFactory(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		String id = prefs.getString(PREFS_DEVICE_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PREFS_DEVICE_ID, id).commit();
		}
		mUuid = id;
	}

	public String getDeviceUuid() {
		return mUuid;
	}
}
