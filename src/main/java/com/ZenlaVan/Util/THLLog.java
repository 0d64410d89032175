/*
 * Sends debug lines to logcat only while the static SHOW_DEBUG flag is set; it starts off.
 */
package com.ZenlaVan.Util;

import android.util.Log;

/**
 * Debug log that writes through android.util.Log only while SHOW_DEBUG is on.
 */
public class THLLog {

	public static boolean SHOW_DEBUG = false;

	public static void d(String tag, String msg) {
		if (SHOW_DEBUG) {
			Log.d(tag, msg);
		}
	}
}
