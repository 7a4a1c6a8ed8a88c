/*
 * Checks the state after controller's start: the game GL view and then an EditText inside a
 * RelativeLayout, the statics that Application answers, and the start calls logged by the Flurry
 * and billing stubs. It then pauses, stops and destroys the activity and checks the pause and
 * end-of-session logs.
 */
package com.branotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;

/** The app's start: README's start command runs this. */
public class StartTest extends AppTest {

	@Test
	public void startsAndRunsItsLifecycle() throws Exception {
		RelativeLayout layout = (RelativeLayout) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(layout.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
		assertTrue(layout.getChildAt(1) instanceof EditText);
		assertTrue(logs("Cocos2dxGLSurfaceView").contains("setTextField"));
		assertEquals(app, Application.getInstance());
		// A fresh DeviceUuidFactory on the same context must answer the same id that Application
		// holds.
		assertEquals(new DeviceUuidFactory(app).getDeviceUuid(), Application.getDeviceUuid());
		assertEquals("1.0", Application.getApplicationVersion());
		assertTrue(logs("FlurryAgent").contains("onStartSession YOUR_FLURRY_KEY"));
		assertTrue(logs("MarketBillingService").contains("CHECK_BILLING_SUPPORTED"));
		controller.pause().stop().destroy();
		assertTrue(logs("Cocos2dxGLSurfaceView").contains("onPause"));
		assertTrue(logs("FlurryAgent").contains("onEndSession"));
	}
}
