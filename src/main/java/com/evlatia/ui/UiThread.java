/*
 * Runs a Runnable on the main thread. It runs inline when the caller is already on the main
 * thread, and otherwise posts to a Handler bound to the main looper that is created on first need.
 */
package com.evlatia.ui;

import android.os.Handler;
import android.os.Looper;

public class UiThread {
	
	private final Handler mHandler;
	
	private static UiThread instance = null;
	
	public UiThread() {
		mHandler = new Handler(Looper.getMainLooper());
	}
	
	public static void init() {
		if (instance == null)
			instance = new UiThread();
	}
	
	public static void run(final Runnable runnable) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			init();			
			instance.mHandler.post(runnable);
		}
	}
}
