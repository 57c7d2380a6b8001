package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

import org.json.JSONObject;

import playstore.PlayStore;

/** In-app purchases through the Play store: a paid purchase reaches SNSConfigManager.addIapItem. */
public class SNSGoogleBillingHelper {
	/** The request code of the purchase screen's result. */
	public static final int RC_REQUEST = 10001;

	private static SNSGoogleBillingHelper gHelper = null;
	private PlayStore store = null;

	public static SNSGoogleBillingHelper getHelper() {
		if (gHelper == null) {
			gHelper = new SNSGoogleBillingHelper();
		}
		return gHelper;
	}

	public void startGoogleBillingService(Activity act) {
		// Until this runs, buyItem only logs, and getItemPrice and queryInventory give nothing.
		store = PlayStore.connect();
	}

	public void buyItem(String itemID) {
		if (store == null) {
			SNSConfigManager.getConfigManager().logErrorInfo("billing not started, cannot buy " + itemID);
			return;
		}
		// The result comes back through handleActivityResult, the same path the activity's result
		// takes.
		store.launchPurchaseFlow(itemID, RC_REQUEST, this::handleActivityResult);
	}

	/** The store's price of the item, or null when the store has none. */
	public String getItemPrice(String itemID) {
		return store == null ? null : store.getPrice(itemID);
	}

	/** Hands on each owned purchase whose order id is not yet among the stored transactions. */
	public void queryInventory() {
		if (store == null) {
			return;
		}
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		SNSGameDataListener listener = mgr.getGameDataListener();
		// With no listener nothing counts as stored, so every owned purchase is handed on.
		ArrayList<String> stored = listener == null ? null : listener.getStoredTransactionIDList();
		for (String purchase : store.getOwnedPurchases()) {
			JSONObject rec = parsePurchase(purchase);
			// optString gives "" for a missing field, so an unparsable purchase is passed on as ""
			// for both ids.
			String orderID = rec.optString("orderId");
			if (stored == null || !stored.contains(orderID)) {
				mgr.addIapItem(rec.optString("productId"), orderID);
			}
		}
	}

	/** Takes the purchase screen's result; false when the result is not a purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// false leaves other request codes to the other helpers.
		if (requestCode != RC_REQUEST) {
			return false;
		}
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String purchase = data == null ? null : data.getStringExtra(PlayStore.PURCHASE_DATA);
		// A cancelled or unpaid result grants nothing, and still counts as handled.
		if (resultCode == Activity.RESULT_OK && purchase != null) {
			JSONObject rec = parsePurchase(purchase);
			mgr.addIapItem(rec.optString("productId"), rec.optString("orderId"));
		} else {
			mgr.logErrorInfo("purchase not paid, result=" + resultCode);
		}
		return true;
	}

	private static JSONObject parsePurchase(String purchase) {
		try {
			return new JSONObject(purchase);
		} catch (Exception e) {
			SNSConfigManager.getConfigManager().logException(e);
			// An empty record, so callers read "" rather than failing.
			return new JSONObject();
		}
	}
}
