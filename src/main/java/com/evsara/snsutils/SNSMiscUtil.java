package com.evsara.snsutils;

import android.os.Build;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNSMiscUtil {
	public static void joinJSONObjects(JSONObject obj1, JSONObject obj2) {
		JSONArray valueNames;
		try {
			valueNames = obj2.names();
			for( int i=0; i<valueNames.length(); i++ ) {
				Object theValue = obj2.opt(valueNames.optString(i));
				if( theValue != null && theValue != JSONObject.NULL ) {
					obj1.put(valueNames.optString(i), theValue);
				}
			}
		} catch (Exception e) {
			SNSConfigManager.getConfigManager().logException(e);
		}
	}
	
	public static String convertTimestampToString(long timestamp, String fmtStr) {
		SimpleDateFormat simpledateformat = new SimpleDateFormat(fmtStr);
		String str = simpledateformat.format(new Date(timestamp*1000L)); 
		
		return str;
	}
	
	public static String getDeviceLanguage() {
		return Locale.getDefault().getLanguage().toLowerCase(Locale.US);
	}
	
	public static String getDeviceCountry() {
		return Locale.getDefault().getCountry().toUpperCase(Locale.US);
	}
	
	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getDeviceBrand() {
		return Build.MANUFACTURER;
	}

	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    return true;
		}
		return false;
	}
	
	public static boolean isExternalStorageReadable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}

	public static boolean unzipFile(String zipFile, String destPath) {
        return false;
    }

}
