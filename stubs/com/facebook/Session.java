/*
 * Stand-in for Facebook's sign-in SDK session. Opening it starts the login screen for a result
 * (no such screen is installed here); the session opens when that result comes back RESULT_OK.
 * Dialogs (feed, friend requests) are only recorded. Nothing reaches a network.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public static final int LOGIN_REQUEST_CODE = 64206;
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String DIALOG_KEY = "dialog";
	private static final String OPENED_KEY = "com.facebook.Session.opened";
	private static final List<Bundle> shownDialogs = new ArrayList<Bundle>();

	private boolean opening = false;
	private boolean opened = false;

	public static Session restoreSession(Bundle saved) {
		Session session = new Session();
		session.opened = saved.getBoolean(OPENED_KEY);
		return session;
	}

	public static void saveSession(Session session, Bundle out) {
		out.putBoolean(OPENED_KEY, session.opened);
	}

	public boolean isOpened() {
		return opened;
	}

	public void openForRead(Activity act) {
		opening = true;
		act.startActivityForResult(new Intent(ACTION_LOGIN), LOGIN_REQUEST_CODE);
	}

	/** Takes the login screen's result; false when the result is not the login's. */
	public boolean onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		if (requestCode != LOGIN_REQUEST_CODE || !opening) {
			return false;
		}
		opening = false;
		opened = resultCode == Activity.RESULT_OK;
		return true;
	}

	public void closeAndClearTokenInformation() {
		opening = false;
		opened = false;
	}

	public void showDialog(Activity act, String dialog, Bundle params) {
		Bundle shown = new Bundle(params);
		shown.putString(DIALOG_KEY, dialog);
		shownDialogs.add(shown);
	}

	public static List<Bundle> getShownDialogs() {
		return shownDialogs;
	}
}
