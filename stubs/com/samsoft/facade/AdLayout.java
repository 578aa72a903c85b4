/*
 * Stand-in for the outside ad service's AdLayout, which is not rebuilt: it keeps the configuration
 * and calls it is given and shows nothing.
 */
package com.samsoft.facade;

import java.util.ArrayList;
import java.util.List;

public class AdLayout {
	public static List<AD_NODE> sNodes = new ArrayList<AD_NODE>();

	public static void resetConfig(List<AD_NODE> nodes) {
		sNodes = new ArrayList<AD_NODE>(nodes);
	}
}
