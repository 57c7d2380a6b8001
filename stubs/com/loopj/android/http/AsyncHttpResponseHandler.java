/*
 * Stand-in for the part of the loopj android-async-http library that this project uses (the
 * published 1.4.x jars lack onReceiveHeaders). Callbacks run on the looper of the thread that made
 * the handler (directly on the worker thread when that thread had none): the headers first, then
 * onSuccess for a 2xx answer or onFailure otherwise.
 */
package com.loopj.android.http;

import android.os.Handler;
import android.os.Looper;

import org.apache.http.Header;

public class AsyncHttpResponseHandler {
	private final Handler handler;

	public AsyncHttpResponseHandler() {
		Looper looper = Looper.myLooper();
		handler = looper == null ? null : new Handler(looper);
	}

	public void onReceiveHeaders(Header[] headers) {
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	void sendResponse(final Header[] headers, final int status, final String body, final Throwable error) {
		Runnable delivery = new Runnable() {
			@Override
			public void run() {
				onReceiveHeaders(headers);
				if (error == null && status >= 200 && status < 300) {
					onSuccess(body);
				} else {
					// A non-2xx answer fails with an IOException here, where loopj gives
					// HttpResponseException.
					onFailure(error != null ? error : new java.io.IOException("HTTP " + status), body);
				}
			}
		};
		if (handler == null) {
			delivery.run();
		} else {
			handler.post(delivery);
		}
	}
}
