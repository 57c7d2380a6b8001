/*
 * Drives the client's start-up checks against the in-process test server and against status
 * answers fed in by hand: answer hashes, digests of protected config files, forced and optional
 * update versions, GM prizes, system notices and the rating hint. Most tests begin with
 * GameRunner.freshStart and set operator fields on the returned server. They then launch the game
 * and read which dialog titles appear, and what pressing a dialog's button grants or opens.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SnsLoadingActivity;
import com.evsara.slotcasinotm.SlotsCasino;

import gameserver.GameServer;

import java.util.Arrays;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerChecksTest {
	private static SNSConfigManager mgr() {
		return SNSConfigManager.getConfigManager();
	}

	/**
	 * Hands a canned answer straight to a status request's callbacks, headers first and then the
	 * body, as the HTTP handler would, so no server is involved.
	 */
	private static void answerStatus(String headerName, String hash, String body) {
		SNSServerStatusRequest request = new SNSServerStatusRequest();
		request.onReceiveHeaders(new Header[] { new BasicHeader("Content-Type", "text/html"), new BasicHeader(headerName, hash) });
		request.onSuccess(body);
	}

	/**
	 * A notice for os 1 at level 1 that started 100 s before now and ends an hour after it, so
	 * each check can change one field to break one rule.
	 */
	private static JSONObject notice(long now) throws Exception {
		return new JSONObject().put("id", 7).put("os", 1).put("startTime", now - 100).put("endTime", now + 3600)
				.put("noticeVer", 1).put("type", 3).put("level", 1).put("country", "GENERAL")
				.put("message", "Weekend party!").put("action", "http://example.com/party").put("prizeGold", 50);
	}

	@Test
	public void statusAnswersWithAWrongHashOrNoUserIDAreRefused() throws Exception {
		GameRunner.freshStart();
		GameRunner.launchGame();
		String body = "{\"userID\":\"77\",\"sessionKey\":\"abcdef123456\"}";
		String hash = mgr().getHashOfSaveData(body);
		// Dropping the first character and appending 0 keeps the hash's length but not its value,
		// so this answer must be refused; the three header spellings show the name is matched
		// regardless of case.
		answerStatus("Sg-Hash-Info", hash.substring(1) + "0", body);
		String noUser = "{\"sessionKey\":\"abcdef123456\"}";
		answerStatus("sg-hash-info", mgr().getHashOfSaveData(noUser), noUser);
		// Neither refused answer replaced what the launch's own status gave: the test server's
		// first new user is 10001, and its session key is a dashless 32-character UUID.
		assertEquals("10001", mgr().getCurrentUserID());
		assertEquals(32, mgr().getSessionKey().length());

		answerStatus("SG-HASH-INFO", hash, body);
		assertEquals("77", mgr().getCurrentUserID());
		assertEquals("abcdef123456", mgr().getSessionKey());
	}

	@Test
	public void aProtectedFileThatDoesNotMatchItsDigestStopsTheStart() throws Exception {
		GameRunner.freshStart();
		// A digest of 0123 cannot match the iapitemlist file, so loading must stop at the Package
		// Corrupt dialog.
		GameRunner.setStatic(SNSConfigManager.class, "configFileHash", new JSONObject("{\"iapitemlist\":{\"Hash\":\"0123\"}}"));
		SnsLoadingActivity loading = Robolectric.buildActivity(SnsLoadingActivity.class).setup().get();
		GameRunner.waitUntil("the corrupt package dialog", () -> GameRunner.dialogTitles().contains("Package Corrupt"));
		assertNull(shadowOf(loading).getNextStartedActivity());
		// The user ID is still 0, so no status answer was accepted.
		assertEquals("0", mgr().getCurrentUserID());
	}

	@Test
	public void aForceUpdateVersionAtOrAboveTheClientsStopsTheStart() throws Exception {
		GameServer server = GameRunner.freshStart();
		server.setStatusField("kForceUpdateVersion", "0.9.9");
		GameRunner.launchGame().destroy();
		// versions compare part by part as numbers
		PackageInfo installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.evsara.slotcasinotm");
		// As text, 1.0.10 sorts below 1.0.9; compared part by part its 10 beats 9, so the forced
		// version 1.0.9 is below the client's and this launch goes through.
		installed.versionName = "1.0.10";
		server.setStatusField("kForceUpdateVersion", "1.0.9");
		GameRunner.launchGame().destroy();
		installed.versionName = "1.0.0";

		// Equal to the installed 1.0.0, which counts as at or above, unlike 0.9.9 earlier, so this
		// start stops.
		server.setStatusField("kForceUpdateVersion", "1.0.0");
		SnsLoadingActivity loading = Robolectric.buildActivity(SnsLoadingActivity.class).setup().get();
		GameRunner.waitUntil("the update dialog", () -> GameRunner.dialogTitles().contains("Update Required"));
		assertNull(shadowOf(loading).getNextStartedActivity());
	}

	@Test
	public void aGmPrizeAndASystemNoticeEachShowTheirDialogAndGrantOnOk() throws Exception {
		GameServer server = GameRunner.freshStart();
		server.setStatusField("gmPrize", new JSONObject("{\"coin\":100,\"leaf\":5,\"exp\":10,\"items\":\"101:2,105:1\",\"hint\":\"A gift from the team\"}"));
		server.setStatusField("noticeInfo", new JSONArray().put(notice(System.currentTimeMillis() / 1000)));
		SlotsCasino scene = GameRunner.launchGame().get();
		assertEquals(Arrays.asList("You Receive A Bonus", "System Notice"), GameRunner.dialogTitles());

		SNSGameHelper game = SNSGameHelper.getHelper();
		GameRunner.press("You Receive A Bonus", 0);
		// Resource 1 grows from 1000 to 1100 by the prize's 100 coins, and the items string
		// 101:2,105:1 gives 2 of item 101 and 1 of item 105.
		assertEquals(Arrays.asList(1100, 5, 10, 2, 1), Arrays.asList(game.getGameResource(1), game.getGameResource(2),
				game.getGameResource(3), game.getGameResource(101), game.getGameResource(105)));
		GameRunner.press("System Notice", 0);
		// The notice's prizeGold of 50 brings the same resource to 1150, and its button opens the
		// notice's action link as a view intent.
		assertEquals(1150, game.getGameResource(1));
		Intent browser = shadowOf(scene).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.com/party", browser.getDataString());
	}

	@Test
	public void theRatingHintShowsWhenEightStartsAreCountedAndTheOtherPopupsOnTheRest() throws Exception {
		GameServer server = GameRunner.freshStart();
		server.setStatusField("kAndroidOnlineVersion", "1.0.1");
		server.setStatusField("noticeInfo", new JSONArray().put(notice(System.currentTimeMillis() / 1000)));
		// Sets the stored start count to 7. The first launch shows only the offer for version
		// 1.0.1, and the rating hint appears only on the second, while the notice is listed on
		// neither launch.
		RuntimeEnvironment.getApplication().getSharedPreferences("SNSGame", 0).edit().putInt("rateTimes", 7).commit();
		GameRunner.launchGame().destroy();
		assertEquals(Arrays.asList("New Version Available"), GameRunner.dialogTitles());

		SlotsCasino scene = GameRunner.launchGame().get();
		assertEquals(Arrays.asList("New Version Available", "Rating Hint"), GameRunner.dialogTitles());
		GameRunner.press("Rating Hint", 0);
		assertEquals("https://play.google.com/store/apps/details?id=com.evsara.slotcasinotm",
				shadowOf(scene).getNextStartedActivity().getDataString());
	}

	@Test
	public void aNoticeIsValidOnlyForItsOsTimeVersionLevelAndCountry() throws Exception {
		GameRunner.freshStart();
		GameRunner.launchGame();
		long now = mgr().getCurrentTime();
		// Return codes as tested: 0 valid, 2 wrong os, 3 outside the start and end times, 6 level,
		// 7 country, 4 version already seen.
		assertEquals(0, mgr().isNoticeValid(notice(now)));
		assertEquals(2, mgr().isNoticeValid(notice(now).put("os", 2)));
		assertEquals(3, mgr().isNoticeValid(notice(now).put("endTime", now - 1)));
		assertEquals(3, mgr().isNoticeValid(notice(now).put("startTime", now + 60)));
		assertEquals(6, mgr().isNoticeValid(notice(now).put("level", 2)));
		assertEquals(7, mgr().isNoticeValid(notice(now).put("country", "FR,DE")));
		// A comma list passes when any entry is the client's country, which is in FR,US but not in
		// FR,DE.
		assertEquals(0, mgr().isNoticeValid(notice(now).put("country", "FR,US")));
		// Marks version 1 of notice 7 as seen, so the same version is refused with 4 and a higher
		// noticeVer passes again.
		mgr().setNSDefaultInt("noticeVer-7", 1);
		assertEquals(4, mgr().isNoticeValid(notice(now)));
		assertEquals(0, mgr().isNoticeValid(notice(now).put("noticeVer", 2)));
	}
}
