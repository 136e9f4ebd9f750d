package com.zallalia.util;

/**
 * Logging wrapper over android.util.Log. Debug and verbose lines are only written in debug mode,
 * which ZallaliaActivity.checkDebug switches through setDebug.
 */
public class Log {

	private static boolean mDebug = false;

	public static void setDebug(boolean debug) {
		mDebug = debug;
	}

	public static void d(String tag, String msg) {
		if (mDebug) android.util.Log.d(tag, msg);
	}

	public static void v(String tag, String msg) {
		if (mDebug) android.util.Log.v(tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
