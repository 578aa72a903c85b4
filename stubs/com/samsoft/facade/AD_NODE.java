/*
 * Stand-in for the outside ad service's AD_NODE, which is not rebuilt: it keeps the configuration
 * and calls it is given and shows nothing.
 */
package com.samsoft.facade;

public class AD_NODE {
	public String ad_type = "";
	public String ad_id = "";
	public String ad_sec = "";
	public int ad_weight = 0;
	public boolean ad_virtual_clickable = false;
}
