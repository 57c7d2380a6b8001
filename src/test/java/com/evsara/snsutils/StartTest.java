/*
 * Launches the game against the test server and checks that the status answer fills in the user
 * and the session. It also checks that a screen rotation keeps the same scene, the same config
 * manager and unchanged game data.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.slotcasinotm.SlotsCasino;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchGetsTheStatusAndStartsTheGameScene() throws Exception {
		GameRunner.freshStart();
		ActivityController<SlotsCasino> controller = GameRunner.launchGame();
		SlotsCasino scene = controller.get();

		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// 10001 is the test server's first new user, and the 32 characters are its dashless UUID
		// session key.
		assertEquals("10001", mgr.getCurrentUserID());
		assertEquals("10001", mgr.getConfigValue("userID"));
		assertEquals(32, mgr.getSessionKey().length());
		// SNSServerHelper.onGameSceneLoaded has joined the scene
		assertSame(scene, mgr.getContext());
		assertTrue(GameRunner.dialogTitles().isEmpty());

		// turning the device keeps the scene and its session
		String gameData = SNSGameHelper.getHelper().getGameData();
		Configuration upright = scene.getResources().getConfiguration();
		Configuration turned = new Configuration(upright);
		turned.orientation = upright.orientation == Configuration.ORIENTATION_LANDSCAPE
				? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		// Width and height swap as they would on a real turn of the device.
		turned.screenWidthDp = upright.screenHeightDp;
		turned.screenHeightDp = upright.screenWidthDp;
		// Robolectric recreates the activity unless it handles these changes itself, so getting
		// the same instance back shows the scene took the change in place.
		controller.configurationChange(turned);
		assertSame(scene, controller.get());
		assertSame(mgr, SNSConfigManager.getConfigManager());
		assertSame(scene, mgr.getContext());
		assertEquals(gameData, SNSGameHelper.getHelper().getGameData());
	}
}
