/*
 * Uploads the current game to syncSave2.php with action "save". start() reads resources and
 * exported data from the game-data listener and packs them with a user-info JSON into one
 * length-prefixed string. It signs the request over that string and posts it with this object as
 * the response handler. The save ID is the player's experience value. Failure paths report through
 * SNSServerHelper.loadFinished. The success path records the upload ID and date for
 * SNSServerHelper's once-a-day upload check, and does not call loadFinished.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSSaveGameRequest extends AsyncHttpResponseHandler {
	String respHash = null;

	public SNSSaveGameRequest() {
	}
	
	// upload the game data to the server
	public void start() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		// if disable upload save, then return
		int disableUploadSave = mgr.getConfigInt("kDisableUploadSave");
		if( disableUploadSave == 1 ) {
			loadFailed();
			return;
		}

		String sessionKey = mgr.getConfigValue("sessionKey");
		if (sessionKey == null || sessionKey.length() == 0) {
			loadFailed();
			return;
		}

		// ====================================================================//
		SNSGameDataListener theListener = mgr.getGameDataListener();
		if( theListener == null ) {
			loadFailed();
			return;
		}
		// Experience doubles as the save ID: it is sent as saveID, stored with setSaveID and
		// checked against kMinUploadSaveID.
		int exp = theListener.getGameResource(SNSConfigManager.RESOURCE_TYPE_EXP); 
		int level = theListener.getGameResource(SNSConfigManager.RESOURCE_TYPE_LEVEL); 
		int leaf = theListener.getGameResource(SNSConfigManager.RESOURCE_TYPE_LEAF);
		int gold = theListener.getGameResource(SNSConfigManager.RESOURCE_TYPE_COIN);
		String gameData = theListener.exportToString();
		int saveTime = (int) mgr.getCurrentTime();
		int saveDate = mgr.getTodayDate();
		String uid = mgr.getCurrentUserID();

		// ================================================================= //
		String version = "3";

		// build the saveInfo:
		// save userInfo
		JSONObject savedUserInfo = new JSONObject();
		try {
			savedUserInfo.put("UID", uid);
			savedUserInfo.put("Exp", exp);
			savedUserInfo.put("Level", level);
			savedUserInfo.put("Leaf", leaf);
			savedUserInfo.put("Gold", gold);
			savedUserInfo.put("SaveTime", saveTime);
			
			JSONObject deviceInfo = mgr.getDeviceInfo();
			savedUserInfo.put("deviceInfo", deviceInfo);
		} catch (Exception e) {
		}
		
		String jsonStr = savedUserInfo.toString();
		
		// |SNSUserInfo|LEN|JSONSTR|SAVEDATA|LEN|GAMEDATA
		String saveStr = "|SNSUserInfo|"+jsonStr.length()+"|"+jsonStr+"|SAVEDATA|"+gameData.length()+"|"+gameData;

		int isUsingRecover = mgr.getConfigInt("kIsRecoveredSaveFile");
		int minSaveID = mgr.getConfigInt("kMinUploadSaveID");
		
		// After a backup was recovered, an experience below the recorded minimum is not uploaded,
		// so the recovered save is not overwritten by a lower save ID.
		if( isUsingRecover == 1 && exp < minSaveID ) {
			loadFailed();
			return;
		}
		
		// set the player's save ID
		mgr.setSaveID(exp);
		mgr.setNSDefaultInt("kLastUploadTimeKey", saveTime);

		// =========================save success =============================//
		String action = "save";
		// Unlike loading, the signature also covers the whole save string:
		// "save-<time>-<session>-<saveStr>", then MD5, then the native hash.
		String stringForSig = String.format("%s-%d-%s-%s", action, saveTime, sessionKey, saveStr);
		String md5Str = MD5Util.getMD5String(stringForSig);
		String sig = SNSJNIHelper.getHelper().getHashOfString(md5Str);

		String server = mgr.getGameServerURL();
		String urlpath = server + "syncSave2.php";
		mgr.logErrorInfo("request url:" + urlpath);
		
		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("time", String.valueOf(saveTime));
		params.put("saveID", String.valueOf(exp));
		params.put("loadOldSave", "0");
		params.put("sVer", version);
		params.put("sessionKey", sessionKey);
		params.put("saveInfo", saveStr);
		
		params.put("userZip", "0");
		params.put("osType", "1");
		params.put("sig", sig);
		
		mgr.logErrorInfo(params.toString());
		SNSHttpHelper.post(urlpath, params, this);
	}

	private void loadFailed() {
		SNSServerHelper.getHelper().loadFinished();
	}
	
	@Override 
	public void onSuccess(String content) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		try {
			JSONObject resp = new JSONObject(content);
			int value = resp.optInt("success");
			if( value == 0 ) {
				mgr.logErrorInfo("invalid response of syncSave2: \n"+content);
				loadFailed();
			}
			else {
				mgr.logErrorInfo("request syncSave2 ok: \n"+content);
				
				int saveID = resp.optInt("saveID");
				// onGameSceneLoaded in SNSServerHelper compares this saveID and date with the
				// current experience and date to decide the next upload.
				mgr.setConfigInt("kLastUploadSaveID", saveID);

				int todayDate = mgr.getTodayDate();
				mgr.setConfigInt("kLastUploadSaveDate", todayDate);
				
				int usingBackupSave = mgr.getConfigInt("kIsRecoveredSaveFile");
				if( usingBackupSave == 1 ) {
					// A successful upload clears the recovered flag, which lifts the
					// minimum-save-ID guard in start().
					mgr.setConfigInt("kIsRecoveredSaveFile", 0);
				}
			}
		}
		catch (Exception e) {
			mgr.logErrorInfo("failed to parse response of getStatus3: \n"+content);
			mgr.logException(e);
			loadFailed();
		}
	}
	
	@Override
	public void onFailure(Throwable e, String errorResponse) {
		// Response failed :(
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:"+errorResponse);
		loadFailed();
	}
	
	@Override
	public void onReceiveHeaders(Header[] headers) {
		for( int i=0; i<headers.length; i++) {
			Header header = headers[i];
			// Keeps the value of the last Sg-Hash-Info header in respHash.
			if ( header.getName().compareTo("Sg-Hash-Info") == 0) {
				respHash = header.getValue();
			}
		}
	}


}
