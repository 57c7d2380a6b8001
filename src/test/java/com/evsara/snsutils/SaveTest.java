/*
 * Robolectric tests of the save path: the local save.dat and its hash check, the uploads made on
 * going to the background or on a scene load on a later day, and the server saves handed back at
 * launch. The background helper zeroes kLastUploadSaveDate first, so its return to non-zero marks
 * the upload's answer. saveInfo builds server saves in the form an upload takes.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.slotcasinotm.SlotsCasino;

import gameserver.GameServer;

import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import playstore.PlayStore;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	private static SNSGameHelper game() {
		return SNSGameHelper.getHelper();
	}

	private static SNSConfigManager mgr() {
		return SNSConfigManager.getConfigManager();
	}

	/** Sends the scene to the background and waits for its upload's answer. */
	private static void background(ActivityController<SlotsCasino> scene) {
		// Zero means no upload has been answered, so the wait sees this upload's answer and not an
		// earlier one's.
		mgr().setConfigInt("kLastUploadSaveDate", 0);
		scene.pause().stop();
		GameRunner.waitUntil("the upload", () -> mgr().getConfigInt("kLastUploadSaveDate") != 0);
	}

	/** A server save as SNSSaveGameRequest uploads it, of the given game data. */
	private static String saveInfo(String gameData, boolean corrupt) {
		// Hashes the JSON save; a corrupt save changes the data after hashing, because every 1:
		// gains a 9 (1:6060 becomes 1:96060), so the hash no longer matches.
		String save = mgr().addHashToSaveData("{\"data\":\"" + gameData + "\"}");
		if (corrupt) {
			save = save.replace("1:", "1:9");
		}
		// The record is length-prefixed: the save's character count comes before the save itself.
		return "|SNSUserInfo|2|{}|SAVEDATA|" + save.length() + "|" + save;
	}

	@Test
	public void resourcesSavedLocallyAreThereAfterARestart() throws Exception {
		GameRunner.freshStart();
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		// The starting 1000 coins plus 500 must be 1500 after a background save and a new launch.
		game().addGameResource(1, 500);
		background(scene);
		scene.destroy();

		GameRunner.launchGame();
		assertEquals(1500, game().getGameResource(1));
	}

	@Test
	public void goingToTheBackgroundWithNoGameDataListenerUploadsNothing() throws Exception {
		GameServer server = GameRunner.freshStart();
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		// With the listener removed, going to the background must leave the server with no upload
		// for the user.
		mgr().setGameDataListener(null);
		scene.pause().stop();
		assertEquals(Arrays.asList(), server.getSaveIDs(mgr().getCurrentUserID()));
	}

	@Test
	public void aSaveWhoseHashDoesNotMatchIsRefused() throws Exception {
		GameRunner.freshStart();
		// Hashed over 1:5 and then changed to 1:99999, so the stored hash no longer matches and
		// the launch keeps the starting 1000 coins.
		String tampered = mgr().addHashToSaveData("{\"data\":\"1:5\"}").replace("1:5", "1:99999");
		try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("save.dat", 0)) {
			SNSFileUtil.writeTextToOutputStream(out, tampered);
		}
		GameRunner.launchGame();
		assertEquals(1000, game().getGameResource(1));
	}

	@Test
	public void eachBackgroundUploadsTheSaveAndSceneLoadUploadsOnALaterDay() throws Exception {
		GameServer server = GameRunner.freshStart();
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		String user = mgr().getCurrentUserID();
		game().addGameResource(3, 40);
		background(scene);
		// Here the save ids follow resource 3: 0 + 40 gives 40, then 40 + 20 gives 60.
		assertEquals(40, mgr().getConfigInt("kLastUploadSaveID"));
		assertEquals(mgr().getTodayDate(), mgr().getConfigInt("kLastUploadSaveDate"));
		scene.restart().resume();
		game().addGameResource(3, 20);
		background(scene);
		assertEquals(Arrays.asList(40, 60), server.getSaveIDs(user));

		// a scene loaded on the day of the last upload uploads nothing, one on a later day does
		game().addGameResource(3, 5);
		// Resource 3 is now 60 + 5 = 65. The config is saved before each scene is built, without
		// the loading screen, so the scene reads the kLastUploadSaveDate set here.
		mgr().saveConfigInfo();
		Robolectric.buildActivity(SlotsCasino.class).setup();
		// Today's yyMMdd minus 1 is always a smaller number than today's.
		mgr().setConfigInt("kLastUploadSaveDate", mgr().getTodayDate() - 1);
		mgr().saveConfigInfo();
		Robolectric.buildActivity(SlotsCasino.class).setup();
		GameRunner.waitUntil("the scene load's upload", () -> server.getSaveIDs(user).size() == 3);
		assertEquals(Arrays.asList(40, 60, 65), server.getSaveIDs(user));
	}

	@Test
	public void aNewerCloudSaveIsDownloadedAndTheGameStartsFromIt() throws Exception {
		GameServer server = GameRunner.freshStart();
		// A first launch creates user 10001 on the server; the save with id 70 is then added and
		// must be loaded at the next launch.
		GameRunner.launchGame().destroy();
		server.addSave("10001", 70, saveInfo("1:4321,3:70", false));

		GameRunner.launchGame();
		assertEquals(4321, game().getGameResource(1));
		assertEquals(70, game().getGameResource(3));
	}

	@Test
	public void loadSaveTakesTheNewestSaveThatPassesItsChecksWithinFiveTries() throws Exception {
		GameServer server = GameRunner.freshStart();
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		mgr().setSaveID(100);
		scene.destroy();
		server.setStatusField("loadSave", 1);
		server.addSave("10001", 50, saveInfo("1:5050", false));
		server.addSave("10001", 60, saveInfo("1:6060", true));
		scene = GameRunner.launchGame();
		// The newest save, 60, fails its hash check, so the one before it, 50, is loaded with 5050
		// coins.
		assertEquals(5050, game().getGameResource(1));
		scene.destroy();

		// the sixth newest is never asked for: the game starts from the local save
		server.addSave("10001", 66, saveInfo("1:6666", false));
		// These five corrupt saves, added after 66, use up all five tries, so the launch keeps the
		// local save's 5050 coins.
		for (int i = 0; i < 5; i++) {
			server.addSave("10001", 61 + i, saveInfo("1:7070", true));
		}
		GameRunner.launchGame();
		assertEquals(5050, game().getGameResource(1));
	}

	@Test
	public void comingBackAfter30SecondsReloadsTheStatus() throws Exception {
		GameServer server = GameRunner.freshStart();
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		String firstKey = mgr().getSessionKey();
		server.setStatusField("gmPrize", new org.json.JSONObject("{\"coin\":100,\"hint\":\"Welcome back!\"}"));

		background(scene);
		// 29 seconds is under the 30 that bring a status reload, so after the pause and idle below
		// the session key must not change.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		scene.restart().resume();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(firstKey, mgr().getSessionKey());

		// a purchase paid while the game was away is handed on by the inventory query
		PlayStore.setPaying(true);
		// Paid straight in the store while the game is away, this coins_1 purchase is granted by
		// the inventory query after the reload.
		PlayStore.connect().launchPurchaseFlow("coins_1", 1, (request, result, data) -> true);
		background(scene);
		// A full 30 seconds away reloads the status, which brings a new session key and the
		// gmPrize bonus; 1000 + 1000 from the purchase + 100 from the prize gives 2100.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		scene.restart().resume();
		GameRunner.waitUntil("the status reload", () -> !firstKey.equals(mgr().getSessionKey()));
		GameRunner.press("You Receive A Bonus", 0);
		assertEquals(2100, game().getGameResource(1));
	}
}
