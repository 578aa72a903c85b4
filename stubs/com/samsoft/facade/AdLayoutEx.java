/*
 * Stand-in for the outside ad service's AdLayoutEx, which is not rebuilt: it keeps the configuration
 * and calls it is given and shows nothing.
 */
package com.samsoft.facade;

import java.util.ArrayList;
import java.util.List;

public class AdLayoutEx {
	public static List<AD_NODE> sNodes = new ArrayList<AD_NODE>();
	public int mRequests = 0;

	public static void resetConfig(List<AD_NODE> nodes) {
		sNodes = new ArrayList<AD_NODE>(nodes);
	}

	public void requestFreshAd() {
		mRequests++;
	}
}
