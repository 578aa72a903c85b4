package com.soltarel.template;

import android.os.SystemClock;
import android.view.MotionEvent;

/** Test helper: sets a game up so that one straight shot up wins it, and fires as the player would. */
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

	/** Touches the view straight above the launcher, in the view's own unit. */
	public static void touchAboveLauncher(GameView view) {
		float unit = view.unit();
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 4 * unit, 5 * unit, 0));
	}
}
