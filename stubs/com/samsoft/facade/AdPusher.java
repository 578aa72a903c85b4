/*
 * Stand-in for the outside ad service's AdPusher, which is not rebuilt: it keeps the configuration
 * and calls it is given and shows nothing.
 */
package com.samsoft.facade;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AdPusher {
	public static List<AD_NODE_EX> sNodes = new ArrayList<AD_NODE_EX>();
	public static int sRequests = 0;

	public static void resetConfig(List<AD_NODE_EX> nodes) {
		sNodes = new ArrayList<AD_NODE_EX>(nodes);
	}

	public static void requestFreshPush(Context context) {
		sRequests++;
	}
}
