/*
 * Calls the started activity's public and static methods the way the game's native side would, and
 * checks what follows: views added or removed, intents started, log lines from the library stubs,
 * and the native callbacks that nativeCalls() records. Most assertions come after pump(), settle()
 * or await(), so each test keeps the order of call, wait step, then check. nextActivity() takes
 * each started intent off Robolectric's queue, so a test can check several starts one after
 * another.
 */
package com.branotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;

/** The calls the game makes on the started Application. */
public class ApplicationTest extends AppTest {

	/**
	 * Takes the next started intent off the shadow's queue, so two calls in a row see two
	 * different starts. It answers null when the queue is empty, which the SMS check relies on.
	 */
	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void backGoesBackInTheWebViewClosesItThenReachesTheGame() throws Exception {
		// Three back presses. While the page has history, the first goes back once in the WebView.
		// With no history, the second removes the WebView and must not reach the game view. Only
		// the third reaches Cocos2dxGLSurfaceView, which logs key code 4 (KEYCODE_BACK).
		WebView web = onGameThread(app::createWebView);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(web).setCanGoBack(true);
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(false);
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		pump();
		assertNull(web.getParent());
		// This is checked before the third press, so it proves the second press was used up by
		// closing the WebView and was not passed on.
		assertFalse(logs("Cocos2dxGLSurfaceView").contains("onKeyDown"));
		app.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(logs("Cocos2dxGLSurfaceView").contains("onKeyDown 4"));
	}

	@Test
	public void nativeCallbacksWaitForNativeReady() throws Exception {
		// Before nativeReady(), the purchase result must reach no native code, so the record is
		// still empty after settle(). The same call after nativeReady() gives
		// nativeNotifyPurchaseCanceled, because the store is not set to pay here.
		app.purchaseItem(3);
		settle();
		assertEquals("", nativeCalls());
		nativeReady();
		app.purchaseItem(3);
		await(() -> nativeCalls().contains("nativeNotifyPurchaseCanceled"));
	}

	@Test
	public void webViewIsCreatedLoadsAndIsRemoved() throws Exception {
		// Each createWebView call gives a new view, even while an earlier one exists and again
		// after removeWebView. A caller must keep the view that its own call returned.
		WebView stale = onGameThread(app::createWebView);
		WebView web = onGameThread(app::createWebView);
		assertTrue(web != stale);
		// The layout is captured before removal because the WebView's parent is gone afterwards.
		// indexOfChild then answers -1 when the layout no longer holds the view.
		ViewGroup layout = (ViewGroup) web.getParent();
		app.loadUrl(web, "http://127.0.0.1/news");
		pump();
		assertEquals("http://127.0.0.1/news", shadowOf(web).getLastLoadedUrl());
		app.removeWebView(web);
		pump();
		assertEquals(-1, layout.indexOfChild(web));
		assertTrue(onGameThread(app::createWebView) != web);
	}

