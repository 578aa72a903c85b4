/*
 * Stand-in for the outside analytics tracker, which is not rebuilt: it keeps the pages it is
 * given while started and sends nothing.
 */
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {
	private static GoogleAnalyticsTracker sInstance = null;
	public final List<String> mPages = new ArrayList<String>();
	private boolean mStarted = false;

	public static GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public void start(String accountId, int dispatchPeriod, Context context) {
		mStarted = true;
	}

	public void stop() {
		mStarted = false;
	}

	public void trackPageView(String page) {
		if (mStarted) {
			mPages.add(page);
		}
	}
}
