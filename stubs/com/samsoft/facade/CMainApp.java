/*
 * Stand-in for the outside facade library's application class (com.samsoft.facade.CMainApp),
 * which no registry serves. It holds the app-wide stores, wallet, HTTP client and tracker that
 * the game's code reads through these statics.
 */
package com.samsoft.facade;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.samsoft.core.common.CHttpService;
import com.samsoft.core.common.RokonMusic;
import com.samsoft.core.idl.IHttpService;

import java.util.HashMap;

public class CMainApp extends Application {
	/** The game server's base address; the system property points it at this machine. */
	public static final String SERVER_PROPERTY = "soltarel.server";
	private static final String SERVER_DEFAULT = "http://localhost:8765/";

	public static CSetting mSetting = null;
	public static CSetting mStats = null;
	public static COffer mOffer = null;
	public static IHttpService mHttpService = null;
	public static GoogleAnalyticsTracker GA_TRACKER = null;
	static Context sContext = null;
	static Activity sCurActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sContext = this;
		sCurActivity = null;
		mSetting = new CSetting(this, "setting");
		mStats = new CSetting(this, "stats");
		mOffer = new COffer(this);
		mHttpService = new CHttpService();
	}

	public static Context getContext() {
		return sContext;
	}

	public static Object getCurActivity() {
		return sCurActivity;
	}

	public static void trackPageView(String page) {
		if (GA_TRACKER != null) {
			GA_TRACKER.trackPageView(page);
		}
	}

	public static void gotoDestroy() {
		RokonMusic.stop();
		sCurActivity = null;
	}

	public static int getVersionCode() {
		try {
			return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public static String getPackageId() {
		return sContext.getPackageName();
	}

	public static String getIMEI() {
		String id = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (id == null || id.length() == 0) ? "000000000000000" : id;
	}

	public static String getIMSIPrefix() {
		android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
				sContext.getSystemService(Context.TELEPHONY_SERVICE);
		String op = tm == null ? null : tm.getSimOperator();
		return (op == null || op.length() == 0) ? "46000" : op;
	}

	public static String getRemoteConfigUrl(int which) {
		String base = System.getProperty(SERVER_PROPERTY, SERVER_DEFAULT);
		switch (which) {
		case 1001: return base + "config";
		case 1005: return base + "ads.html";
		default: return base + "api/";
		}
	}

	/** A key/value store kept in SharedPreferences, with objects kept in memory. */
	public static class CSetting {
		private final SharedPreferences mPrefs;
		private final HashMap<String, Object> mObjects = new HashMap<String, Object>();

		CSetting(Context context, String name) {
			mPrefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		}

		public int getValueInt(String key, int def) {
			return mPrefs.getInt(key, def);
		}

		public int getValueInt(String key, int def, boolean reload) {
			return getValueInt(key, def);
		}

		public String getValueStr(String key, String def) {
			return mPrefs.getString(key, def);
		}

		public boolean getValueBool(String key, boolean def) {
			return mPrefs.getBoolean(key, def);
		}

		public void setValueInt(String key, int value) {
			mPrefs.edit().putInt(key, value).commit();
		}

		public void setValueStr(String key, String value) {
			mPrefs.edit().putString(key, value).commit();
		}

		public void setValueBool(String key, boolean value) {
			mPrefs.edit().putBoolean(key, value).commit();
		}

		public Object getObject(String key, Object def) {
			return mObjects.containsKey(key) ? mObjects.get(key) : def;
		}
	}

	/** The coin wallet, kept across launches. */
	public static class COffer {
		private final SharedPreferences mPrefs;

		COffer(Context context) {
			mPrefs = context.getSharedPreferences("offer", Context.MODE_PRIVATE);
		}

		public int queryPoints() {
			return mPrefs.getInt("points", 0);
		}

		public void updatePoints(int delta) {
			mPrefs.edit().putInt("points", queryPoints() + delta).commit();
		}
	}
}
