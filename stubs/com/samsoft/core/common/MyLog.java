/* Stand-in for the outside library's logger: writes to android.util.Log while printing is on. */
package com.samsoft.core.common;

import android.util.Log;

public class MyLog {
	private static boolean sPrint = true;

	public static void setPrintLog(boolean print) {
		sPrint = print;
	}

	public static void i(String tag, String msg) {
		if (sPrint) {
			Log.i(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (sPrint) {
			Log.e(tag, msg);
		}
	}
}
