/*
 * Joins the Android lifecycle of the game scene to the singletons SNSGameHelper and
 * SNSServerHelper. Creation registers the activity, then tells both helpers the scene is loaded,
 * and SNSServerHelper also gets the saved state. Stop and restart report background and
 * foreground, results and saved state go to the helpers, and destruction reaches SNSGameHelper
 * before the framework's own teardown.
 */
package com.evsara.slotcasinotm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSServerHelper;

/** The game scene. The native engine draws it; here it joins the scene to the helpers. */
public class SlotsCasino extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SNSGameHelper helper = SNSGameHelper.getHelper();
		helper.setSlotsCasino(this);
		helper.onGameSceneLoaded();
		SNSServerHelper.getHelper().onGameSceneLoaded(this, savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SNSGameHelper.getHelper().onGoesBackground();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onRestart only follows an onStop, so each foreground report pairs with an earlier
		// background report, and the first start after creation sends none.
		SNSGameHelper.getHelper().onGoesForground();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SNSGameHelper.getHelper().handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		SNSServerHelper.getHelper().onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// The helper is told before super.onDestroy runs.
		SNSGameHelper.getHelper().onDestroy();
		super.onDestroy();
	}
}
