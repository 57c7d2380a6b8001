/*
 * Stand-in for loopj's AsyncHttpClient: posts a form through java.net.HttpURLConnection on a
 * worker thread and hands the answer's headers and body to the response handler.
 */
package com.loopj.android.http;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public class AsyncHttpClient {
	private static final int TIMEOUT_MS = 10000;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "AsyncHttpClient");
		t.setDaemon(true);
		return t;
	});

	public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
		pool.execute(() -> {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(TIMEOUT_MS);
				conn.setReadTimeout(TIMEOUT_MS);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(params.toString().getBytes(StandardCharsets.UTF_8));
				}
				int status = conn.getResponseCode();
				List<Header> headers = new ArrayList<Header>();
				for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
					if (e.getKey() != null) {
						for (String value : e.getValue()) {
							headers.add(new BasicHeader(e.getKey(), value));
						}
					}
				}
				InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
				String body = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
				handler.sendResponse(headers.toArray(new Header[0]), status, body, null);
			} catch (Exception e) {
				// Each request is tried once here: any connection, timeout or read error goes
				// straight to onFailure with status 0, where loopj's client retries failed
				// requests.
				handler.sendResponse(new Header[0], 0, null, e);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		});
	}
}
