/*
 * Builds English plurals from a few suffix rules; a count of 1, a null word or an empty word
 * returns the word unchanged.
 */
package com.evsara.snsutils;

import java.util.Locale;

public class SNSStringUtil {
	/** The word as it reads after count: "1 coin", "2 coins", "3 boxes", "2 berries", "2 keys". */
	public static String getPluralWord(String word, int count) {
		if (count == 1 || word == null || word.length() == 0) {
			return word;
		}
		String lower = word.toLowerCase(Locale.US);
		if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("ch") || lower.endsWith("sh")) {
			return word + "es";
		}
		// A y after a consonant becomes ies (berry to berries); a y after a vowel only takes an s
		// (key to keys).
		if (lower.endsWith("y") && lower.length() > 1 && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
			return word.substring(0, word.length() - 1) + "ies";
		}
		return word + "s";
	}
}
