/*
 * Stand-in for the outside ad service's AD_NODE_EX, which is not rebuilt: it keeps the configuration
 * and calls it is given and shows nothing.
 */
package com.samsoft.facade;

public class AD_NODE_EX {
	public String ad_type = "";
	public String ad_param1 = "";
	public String ad_param2 = "";
	public String ad_param3 = "";
	public int ad_weight = 0;
}
