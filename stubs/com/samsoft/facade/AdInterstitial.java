/*
 * Stand-in for the outside ad service's AdInterstitial, which is not rebuilt: it keeps the configuration
 * and calls it is given and shows nothing.
 */
package com.samsoft.facade;

import java.util.ArrayList;
import java.util.List;

public class AdInterstitial {
	private static AdInterstitial sInstance = null;
	public static List<AD_NODE_EX> sNodes = new ArrayList<AD_NODE_EX>();
	public int mShown = 0;

	public static AdInterstitial sharedInstance() {
		if (sInstance == null) {
			sInstance = new AdInterstitial();
		}
		return sInstance;
	}

	public static void resetConfig(List<AD_NODE_EX> nodes) {
		sNodes = new ArrayList<AD_NODE_EX>(nodes);
	}

	public void showAd() {
		mShown++;
	}
}
