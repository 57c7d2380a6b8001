/*
 * Full-screen loading screen that begins the session as soon as it is created. The game helper is
 * initialised first, so it holds this activity, and then the server helper. When the game helper
 * calls startGameScene, this activity opens SlotsCasino and finishes itself.
 */
package com.evsara.apphelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.evsara.slotcasinotm.R;
import com.evsara.slotcasinotm.SlotsCasino;
import com.evsara.snsutils.SNSServerHelper;

public class SnsLoadingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, because Android rejects feature
		// requests once content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);			        
		setContentView(R.layout.activity_sns_loading);	
		
		startCheckingGameStatus();
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_sns_loading, menu);
		return true;
	}
	
	private void startCheckingGameStatus(){
		
		// The game helper registers its delegate and listener before the server session starts, so
		// callbacks from that session find them set.
		SNSGameHelper.getHelper().initSession(this);		
		SNSServerHelper.getHelper().initSession(this);
	}
	
	public void startGameScene(){
		Intent intent = new Intent();
		intent.setClass(this, SlotsCasino.class);
		startActivity(intent);
		// Finishing removes the loading screen from the back stack, so pressing Back in the game
		// does not return to it.
		finish();
	}
}
