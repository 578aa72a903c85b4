package com.soltarel.bubble;

import com.samsoft.facade.CMainApp;

public class GameActivity
{
	private static final int MAX_TOTAL_SCORE = 65713578;
	
	// An implausibly high stored total is reset to a fixed value
	public static long getTotalScore() {
		int totalScore = CMainApp.mStats.getValueInt(CONFIG_DATA.K_TOTAL_SCORE, 0);
		// The reset value is written back, so every later read also returns 10000.
		if (totalScore >= MAX_TOTAL_SCORE) {
			totalScore = 10000;
			CMainApp.mStats.setValueInt(CONFIG_DATA.K_TOTAL_SCORE, totalScore);
		}
		return totalScore;
	}
}
