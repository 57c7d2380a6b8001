/*
 * Asks Flurry to show its popup offer ad space, and logs an error through SNSConfigManager when it
 * has nothing to show.
 */
package com.evsara.snsutils;

import android.content.Context;

import com.flurry.android.FlurryAgent;

public class SNSFlurryHelper {
	/** Flurry's ad space of the popup offer. */
	public static final String POPUP_OFFER_SPACE = "Popup Offer";

	public static void showPopupOffer(Context context) {
		if (!FlurryAgent.displayAd(context, POPUP_OFFER_SPACE)) {
			SNSConfigManager.getConfigManager().logErrorInfo("no Flurry offer to show");
		}
	}
}
