/*
 * A shared coordinator for the game's server session and activity lifecycle. initSession must run
 * first, since it sets mgr, which most other methods use. It counts launches, checks the config
 * files, then starts a status request. Each request reports back through loadFinished. That method
 * uses m_iHelperState to pick the next step: load the remote save if needed, then start the game
 * scene once. Lifecycle hooks save and upload when the app goes to the background. On return after
 * at least 30 time units they reload status, and they forward billing and Facebook callbacks.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.tapjoy.TapjoyConnect;

public class SNSServerHelper {
	public static final int STATE_NONE = 0;
	public static final int STATE_LOAD_STATUS = 1;
	public static final int STATE_LOAD_SAVE_DATA = 2;
	public static final int STATE_LOAD_ITEMS = 3;
	public static final int STATE_LOAD_LANGUAGE = 4;
	public static final int STATE_SYNC_TIME = 5;
	public static final int STATE_RELOAD_STATUS = 6;
	
	/**
	 * Created on first getHelper call. onDestroy clears it, so the next getHelper builds a new
	 * instance whose mgr stays null until initSession runs again.
	 */
	static SNSServerHelper gServerHelper = null;
	
    private Activity mainActivity = null;
    private SNSConfigManager mgr = null;
    private SNSApplicationListener appDelegate = null;
	/**
	 * Becomes true the first time the game scene starts. It keeps startGameScene to one run and
	 * lets onApplicationGoesForground act only after that.
	 */
	Boolean	m_bStarted = false;
	private int m_iHelperState = STATE_NONE;

	private long sleepTime = 0;
	
	
	public static SNSServerHelper getHelper() {
		if( gServerHelper == null ) {
			gServerHelper = new SNSServerHelper();
		}
		
		return gServerHelper;
	}
	
	public SNSServerHelper() {
	}
	
	public void setAppDelegate(SNSApplicationListener app) {
		appDelegate = app;
	}
	
	public void setActivity(Activity act) {
		mainActivity = act;
		// mgr is only assigned in initSession, so that must have run before this.
		mgr.setContext(act);
	}
	
	public void initSession(Activity act) {
		mainActivity = act;

		mgr = SNSConfigManager.getConfigManager();
		mgr.setContext(act);

		// ======== increase play times ====================
		int playTimes = mgr.getNSDefaultInt("playTimes");
		playTimes+=1;
		mgr.setNSDefaultInt("playTimes", playTimes);
		
		// ========= clear force quit on bg mode =============
		int forceQuitOnBgMode = mgr.getNSDefaultInt("kForceQuitOnBgMode");
		if( forceQuitOnBgMode == 1 ) {
			mgr.setNSDefaultInt("kForceQuitOnBgMode", 0);
		}
		
		// =========== check all config files =================
		if( !mgr.verifyAllConfigFiles() ) {
			mgr.showConfigFileCorrupt();
		}
		else {
			startGame();
		}

	}
	
	public void startGame() {
		// The state is set before the request, so the request's loadFinished callback takes the
		// status branch.
		m_iHelperState = STATE_LOAD_STATUS;
		
		// ========== start loading status ===========
		// load server status
		SNSServerStatusRequest loader = new SNSServerStatusRequest();
		loader.start();
	}
	
	public void loadFinished() {
		mgr.logErrorInfo("loadFinished:status="+m_iHelperState);
		Boolean start = false;

		// After the status request, a remote save is loaded when loadSave is forced, or when the
		// server's saveID is ahead and no recovered save is in use. With loadSave 0, saveID 12,
		// local 10 and recover flag 0, the save is loaded. With the recover flag at 1, the request
		// is skipped.
		if(m_iHelperState == STATE_LOAD_STATUS) {
			m_iHelperState = STATE_LOAD_SAVE_DATA;
			
			//======== start loading savedata, first compare save version and server version =============
			int loadRemote = mgr.getConfigInt("loadSave");
			int saveID = mgr.getConfigInt("saveID");
			int curSaveID = mgr.getSaveID();
			int isUsingRecover = mgr.getConfigInt("kIsRecoveredSaveFile");
			
			if( loadRemote > 0 || (curSaveID < saveID && isUsingRecover == 0) ) {
				SNSLoadGameRequest loader = new SNSLoadGameRequest();
				loader.start();
			}
			else {
				mgr.logErrorInfo("loadFinished:no need to load remote savedata");
				// Calling itself in the new state falls into the next branch at once, which ends
				// loading and starts the scene.
				loadFinished();
			}
		}
		else if(m_iHelperState == STATE_LOAD_SAVE_DATA ) {
			m_iHelperState = STATE_NONE;
			
			start = true;
		}
		else if(m_iHelperState == STATE_RELOAD_STATUS) {
			m_iHelperState = STATE_NONE;

			// check force update or block mark, when back to foreground
			checkForceUpdateOrBlock();
			
			SNSConfigManager.getConfigManager().showInGameNotice();
			SNSGoogleBillingHelper.getHelper().queryInventory();
		}
		
		if( start ) {
			startGameScene();
		}
	}
	
	private void startGameScene() {
		if( !m_bStarted ) {
			m_bStarted = true;
			
			SNSConfigManager.getConfigManager().logErrorInfo("startGameScene");

			// check force update or block mark
			Boolean forceUpdate = checkForceUpdateOrBlock();
			
			// A required update stops the delegate from loading configs, saves or the scene.
			if( !forceUpdate ) {
				appDelegate.loadConfigFiles();
				appDelegate.loadSaveData();
				appDelegate.startGameScene();
			}
		}
	}
	
	public void onGameSceneLoaded(Activity act, Bundle savedInstanceState) {
		setActivity(act);
		
		// init for google in-app-purchase
		SNSGoogleBillingHelper.getHelper().startGoogleBillingService(act);
		
		// start Flurry session
		String flurryAppKey = mgr.getConfigValue("kFlurryAppIdKeyAndroid");
		
		mgr.logErrorInfo("Flurry key:"+flurryAppKey);
		
		// Keys shorter than four characters are treated as not set.
		if( flurryAppKey != null && flurryAppKey.length() > 3 ) {
			FlurryAgent.onStartSession(act, flurryAppKey);
			FlurryAgent.initializeAds(act);
		}
		
		// start tapjoy
		String tapjoyAppID = mgr.getConfigValue("kTapjoyAppIDKeyAndroid");
		String tapjoyAppKey = mgr.getConfigValue("kTapjoyAppSecretAndroid");
		mgr.logErrorInfo("appID:"+tapjoyAppID);
		if( tapjoyAppID != null && tapjoyAppID.length()>3 && tapjoyAppKey != null && tapjoyAppKey.length()>3 ) {
			TapjoyConnect.requestTapjoyConnect(act, tapjoyAppID, tapjoyAppKey);
		}
		
		// start/resume facebook session
		SNSFacebookHelper.getHelper().startSession(act, savedInstanceState);
		
		// show local notification
		mgr.showInGameNotice();

		// check if need to upload sav
		int isUploadSaveDisabled = mgr.getConfigInt("kDisableUploadSave");
		if( isUploadSaveDisabled == 0 ) {
			SNSGameDataListener theListener = mgr.getGameDataListener();
			int exp = theListener.getGameResource(SNSConfigManager.RESOURCE_TYPE_EXP);
			int lastUploadSaveID = mgr.getConfigInt("kLastUploadSaveID");
			int todayDate = mgr.getTodayDate();
			int lastUploadSaveDate = mgr.getConfigInt("kLastUploadSaveDate");

			// An upload happens only when experience has passed the last uploaded save ID and the
			// date value is later than the last upload date. For example, last ID 40 with
			// experience 55 uploads, but only on a later day.
			if( (lastUploadSaveID < exp && todayDate>lastUploadSaveDate) ) {
				SNSSaveGameRequest loader = new SNSSaveGameRequest();
				loader.start();
			}
		}
	}

	public void onApplicationGoesBackground() {
		sleepTime = SNSConfigManager.getConfigManager().getCurrentTime();
		
		// save game before app goes to background
		SNSGameDataListener theListener = mgr.getGameDataListener();
		if( theListener != null ) {
			theListener.saveGame();
		}
		
		// The game is saved locally and config info stored before the upload starts. The upload's
		// own start() still checks the disable flag.
		mgr.saveConfigInfo();
		
        SNSSaveGameRequest loader = new SNSSaveGameRequest();
        loader.start();
        
		// end Flurry session
        if( mainActivity != null ) {
    		FlurryAgent.onEndSession(mainActivity);
        }
	}
	
	public void onApplicationGoesForground() {
		if( m_bStarted ) {
			// skip reloading the status when user returns from background within 30 seconds
			if( !SNSConfigManager.DEBUG_MODE ) {
				long curTime = SNSConfigManager.getConfigManager().getCurrentTime();
				// With a sleep time of 1000 and a current time of 1020, the difference of 20 is
				// under 30, so status is not reloaded. In debug mode it always reloads.
				if( curTime - sleepTime < 30 ) {
					return;
				}
			}
			
			m_iHelperState = STATE_RELOAD_STATUS;
			SNSServerStatusRequest loader = new SNSServerStatusRequest();
			loader.start();
		}
	}
	

	public void onSaveInstanceState(Bundle outState) {
		SNSFacebookHelper.getHelper().onSaveInstanceState(outState);
	}
	
	public boolean checkForceUpdateOrBlock() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String forceUpdateVer =  mgr.getConfigValue("kForceUpdateVersion");
		String localPackageVer = mgr.getPackageVersion();

		// compare the version info
		boolean needForceUpdate = false;
		// An update is forced when the required version is equal to or above the installed one.
		// For example, required "1.2" with installed "1.2" compares as 0 and forces it. A missing
		// required version never forces.
		if( forceUpdateVer != null && SNSMiscUtil.compareVersions(forceUpdateVer, localPackageVer) >= 0 ) {
			SNSConfigManager.getConfigManager().logErrorInfo("showForceUpdate");
			// show the force update alert
			SNSConfigManager.getConfigManager().showForceUpdateDialog();
			
			needForceUpdate = true;
		}
		
		return needForceUpdate;
	}
	
    public void onDestroy() {
    	gServerHelper = null;
		SNSConfigManager.getConfigManager().onDestroy();
    }
    

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// The billing helper gets the result first, and Facebook sees it only when billing reports
    	// it was not handled.
    	if( !SNSGoogleBillingHelper.getHelper().handleActivityResult(requestCode, resultCode, data) ) {
        	SNSFacebookHelper.getHelper().onActivityResult(requestCode, resultCode, data);
        }
    }
    
}
