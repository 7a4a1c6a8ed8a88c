/*
 * Buys through purchaseItem against the billing stub store, whose broadcasts the app handles. Each
 * test reads the outcome from the words of the recorded native call and from the store's record of
 * notifications not yet confirmed.
 */
package com.branotro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** In-app purchases from purchaseItem(id), with the store's and the game server's stand-ins. */
public class PurchaseTest extends AppTest {

	/** Buys item 7 with the store set to pay; answers the words of nativeNotifyPurchaseEnded. */
	private String[] buy() throws Exception {
		// In the split line, [1] and [2] read "true 7", [3] is the notification id, [4] is a
		// number handed back to confirmPurchase, and [5] is the order id.
		nativeReady();
		store.setPaying(true);
		app.purchaseItem(7);
		await(() -> nativeCalls().contains("nativeNotifyPurchaseEnded"));
		return nativeCalls().trim().split(" ");
	}

	@Test
	public void unpaidPurchaseIsCanceled() throws Exception {
		nativeReady();
		app.purchaseItem(7);
		await(() -> nativeCalls().contains("nativeNotifyPurchaseCanceled"));
	}

	@Test
	public void paidPurchaseEndsAndIsConfirmed() throws Exception {
		String[] ended = buy();
		assertEquals("true 7", ended[1] + " " + ended[2]);
		assertTrue(ended[5].startsWith("order-"));
		// The notification stays pending until confirmPurchase, and the store sends it again until
		// then.
		assertTrue(store.isPending(ended[3]));
		app.confirmPurchase(ended[3], Integer.parseInt(ended[4]));
		await(() -> !store.isPending(ended[3]));
	}

	@Test
	public void sameOrderCheckedAgainIsConfirmedWithoutASecondEnd() throws Exception {
		String[] ended = buy();
		// The resent notification leads the app to confirm the same order, but without a second
		// nativeNotifyPurchaseEnded: only one call line is recorded.
		store.resendNotifications();
		await(() -> !store.isPending(ended[3]));
		assertEquals(1, nativeCalls().split("\n").length);
	}

	@Test
	public void refundReachesTheGame() throws Exception {
		String[] ended = buy();
		app.confirmPurchase(ended[3], Integer.parseInt(ended[4]));
		store.refund(ended[5]);
		await(() -> nativeCalls().contains("nativeNotifyPurchaseRefunded 7 "));
		assertTrue(nativeCalls().trim().endsWith(ended[5]));
	}

	@Test
	public void finishUnregistersAndUnbinds() throws Exception {
		nativeReady();
		app.finishApplication();
		pump();
		assertTrue(app.isFinishing());
		assertFalse(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty());
		// After finishApplication, a purchase response must reach no native code.
		ResponseHandler.purchaseResponse(Consts.PurchaseState.CANCELED, "7", 1, 0, "n", 1, "o");
		settle();
		assertEquals("", nativeCalls());
	}
}
