/*
 * Stand-in for Flurry's analytics and ads agent: it keeps the session's key and counts the ads it
 * was asked to show, once ads are initialized. Nothing reaches a network.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {
	private static String sessionKey = null;
	private static boolean adsInitialized = false;
	private static int adsShown = 0;

	public static void onStartSession(Context context, String apiKey) {
		sessionKey = apiKey;
	}

	public static void onEndSession(Context context) {
		sessionKey = null;
	}

	public static void initializeAds(Context context) {
		adsInitialized = true;
	}

	public static synchronized boolean displayAd(Context context, String adSpace) {
		if (!adsInitialized) {
			return false;
		}
		adsShown++;
		return true;
	}

	public static String getSessionKey() {
		return sessionKey;
	}

	public static synchronized int getAdsShown() {
		return adsShown;
	}
}
