/*
 * Holds the shared configuration state of an Android game client. It combines a bundled JSON
 * system config read from a raw resource, a server-supplied remote config saved to a hash-prefixed
 * private file, localized strings, and a clock offset taken from server time. The one shared
 * instance comes from getConfigManager, and setContext must be called with the running Activity
 * before most other methods, because they reach resources, preferences and files through it.
 * Lookups fall back from remote config to system config. Strings fall back from downloaded
 * language data to bundled CSV strings to Android string resources. Dialogs are posted to a
 * Handler, and their button clicks are routed through a map of listeners.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SNSConfigManager {
    /**
     * When false, logException and logErrorInfo write nothing, so every diagnostic message in this
     * class is silent.
     */
    public static Boolean		DEBUG_MODE = false;

    /**
     * Resource type codes passed to the game data listener; isNoticeValid asks it for
     * RESOURCE_TYPE_LEVEL to compare against a notice's minimum level.
     */
    public final static int		RESOURCE_TYPE_COIN	= 1;
    public final static int		RESOURCE_TYPE_LEAF	= 2;
    public final static int		RESOURCE_TYPE_GEM	= 2;
    public final static int		RESOURCE_TYPE_EXP	= 3;
    public final static int		RESOURCE_TYPE_LEVEL	= 4;

    public final static int		FEATURE_AD_VISIBLE	= 1;
    public final static int		FEATURE_FLURRY		= 2;
    public final static int		FEATURE_TINYMOBI	= 3;
    public final static int		FEATURE_TAPJOY		= 4;
    public final static int		FEATURE_CHARTBOOST	= 5;
    public final static int		FEATURE_PLAYHAVEN	= 6;

    /**
     * Shared instance created lazily by getConfigManager and cleared by onDestroy.
     */
    private static SNSConfigManager gManager = null;
    /**
     * Static cache of the parsed digest CSV, so checkConfigFileDigest reads that resource only
     * once per process.
     */
    private static JSONObject configFileHash = null;

    /**
     * System config parsed from the snssystemconfig raw resource, with the entries of the per-app
     * "<last package segment>Config" object joined in.
     */
    private JSONObject config = null;
    private Activity context = null;
    private List <Activity> activities =new ArrayList<Activity>();
    /**
     * Server-supplied settings plus the clock fields; stays null until loadConfigInfo runs, and
     * then it is always an object.
     */
    private JSONObject remoteConfig = null;
    /**
     * Together with the next two fields, this defines getCurrentTime: timeDelay is server minus
     * device seconds, and the other two pin a device wall-clock second to an uptime second.
     */
    private long timeDelay = 0;
    private long baseTimestamp = 0;
    private long baseTimeSinceBoot = 0;
    /**
     * First known time, in seconds; it is set only once, while still 0, and saved as "insTime".
     */
    private long installTime = 0;
    /**
     * Stays "0" until a remote or saved config supplies a userID; it names the per-user save file.
     */
    private String currentUserID = "0";

    private SNSGameDataListener gameDataListener = null;
    /**
     * Downloaded strings for the device language; localLangInfo holds the bundled strings,
     * flattened to ID to text.
     */
    private JSONObject langInfo = null;
    private JSONObject localLangInfo = null;
    
    /**
     * Maps each shown dialog to its listener, so the shared click callbacks can find which
     * listener to call.
     */
    private HashMap <AlertDialog, SNSDialogListener> dialogListeners = null;
    private Handler dialogHandler = null;
    
    // singleton class, use static method to get instance
    public SNSConfigManager() {
	// remoteConfig is still null here, so this only bases the clock on device time with timeDelay
	// 0 and stores nothing. Handler() binds to the looper of the constructing thread, so the first
	// getConfigManager call has to come from a thread with a Looper, normally the UI thread.
	setCurrentTime(0);
	initDialogHandler();
    }

    public static SNSConfigManager getConfigManager() {
	// Each call after onDestroy builds a fresh instance, which needs setContext again.
	if (gManager == null) {
	    gManager = new SNSConfigManager();
	}
	return gManager;
    }

    /**
     * Order matters: the context must be set first, because every loader resolves resources
     * through it, and loadSystemInfo runs before loadConfigInfo.
     */
    public void setContext(Activity ctx) {
	context = ctx;
	
	loadDefaultLanguageInfo();
	
	// Replaces the default uncaught exception handler for every thread in the process.
	Thread.setDefaultUncaughtExceptionHandler(new SNSExceptionHandler(ctx));
	
	loadSystemInfo();
	loadConfigInfo();
    }

    public Activity getContext() {
	return context;
    }

    /**
     * Returns 0 when no context is set or when getIdentifier finds no resource with that name and
     * type.
     */
    public int getResourceID(String name, String type) {
	int id = 0;
	if (context != null) {
	    id = context.getResources().getIdentifier(name, type, context.getPackageName());
	}
	return id;
    }

    public String getResourceString(String name, String defValue) {
	String result;
	int id = getResourceID(name, "string");
	if (id != 0) {
	    result = context.getResources().getString(id);
	} else {
	    result = defValue;
	}
	return result;
    }

    /**
     * Reads the raw JSON, then derives the per-app key from the package name. For example, a
     * package "a.b.farm" splits on dots into three parts and gives the key "farmConfig". When that
     * object exists, it is joined into config through SNSMiscUtil.joinJSONObjects.
     */
    private void loadSystemInfo() {
	int resID = getResourceID("snssystemconfig", "raw");
	InputStream in = context.getResources().openRawResource(resID);
	String text = SNSFileUtil.readTextFromInputStream(in);
	try {
	    if (text != null) {
		config = new JSONObject(text);

		String pid = getPackageID();
		logErrorInfo("loadSystemInfo: pid=" + pid);
		// The dot has to be escaped because split takes a regular expression.
		String[] parts = pid.split("\\.");
		logErrorInfo("loadSystemInfo: parts.length=" + parts.length);
		String appConfigKey = parts[parts.length - 1] + "Config";
		logErrorInfo("loadSystemInfo: appConfigKey=" + appConfigKey);
		JSONObject obj = config.optJSONObject(appConfigKey);
		if (obj != null) {
		    SNSMiscUtil.joinJSONObjects(config, obj);
		    logErrorInfo("config:" + obj.toString());
		}
	    }
	    in.close();
	} catch (Exception e) {
	    logException(e);
	}
    }

    /**
     * Returns null only when the system config was never loaded; a missing key gives optString's
     * empty string.
     */
    public String getSystemInfoValue(String key) {
	String res = null;
	if (config == null) {
	    logErrorInfo("empty systemInfo");
	} else {
	    res = config.optString(key);
	    if ((res == null || res.length() == 0) && key.equals("kFlurryAppIdKeyAndroid")) {
		logErrorInfo("kFlurryAppIdKeyAndroid not found:" + config.toString());
	    }
	}
	return res;
    }

    public int getSystemInfoInt(String key) {
	int val = 0;
	if (config != null) {
	    val = config.optInt(key);
	}
	return val;
    }

    /**
     * A remote value wins only when it is longer than three characters. For example, a remote
     * "abc" is ignored and the system config value for the same key is returned.
     */
    public String getConfigValue(String key) {
	String ret;
	if (remoteConfig != null) {
	    ret = remoteConfig.optString(key);
	    if (ret != null && ret.length() > 3) {
		return ret;
	    }
	}
	ret = getSystemInfoValue(key);
	return ret;
    }

    /**
     * Unlike getConfigValue, this checks for the key's presence, so a remote 0 overrides a nonzero
     * system value.
     */
    public int getConfigInt(String key) {
	if (remoteConfig != null && remoteConfig.has(key)) {
	    return remoteConfig.optInt(key);
	} else {
	    return(getSystemInfoInt(key));	
	}
    }

    /**
     * Changes only the in-memory remote config, so saveConfigInfo must follow for the change to
     * persist. The call is ignored before loadConfigInfo has created remoteConfig.
     */
    public void setConfigValue(String key, Object val) {
	if (remoteConfig != null) {
	    try {
		remoteConfig.put(key, val);
	    } catch (Exception e) {
		logException(e);
	    }
	}
    }

    public void setConfigInt(String key, int val) {
	if (remoteConfig != null) {
	    try {
		remoteConfig.put(key, val);
	    } catch (Exception e) {
		logException(e);
	    }
	}
    }

    public String getSessionKey() {
	return getConfigValue("sessionKey");
    }

    /**
     * All of these preference helpers share the private "SNSGame" file. A null key returns null
     * here and 0 from the int variant.
     */
    public String getNSDefaultValue(String key) {
	String val = null;
	if (key != null) {
	    SharedPreferences sharedPref = context.getSharedPreferences("SNSGame", Context.MODE_PRIVATE);
	    val = sharedPref.getString(key, null);
	}
	return val;
    }

    public int getNSDefaultInt(String key) {
	int val = 0;
	if (key != null) {
	    SharedPreferences sharedPref = context.getSharedPreferences("SNSGame", Context.MODE_PRIVATE);
	    val = sharedPref.getInt(key, 0);
	}
	return val;
    }

    public void setNSDefaultValue(String key, String val) {
	if (key != null) {
	    SharedPreferences sharedPref = context.getSharedPreferences("SNSGame", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    // Passing null deletes the key, so a later getNSDefaultValue returns null.
	    if (val == null) {
		editor.remove(key);
	    } else {
		editor.putString(key, val);
	    }
	    // commit writes synchronously, so the value is on disk when this returns.
	    editor.commit();
	}
    }

    public void setNSDefaultInt(String key, int val) {
	if (key != null) {
	    SharedPreferences sharedPref = context.getSharedPreferences("SNSGame", Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPref.edit();
	    editor.putInt(key, val);
	    editor.commit();
	}
    }

    public String getPackageVersion() {
	String version = null;

	if (context == null)
	    return version;

	try {
	    version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	} catch (Exception e) {
	    logException(e);
	}
	return version;
    }

    public String getPackageID() {
	if (context == null)
	    return null;

	return context.getPackageName();
    }

    /**
     * Prefers the SIM country, upper-cased. Any exception while querying it is swallowed, and an
     * empty or null result falls back to the device locale country.
     */
    public String getUserCountryCode() {
	String country = null;
	try {
	    TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

	    country = tm.getSimCountryIso().toUpperCase(Locale.US);
	    logErrorInfo("getUserCountryCode ok from TelephonyManager:" + country);
	} catch (Exception e) {
	}

	if (country == null || country.length() == 0) {
	    country = SNSMiscUtil.getDeviceCountry();
	}
	return country;
    }

    /**
     * Tries three sources in order: the remote "origCountry", the system "kUseSingleCountry", and
     * the user country. The user country is stored back as origCountry, so later calls keep
     * returning it even if the SIM changes, once the config is saved. remoteConfig must already
     * exist.
     */
    public String getOriginalCountryCode() {
	String country = remoteConfig.optString("origCountry");
	if (country.length() == 0) {
	    country = getSystemInfoValue("kUseSingleCountry");
	}
	if (country == null || country.length() == 0) {
	    country = getUserCountryCode().toUpperCase(Locale.US);
	    setConfigValue("origCountry", country);
	}
	return country;
    }

    /**
     * An exception part way through returns whatever fields were filled before it.
     */
    public JSONObject getDeviceInfo() {
	JSONObject device = new JSONObject();
	try {
	    device.put("model", SNSMiscUtil.getDeviceModel());
	    device.put("brand", SNSMiscUtil.getDeviceBrand());
	    device.put("osVer", SNSMiscUtil.getOSVersion());

	    device.put("country", SNSMiscUtil.getDeviceCountry());
	    device.put("lang", SNSMiscUtil.getDeviceLanguage());
	    device.put("hmac", getLocalMacAddress());

	    device.put("type", "android");
	    device.put("clientVer", getPackageVersion());
	} catch (Exception e) {
	}
	return device;
    }

    public String getCurrentUserID() {
	return currentUserID;
    }

    /**
     * Both loggers use the package ID as the log tag.
     */
    public void logException(Exception e) {
	if (DEBUG_MODE) {
	    Log.e(getPackageID(), "Got Exception", e);
	}
    }

    public void logErrorInfo(String mesg) {
	if (DEBUG_MODE) {
	    Log.d(getPackageID(), mesg);
	}
    }

    /**
     * Strips colons and lower-cases, so "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". Returns an
     * empty string when the lookup fails.
     */
    public String getLocalMacAddress() {
	String addressFormatted = "";
	try {
	    WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    if (wifiMan == null) {
		logErrorInfo("failed to get wifiManager.");

	    } else {
		WifiInfo wifiInfo = wifiMan.getConnectionInfo();
		String address = wifiInfo.getMacAddress();
		address = address.replace(":", "");
		addressFormatted = address.toLowerCase(Locale.US);
	    }
	} catch (Exception e) {
	    logException(e);
	}
	return addressFormatted;
    }

    /**
     * Joins the server dictionary into remoteConfig, then lifts any "adInfo" entries to the top
     * level and drops the nested copy. A "serverTime" above 1000000 rebases the clock. userID is
     * overwritten with optString, which gives "" when the key is absent. The result is persisted.
     */
    public void setRemoteConfigInfo(JSONObject dict) {
	try {
	    SNSMiscUtil.joinJSONObjects(remoteConfig, dict);
	    JSONObject adInfo = dict.optJSONObject("adInfo");
	    if (adInfo != null) {
		SNSMiscUtil.joinJSONObjects(remoteConfig, adInfo);
		remoteConfig.remove("adInfo");
	    }
	    long serverTime = dict.optLong("serverTime");
	    if (serverTime > 1000000) {
		setCurrentTime(serverTime);
	    }
	    currentUserID = dict.optString("userID");
	    saveConfigInfo();
	} catch (Exception e) {
	    logException(e);
	}
    }

    /**
     * Writes "config.dat" as "|1|" plus the 32-character hash, then "|" and the JSON, in the
     * layout addHashToSaveData builds, so that loadConfigInfo can check it.
     */
    public void saveConfigInfo() {
	String text = remoteConfig.toString();
	text = addHashToSaveData(text);
	try {
	    FileOutputStream fos = context.openFileOutput("config.dat", Context.MODE_PRIVATE);
	    SNSFileUtil.writeTextToOutputStream(fos, text);
	    fos.close();
	} catch (Exception e) {
	    logException(e);
	}
    }

    /**
     * The saved file is used only when it reads, passes the hash check and parses as JSON;
     * otherwise remoteConfig ends up an empty object. Exceptions are logged, not thrown.
     */
    public void loadConfigInfo() {
	String fileName;
	boolean isValid;
	String text;
	long time;

	fileName = "config.dat";
	if (isUserFileExists(fileName)) {
	    try {
		FileInputStream fis = context.openFileInput(fileName);
		text = SNSFileUtil.readTextFromInputStream(fis);
		fis.close();
		isValid = true;
		if (text == null) {
		    isValid = false;
		}
		if (isValid) {
		    if (verifySaveDataWithHash(text)) {
			text = stripHashFromSaveData(text);
		    } else {
			isValid = false;
		    }
		}
		JSONObject obj = null;
		if (isValid) {
		    obj = new JSONObject(text);
		    if (obj == null || obj.optString("userID") == null) {
			isValid = false;
		    }
		}
		if (isValid) {
		    remoteConfig = obj;
		    timeDelay = remoteConfig.optLong("timeDelay");
		    baseTimeSinceBoot = remoteConfig.optLong("bootTime");
		    baseTimestamp = remoteConfig.optLong("baseTime");
		    // A stored bootTime later than the current uptime means the device rebooted since the
		    // save, so the uptime anchor is meaningless. The clock is then rebased on device time,
		    // which also resets timeDelay to 0. For example, a saved bootTime of 5000 with an
		    // uptime now of 300 seconds triggers the reset.
		    if (baseTimeSinceBoot <= 0 || baseTimestamp <= 1000000 || 
			baseTimeSinceBoot > SystemClock.elapsedRealtime() / 1000) {
			setCurrentTime(0);
		    }
		    time = remoteConfig.optLong("insTime");
		    if (time > 0) {
			installTime = time;
		    }
		    logErrorInfo("loadConfigInfo: currentTime:" + SNSMiscUtil.convertTimestampToString(getCurrentTime(), "yyyy-MM-dd HH:mm:ss"));
		    currentUserID = remoteConfig.optString("userID");
		} 
	    } catch (Exception e) {
		logException(e);
	    }
	}
	// Guarantees callers a non-null remoteConfig after setContext, even with no file or a corrupt
	// one.
	if (remoteConfig == null) {
	    remoteConfig = new JSONObject();
	}
    }

    /**
     * Seconds elapsed since the anchor are added to the anchored wall time and then shifted by the
     * server offset. For example, with a baseTimestamp of 20000000, a baseTimeSinceBoot of 100, an
     * uptime of 160 seconds and a timeDelay of 100, the result is 20000160.
     */
    public long getCurrentTime() {
	long time = SystemClock.elapsedRealtime() / 1000 - baseTimeSinceBoot + baseTimestamp;
	return(timeDelay + time);	
    }

    /**
     * Re-anchors the clock at the current device time and uptime. timeDelay then becomes the given
     * server time minus device time: a server time of 20000100 at a device time of 20000000 gives
     * 100. Any value below 10000000 means "no server time" and gives a delay of 0. When
     * remoteConfig exists, the new values are written into it but not saved.
     */
    public void setCurrentTime(long time) {
	if (installTime == 0 && time > 0) {
	    installTime = time;
	}
	baseTimestamp = new Date().getTime() / 1000;
	if (time < 10000000) {
	    time = baseTimestamp;
	}
	baseTimeSinceBoot = SystemClock.elapsedRealtime() / 1000;
	timeDelay = time - baseTimestamp;
	if (remoteConfig != null) {
	    try {
		remoteConfig.put("timeDelay", timeDelay);
		remoteConfig.put("baseTime", baseTimestamp);
		remoteConfig.put("bootTime", baseTimeSinceBoot);
		remoteConfig.put("insTime", installTime);
	    } catch (Exception e) {
		logException(e);
	    }
	}
	logErrorInfo("setCurrentTime: currentTime:" + SNSMiscUtil.convertTimestampToString(getCurrentTime(), "yyyy-MM-dd HH:mm:ss"));
    }

    /**
     * Returns the values of "kRemoteConfigFileDict" in the order of its names, or null when the
     * entry is absent.
     */
    public JSONArray getRemoteConfigFileNames() {
	JSONObject names = config.optJSONObject("kRemoteConfigFileDict");
	JSONArray array = null;

	if (names != null) {
	    try {
		array = names.toJSONArray(names.names());
	    } catch (Exception e) {
		logException(e);
	    }
	}
	return array;
    }

    // 2 for portrait, 1 otherwise
    public int getGameOrientation() {
	// Lower-casing makes "Portrait" and "PORTRAIT" match too.
	String direction = getSystemInfoValue("kGameOrientation");
	if (direction != null && direction.toLowerCase(Locale.US).compareTo("portrait") == 0) {
	    return 2;
	}
	return 1;
    }

    /**
     * Picks the China or global key by original country. If the "kUseBackupServer" preference is 1
     * and config has the "<key>Backup" entry, that entry is used instead. For example, CN with the
     * flag set reads "kGameServerChinaBackup" when it is present.
     */
    public String getGameServerName() {
	String serverName = "kGameServerGlobal";
	if (getOriginalCountryCode().compareTo("CN") == 0) {
	    serverName = "kGameServerChina";
	}
	if (getNSDefaultInt("kUseBackupServer") == 1) {
	    String tempName = serverName.concat("Backup");
	    if (config.has(tempName)) {
		serverName = tempName;
	    }
	}
	return config.optString(serverName);
    }

    /**
     * Same selection as getGameServerName, over the image server keys.
     */
    public String getImageServerName() {
	String serverName = "kImageServerGlobal";
	if (getOriginalCountryCode().compareTo("CN") == 0) {
	    serverName = "kImageServerChina";
	}
	if (getNSDefaultInt("kUseBackupServer") == 1) {
	    String tempName = serverName.concat("Backup");
	    if (config.has(tempName)) {
		serverName = tempName;
	    }
	}
	return config.optString(serverName);
    }

    /**
     * A remote link shorter than five characters is replaced by the Play Store details page for
     * this package.
     */
    public String getDownloadLink() {
	String httpPrefix = remoteConfig.optString("kAndroidDownloadLink");

	if (httpPrefix == null || httpPrefix.length() < 5) {
	    httpPrefix = "https://play.google.com/store/apps/details?id=" + getPackageID();
	}
	return httpPrefix;
    }

    public String getAppRateLink() {
	String httpPrefix = getDownloadLink();
	return httpPrefix;
    }

    public String getGameServerURL() {
	String httpPrefix = "https://";
	return httpPrefix + getGameServerName() + "/api/";
    }

    public String getDocumentRootPath() {
	return context.getFilesDir().getAbsolutePath();
    }

    public String getConfigPath() {
	return context.getDir("Conf", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public String getItemImagePath() {
	return context.getDir("Items", Context.MODE_PRIVATE).getAbsolutePath();
    }

    /**
     * The Notice folder under the cache directory is created on first use.
     */
    public String getNoticeImagePath() {
	File path = new File(context.getCacheDir(), "Notice");
	if (!path.exists()) {
	    path.mkdir();
	}
	return path.getAbsolutePath();
    }

    /**
     * For example, notice 12, version 3 and country "US" give "<cache>/Notice/12-3-US.png"; with a
     * null country the name is "12-3.png".
     */
    public String getNoticeImageFile(int noticeID, int ver, String country) {
	String result = getNoticeImagePath() + "/" + noticeID + "-" + ver;
	if (country != null) {
	    result += "-" + country;
	}
	result += ".png";
	return result;
    }

    public boolean isRemoteFileUpdated(String file, int ver) {
	String path = getItemImagePath();
	File fp = new File(path, file);
	if (fp.exists()) {
	    int savedVer = getNSDefaultInt("remoteFile-" + file);
	    if (savedVer == ver) {
		return true;
	    }
	}
	return false;
    }

    public boolean isUserFileExists(String fileName) {
	File f = new File(context.getFilesDir(), fileName);
	boolean res = f.exists();
	return res;
    }

    /**
     * Loads "lang.<device language>" from the files directory, the same name setLanguageInfo
     * writes. It only runs while nothing is loaded yet.
     */
    private void loadLanguageInfo() {
	if (langInfo == null) {
	    String fileName = "lang." + SNSMiscUtil.getDeviceLanguage();
	    if (isUserFileExists(fileName)) {
		try {
		    FileInputStream fis = context.openFileInput(fileName);
		    String text = SNSFileUtil.readTextFromInputStream(fis);
		    fis.close();
		    if (text != null) {
			langInfo = new JSONObject(text);
		    }
		} catch (Exception e) {
		    logException(e);
		}
	    }
	}
    }

    /**
     * Parses the bundled semicolon-separated CSV into rows, then keeps one text per row under its
     * "ID" column. It tries the full device language first, then its first two characters, then
     * "en". For example, a device language "zh-TW" tries "zh-TW", then "zh", then "en". If parsing
     * fails, the result is an empty object, so the work is not repeated.
     */
    private void loadDefaultLanguageInfo() {
	if (localLangInfo == null && context != null) {
	    int resID= getResourceID("snslocalize","raw");
	    InputStream in = context.getResources().openRawResource(resID);
	    try {
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		localLangInfo = CSVReader.readCSVFileIntoDictionary(reader, ';');
		reader.close();
		in.close();
	    } catch (Exception e) { }
	    
	    if (localLangInfo != null) {
		JSONObject langData = new JSONObject();
		Iterator<String> keys = localLangInfo.keys();
		String deviceLang = SNSMiscUtil.getDeviceLanguage();
		String shortLang = deviceLang.substring(0, 2);

		while (keys.hasNext()) {
		    String key = keys.next();
		    JSONObject rec = localLangInfo.optJSONObject(key);
		    String res = rec.optString(deviceLang);
		    if (res.length() == 0) {
			res = rec.optString(shortLang);
		    }
		    if (res.length() == 0) {
			res = rec.optString("en");
		    }
		    try {
			langData.put(rec.optString("ID"), res);
		    } catch (Exception e) { }
		}
		localLangInfo = langData;
	    } else {
		localLangInfo = new JSONObject();
	    }
	}
    }
    
    /**
     * Replaces the in-memory strings and writes them to the file that loadLanguageInfo reads on
     * later launches.
     */
    public void setLanguageInfo(JSONObject info) {
	langInfo = info;
	String fileName = "lang." + SNSMiscUtil.getDeviceLanguage();
	try {
	    FileOutputStream f = context.openFileOutput(fileName, Context.MODE_PRIVATE);
	    SNSFileUtil.writeTextToOutputStream(f, info.toString());
	    f.close();
	} catch (Exception e) {
	    logException(e);
	}
    }

    /**
     * Looks in downloaded strings, then bundled strings, then an Android string resource named by
     * the key. When all three are empty, it returns defVal, or the key itself if defVal is null.
     */
    public String getLocalizedString(String key, String defVal) {
	String langText = null;

	if (langInfo == null) {
	    loadLanguageInfo();
	}
	if (defVal == null) {
	    defVal = key;
	}
	if (langInfo != null)
	    langText = langInfo.optString(key);
	if ((langText == null || langText.length() == 0) && localLangInfo != null) {
	    langText = localLangInfo.optString(key);
	}
	if (langText == null || langText.length() == 0) {
	    int id = getResourceID(key, "string");
	    if ( id > 0) {
		langText = context.getResources().getString(id);
	    }
	}
	if (langText == null || langText.length() == 0) {
	    return defVal;
	}
	return langText;
    }

    /**
     * Returns true only when the file has a row in the digest CSV and the MD5 of the raw resource,
     * passed through the native hash helper, equals that row's "Hash" column. A missing row or
     * unreadable text gives false.
     */
    public boolean checkConfigFileDigest(String file) {
	if (configFileHash == null) {
	    int resID= getResourceID("digest","raw");
	    InputStream in = context.getResources().openRawResource(resID);

	    try {
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		configFileHash = CSVReader.readCSVFileIntoDictionary(reader, ';');	
		reader.close();
		in.close();
	    } catch (Exception e) { }
	}
	if (configFileHash != null) {
	    JSONObject hashInfo = configFileHash.optJSONObject(file);
	    if (hashInfo != null) {
		String hashCode = hashInfo.optString("Hash");
		if (hashCode != null) {
		    int resID = getResourceID(file, "raw");
		    InputStream in = context.getResources().openRawResource(resID);
		    String text = SNSFileUtil.readTextFromInputStream(in);
		    try {
			in.close();
		    } catch (Exception e) { }
		    if (text != null) {
			String fileHash = MD5Util.getMD5String(text);
			fileHash = SNSJNIHelper.getHelper().getHashOfString(fileHash);
			if (fileHash.compareTo(hashCode) != 0) {
			    logErrorInfo("invalid hash of" + file + 
					 "\ncorrect:" + fileHash + "\nsave:" + hashCode);
			} else {
			    return true;
			}
		    } 
		}
	    }
	}

	return false;
    }

    /**
     * Expects config to hold a "protectedFiles" array. It checks every entry instead of stopping
     * at the first mismatch, so each bad file gets logged.
     */
    public boolean verifyAllConfigFiles() {
	JSONArray fileList = config.optJSONArray("protectedFiles");
	boolean res = true;
	for (int i = 0; i < fileList.length(); i ++) {
	    if (!checkConfigFileDigest(fileList.optString(i))) {
		res =  false;
	    }
	}
	return res;
    }

    /**
     * Any positive "hackTime", remote or system, makes the network required.
     */
    public boolean isNetworkRequired() {
	int hack = getConfigInt("hackTime");
	if (hack > 0) {
	    return true;
	}
	return false;
    }

    public boolean checkFeature(int type) {
	return false;
    }

    public boolean isAdVisible() {
	return true;
    }

    /**
     * Formats the adjusted current time as yyMMdd and parses it as a number, so a leading zero is
     * dropped.
     */
    public int getTodayDate() {
	String str = SNSMiscUtil.convertTimestampToString(getCurrentTime(), "yyMMdd");
	int date = Integer.valueOf(str);
	return date;
    }

    public void runCommand(String cmd) {
	if (cmd.length() > 7 && (cmd.substring(0, 7).equalsIgnoreCase("http://")
				 || cmd.substring(0, 7).equalsIgnoreCase("https:/"))) {
	    openURLByBrowser(cmd);
	}
    }

    public void showInGameLoadingView() {
    }

    public void hideInGameLoadingView() {
    }

    public String parseMultiLangStrForCurrentLang(String text) {
	return text;
    }

    public int getSaveID() {
	int saveID = getNSDefaultInt("saveID");
	return saveID;
    }

    public void setSaveID(int saveID) {
	setNSDefaultInt("saveID", saveID);
    }

    /**
     * One save file per user ID in the files directory, for example "<files>/0.save" before any
     * user ID arrives.
     */
    public String getUserSaveFile() {
	String res = getDocumentRootPath() + "/" + currentUserID + ".save";
	return res;
    }

    /**
     * MD5 of the text, transformed by the native helper; the save format assumes the result is 32
     * characters long.
     */
    public String getHashOfSaveData(String text) {
	String hash = MD5Util.getMD5String(text);
	hash = SNSJNIHelper.getHelper().getHashOfString(hash);
	return hash;
    }

    /**
     * Removes the prefix only when "|" sits at positions 0, 2 and 35, which matches the
     * "|1|"+32-character-hash+"|" layout. Any other text is returned unchanged.
     */
    public String stripHashFromSaveData(String text) {
	if (text.length() > 36 && text.charAt(0) == '|'
	    &&  text.charAt(2) == '|' &&  text.charAt(35) == '|') {
	    text = text.substring(36);
	}
	return text;
    }

    /**
     * For example, the text "{}" becomes "|1|<32-char hash>|{}", so the payload starts at index
     * 36.
     */
    public String addHashToSaveData(String text) {
	String hash = getHashOfSaveData(text);
	text = "|1|" + hash + "|" + text;
	return text;
    }
    
    /**
     * Recomputes the hash over the payload and compares it with characters 3 to 34. Text of 36
     * characters or fewer always fails.
     */
    public boolean verifySaveDataWithHash(String text) {
	boolean res = false;
	if (text.length() > 36) {
	    String strippedText = stripHashFromSaveData(text);
	    String hash = getHashOfSaveData(strippedText);
	    if (hash.equals(text.substring(3, 35))) {
		res = true;
	    }
	}
	return res;
    }

    /**
     * Returns null when the hash check fails, otherwise the payload without its prefix.
     */
    public String readHashedSaveData(String file) {
	String text = SNSFileUtil.readTextFromFile(file);

	if (!verifySaveDataWithHash(text)) {
	    return null;
	}
	text = stripHashFromSaveData(text);
	return text;
    }

    /**
     * Reads repeated "|key|length|value" records, where the length counts the value's characters.
     * For example, "|a|3|xyz|b|1|q" gives {a:"xyz", b:"q"}. Parsing stops at the first record that
     * is not led by "|", or that has no closing delimiter, or whose value runs past the end;
     * earlier pairs are kept.
     */
    public JSONObject parseSaveDataFromServer(String saveData) {
	JSONObject obj = new JSONObject();
	int saveLen = saveData.length();
	int lastPos = 0;
	while (lastPos < saveLen && saveData.charAt(lastPos) == '|') {
	    int i;
	    String key, val;
	    int len;
	    
	    lastPos ++;
	    i = lastPos;
	    while (i < saveLen && saveData.charAt(i) != '|') { i ++; }
	    if (i >= saveLen) {
		break;
	    }
	    key = saveData.substring(lastPos, i);
	    i ++;
	    lastPos = i;
	    while (i < saveLen && saveData.charAt(i) != '|') { i ++; }
	    if (i >= saveLen) {
		break;
	    }
	    // A non-numeric length throws NumberFormatException to the caller.
	    len = Integer.valueOf(saveData.substring(lastPos, i));
	    i ++;
	    if (i + len > saveLen) {
		break;
	    }
	    lastPos = i;
	    val = saveData.substring(lastPos, lastPos + len);

	    try {
		obj.put(key, val);
	    } catch (Exception e) {
		logException(e);
	    }

	    lastPos += len;
	}

	return obj;
    }

    /**
     * Returns 0 when the notice can show, otherwise the first failing check: 1 null record, 2 os
     * not 1, 3 outside its start and end time, 4 this version already seen, 5 already seen today,
     * 6 level too low, 7 country not targeted.
     */
    public int isNoticeValid(JSONObject rec) {
	if (rec == null) {
	    return 1;
	}
	int os = rec.optInt("os");
	if (os != 1) {
	    return 2;
	}
	long currentTime = getCurrentTime();
	long startTime = rec.optLong("startTime");
	long endTime =  rec.optLong("endTime");
	if (startTime > currentTime || endTime < currentTime) {
	    return 3;
	}
	int noticeID = rec.optInt("id");
	int noticeVer = rec.optInt("noticeVer");
	String key = "noticeVer-" + noticeID;
	int oldVer = getNSDefaultInt(key);
	int autoUpdate = rec.optInt("auto_update"); 
	// With auto_update 0, a notice shows once per noticeVer. Otherwise the stored value is a
	// yyMMdd date, so the notice shows at most once per day.
	if (autoUpdate == 0) {
	    if (oldVer == noticeVer) {
		return 4;
	    }
	} else {
	    if (oldVer == getTodayDate()) {
		return 5;
	    }
	}
	int targetLevel = rec.optInt("level");
	int currentLevel = 0;
	if (gameDataListener != null) {
	    // Without a listener the level counts as 0, so any notice with a positive level is
	    // rejected.
	    currentLevel = gameDataListener.getGameResource(RESOURCE_TYPE_LEVEL);
	}
	if (targetLevel > currentLevel) {
	    return 6;
	}
	int type = rec.optInt("type");
	// Only types 3, 4 and 5 are limited by country.
	if (type == 3 || type == 4 || type == 5) {
	    String countryCode = getNoticeCountryCode(rec.optString("country"));
	    if (countryCode == null) {
		return 7;
	    }
	}
	return 0;
    }

    /**
     * Returns the device country if it is in the comma list, "GENERAL" if only that is listed, and
     * otherwise null. For example, "US,GENERAL" gives "US" on a US device and "GENERAL" on a
     * French one, while "DE" gives null on a French one.
     */
    public String getNoticeCountryCode(String countryList) {
	String country = null;
	if (countryList == null) {
	    return country;
	}
	boolean isGeneral = false;
	boolean hasCountry = false;
	country = SNSMiscUtil.getDeviceCountry();
	String[] array = countryList.split(",");
	if (array != null) {
	    for (int i = 0; i < array.length; i ++) {
		String ch = array[i];
		if (ch.equals(country)) {
		    hasCountry = true;
		} else if (ch.equals("GENERAL")) {
		    isGeneral = true;
		}
	    }
	    if (!hasCountry) {
		if (isGeneral) {
		    country = "GENERAL";
		} else {
		    country = null;
		}
	    }
	} else {
	    if (!country.equals(countryList)) {
		if (countryList.equals("GENERAL")) {
		    country = "GENERAL";
		} else {
		    country = null;
		}
	    }
	}
	return country;
    }

    /**
     * Only the first button, "Rate It!", opens the store page.
     */
    public void showRatingHint() {
	String str1 = getLocalizedString("rate_hint_title","Rating Hint");
	String str2 = getLocalizedString("rate_hint_content","Greetings, if you enjoy this game, please rate it!");
	String[] buttonText = { getLocalizedString("rate_now","Rate It!"),
				getLocalizedString("no_thanks","No, Thanks") };
	SNSDialogListener handle = new SNSDialogListener() {
		public void onButtonClick(int index) {
		    if (index == 0) {
			openDownloadLink();
		    }
		}
	    };
	showAlertDialog(str1, str2, buttonText, handle);
    }

    /**
     * Runs only with a game data listener set. It first handles a one-time developer prize, then
     * counts launches for the rating hint. On every launch except the eighth, it shows at most one
     * of a new-version popup or the first valid type-3 notice.
     */
    public void showInGameNotice() {
	if (gameDataListener != null) {
	    JSONObject rec = remoteConfig.optJSONObject("gmPrize");
	    if (rec != null) {
		int thisCoin = rec.optInt("coin");
		int thisLeaf = rec.optInt("leaf");
		int thisExp = rec.optInt("exp");
		String msg = rec.optString("hint");
		String items = rec.optString("items");
		// The prize dialog needs a hint longer than five characters and some reward. The prize is
		// removed and saved either way, so it is never offered twice.
		if (msg != null && msg.length() > 5 && 
		    (thisCoin > 0 || thisLeaf > 0 || thisExp > 0 || items.length() > 0)) {
		    String str1 = getLocalizedString("bonus_from_developer","You Receive A Bonus");
		    String[] buttonText = { getLocalizedString("ok","OK")};
		    SNSDialogListener handle = new SNSPrizeDialogHandler(thisCoin, thisLeaf, thisExp, null, items);
		    showAlertDialog(str1, msg, buttonText, handle);
		}
		remoteConfig.remove("gmPrize");
		saveConfigInfo();
	    }
	    
	    // "rateTimes" counts launches up to 10; the rating hint appears when the stored count is
	    // 8.
	    int times = getNSDefaultInt("rateTimes");
	    if (times == 8) {
		logErrorInfo("show rate hint:" + times);	
		showRatingHint();
	    } 
	    if (times <10) {
		setNSDefaultInt("rateTimes", times + 1);
	    }
	    if (times != 8) {
		boolean showPopup = false;
		String rVer = getConfigValue("kAndroidOnlineVersion");
		String cVer = getPackageVersion();
		String sVer = getNSDefaultValue("kLatestVer");
		// The popup shows when the online version is newer than the installed one and newer than
		// the last announced one. Recording it in "kLatestVer" announces each version only once.
		if (rVer != null && SNSMiscUtil.compareVersions(rVer, cVer) > 0) {
		    if (sVer == null || SNSMiscUtil.compareVersions(sVer, rVer) < 0) {
			showPopup = true;
			setNSDefaultValue("kLatestVer", rVer);
		    }
		}
		if (showPopup) {
		    String str1 = getLocalizedString("new_version_available","New Version Available");
		    String str2 = getLocalizedString("new_version_hint","Please upgrade to play with new features!");
		    String[] buttonText = { getLocalizedString("update_now","Update Now"),
					    getLocalizedString("no_thanks","No, Thanks") };
		    SNSDialogListener handle = new SNSDialogListener() {
			    public void onButtonClick(int index) {
				if (index == 0) {
				    openDownloadLink();
				}
			    }
			};
		    showAlertDialog(str1, str2, buttonText, handle);
		} else {
		    JSONArray array = remoteConfig.optJSONArray("noticeInfo");
		    if (array == null) {
			return;
		    }
		    for (int i = 0; i < array.length(); i ++) {
			JSONObject noticeRec = array.optJSONObject(i);
			if (noticeRec != null) {
			    int noticeID = noticeRec.optInt("id");
			    int res = isNoticeValid(noticeRec);
			    if (res != 0) {
				logErrorInfo("invalid notice #" + noticeID +", error=" + res);
				continue;
			    }
			    int noticeVer = noticeRec.optInt("noticeVer");
			    String key = "noticeVer-" + noticeID;
			    String msg = noticeRec.optString("message");
			    int type = noticeRec.optInt("type");
			    String action = noticeRec.optString("action");
			    int prizeGold = noticeRec.optInt("prizeGold");
			    int prizeLeaf = noticeRec.optInt("prizeLeaf");
			    // Only type 3 notices are shown here; valid notices of other types are passed
			    // over.
			    if (type == 3) {
				String str1 = getLocalizedString("system_notice","System Notice");
				String[] buttonText = { getLocalizedString("ok","OK"), 
							getLocalizedString("no_thanks","No, Thanks") };
				SNSDialogListener handle = new SNSPrizeDialogHandler(prizeGold, prizeLeaf, 0, action, null);
				showAlertDialog(str1, msg, buttonText, handle);
				showPopup = true;
				logErrorInfo("show notice " + noticeID);
			    }
			    // The shown notice's version or today's date is recorded so isNoticeValid rejects
			    // it next time, and returning shows just one notice per call.
			    if (showPopup) {
				int autoUpdate = noticeRec.optInt("auto_update");
				if (autoUpdate == 1) {
				    setNSDefaultInt(key, getTodayDate());
				} else {
				    setNSDefaultInt(key, noticeVer);
				}
				return;
			    }
			} 
		    }
		}
	    }
	}
    }

    /**
     * Whichever button is pressed, the store page opens and the app exits.
     */
    public void showConfigFileCorrupt() {
	String str1 = getLocalizedString("package_corrupt","Package Corrupt");
	String str2 = getLocalizedString("data_file_is_corrupt","The data file is corrupt, please re-install this application.");
	String ok = getLocalizedString("ok","OK");
	SNSDialogListener handle = new SNSDialogListener() {
		public void onButtonClick(int index) {
		    openDownloadLink();
		    exitApplication();
		}
	    };
	String[] buttonText = { ok };
	showAlertDialog(str1, str2, buttonText, handle);	
    }

    private void initDialogHandler() {
	dialogHandler = new Handler();
    }

    public void showAlertDialog(String title, String content, String[] buttonText, SNSDialogListener handler) {
	// each call shows its own dialog, on the handler's looper
	dialogHandler.post(() -> showAlertDialogInternal(title, content, buttonText, handler));
    }
    
    /**
     * Builds a dialog with up to three buttons, using indices 0 positive, 1 negative and 2
     * neutral. Each click looks up the dialog's listener, calls it with the button index, and then
     * removes the entry.
     */
    public void showAlertDialogInternal(String title, String content, String[] buttonText, SNSDialogListener handler) {
	if (dialogListeners == null) {
	    dialogListeners =  new HashMap <AlertDialog, SNSDialogListener>();
	}
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setMessage(content);
	builder.setTitle(title);
	builder.setPositiveButton(buttonText[0], new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    dialog.dismiss();
		    SNSDialogListener hand = dialogListeners.get(dialog);
		    if (hand != null) {
			hand.onButtonClick(0);
			dialogListeners.remove(dialog);
		    }
		}
	    });
	if (buttonText.length > 1) {
	    builder.setNegativeButton(buttonText[1], new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
			dialog.dismiss();
			SNSDialogListener hand = dialogListeners.get(dialog);
			if (hand != null) {
			    hand.onButtonClick(1);
			    dialogListeners.remove(dialog);
			}
		    }
		});
	}
	if (buttonText.length > 2) {
	    builder.setNeutralButton(buttonText[2], new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
		    dialog.dismiss();
		    SNSDialogListener hand = dialogListeners.get(dialog);
		    if (hand != null) {
			hand.onButtonClick(2);
			dialogListeners.remove(dialog);
		    }
		}
	    });
	}
	AlertDialog dlg = builder.create();
	dlg.show();
	// The listener is registered after show, but clicks arrive later on the same thread, so the
	// lookup finds it. A null listener leaves no entry, and clicks only dismiss.
	if (handler != null) {
	    dialogListeners.put(dlg, handler);
	}
    }

    /**
     * The offer is stored as JSON text inside the remote config; an empty or unparsable value
     * gives null.
     */
    public JSONObject getSpecialIAPInfo() {
	String text = remoteConfig.optString("kSpecialIAPOffer");
	JSONObject obj = null;
	if (text != null && text.length() != 0) {
	    try {
		obj = new JSONObject(text);
	    } catch (Exception e) {
	    }
	}
	return obj;
    }
    
    public int getSpecialIapBonusAmount(String iapID, int amount) {
	return 0;
    }

    public void showSpecialIapOffer() {
    }

    public void buySpecialIAP() {
    }

    public void showFacebookLikePopup() {
    }

    /**
     * A null URL does nothing; otherwise the system picks an app for the view intent.
     */
    public void openURLByBrowser(String  url) {
	if (url != null) {
	    logErrorInfo("openURLByBrowser: " + url);
	    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	    context.startActivity(browserIntent);
	}
    }

    public void openDownloadLink() {
	String link = getDownloadLink();
	openURLByBrowser(link);
    }

    public void showForceUpdateDialog() {
	String str1 = getLocalizedString("update_required","Update Required");
	String str2 = getLocalizedString("version_too_old","This version is too old, you must update to the latest version.");
	String ok = getLocalizedString("ok","OK");
	SNSDialogListener handle = new SNSDialogListener() {
		public void onButtonClick(int index) {
		    openDownloadLink();
		    exitApplication();
		}
	    };
	String[] buttonText = { ok };
	showAlertDialog(str1, str2, buttonText, handle);
    }

    public void setGameDataListener(SNSGameDataListener listener) {
	gameDataListener = listener;
    }

    public SNSGameDataListener getGameDataListener() {
	return gameDataListener;
    }

    public void addGameResource(int type, int amount) {
	if (gameDataListener != null) {
	    gameDataListener.addGameResource(type, amount);
	}
    }

    public void addIapItem(String iapID, String iapText) {
	if (gameDataListener != null) {
	    gameDataListener.onBuyIAPItem(iapID, iapText);
	}
    }

    public void addGameItem(String iid, int itemCount) {
	if (gameDataListener != null) {
	    gameDataListener.onAddItem(iid, itemCount);
	}
    }

    /**
     * The localized title is a format string that receives the game name, then a diagnostic suffix
     * is appended with the user ID, country, OS, app version, model and brand.
     */
    public void writeEmailToSupport() {
	String title = getLocalizedString("support_email_title", getSystemInfoValue("kSupportEmailTitle"));
	String gameName = getLocalizedString("GameName","AppName");
	title = String.format(title, gameName);
	title += " - UID:" + currentUserID + " country:" + SNSMiscUtil.getDeviceCountry() + 
	    " android:" + SNSMiscUtil.getOSVersion() + " ver:" + getPackageVersion() +
	    " model:" + SNSMiscUtil.getDeviceModel() + " brand:" + SNSMiscUtil.getDeviceBrand();

	String supportEmail = getSystemInfoValue("kSupportEmail");
        final String[] emailAddress = { supportEmail };
	String dlgTitle = getLocalizedString("send_email","Send Email");
	String body = "Dear Sir,\n";
 
	// try a mailto: SENDTO first, fall back to a plain SEND if no app handles it
	Intent send = new Intent(Intent.ACTION_SENDTO);
	String uriText =
	    "mailto:" + Uri.encode(emailAddress[0]) +
	    "?subject=" + Uri.encode(title) +
	    "&body=" + Uri.encode(body);
	Uri uri = Uri.parse(uriText);
	send.setData(uri);
	List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(send,0);

	if (!resolveInfos.isEmpty()){
	    context.startActivity(Intent.createChooser(send, dlgTitle));
	} else {
 	    send = new Intent(Intent.ACTION_SEND);
	    send.putExtra(Intent.EXTRA_EMAIL, emailAddress);
	    send.putExtra(Intent.EXTRA_SUBJECT, title);
	    send.putExtra(Intent.EXTRA_TEXT, body);
	    send.setType("text/plain");
	    context.startActivity(Intent.createChooser(send, dlgTitle));
	}
    }

    /**
     * A session starts only when the configured key is longer than three characters.
     */
    public void startAnalytics() {
	String flurryKey = getConfigValue("kFlurryAppIdKey");
	if (flurryKey != null && flurryKey.length() > 3) {
	    FlurryAgent.onStartSession(context, flurryKey);
	}
    }

    public void stopAnalytics() {
	FlurryAgent.onEndSession(context);
    }

    /**
     * Finishes the current activity and every tracked one, then System.exit ends the whole
     * process.
     */
    public void exitApplication() {
	if (context != null) {
	    context.finish();
	}
	for (Activity act: activities) {
	    act.finish();
	}	
	System.exit(0);
    }
    
    /**
     * Drops the shared instance; the next getConfigManager creates a new one that needs setContext
     * again.
     */
    public void onDestroy() {
	gManager = null;
    }
}
