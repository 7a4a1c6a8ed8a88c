/*
 * Keeps the orders and the unconfirmed notifications in two maps under the object's lock, and
 * posts every broadcast to the main looper, so the app's receivers run only after
 * sendBillingRequest has returned.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the store's side of the in-app billing (version 2) exchange; the store is not
 * rebuilt. It answers each request Bundle and broadcasts what follows (RESPONSE_CODE,
 * IN_APP_NOTIFY, PURCHASE_STATE_CHANGED) as the store would. A user of this stand-in does not
 * pay: each purchase ends cancelled by the user, unless setPaying(true) was called, which only a
 * test does. refund(orderId) refunds an order. A notification is sent again until the app
 * confirms it.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
	private static final String TAG = "MarketBillingService";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int PURCHASED = 0;
	private static final int REFUNDED = 2;

	private static class Order {
		String orderId;
		String productId;
		long purchaseTime;
		int state;
	}

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mPaying;
	private long mNextRequestId = 1;
	private int mNextNumber = 1;
	private final Map<String, Order> mOrders = new HashMap<String, Order>();
	/** Notifications not confirmed yet, by id. */
	private final Map<String, Order> mNotifications = new LinkedHashMap<String, Order>();

	public MarketBillingService(Context context) {
		mContext = context;
	}

	public synchronized void setPaying(boolean paying) {
		mPaying = paying;
	}

	public synchronized boolean isPending(String notificationId) {
		return mNotifications.containsKey(notificationId);
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Log.i(TAG, "sendBillingRequest " + method + " " + request.getString("PACKAGE_NAME"));
		Bundle response = new Bundle();
		long requestId = mNextRequestId++;
		int code = RESULT_OK;
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			resendNotifications();
		} else if ("REQUEST_PURCHASE".equals(method)) {
			// The store's REQUEST_PURCHASE reply carries a PURCHASE_INTENT for the app to launch.
			// This stub puts none in its reply and settles the purchase at once.
			purchase(requestId, request.getString("ITEM_ID"));
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			purchaseInformation(requestId, request.getLong("NONCE"), request.getStringArray("NOTIFY_IDS"));
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				mNotifications.remove(id);
			}
			broadcastResponseCode(requestId, RESULT_OK);
		} else {
			code = RESULT_DEVELOPER_ERROR;
		}
		response.putInt("RESPONSE_CODE", code);
		response.putLong("REQUEST_ID", requestId);
		return response;
	}

	/** The user asked for the refund of orderId. */
	public synchronized void refund(String orderId) {
		Order order = mOrders.get(orderId);
		order.state = REFUNDED;
		notifyApp(order);
	}

	/** Sends IN_APP_NOTIFY again for each notification the app has not confirmed. */
	public synchronized void resendNotifications() {
		for (String id : mNotifications.keySet()) {
			broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", id));
		}
	}

	private void purchase(long requestId, String productId) {
		if (!mPaying) {
			broadcastResponseCode(requestId, RESULT_USER_CANCELED);
			return;
		}
		Order order = new Order();
		order.orderId = "order-" + UUID.randomUUID();
		order.productId = productId;
		order.purchaseTime = System.currentTimeMillis();
		order.state = PURCHASED;
		mOrders.put(order.orderId, order);
		broadcastResponseCode(requestId, RESULT_OK);
		notifyApp(order);
	}

	private void notifyApp(Order order) {
		String id = "notify-" + mNextNumber++;
		mNotifications.put(id, order);
		broadcast(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", id));
	}

	private void purchaseInformation(long requestId, long nonce, String[] notifyIds) {
		try {
			JSONArray orders = new JSONArray();
			for (String id : notifyIds) {
				Order order = mNotifications.get(id);
				if (order != null) {
					orders.put(new JSONObject().put("notificationId", id).put("orderId", order.orderId)
							.put("packageName", mContext.getPackageName()).put("productId", order.productId)
							.put("purchaseTime", order.purchaseTime).put("purchaseState", order.state));
				}
			}
			String data = new JSONObject().put("nonce", nonce).put("orders", orders).toString();
			broadcastResponseCode(requestId, RESULT_OK);
			// The signature is empty in this stub, while the store signs inapp_signed_data with
			// the developer's key.
			broadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.putExtra("inapp_signed_data", data).putExtra("inapp_signature", ""));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void broadcastResponseCode(long requestId, int code) {
		broadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId).putExtra("response_code", code));
	}

	private void broadcast(final Intent intent) {
		intent.setPackage(mContext.getPackageName());
		mHandler.post(new Runnable() {
			public void run() {
				mContext.sendBroadcast(intent);
			}
		});
	}
}
