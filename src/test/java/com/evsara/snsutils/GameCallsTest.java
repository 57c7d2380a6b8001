/*
 * Robolectric tests that drive the game through SNSGameHelper's calls. Each test first has
 * GameRunner reset the statics and the game server, then launch the loading screen into the scene.
 * The tests check each group of calls by what can be seen from outside: the alert dialogs shown,
 * the activities started, the Facebook dialogs that Session records, the PlayStore purchases and
 * the values in SNSConfigManager. Dialogs are counted by title over every dialog shown so far, so
 * the assertions compare counts rather than checking presence.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.slotcasinotm.SlotsCasino;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

import gameserver.GameServer;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import playstore.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
	private static SNSGameHelper game() {
		return SNSGameHelper.getHelper();
	}

	/**
	 * Counts every dialog shown so far with that title, so a title shown twice gives 2.
	 */
	private static int count(String title) {
		return Collections.frequency(GameRunner.dialogTitles(), title);
	}

	/**
	 * The key of the newest Facebook dialog Session recorded, such as feed or apprequests; with
	 * none recorded, get(-1) throws.
	 */
	private static String lastDialog() {
		List<Bundle> shown = Session.getShownDialogs();
		return shown.get(shown.size() - 1).getString(Session.DIALOG_KEY);
	}

	@Test
	public void aPurchaseIsGrantedOnlyWhenPaidAndItsTransactionRecordedOnce() throws Exception {
		GameRunner.freshStart();
		GameRunner.launchGame();
		game().showPopupOffer();
		// The store is not paying yet, so this purchase must leave the coins at the starting 1000
		// and the total payment at 0.
		game().buyIAPItem("COINS_1");
		Thread.sleep(300);
		GameRunner.waitUntil("the daily bonus popup", () -> count("No Bonus Coins") == 1);
		assertEquals(1000, game().getGameResource(1));
		assertEquals(0, game().getTotalPayment());

		// From here the store pays, so the purchase adds 1000 coins (1000 to 2000) and 99 to the
		// total payment.
		PlayStore.setPaying(true);
		game().buyIAPItem("COINS_1");
		GameRunner.waitUntil("the purchase", () -> count("Thank You") == 1);
		assertEquals("You just bought 1000 coins successfully!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(2000, game().getGameResource(1));
		assertEquals(99, game().getTotalPayment());
		// Sends the same owned purchase back as a second purchase result; the transaction list
		// must still hold one id.
		Intent again = new Intent().putExtra(PlayStore.PURCHASE_DATA, PlayStore.connect().getOwnedPurchases().get(0));
		game().handleActivityResult(SNSGoogleBillingHelper.RC_REQUEST, Activity.RESULT_OK, again);
		assertEquals(1, game().getStoredTransactionIDList().size());
		// A second popup offer must not add another No Bonus Coins dialog.
		game().showPopupOffer();
		assertEquals(1, count("No Bonus Coins"));

		// An item id the store does not know gets an Invalid SKU dialog and leaves one entry in
		// the pendingIAP extra info.
		game().buyIAPItem("mystery_box");
		GameRunner.waitUntil("the invalid SKU", () -> count("Invalid SKUmystery_box") == 1);
		assertEquals(1, ((JSONArray) game().getExtraInfo("pendingIAP")).length());
	}

	@Test
	public void pricesCountsAndOwnedPurchasesNotYetRecorded() throws Exception {
		GameRunner.freshStart();
		GameRunner.launchGame();
		// Prices are read from the store each time, so an unknown id gives null and a changed
		// store price shows at once.
		assertEquals("$0.99", game().getIAPItemPrice("coins_1"));
		assertNull(game().getIAPItemPrice("mystery_box"));
		PlayStore.setPrice("coins_1", "€1.09");
		assertEquals("€1.09", game().getIAPItemPrice("coins_1"));
		assertEquals(6000, game().getIAPItemCount("coins_5"));

		PlayStore.setPaying(true);
		// Bought straight from the store, this purchase is owned but not recorded; the first query
		// grants it and the second finds its order id stored, so 1000 + 6000 gives 7000, not
		// 13000.
		PlayStore.connect().launchPurchaseFlow("coins_5", 1, (request, result, data) -> true);
		SNSGoogleBillingHelper.getHelper().queryInventory();
		SNSGoogleBillingHelper.getHelper().queryInventory();
		assertEquals(7000, game().getGameResource(1));
	}

	@Test
	public void offersReachFlurryAndTapjoyStartedWithTheConfiguredIds() throws Exception {
		GameRunner.freshStart();
		GameRunner.launchGame();
		assertEquals("FLURRYSTANDINKEY", FlurryAgent.getSessionKey());
		TapjoyConnect tapjoy = TapjoyConnect.getTapjoyConnectInstance();
		assertEquals("tapjoy-standin-app", tapjoy.getAppID());
		// The counters are read before the calls, so the wait checks only the increase: the three
		// calls must add two Flurry ads and one Tapjoy offer in all.
		int ads = FlurryAgent.getAdsShown();
		int offers = tapjoy.getOffersShown();
		game().showFlurryOffer();
		game().showTinyMobi();
		game().showTapjoyOffer();
		GameRunner.waitUntil("the offers", () -> FlurryAgent.getAdsShown() == ads + 2 && tapjoy.getOffersShown() == offers + 1);
	}

	@Test
	public void facebookActionsWaitForTheLoginAndTheSessionSurvivesSavedState() throws Exception {
		GameRunner.freshStart();
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		ShadowActivity shadow = shadowOf(scene.get());
		// With no open session the feed must wait: a login activity is started for a result, and
		// its OK result must lead to the feed dialog.
		game().facebookPublishFeed();
		Intent login = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Session.ACTION_LOGIN, login.getAction());
		shadow.receiveResult(login, Activity.RESULT_OK, null);
		assertEquals("feed", lastDialog());
		// The first invite-or-feed of the day invites and stores the date, so the second call on
		// the same day publishes a feed.
		game().facebookInviteOrFeed();
		assertEquals("apprequests", lastDialog());
		game().facebookInviteOrFeed();
		assertEquals("feed", lastDialog());

		// The session goes through the scene's saved state into a new session, which must still be
		// open, because the invite shows without a new login.
		Bundle saved = new Bundle();
		scene.saveInstanceState(saved);
		SNSFacebookHelper.getHelper().startSession(scene.get(), saved);
		game().facebookInviteFriend();
		assertEquals("apprequests", lastDialog());
		int shown = Session.getShownDialogs().size();
		// After the logout the feed starts a login and shows no dialog, so the count of dialogs
		// stays the same.
		game().facebookLogout();
		game().facebookPublishFeed();
		assertEquals(shown, Session.getShownDialogs().size());
	}

	@Test
	public void supportMailAndLinksOpenTheirActivities() throws Exception {
		GameRunner.freshStart();
		ShadowActivity scene = shadowOf(GameRunner.launchGame().get());
		// The mail goes out through a chooser whose EXTRA_INTENT holds the send intent; its
		// subject carries the user id, country, Android level, version, model and brand.
		game().writeEmailToSupport();
		GameRunner.waitUntil("the mail chooser", () -> scene.peekNextStartedActivity() != null);
		Intent send = scene.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "support@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Slot Casino Support - UID:10001 country:US android:15 ver:1.0.0 model:robolectric brand:robolectric",
				send.getStringExtra(Intent.EXTRA_SUBJECT));

		// openURL must start an activity whose data is the given URL.
		game().openURL("http://example.com/news");
		GameRunner.waitUntil("the browser", () -> scene.peekNextStartedActivity() != null);
		assertEquals("http://example.com/news", scene.getNextStartedActivity().getDataString());
	}

	@Test
	public void configAndLanguageCallsPreferTheServersValues() throws Exception {
		GameServer server = GameRunner.freshStart();
		// Status fields are set on the server before launch; the config calls must return the
		// server's values for those keys, while kSupportEmail is not set here and still has a
		// value.
		server.setStatusField("serverTime", 2000000000);
		server.setStatusField("kShowOfferToPaidUser", 1);
		server.setStatusField("kAndroidDownloadLink", "https://example.com/get");
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		assertEquals(1, game().getConfigInt("kShowOfferToPaidUser"));
		assertEquals("https://example.com/get", game().getConfigString("kAndroidDownloadLink"));
		assertEquals("support@example.com", game().getConfigString("kSupportEmail"));
		assertEquals("10001", game().getCurrentUserID());
		assertEquals("1.0.0", game().getClientVersion());
		// The current time must follow serverTime within 5 seconds, and today's date is that time
		// formatted as yyMMdd in the default time zone, compared as an int.
		assertEquals(2000000000, game().getCurrentTime(), 5);
		assertEquals(new SimpleDateFormat("yyMMdd").format(new Date(game().getCurrentTime() * 1000L)), String.valueOf(game().getTodayDate()));
		assertTrue(game().isAdVisible());

		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		assertEquals("Slot Casino", mgr.getLocalizedString("GameName", null));
		// A missing text key falls back to the given default.
		assertEquals("Fallback", mgr.getLocalizedString("no_such_text", "Fallback"));
		// Language info set at run time must survive the scene's destruction and a new launch.
		mgr.setLanguageInfo(new JSONObject("{\"GameName\":\"Casino Royal\"}"));
		scene.destroy();
		GameRunner.launchGame();
		assertEquals("Casino Royal", SNSConfigManager.getConfigManager().getLocalizedString("GameName", null));
	}

	@Test
	public void withoutASimCountryOrALanguageColumnTheDevicesCountryAndEnglishAreUsed() throws Exception {
		// The default locale is restored in finally, because the test changes it for the whole
		// JVM.
		Locale before = Locale.getDefault();
		try {
			GameRunner.freshStart();
			Locale.setDefault(Locale.FRANCE);
			// An empty SIM country makes the device locale give the country; with no column for
			// its language the English text is used.
			shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setSimCountryIso("");
			GameRunner.launchGame();
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			assertEquals("Slot Casino", mgr.getLocalizedString("GameName", null));
			assertEquals("FR", mgr.getOriginalCountryCode());
			// the country of the first start is kept
			Locale.setDefault(Locale.GERMANY);
			assertEquals("FR", mgr.getOriginalCountryCode());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void theBackKeyClosesTheSceneAndItsDestructionEndsTheSession() throws Exception {
		GameRunner.freshStart();
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		// The back key must finish the scene, and destroying the scene afterwards must clear the
		// config manager's context.
		game().onBackPressed();
		assertTrue(scene.get().isFinishing());
		scene.pause().stop().destroy();
		assertNull(SNSConfigManager.getConfigManager().getContext());
	}
}
