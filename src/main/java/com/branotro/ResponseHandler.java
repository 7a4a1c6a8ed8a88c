package com.branotro;

/**
 * Hands what PaymentService learns from the store to the registered PurchaseListener, if any.
 * A notification that reaches no listener stays unconfirmed, and the store sends it again.
 */
public class ResponseHandler {
	private static PurchaseListener sPurchaseListener;

	public static synchronized void register(PurchaseListener listener) {
		sPurchaseListener = listener;
	}

	public static synchronized void unregister(PurchaseListener listener) {
		if (sPurchaseListener == listener) {
			sPurchaseListener = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseListener != null) {
			sPurchaseListener.postBillingSupported(supported);
		}
	}

	static synchronized void responseCodeReceived(PaymentService.RequestPurchase request, Consts.ResponseCode responseCode) {
		if (sPurchaseListener != null) {
			sPurchaseListener.postRequestPurchaseResponse(request, responseCode);
		}
	}

	static synchronized void purchaseResponse(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String notificationId, int startId, String orderId) {
		if (sPurchaseListener != null) {
			sPurchaseListener.postPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, notificationId, startId, orderId);
		}
	}
}
