package com.evsara.snsutils;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception through SNSConfigManager, then hands it on to the handler that was there before. */
public class SNSExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * This is never an SNSExceptionHandler, so handlers don't nest when several activities each
	 * set one.
	 */
	private final Thread.UncaughtExceptionHandler previous;
	private final Activity activity;

	public SNSExceptionHandler(Activity act) {
		activity = act;
		Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
		// a handler set for an earlier activity is replaced, not chained
		previous = prev instanceof SNSExceptionHandler ? ((SNSExceptionHandler) prev).previous : prev;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The message is logged before the earlier handler runs, because the platform's default
		// handler ends the process.
		SNSConfigManager.getConfigManager().logErrorInfo("uncaught exception in " + thread.getName()
				+ " of " + activity.getLocalClassName() + ":\n" + Log.getStackTraceString(ex));
		// With no earlier handler, the exception is only logged.
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
