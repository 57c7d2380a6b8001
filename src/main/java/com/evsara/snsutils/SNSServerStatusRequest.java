/*
 * Sends a signed status request to the game server and, when the reply passes a hash check and
 * carries a user ID, stores it as remote configuration. start gathers device and user details,
 * signs them and posts them with this object as the response handler. onReceiveHeaders captures
 * the server's hash and onSuccess compares it with a hash of the body. Success and each handled
 * failure end in SNSServerHelper's loadFinished.
 */
package com.evsara.snsutils;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONObject;

public class SNSServerStatusRequest extends AsyncHttpResponseHandler{
	/**
	 * Set by onReceiveHeaders and read by onSuccess, so the check relies on the headers being
	 * handled before the body; it stays null if no matching header arrives.
	 */
	String respHash = null;
	
	public void start() {
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		String countryCode = configMgr.getUserCountryCode();
		String lang = SNSMiscUtil.getDeviceLanguage();
		String osver = SNSMiscUtil.getOSVersion();
		String devModel = SNSMiscUtil.getDeviceModel();
		String devBrand = SNSMiscUtil.getDeviceBrand();
		String time = String.valueOf(configMgr.getCurrentTime());
		String clientVerCode = configMgr.getPackageVersion();
		String currentUserID = configMgr.getCurrentUserID();
		String savedID = "0";
		String hmac = configMgr.getLocalMacAddress();
		//MD5(hmac + "-" + time + "-" + userID + "-" + clientVer)
		String input = String.format("%s-%s-%s-%s", hmac, time, currentUserID,clientVerCode);
		String md5input = MD5Util.getMD5String(input);
		String sig = SNSJNIHelper.getHelper().getHashOfString(md5input);
		
		String subAppID = configMgr.getSystemInfoValue("kSubAppID");
		// A missing sub-app ID is sent as "0".
		if (subAppID == null)
			subAppID = "0";
		
		String isTestUser = "0";
		if (SNSConfigManager.DEBUG_MODE)
			isTestUser = "1";
		
    	String server = configMgr.getGameServerURL();
    	String urlpath = server + "getStatus3.php";
    	configMgr.logErrorInfo("request url:" + urlpath);
    	RequestParams params = new RequestParams();
    	
    	//countryCode, lang, hmac, time, devModel, isTestUser, userID, savedID, clientVer, subID, osType, osVer, brand
    	params.put("country", countryCode);
    	params.put("lang", lang);
    	params.put("hmac", hmac);
    	params.put("time", time);
    	// Model and brand are the only values URL-encoded before being added.
    	params.put("devModel", URLEncoder.encode(devModel));
    	params.put("isTestUser", isTestUser);
    	params.put("userID", currentUserID);
    	params.put("saveID", savedID);
    	params.put("clientVer", clientVerCode);
    	params.put("subID", subAppID);
    	params.put("osType", "1");
    	params.put("osVer", osver);
    	params.put("brand", URLEncoder.encode(devBrand));
    	params.put("sig", sig);

    	configMgr.logErrorInfo(params.toString());
    	SNSHttpHelper.post(urlpath, params, this);
	}
	
	/**
	 * Reports completion exactly as the success path does, but without storing any configuration.
	 */
	private void loadFailed(){
		SNSServerHelper helper = SNSServerHelper.getHelper();
		helper.loadFinished();
	}
	
	
	@Override
	public void onSuccess(String response) {
		
		SNSConfigManager configMgr = SNSConfigManager.getConfigManager();
		  
		//check the hash info
		String textHash = MD5Util.getMD5String(response);
		String realHash = SNSJNIHelper.getHelper().getHashOfString(textHash);
		// The body's MD5 goes through the same native hash as the request signature. With no hash
		// header, respHash is null, a non-null hash never equals it, and the response is rejected.
		if (!realHash.equals(respHash)) {
			configMgr.logErrorInfo("Invalid response:" + response);
			loadFailed();
		}
		else {
			
		    //response content
			try {
				JSONObject config = new JSONObject(response);
				
				String userID = config.optString("userID");
				// optString returns an empty string rather than null for a missing key, so a
				// response without userID is rejected by its empty value.
				if (userID.length() == 0){
					configMgr.logErrorInfo("invalid response of getStatus3: \n" + response);
					loadFailed();
					return;
				}
				
				configMgr.logErrorInfo("request getStatus3 ok: \n" + response);
				configMgr.setRemoteConfigInfo(config);
			
				//notify the load finished
				SNSServerHelper helper = SNSServerHelper.getHelper();
				helper.loadFinished();
				
			}
			catch (Exception e) {
				// Catches JSON parse errors as well as anything thrown while storing the config,
				// and still reports completion.
				configMgr.logErrorInfo("failed to parse response of getStatus3: \n" + response);
				configMgr.logException(e);
				loadFailed();
			}
		}		
	}

	@Override
	public void onFailure(Throwable error, String content) {
		// Transport or HTTP errors also end in loadFinished through loadFailed.
		SNSConfigManager.getConfigManager().logErrorInfo("Failed to request getStatus.php:" + content);
		loadFailed();
	}
	
	@Override
	public void onReceiveHeaders(Header[] headers) {
		for (int i = 0; i < headers.length; ++i) {
			Header header = headers[i];
			// Header names are case-insensitive in HTTP, so any case matches; if the header
			// appears more than once, the last value wins.
			if (header.getName().equalsIgnoreCase("Sg-Hash-Info")) {
				respHash = header.getValue();
			}
		}	
	}
}
