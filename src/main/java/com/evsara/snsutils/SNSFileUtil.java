/*
 * Converts between UTF-8 text and byte streams. Both readers swallow every exception and return
 * null, while the writer lets IOException through and flushes after writing.
 */
package com.evsara.snsutils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** UTF-8 text to and from streams and files; a failed read gives null. */
public class SNSFileUtil {
	public static String readTextFromInputStream(InputStream in) {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int n;
			// Reads 4096-byte chunks until read returns -1 at the end of the stream.
			while ((n = in.read(chunk)) > 0) {
				buf.write(chunk, 0, n);
			}
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	public static void writeTextToOutputStream(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	public static String readTextFromFile(String path) {
		// try-with-resources closes the file even when reading fails; a missing file gives null.
		try (InputStream in = new FileInputStream(path)) {
			return readTextFromInputStream(in);
		} catch (Exception e) {
			return null;
		}
	}
}
