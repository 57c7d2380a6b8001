/*
 * Stand-in for Tapjoy's offer wall: it keeps the app id it was connected with and counts the
 * times the offers were shown. Nothing reaches a network.
 */
package com.tapjoy;

import android.content.Context;

public final class TapjoyConnect {
	private static TapjoyConnect instance = null;
	private final String appID;
	private int offersShown = 0;

	private TapjoyConnect(String appID) {
		this.appID = appID;
	}

	public static void requestTapjoyConnect(Context context, String appID, String secretKey) {
		instance = new TapjoyConnect(appID);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}

	public synchronized void showOffers() {
		offersShown++;
	}

	public String getAppID() {
		return appID;
	}

	public synchronized int getOffersShown() {
		return offersShown;
	}
}
