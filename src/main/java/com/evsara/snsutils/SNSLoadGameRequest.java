/*
 * Fetches the player's save from the server, checks it and writes it to the app-private file
 * save.dat. start() signs a "load" request and posts it, and the HTTP library then calls onSuccess
 * or onFailure on this object. onSuccess checks the response hash, then has the config manager
 * check the save data. If that check fails, the whole request runs again with a higher
 * loadBackupSaveID. Every path that ends a run, good or bad, calls SNSServerHelper.loadFinished so
 * the startup state machine moves on. A retry does not call it.
 */
package com.evsara.snsutils;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.OutputStream;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSLoadGameRequest extends AsyncHttpResponseHandler {
	String respHash = null;
	/**
	 * Sent as loadOldSave. It is 1 on the first try and goes up by one after each failed save-data
	 * check, so at most five requests are made: tries 1 to 5 restart, and the sixth failure gives
	 * up.
	 */
	private int loadBackupSaveID = 0;
	
	public SNSLoadGameRequest() {
		loadBackupSaveID = 1;
	}
	
	// 发起获取game数据请求
	public void start() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();

		// if disable download save, then return
		int disableLoadSave = mgr.getConfigInt("kDisableUploadSave");
		// Loading is gated by the same kDisableUploadSave key as uploading. Even this early return
		// reports through loadFinished, or startup would stall.
		if( disableLoadSave == 1 ) {
			// load finished 
			loadFailed();
			return;
		}
		
		String sessionKey = mgr.getConfigValue("sessionKey");
		if (sessionKey == null || sessionKey.length() == 0) {
			loadFailed();
			return;
		}

		int curID = mgr.getSaveID();	// 当前的存档ID
		// By default the local save ID is requested. When loadSave is positive, the server-given
		// saveID is used instead, falling back to the key saveId when saveID is 0.
		int loadRemote = mgr.getConfigInt("loadSave");	// 是否强制刷新用户信息
		int saveID = mgr.getConfigInt("saveID");
		if( saveID == 0 ) {
			saveID = mgr.getConfigInt("saveId");
		}
		
		if( loadRemote > 0 ) {
			curID = saveID;
		}
		
		String action = "load";
		long time = mgr.getCurrentTime();

		// With action "load", time 1234 and session "abc", the MD5 input is "load-1234-abc". That
		// digest is then passed through the native hash to form sig.
		String stringForSig = String.format("%s-%d-%s", action, time, sessionKey);
		String md5Str = MD5Util.getMD5String(stringForSig);
		String sig = SNSJNIHelper.getHelper().getHashOfString(md5Str);
		
		// the url of syncSave
		String server = mgr.getGameServerURL();
		String urlpath = server + "syncSave2.php";
		mgr.logErrorInfo("request url:" + urlpath);
		
		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("saveID", String.valueOf(curID));
		params.put("time", String.valueOf(time));
		params.put("loadOldSave", String.valueOf(loadBackupSaveID));
		params.put("sessionKey", sessionKey);
		params.put("sVer", "3");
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
			String userID = resp.optString("userID");
			if( userID.length() == 0 ) {
				mgr.logErrorInfo("invalid response of syncSave2: \n"+content);
				loadFailed();
			}
			else {
				// verify the content
				int value = resp.optInt("success");
				String saveStr = resp.optString("save");
				String respHash = resp.optString("userKey");
				int respSaveID = resp.optInt("saveID");
				
				// A save is accepted only if success is exactly 1 and the response carries a
				// non-zero saveID.
				if( value == 1 && saveStr!=null && respHash!=null && respSaveID != 0 ) {
					// The response hash is checked over the save string, a dash and the saveID,
					// for example "DATA-42". It must equal userKey after the same MD5 and native
					// hash steps.
					String stringForSig = saveStr+"-"+respSaveID;
					String md5Str = MD5Util.getMD5String(stringForSig);
					String sig = SNSJNIHelper.getHelper().getHashOfString(md5Str);
					if( !sig.equals(respHash) ) {
						mgr.logErrorInfo("invalid hash of syncSave2: \n"+content);
						loadFailed();
					}
					else {
						//========== set save ID as 0 ========
						int refreshStatus = mgr.getConfigInt("loadSave");
						// The forced-reload flag is cleared only after the hash matches, so a bad
						// response keeps remote loading forced next time.
						if( refreshStatus > 0 ) {
							mgr.setConfigInt("loadSave", 0);
						}

						//========== parse the server save data ========
						JSONObject jsonObj = mgr.parseSaveDataFromServer(saveStr);
						// Only the SAVEDATA part of the parsed server save is checked and written
						// to the file.
						saveStr = jsonObj.optString("SAVEDATA");

						
						//=========================verify the save data=========================
						if (!mgr.verifySaveDataWithHash(saveStr)) {
							mgr.logErrorInfo("invalid save data, try again:\n"+jsonObj.toString());

							// 尝试恢复旧的备份
							loadBackupSaveID++;
							if( loadBackupSaveID <= 5 ) {
								this.start();
							}
							else {
								loadFailed();
							}
							
							return;
						}

						mgr.logErrorInfo("request syncSave2 ok: \n"+content);
						
						//=========================writ to local file=========================
						if (loadBackupSaveID==1) {
							mgr.setConfigInt("kIsRecoveredSaveFile", 0);
						}
						else {
							mgr.setConfigInt("kIsRecoveredSaveFile", 1);
							int curSaveID = mgr.getSaveID();
							mgr.setConfigInt("kMinUploadSaveID", curSaveID);
						}
						
						String filename = "save.dat";
						// A write failure is only logged; loadFinished still runs below as if the
						// load had worked.
						try {
							OutputStream out = mgr.getContext().openFileOutput(filename, Context.MODE_PRIVATE);
							SNSFileUtil.writeTextToOutputStream(out, saveStr);
							out.close();
						} catch (Exception e) {
							mgr.logException(e);
						}

						SNSServerHelper.getHelper().loadFinished();
					}
				}
				else {
					mgr.logErrorInfo("invalid saveStr of syncSave2: \n"+content);
					loadFailed();
				}
			}
		}
		catch (Exception e) {
			mgr.logErrorInfo("failed to parse response of syncSave2: \n"+content);
			mgr.logException(e);
			loadFailed();
		}
	}
	
	@Override
	public void onFailure(Throwable e, String errorResponse) {
		// Response failed :(
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request syncSave2.php:"+errorResponse);
		loadFailed();
	}
	
	@Override
	public void onReceiveHeaders(Header[] headers) {
		// The value of the last Sg-Hash-Info header received is kept in the respHash field.
		for( int i=0; i<headers.length; i++) {
			Header header = headers[i];
			if ( header.getName().compareTo("Sg-Hash-Info") == 0) {
				respHash = header.getValue();
			}
		}
	}
}
