package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.widget.EditText;

/**
 * Stand-in for the cocos2d-x engine's GL view (the engine and its renderer are not part of this
 * repository): a plain view that inflates from the layout and logs what it is told.
 */
public class Cocos2dxGLSurfaceView extends SurfaceView {
	private static final String TAG = "Cocos2dxGLSurfaceView";

	private EditText mTextField;

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setTextField(EditText textField) {
		Log.i(TAG, "setTextField " + textField);
		mTextField = textField;
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public void onLockScreenOn() {
		Log.i(TAG, "onLockScreenOn");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown " + keyCode);
		return true;
	}
}
