/*
 * Lazily created singleton that passes point queries and updates to CMainApp.mOffer and opens
 * CSocial's showMore screen to earn points.
 */
package com.soltarel.offer;

import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.social.CSocial;
import com.samsoft.facade.CMainApp;

public class CDianJinOffer {
	private static CDianJinOffer mInstance = null;
	
	public static CDianJinOffer getInstance() {
		if (null == mInstance) {
			mInstance = new CDianJinOffer();
		}
		
		// Checked on every getInstance call: while the stored flag is true (its default), the
		// bonus is added and the flag cleared, so it is granted once.
		if (CMainApp.mStats.getValueBool("K_IS_MONKEY", true)) {
			mInstance.updatePoints(CONFIG_DATA.V_COINS_MONKEY_BONUS);
			CMainApp.mStats.setValueBool("K_IS_MONKEY", false);
		}
		
		return mInstance;
	}
		
	private CDianJinOffer() {
	}
	
	public void obtainPoints() {
		CSocial.getInstance().showMore();
	}
	
	public int queryPoints() {
		return CMainApp.mOffer.queryPoints();
	}
	
	public void updatePoints(int points) {
		CMainApp.mOffer.updatePoints(points);
	}
	
}
