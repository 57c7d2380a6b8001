/*
 * Keeps one shared Facebook session for the scene and shows its feed and invite dialogs.
 * startSession must come first, because it sets the activity that every login and dialog uses and
 * clears any waiting action. startAction on a closed session stores the action and starts a login.
 * When onActivityResult sees that login end with an open session, it replays the stored action.
 * onSaveInstanceState and startSession's restore carry the session across a recreated scene.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

/** The Facebook session and its dialogs; an action asked for while logged out runs after the login. */
public class SNSFacebookHelper {
	public static final int ACTION_PUBLISH_FEED = 1;
	public static final int ACTION_INVITE_FRIENDS = 2;
	public static final int ACTION_INVITE_OR_FEED = 3;

	private static SNSFacebookHelper gHelper = null;
	private Activity activity = null;
	private Session session = new Session();
	/**
	 * 0 means no action waits for a login; any other value is replayed once once the session
	 * opens.
	 */
	private int pendingAction = 0;

	public static SNSFacebookHelper getHelper() {
		if (gHelper == null) {
			gHelper = new SNSFacebookHelper();
		}
		return gHelper;
	}

	/** Starts the scene's session, resumed from the saved state when there is one. */
	public void startSession(Activity act, Bundle savedInstanceState) {
		activity = act;
		// A null state means a fresh start with a new, closed session.
		session = savedInstanceState == null ? new Session() : Session.restoreSession(savedInstanceState);
		pendingAction = 0;
	}

	public void onSaveInstanceState(Bundle outState) {
		Session.saveSession(session, outState);
	}

	public void login() {
		session.openForRead(activity);
	}

	public void logout() {
		// Cleared so that a login result arriving after the logout replays nothing.
		pendingAction = 0;
		session.closeAndClearTokenInformation();
	}

	/** 1 publishes a feed, 2 invites friends, 3 invites friends once a day and publishes a feed otherwise. */
	public void startAction(int action) {
		if (!session.isOpened()) {
			pendingAction = action;
			login();
			return;
		}
		// Cleared before the dialog, so a later login result does not replay this action.
		pendingAction = 0;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		if (action == ACTION_INVITE_OR_FEED) {
			// Example: if fbInviteDate equals today's date, an invite was already sent today, so a
			// feed is published; otherwise friends are invited and today is stored below.
			action = mgr.getNSDefaultInt("fbInviteDate") == mgr.getTodayDate() ? ACTION_PUBLISH_FEED : ACTION_INVITE_FRIENDS;
		}
		String gameName = mgr.getLocalizedString("GameName", "AppName");
		Bundle params = new Bundle();
		if (action == ACTION_INVITE_FRIENDS) {
			params.putString("message", "Come and play " + gameName + " with me!");
			session.showDialog(activity, "apprequests", params);
			mgr.setNSDefaultInt("fbInviteDate", mgr.getTodayDate());
		} else if (action == ACTION_PUBLISH_FEED) {
			params.putString("name", gameName);
			params.putString("link", mgr.getDownloadLink());
			session.showDialog(activity, "feed", params);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (session.onActivityResult(activity, requestCode, resultCode, data) && session.isOpened() && pendingAction != 0) {
			startAction(pendingAction);
		}
	}
}
