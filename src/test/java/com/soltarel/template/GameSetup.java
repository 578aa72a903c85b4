package com.soltarel.template;

/** Test helper: sets a game up so that one straight shot up wins it. */
public class GameSetup {
	public static void oneShotFromWinning(GameView.GameThread t) {
		synchronized (t) {
			t.mGrid = GameView.emptyGrid();
			t.mGrid[0][3] = 0;
			t.mGrid[0][4] = 0;
			t.mColor = 0;
			t.setAngle(0);
		}
	}
}
