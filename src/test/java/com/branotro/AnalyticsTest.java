/*
 * Tests, through a started activity, how the install referrer is stored and reported and how game
 * events and revenue become analytics calls. It also checks when a return visit and an unfinished
 * earlier run are reported, and how screen broadcasts set the lock flag. Each check reads what the
 * libraries wrote to the log under their own tags.
 */
package com.branotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/** Analytics, marketing, the receivers and the crash check, through the started Application. */
public class AnalyticsTest extends AppTest {

	private void referrer(String referrer) {
		// Addressed to this package so the app's receiver gets it; pump then runs the receiver
		// before the caller checks.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
				.putExtra("referrer", referrer));
		pump();
	}

	/** The Kontagent events of this name since the logs were last cleared. */
	private String kontagent(String event) {
		StringBuilder events = new StringBuilder();
		for (String line : logs("Kontagent").split("\n")) {
			// Revenue lines pass for any event name, so kontagent("none") yields only those lines.
			if (line.startsWith("customEvent " + event + " ") || line.startsWith("revenueTracking ")) {
				events.append(line).append('\n');
			}
		}
		return events.toString();
	}

	@Test
	public void referrerIsStoredAndSentOnceOnTheNextResume() {
		referrer("utm_source=ads&utm_medium=cpc&utm_campaign=spring");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("cpc", prefs.getString(MyAnalytics.ANALYTICS_UTM_MEDIUM, null));
		assertTrue(logs("InstallReferrerReceiver").contains("utm_source=ads"));
		assertTrue(logs("IMAdTrackerAnalytics").contains("setReferer utm_source=ads"));
		// A pref set before the resume must survive it unchanged.
		prefs.edit().putString("music", "off").commit();
		controller.pause().resume();
		assertEquals("off", prefs.getString("music", null));
		String installs = kontagent("Installs");
		assertTrue(installs.contains("st2=ads") && installs.contains("st3=spring"));
		// A second resume must add no Installs line: the referrer is reported once.
		controller.pause().resume();
		assertEquals(installs, kontagent("Installs"));
		// A referrer with no utm fields stores ANALYTICS_UNKNOWN as the source.
		referrer("garbled");
		assertEquals(MyAnalytics.ANALYTICS_UNKNOWN, prefs.getString(MyAnalytics.ANALYTICS_UTM_SOURCE, null));
	}

	@Test
	public void returnActionIsReportedFromTheSecondDayOn() {
		SharedPreferences prefs = app.getPreferences(Activity.MODE_PRIVATE);
		long firstStart = prefs.getLong("firstStartTime", -1);
		// The first setup in startApp recorded its start time, within a minute of now.
		assertTrue(Math.abs(System.currentTimeMillis() - firstStart) < 60000);
		Robolectric.buildActivity(Application.class).setup();
		assertFalse(logs("TapjoyConnect").contains("actionComplete"));
		// Moving it 36 hours back, computed in long (129,600,000 ms), puts the next start on the
		// second day, so the return action is logged.
		prefs.edit().putLong("firstStartTime", firstStart - 36L * 3600 * 1000).commit();
		Robolectric.buildActivity(Application.class).setup();
		assertTrue(logs("TapjoyConnect").contains("actionComplete YOUR_TAPJOY_ACTION_RETURN_NEXT_DAY"));
	}

	@Test
	public void eventsFollowTheirRules() {
		ShadowLog.clear();
		// Buy_Shell must give st2=Buy and st3=Shell; the logs are cleared before each name so each
		// check sees one event.
		Application.logEventAction("Buy_Shell", 3, 10, 20);
		assertTrue(kontagent("Action").contains("st2=Buy") && kontagent("Action").contains("st3=Shell"));
		ShadowLog.clear();
		Application.logEventAction("Info_Reef", 3, 10, 20);
		assertTrue(kontagent("Action").contains("st2=Info") && kontagent("Action").contains("st3=Reef"));
		ShadowLog.clear();
		// FM_ names are reported as st2=Show plus a Generic event. A name without an underscore,
		// like Tap, gets st2=Others and itself as st3.
		Application.logEventAction("FM_x", 3, 10, 20);
		assertTrue(kontagent("Action").contains("st2=Show") && kontagent("Generic").contains("st1=Generic"));
		ShadowLog.clear();
		Application.logEventAction("Tap", 3, 10, 20);
		assertTrue(kontagent("Action").contains("st2=Others") && kontagent("Action").contains("st3=Tap"));
		Application.logEventBuild("seaweed_green", 2, 1);
		assertTrue(logs("FlurryAgent").contains("logEvent Plant "));
		assertTrue(kontagent("Place").contains("st2=seaweed"));
		ShadowLog.clear();
		// Types 0, 1 and 2 map to Pearls, Squids and Money, and only type 2 is tagged tu=credits;
		// the regexes also require this order.
		Application.logEventRevenue(5, 0);
		Application.logEventRevenue(6, 1);
		Application.logEventRevenue(7, 2);
		String revenue = kontagent("none");
		assertTrue(revenue.matches("(?s)revenueTracking 5 .*st1=Pearls.*\nrevenueTracking 6 .*st1=Squids.*\nrevenueTracking 7 .*st1=Money.*"));
		assertTrue(revenue.matches("(?s)[^\n]*tu=other.*\n[^\n]*tu=other.*\n[^\n]*tu=credits.*"));
		MyAnalytics.logEventPearls("quest", 15, 4);
		MyAnalytics.logEventFirstStart("welcome");
		assertTrue(kontagent("Pearls").contains("st3=15") && kontagent("First_start").contains("st2=welcome"));
	}

	@Test
	public void runThatNeverPausedIsReportedOnTheNextStart() throws Exception {
		File reports = new File(app.getFilesDir(), GameApplication.CRASH_REPORTS);
		// A second start while the first activity never paused must find the earlier run
		// unfinished; await polls until the report file appears.
		Robolectric.buildActivity(Application.class).setup();
		await(reports::exists);
		// The report writes = escaped as \=, so the expected text has a backslash before it.
		assertTrue(new String(Files.readAllBytes(reports.toPath())).contains("UID \\= " + Application.getDeviceUuid()));
		assertTrue(logs("FlurryAgent").contains("onError NDK_exception crash_" + Application.getDeviceUuid()));
	}

	@Test
	public void cleanRunIsNotReported() throws Exception {
		// Pausing and stopping first marks the run as clean; settle then gives any wrong report
		// time to appear.
		controller.pause().stop();
		Robolectric.buildActivity(Application.class).setup();
		settle();
		assertFalse(new File(app.getFilesDir(), GameApplication.CRASH_REPORTS).exists());
		assertFalse(logs("FlurryAgent").contains("NDK_exception"));
	}

	@Test
	public void screenOffLocksAndUserPresentUnlocks() {
		// Each broadcast is pumped so the receiver has run before the flag is read.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		pump();
		assertTrue(ActivityBroadcastReceiver.IsScreenLocked());
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		pump();
		assertFalse(ActivityBroadcastReceiver.IsScreenLocked());
	}
}
