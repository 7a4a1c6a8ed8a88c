/*
 * Sends billing requests to the store's bound service and routes the answers. A request runs at
 * once when a connection exists; otherwise it binds and queues, and onServiceConnected drains the
 * queue oldest first. A request answered OK with a request id is kept under that id until the
 * RESPONSE_CODE broadcast for it arrives. A request that carries a nonce registers it first, so a
 * PURCHASE_STATE_CHANGED broadcast is accepted once per nonce. The connection, queue, id map and
 * nonce set are static, so an instance made by the activity and one started by Android share them,
 * and outcomes leave through ResponseHandler.
 */
package com.branotro;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * The app's side of the store's in-app billing (version 2) exchange. The activity makes one with
 * setContext to send its requests; PaymentReceiver starts it as a service for what the store
 * broadcasts: a notification (whose purchase information it then asks for), a response code, or
 * changed purchase states. The store's service connection is shared by both.
 */
public class PaymentService extends Service implements ServiceConnection {
	private static final String TAG = "PaymentService";

	/**
	 * Null while unbound or after the remote side failed or disconnected; every request checks it
	 * before sending.
	 */
	private static IMarketBillingService sService;
	/**
	 * Requests waiting for a connection, oldest first. Each of these collections is guarded by
	 * locking the collection itself.
	 */
	private static final LinkedList<BillingRequest> sPendingRequests = new LinkedList<BillingRequest>();
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();
	private static final HashSet<Long> sKnownNonces = new HashSet<Long>();
	private static final SecureRandom RANDOM = new SecureRandom();

	/** A request to the store; it waits for the connection when there is none yet. */
	abstract class BillingRequest {
		/**
		 * Returns false only when there is no connection and binding fails. True means sent now or
		 * queued until onServiceConnected, not that the store agreed.
		 */
		boolean runRequest() {
			if (runIfConnected()) {
				return true;
			}
			if (bindToMarketBillingService()) {
				synchronized (sPendingRequests) {
					sPendingRequests.add(this);
				}
				return true;
			}
			return false;
		}

