package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the cocos2d-x engine's activity (the engine is not part of this repository):
 * it keeps what the game tells it and logs it.
 */
public class Cocos2dxActivity extends Activity {
	private static final String TAG = "Cocos2dxActivity";

	public static int screenWidth;
	public static int screenHeight;

	private String mPackageName;

	public void setPackageName(String packageName) {
		Log.i(TAG, "setPackageName " + packageName);
		mPackageName = packageName;
	}
}
