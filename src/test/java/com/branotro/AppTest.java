/*
 * Base class for the app tests. Before each test it clears the native log and the Facebook
 * session, reports a connected Wi-Fi network, binds the billing intent to a MarketBillingService
 * object, and brings an Application activity up to resumed. The helpers then drive the main looper
 * by hand, replay every service start into one PaymentService, and read back log tags and the
 * native log file.
 */
package com.branotro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/** Starts the app as Android would, with the store's and the servers' stand-ins. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Shared by all tests and created once, on the port of GAME_URL_BASE.
	 */
	static StandInServer server;
	static final File NATIVE_LOG = new File(System.getenv("MERPEOPLE_LOG"));

	ActivityController<Application> controller;
	Application app;
	MarketBillingService store;
	private ServiceController<PaymentService> services;
	private int startId;

	@Before
	public void startApp() throws Exception {
		ShadowLog.stream = System.out;
		if (server == null) {
			server = new StandInServer(URI.create(System.getenv("GAME_URL_BASE")).getPort(), "stubs/standin/graph-data.properties");
		}
		// Deleted so that nativeCalls shows only this test's calls.
		NATIVE_LOG.delete();
		// Cleared so that each test starts without a Facebook session.
		Application.facebook.setAccessToken(null);
		Application.facebook.setAccessExpires(0);
		android.app.Application context = RuntimeEnvironment.getApplication();
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		store = new MarketBillingService(context);
		// PaymentService's bind for the billing intent reaches store, so billing requests are
		// answered in process.
		shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE),
				new ComponentName(Consts.MARKET_PACKAGE, "MarketBillingService"), store);
		controller = Robolectric.buildActivity(Application.class).setup();
		app = controller.get();
	}

	@After
	public void stopApp() {
		// A test may have finished or destroyed the activity already.
		if (!app.isFinishing() && !app.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/** Runs the main thread's work and the services that were started, as Android would. */
	void pump() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// One instance takes every start in a test, as a running service would.
			if (services == null) {
				services = Robolectric.buildService(PaymentService.class).create();
			}
			// startIds count up from 1 in each test. After each start the looper is idled again
			// for the work that start posted.
			services.withIntent(intent).startCommand(0, ++startId);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	void await(BooleanSupplier condition) throws InterruptedException {
		// Fails with "timed out" after 10 seconds, pumping and polling every 10 ms until then.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			pump();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** Pumps a while, for what must not happen. */
	void settle() throws InterruptedException {
		long end = System.currentTimeMillis() + 500;
		while (System.currentTimeMillis() < end) {
			pump();
			Thread.sleep(10);
		}
	}

	/** Runs call on a thread of its own, as the game's thread calls the app. */
	<T> T onGameThread(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		// Pumping the main thread while the task runs lets a call that waits on main-thread work
		// finish instead of hanging.
		await(task::isDone);
		return task.get();
	}

	/** The calls that reached the native stand-in, a line each. */
	static String nativeCalls() {
		try {
			// Empty when nothing has been written since startApp deleted the file.
			return NATIVE_LOG.exists() ? new String(Files.readAllBytes(NATIVE_LOG.toPath())) : "";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String logs(String tag) {
		StringBuilder text = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			text.append(item.msg).append('\n');
		}
		return text.toString();
	}

	void nativeReady() throws InterruptedException {
		// Pumped so whatever the change posts runs before the caller checks.
		app.setNativeReady(true);
		pump();
	}
}