		boolean runIfConnected() {
			// Read once into a local, so a concurrent reset to null cannot break the call halfway.
			IMarketBillingService service = sService;
			if (service == null) {
				return false;
			}
			try {
				Bundle response = service.sendBillingRequest(makeRequest());
				// A missing code defaults to RESULT_ERROR's ordinal, and an out-of-range code maps
				// to RESULT_ERROR. For example, no RESPONSE_CODE gives valueOf(6), RESULT_ERROR,
				// which goes to responseCodeReceived at once.
				Consts.ResponseCode code = Consts.ResponseCode.valueOf(
						response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal()));
				long requestId = response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID, -1);
				if (code != Consts.ResponseCode.RESULT_OK) {
					responseCodeReceived(code);
				} else if (requestId >= 0) {
					synchronized (sSentRequests) {
						sSentRequests.put(requestId, this);
					}
				}
				// Runs for every answer; when the code was not OK, it runs after
				// responseCodeReceived.
				answered(code);
				return true;
			} catch (RemoteException e) {
				Log.w(TAG, "remote billing service crashed", e);
				// Dropping the connection makes runPendingRequests rebind and keeps this request
				// at the head of the queue.
				sService = null;
				return false;
			}
		}

		protected Bundle makeRequestBundle(String method) {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, method);
			// Every request names API version 1 and this app's package; getPackageName needs a
			// base context, as setContext provides.
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, getPackageName());
			return request;
		}

		protected abstract Bundle makeRequest();

		/** The store's immediate answer. */
		protected void answered(Consts.ResponseCode responseCode) {
		}

		/** The store's later answer, broadcast as RESPONSE_CODE. */
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		@Override
		protected Bundle makeRequest() {
			return makeRequestBundle("CHECK_BILLING_SUPPORTED");
		}

		@Override
		protected void answered(Consts.ResponseCode responseCode) {
			// Billing counts as supported only for RESULT_OK.
			ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}

		@Override
		protected Bundle makeRequest() {
			Bundle request = makeRequestBundle("REQUEST_PURCHASE");
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			return request;
		}

		@Override
		protected void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	class GetPurchaseInformation extends BillingRequest {
		private final String[] mNotifyIds;

		GetPurchaseInformation(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected Bundle makeRequest() {
			Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
			// The nonce is registered before the request leaves, so the later broadcast carrying
			// it passes purchaseStateChanged.
			request.putLong(Consts.BILLING_REQUEST_NONCE, generateNonce());
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return request;
		}
	}

	class ConfirmNotifications extends BillingRequest {
		private final String[] mNotifyIds;

		ConfirmNotifications(String[] notifyIds) {
			mNotifyIds = notifyIds;
		}

		@Override
		protected Bundle makeRequest() {
			Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
			request.putStringArray(Consts.BILLING_REQUEST_NOTIFY_IDS, mNotifyIds);
			return request;
		}
	}

	/** Asks the store for every order of the user again. */
	public class RestoreTransactions extends BillingRequest {
		@Override
		protected Bundle makeRequest() {
			Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
			request.putLong(Consts.BILLING_REQUEST_NONCE, generateNonce());
			return request;
		}
	}

	public void setContext(Context context) {
		// Lets an instance built with new, not started by Android, reach getPackageName and
		// bindService. ContextWrapper accepts a base context only once, so a second call throws.
		attachBaseContext(context);
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId) {
		return new RequestPurchase(productId).runRequest();
	}

	/** Confirms notifications that the start startId of this service delivered. */
	public boolean confirmNotifications(int startId, String[] notifyIds) {
		// startId is only logged; the request sent to the store names just the notification ids.
		Log.i(TAG, "confirmNotifications of start " + startId);
		return new ConfirmNotifications(notifyIds).runRequest();
	}

	public void unbind() {
		try {
			// Throws IllegalArgumentException when this instance is not bound, and that is
			// ignored. Clearing sService makes the next request bind again.
			unbindService(this);
		} catch (IllegalArgumentException e) {
			// Not bound.
		}
		sService = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			handleCommand(intent, startId);
		}
		// START_NOT_STICKY: if the process is killed, Android does not restart the service to
		// redeliver work.
		return START_NOT_STICKY;
	}

	void handleCommand(Intent intent, int startId) {
		String action = intent.getAction();
		if (Consts.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
			String notifyId = intent.getStringExtra(Consts.NOTIFICATION_ID);
			// Each notification is looked up alone, with a fresh nonce.
			new GetPurchaseInformation(new String[] { notifyId }).runRequest();
		} else if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// startId travels with each order to the listener, so it can name this start when
			// confirming.
			purchaseStateChanged(startId, intent.getStringExtra(Consts.INAPP_SIGNED_DATA));
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			long requestId = intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1);
			// The receiver always puts this extra; the -1 it uses for a missing code maps to
			// RESULT_ERROR.
			int responseCode = intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, Consts.ResponseCode.RESULT_ERROR.ordinal());
			checkResponseCode(requestId, Consts.ResponseCode.valueOf(responseCode));
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE);
			// False when no service answers the billing intent; the request is then neither sent
			// nor queued.
			if (bindService(intent, this, Context.BIND_AUTO_CREATE)) {
				return true;
			}
			Log.e(TAG, "Could not bind to the store's billing service");
		} catch (SecurityException e) {
			Log.e(TAG, "Security exception: " + e);
		}
		return false;
	}

	/** The orders of signedData, whose nonce must be one this app sent, go to the listener. */
	private void purchaseStateChanged(int startId, String signedData) {
		try {
			JSONObject data = new JSONObject(signedData);
			long nonce = data.optLong("nonce");
			synchronized (sKnownNonces) {
				// Removing the nonce both checks it and spends it, so a second broadcast with the
				// same nonce is dropped.
				if (!sKnownNonces.remove(nonce)) {
					Log.w(TAG, "Nonce not found: " + nonce);
					return;
				}
			}
			JSONArray orders = data.optJSONArray("orders");
			// A missing orders array delivers nothing. Quantity is always 1, and an unknown
			// purchaseState maps to CANCELED.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				ResponseHandler.purchaseResponse(Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), 1, order.optLong("purchaseTime"),
						order.optString("notificationId", null), startId, order.optString("orderId", null));
			}
		} catch (JSONException e) {
			// Reached when signedData is not JSON or an order lacks purchaseState or productId.
			// Orders earlier in the array have already been delivered.
			Log.e(TAG, "Purchase data not read: " + signedData, e);
		}
	}

	private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
		BillingRequest request;
		synchronized (sSentRequests) {
			// Removed, so each id reaches its request at most once; an unknown id, including -1,
			// is ignored.
			request = sSentRequests.remove(requestId);
		}
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	private static long generateNonce() {
		long nonce = RANDOM.nextLong();
		synchronized (sKnownNonces) {
			sKnownNonces.add(nonce);
		}
		return nonce;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Queued requests are sent as soon as the binding completes.
		sService = IMarketBillingService.Stub.asInterface(service);
		runPendingRequests();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.w(TAG, "Billing service disconnected");
		sService = null;
	}

	private void runPendingRequests() {
		while (true) {
			BillingRequest request;
			synchronized (sPendingRequests) {
				request = sPendingRequests.peek();
			}
			if (request == null) {
				return;
			}
			// On failure the request stays at the head and a new bind starts, whose connection
			// resumes the drain. A request is removed only after it was sent.
			if (!request.runIfConnected()) {
				bindToMarketBillingService();
				return;
			}
			synchronized (sPendingRequests) {
				sPendingRequests.remove(request);
			}
		}
	}
}
