package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.evsara.slotcasinotm.SlotsCasino;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launchGetsTheStatusAndStartsTheGameScene() throws Exception {
		GameRunner.freshStart();
		SlotsCasino scene = GameRunner.launchGame().get();

		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		assertEquals("10001", mgr.getCurrentUserID());
		assertEquals("10001", mgr.getConfigValue("userID"));
		assertEquals(32, mgr.getSessionKey().length());
		// SNSServerHelper.onGameSceneLoaded has joined the scene
		assertSame(scene, mgr.getContext());
		assertTrue(GameRunner.dialogTitles().isEmpty());
	}
}
