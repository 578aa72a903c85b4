/* Stand-in for the outside library's plug-in manager: hands out the application context. */
package com.samsoft.core.common;

import android.content.Context;

import com.samsoft.facade.CMainApp;

public class CPluginManager {
	private static final CPluginManager sInstance = new CPluginManager();

	public static CPluginManager getInstance() {
		return sInstance;
	}

	public Context getMainContext() {
		return CMainApp.getContext();
	}
}
