/*
 * Static helpers with no shared state. They merge JSON objects, format second-based timestamps,
 * compare dotted version strings, and read locale, build and external-storage state. Errors while
 * merging are logged through the config manager rather than thrown.
 */
package com.evsara.snsutils;

import android.os.Build;
import android.os.Environment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SNSMiscUtil {
	/**
	 * Copies each key of obj2 with a non-null value into obj1, replacing keys of the same name.
	 * obj2 is left as it is. If obj2 is empty, names() returns null; the exception is caught and
	 * logged and obj1 is unchanged.
	 */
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
		// The timestamp is in seconds and is scaled to milliseconds for Date. The pattern uses the
		// default locale and time zone.
		String str = simpledateformat.format(new Date(timestamp*1000L)); 
		
		return str;
	}
	
	// compares dotted versions part by part as numbers, so 1.10 is above 1.9; a missing part counts as 0
	public static int compareVersions(String ver1, String ver2) {
		// A null version counts as having no parts, so it compares equal to "0". Only the sign of
		// the result matters.
		String[] parts1 = ver1 == null ? new String[0] : ver1.split("\\.");
		String[] parts2 = ver2 == null ? new String[0] : ver2.split("\\.");
		for( int i=0; i<Math.max(parts1.length, parts2.length); i++ ) {
			int diff = Long.compare(versionPart(parts1, i), versionPart(parts2, i));
			if( diff != 0 ) {
				return diff;
			}
		}
		return 0;
	}

	private static long versionPart(String[] parts, int i) {
		// Each part keeps only its leading digits, so "3rc1" counts as 3 and "beta" as 0. A digit
		// run too long for a long throws NumberFormatException.
		String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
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
		// Writable needs a read-write mount, while the readable check below also accepts a
		// read-only mount.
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
