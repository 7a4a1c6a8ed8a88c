package com.branotro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * This class is needed to deliver us an information about the sleep mode of
 * any activity
 * 
 */
public class ActivityBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Static, so all receivers share one flag. It starts true, so IsScreenLocked returns false
	 * until a screen-off broadcast arrives.
	 */
	private static boolean m_WasScreenOn = true;

	public static boolean IsScreenLocked() {
		return !m_WasScreenOn;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// USER_PRESENT also counts as screen on. Any other action leaves the flag unchanged.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			m_WasScreenOn = false;
		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			m_WasScreenOn = true;
		} else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
			m_WasScreenOn = true;
		}
	}

}
