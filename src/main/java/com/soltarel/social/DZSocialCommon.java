/*
 * Shows short toasts from a string or a resource id, using the current activity as context, or the
 * plugin manager's main context when no activity is current.
 */
package com.soltarel.social;

import android.content.Context;
import android.widget.Toast;

import com.samsoft.core.common.CPluginManager;
import com.samsoft.facade.CMainApp;

public class DZSocialCommon {

	private static Context getContext() {
		Object act = CMainApp.getCurActivity();
		return act != null ? (Context) act : CPluginManager.getInstance().getMainContext();
	}

	public static void showToast(int resId) {
		showToast(getContext().getString(resId));
	}

	public static void showToast(String msg) {
		Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
