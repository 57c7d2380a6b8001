/*
 * Runs the game from a fresh start through one scene lifetime and prints what happens instead of
 * asserting it. It prints the user id, session key and server time from the status, and the game
 * data and dialogs after launch. It then prints the save upload that going to the background
 * causes and the save ids the server holds, and last the scene's destruction.
 */
package com.evsara.snsutils;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.slotcasinotm.SlotsCasino;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the game as Android would, under Robolectric, with the game-server stand-in on this
 * machine: mvn test -Dtest=GameLauncher. It is not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncher {
	@Test
	public void play() throws Exception {
		GameServer server = GameRunner.freshStart();
		System.out.println("game server stand-in listening on 127.0.0.1:" + GameServer.PORT);
		System.out.println("launching SnsLoadingActivity");
		ActivityController<SlotsCasino> scene = GameRunner.launchGame();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		SNSGameHelper game = SNSGameHelper.getHelper();
		System.out.println("SlotsCasino started; status answered by the server: userID=" + mgr.getCurrentUserID()
				+ " sessionKey=" + mgr.getSessionKey() + " serverTime=" + mgr.getCurrentTime());
		System.out.println("game data: " + game.getGameData() + "; dialogs shown: " + GameRunner.dialogTitles());

		System.out.println("the scene goes to the background");
		scene.pause().stop();
		// kLastUploadSaveDate turns non-zero once the upload's answer arrives; if no answer comes,
		// waitUntil fails after 20 seconds.
		GameRunner.waitUntil("the save upload", () -> mgr.getConfigInt("kLastUploadSaveDate") != 0);
		System.out.println("save.dat written and uploaded; uploads on the server: " + server.getSaveIDs(mgr.getCurrentUserID()));
		scene.destroy();
		System.out.println("SlotsCasino destroyed, session ended");
	}
}
