package com.evsara.snsutils;

/**
 * Hashing shared by the client and the game server: the signatures of requests, the answers'
 * checks, the hashed save files and the digest of the protected config files.
 */
public class SNSJNIHelper {
	private static final String HASH_KEY = "sns-game-key";
	private static SNSJNIHelper gHelper = null;

	public static SNSJNIHelper getHelper() {
		if (gHelper == null) {
			gHelper = new SNSJNIHelper();
		}
		return gHelper;
	}

	/** A 32-character keyed hash of text. */
	public String getHashOfString(String text) {
		// The server checks the same key and "|" format; changing either breaks every signature
		// and every stored hash.
		return MD5Util.getMD5String(HASH_KEY + "|" + text);
	}
}
