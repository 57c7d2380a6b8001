package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SnsLoadingActivity;
import com.evsara.slotcasinotm.SlotsCasino;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import playstore.PlayStore;

/** Starts the game as Android would, against the game-server stand-in, and waits on the main looper. */
public final class GameRunner {
	/** The game server with no users, and the app's statics as at a new process start. */
	public static GameServer freshStart() throws Exception {
		GameServer server = GameServer.start();
		// reset after start, so users left from an earlier test are gone.
		server.reset();
		// The helpers' singletons are cleared, so the next launch builds them anew as after a
		// process start.
		setStatic(SNSGameHelper.class, "gHelper", null);
		setStatic(SNSConfigManager.class, "gManager", null);
		setStatic(SNSConfigManager.class, "configFileHash", null);
		SNSServerHelper.gServerHelper = null;
		// Store state from an earlier test, such as paying or changed prices, is cleared.
		PlayStore.reset();
		// a device has been up for a while: the config's boot time is later than 0
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		return server;
	}

	public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds; fails after 20 s. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		// Wall-clock time, because the server and HTTP threads run in real time while the looper's
		// clock does not.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting for " + what);
			}
			// Runs the main-thread tasks posted so far, HTTP callbacks among them.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// Lets the background threads make progress between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// One last pass, so tasks posted with the condition's change run before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Launches the loading screen and waits until it starts the game scene, which it then creates. */
	public static ActivityController<SlotsCasino> launchGame() {
		// setup takes the loading screen through create, start and resume.
		SnsLoadingActivity loading = Robolectric.buildActivity(SnsLoadingActivity.class).setup().get();
		waitUntil("the game scene to start", () -> shadowOf(loading).peekNextStartedActivity() != null);
		Intent next = shadowOf(loading).getNextStartedActivity();
		assertEquals(SlotsCasino.class.getName(), next.getComponent().getClassName());
		// Built from the loading screen's own intent, so its extras reach the scene.
		return Robolectric.buildActivity(SlotsCasino.class, next).setup();
	}

	/** Presses a button (0 positive, 1 negative) of the newest dialog with that title. */
	public static void press(String title, int button) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Newest first, so a repeated title presses the latest dialog.
		for (int i = shown.size() - 1; i >= 0; i--) {
			// Assumes every shown dialog is an AlertDialog.
			AlertDialog dialog = (AlertDialog) shown.get(i);
			if (title.equals(String.valueOf(shadowOf(dialog).getTitle()))) {
				// Any button other than 0 presses negative; neutral cannot be pressed here.
				dialog.getButton(button == 0 ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
				// The click's handlers run before the method returns.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no dialog " + title + " in " + dialogTitles());
	}

	/** The titles of the dialogs shown so far, in order. */
	public static List<String> dialogTitles() {
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
		}
		return titles;
	}
}
