/*
 * Specialises GameView for challenge play. createThread keeps at most CONFIG_DATA.V_CHA_PAGE_LEVEL
 * levels and builds a ChaGameThread. That thread saves progress under the challenge level key and
 * sends each tick and each result to static ChaFrozenBubble calls. The back key is also routed to
 * ChaFrozenBubble and never reaches the base handler.
 */
package com.soltarel.template_cha;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.template.GameView;

import java.util.List;

/** The game of GameView, played from the challenge levels and reported to ChaFrozenBubble. */
public class ChaGameView extends GameView {

	public ChaGameView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChaGameView(Context context, byte[] levels, int startingLevel) {
		super(context, levels, startingLevel);
	}

	@Override
	protected GameThread createThread(List<int[][]> levels, int startingLevel) {
		// Math.min keeps subList within bounds: with 12 levels loaded and a cap of 30, the range
		// is 0 to 12, where subList(0, 30) would throw IndexOutOfBoundsException.
		return new ChaGameThread(levels.subList(0, Math.min(levels.size(), CONFIG_DATA.V_CHA_PAGE_LEVEL)), startingLevel);
	}

	@Override
	public ChaGameThread getThread() {
		return (ChaGameThread) mThread;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returning true marks the key as handled, so super.onKeyDown never sees back.
			ChaFrozenBubble.gotoPressBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public class ChaGameThread extends GameThread {
		protected ChaGameThread(List<int[][]> levels, int startingLevel) {
			super(levels, startingLevel);
		}

		@Override
		protected String levelKey() {
			return CONFIG_DATA.K_CUR_CHA_LEVEL;
		}

		@Override
		protected void onStep() {
			ChaFrozenBubble.gotoUpdateTick();
		}

		@Override
		protected void onPopped(int count) {
		}

		@Override
		protected void onBroughtDown(int count) {
		}

		/** Challenge levels never count towards K_PASSED_LEVEL. */
		@Override
		protected void pass() {
		}

		@Override
		protected void onResult(boolean win) {
			ChaFrozenBubble.gotoResultScene(win);
		}
	}
}
