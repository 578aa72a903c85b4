/*
 * Pairs an integer id with a bitmap that stays null until assigned.
 */
package com.soltarel.template;

import android.graphics.Bitmap;

public class BmpWrap {	
	public int id=-1;
	public Bitmap bmp = null ;
	public BmpWrap(int id)
	{
		this.id = id;
	}
}
