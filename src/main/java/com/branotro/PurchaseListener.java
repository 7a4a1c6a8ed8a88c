package com.branotro;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the outcomes of the store's requests, on the thread of the handler it is given.
 */
public abstract class PurchaseListener {
	private final Handler mHandler;

	/** activity: the activity that buys. */
	public PurchaseListener(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * An order changed. notificationId is the store's notification, to confirm once the order is
	 * handled; startId is the start of PaymentService that delivered it.
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String notificationId, int startId, String orderId);

	public abstract void onRequestPurchaseResponse(PaymentService.RequestPurchase request, Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(PaymentService.RestoreTransactions request, Consts.ResponseCode responseCode);

	void postBillingSupported(final boolean supported) {
		mHandler.post(new Runnable() {
			public void run() {
				onBillingSupported(supported);
			}
		});
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId, final int quantity,
			final long purchaseTime, final String notificationId, final int startId, final String orderId) {
		mHandler.post(new Runnable() {
			public void run() {
				onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, notificationId, startId, orderId);
			}
		});
	}

	void postRequestPurchaseResponse(final PaymentService.RequestPurchase request, final Consts.ResponseCode responseCode) {
		mHandler.post(new Runnable() {
			public void run() {
				onRequestPurchaseResponse(request, responseCode);
			}
		});
	}
}