	@Test
	public void videoViewsPlayTheirFiles() throws Exception {
		// playVideoView sets the file path, starts playback and hides the game's GL surface view.
		// removeVideoView detaches the view again.
		VideoView video = onGameThread(app::createVideoView);
		app.playVideoView(video, "/sdcard/intro.mp4");
		pump();
		assertEquals("/sdcard/intro.mp4", shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		assertEquals(View.INVISIBLE, app.findViewById(com.facebook.android.R.id.helloworld_gl_surfaceview).getVisibility());
		app.removeVideoView(video);
		pump();
		assertNull(video.getParent());
		Application.playVideo("intro");
		pump();
		android.widget.VideoView holder = (android.widget.VideoView) ((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("android.resource://com.branotro.CoralCity/intro", shadowOf(holder).getVideoURIString());
	}

	@Test
	public void textFieldTakesTheModeAndLimit() {
		// Mode 2 gives a text field for email addresses, and 5 becomes a length limit. Setting the
		// eight characters "abcdefgh" keeps only "abcde".
		Application.setTextFieldMode(2, 5);
		pump();
		EditText field = (EditText) app.findViewById(com.facebook.android.R.id.textField);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field.getInputType());
		field.setText("abcdefgh");
		assertEquals("abcde", field.getText().toString());
	}

	@Test
	public void unlockingTurnsTheGameScreenOn() {
		// Locking (true) must not tell the game view that the screen is on. Only unlocking (false)
		// logs onLockScreenOn.
		Application.sendMessageLock(true);
		pump();
		assertFalse(logs("Cocos2dxGLSurfaceView").contains("onLockScreenOn"));
		Application.sendMessageLock(false);
		pump();
		assertTrue(logs("Cocos2dxGLSurfaceView").contains("onLockScreenOn"));
	}

	@Test
	public void storeAndOldVersionPagesOpen() {
		// oldVersionUrl starts an intent whose data is the given address. rateGame starts one with
		// the market: store page of com.branotro.CoralCity.
		app.oldVersionUrl("http://127.0.0.1/new-version");
		pump();
		assertEquals("http://127.0.0.1/new-version", nextActivity().getDataString());
		Application.rateGame();
		assertEquals("market://details?id=com.branotro.CoralCity", nextActivity().getDataString());
	}

	@Test
	public void emailAlwaysAndSmsOnlyOnACell() {
		// The started intent wraps the ACTION_SEND intent as its EXTRA_INTENT, the way a chooser
		// does, and the body travels as EXTRA_TEXT.
		app.sendEmail("Hi", "Come play");
		Intent send = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Come play", send.getStringExtra(Intent.EXTRA_TEXT));
		// With no cell location, sendSMS starts nothing. Once the telephony shadow reports a GSM
		// cell (LAC 1, CID 42) or a CDMA cell (base station 7), it starts an intent with the text
		// as sms_body.
		app.sendSMS("Come play");
		assertNull(nextActivity());
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(1, 42);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		app.sendSMS("Come play");
		assertEquals("Come play", nextActivity().getStringExtra("sms_body"));
		CdmaCellLocation cdma = new CdmaCellLocation();
		cdma.setCellLocationData(7, 0, 0);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cdma);
		app.sendSMS("Come play");
		assertEquals("Come play", nextActivity().getStringExtra("sms_body"));
	}

	@Test
	public void heyzapAndTapjoyGetTheGamesCalls() {
		// The Heyzap check-in carries the package name and the message. The offer wall sets the
		// Tapjoy user id before it shows the offers, in that order.
		app.heyzapMessage("Reached level 5");
		assertTrue(logs("HeyzapLib").contains("checkin com.branotro.CoralCity Reached level 5"));
		Application.showOfferWall(42);
		assertTrue(logs("TapjoyConnect").contains("setUserID 42\nshowOffers"));
	}

	@Test
	public void deviceInfoAndConnectivity() {
		// isConnected is true at the start here. Marking the Wi-Fi network info as not connected
		// turns it false.
		app.showMemoryInfo();
		assertTrue(logs("Memory").contains("memoryInfo.availMem"));
		assertTrue(Application.getHasInstance());
		assertEquals(Build.DEVICE, Application.getDeviceName());
		assertTrue(app.isConnected());
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)).setConnectionStatus(false);
		assertFalse(app.isConnected());
	}

	@Test
	public void asyncHttpRequestPostsItsPairs() throws Exception {
		// The nanoTime prefix keeps nonces different between runs. Two different suffixes each
		// answer OK. Sending the second suffix again answers "ER:nonce already exists", so the
		// server keeps the nonces it has seen. execute().get() blocks until the reply arrives.
		String nonce = "async-" + System.nanoTime();
		for (String[] check : new String[][] { { "\u6d77", "OK" }, { "\u5c71", "OK" }, { "\u5c71", "ER:nonce already exists" } }) {
			AsyncHttpRequest request = new AsyncHttpRequest(Application.getUrlBase() + "CheckNonce");
			request.addKeyValuePair("action", "buy");
			request.addKeyValuePair("nonce", nonce + check[0]);
			assertEquals(check[1], request.execute().get());
		}
	}
}
