/*
 * Tests for the bubble game's play thread and for the FrozenBubble activity under Robolectric. The
 * first tests build a bare GameView from level text and drive its thread by hand, through fire,
 * step and place, checking the grid and the state after each. The later tests start the real
 * activity, shoot by touch, and follow it into the win or lose dialog and back. These tests share
 * stored values in CMainApp.mSetting, CMainApp.mStats and the CDianJinOffer points, so each test
 * sets or reads the values it checks.
 */
package com.soltarel.template;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltarel.AppTestBase;
import com.soltarel.bubble.AdLoseDlg;
import com.soltarel.bubble.AdWinDlg;
import com.soltarel.bubble.R;
import com.soltarel.offer.CDianJinOffer;
import com.samsoft.facade.CMainApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class GameTest extends AppTestBase {
	/** Eleven rows coloured so that no two neighbours match: one more bubble at the bottom loses. */
	private static final String FULL = "02102102\n1021021\n02102102\n1021021\n02102102\n1021021\n"
			+ "02102102\n1021021\n02102102\n1021021\n02102102\n";

	/**
	 * Builds a GameView inside a plain Robolectric activity, so the thread can be driven without
	 * the game screen. In the level text each line is a row, a digit is a bubble colour and '-' is
	 * an empty cell, so "-0------" holds one bubble at row 0, column 1.
	 */
	private static GameView.GameThread thread(String level) {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		return new GameView(act, level.getBytes(), 0).getThread();
	}

	/**
	 * The 2000 ms idle lets the shot land and lets the game react before the caller asserts.
	 */
	private static void shootUp(GameView view) {
		GameSetup.touchAboveLauncher(view);
		idleFor(2000);
	}

	@Test
	public void aShotSticksAtTheCeilingOrBesideTheGridAndBouncesOffWalls() {
		GameView.GameThread t = thread("-0------");
		t.doResume();
		t.mColor = 1;
		t.fire();
		// fire sets mMoving, and each step advances the flight by one frame until the bubble
		// sticks and mMoving clears.
		while (t.mMoving) {
			t.step();
		}
		assertEquals(1, t.mGrid[0][3]);
		t.setAngle(0.5);
		t.mColor = 2;
		t.fire();
		boolean bounced = false;
		while (t.mMoving) {
			t.step();
			// bounced records whether the horizontal speed ever went negative during the flight.
			bounced |= t.mDx < 0;
		}
		assertTrue(bounced);
		assertEquals(2, t.mGrid[0][4]);
		t.setAngle(-0.2);
		t.mColor = 3;
		t.fire();
		while (t.mMoving) {
			t.step();
		}
		assertEquals(3, t.mGrid[1][1]);
	}

	@Test
	public void threeOfAColourPopAndWhatNoLongerHangsFalls() {
		// Worked example: place returns the number of bubbles removed. A second colour-2 bubble
		// makes only two, so it returns 0 and stays. A third pops all three (3) and empties
		// [1][3]. The three colour-0 bubbles in row 0 then pop, and [1][0], [2][1] and [2][2] fall
		// with them, giving 6. The colour-5 bubble at [0][7] is still left, so play goes on.
		GameView.GameThread t = thread("-00----5\n1-2----\n-33-----\n");
		assertEquals(0, t.place(1, 3, 2));
		assertEquals(2, t.mGrid[1][3]);
		assertEquals(3, t.place(2, 3, 2));
		assertEquals(-1, t.mGrid[1][3]);
		assertEquals(6, t.place(0, 3, 0));
		assertEquals(-1, t.mGrid[2][1]);
		assertEquals(-1, t.mGrid[1][0]);
		assertEquals(5, t.mGrid[0][7]);
		assertEquals(GameView.GameThread.PLAYING, t.mState);
	}

	@Test
	public void ceilingComesDownAfterEightShotsAndTheBottomLineLoses() {
		GameView.GameThread t = thread("0-------\n");
		// Seven placements alternate between column 7 (even i) and column 5 (odd i), with colours
		// 1 and 2. Each cell is cleared straight after, so nothing matches and the grid never
		// grows.
		for (int i = 0; i < 7; i++) {
			t.place(0, 7 - i % 2 * 2, i % 2 + 1);
			t.mGrid[0][7 - i % 2 * 2] = -1;
		}
		assertEquals(0, t.mCeiling);
		// The eighth placement is the one that brings the ceiling down.
		t.place(3, 0, 1);
		assertEquals(1, t.mCeiling);
		assertEquals(GameView.GameThread.PLAYING, t.mState);
		// With the ceiling one row lower, a bubble in row LOSE_ROW - 1 is enough to lose.
		t.place(GameView.LOSE_ROW - 1, 0, 2);
		assertEquals(GameView.GameThread.LOST, t.mState);
	}

	@Test
	public void anIdlePlayerIsFiredForUnlessDontRushMe() {
		GameView.GameThread t = thread("0-------\n");
		t.doResume();
		// The flag is static on FrozenBubble, so the test sets it back to false before it ends.
		FrozenBubble.setDontRushMe(true);
		for (int i = 0; i < GameView.AUTO_FIRE_STEPS; i++) {
			t.step();
		}
		assertFalse(t.mMoving);
		FrozenBubble.setDontRushMe(false);
		// AUTO_FIRE_STEPS idle steps have already passed, so a single step with the flag off
		// fires.
		t.step();
		assertTrue(t.mMoving);
	}

	@Test
	public void anEmptyGridWinsAndRaisesThePassedLevel() {
		// The value is reset to 0 first, so that the raise to 1 comes from this win.
		CMainApp.mStats.setValueInt("K_PASSED_LEVEL", 0);
		GameView.GameThread t = thread("00------\n");
		assertEquals(3, t.place(0, 2, 0));
		assertEquals(GameView.GameThread.WON, t.mState);
		assertEquals(1, CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0));
	}

	@Test
	public void levelOnePlaysToAWinThenTheNextLevelForTwoCoins() {
		// K_CUR_LEVEL counts from 1 and the level index from 0, so setting 1 opens index 0.
		CMainApp.mSetting.setValueInt("K_CUR_LEVEL", 1);
		int coins = CDianJinOffer.getInstance().queryPoints();
		ActivityController<FrozenBubble> game = Robolectric.buildActivity(FrozenBubble.class).setup();
		GameView view = game.get().findViewById(R.id.game);
		assertEquals(0, view.getThread().getCurrentLevelIndex());
		// The launcher row has to fit in the view's height; the 0.5 allows for pixel rounding.
		assertTrue((GameView.LAUNCH_Y + 1) * view.unit() <= view.getHeight() + 0.5);
		shootUp(view);
		assertEquals(1, CMainApp.mStats.getValueInt("K_PASSED_LEVEL", 0));
		assertEquals(1, CMainApp.mStats.getValueInt("K_LEVEL_STAR_1", 0));
		assertEquals("SCORE: 320", ((TextView) game.get().findViewById(R.id.tv_score)).getText().toString());
		assertEquals(R.drawable.pass_star_1, shadowOf(((ImageView) game.get().findViewById(R.id.iv_star)).getDrawable()).getCreatedFromResId());

		// The activity is paused before the dialog is followed, as it would be when the dialog
		// covers it.
		game.pause();
		ActivityController<AdWinDlg> win = follow(game.get(), AdWinDlg.class);
		assertInsideWindow(win.get(), R.id.btn_commit_score, R.id.item_box, R.id.btn_win_ok);
		assertEquals("SCORE: 320", ((TextView) win.get().findViewById(R.id.tv_score)).getText().toString());
		assertEquals(" + 1", ((TextView) win.get().findViewById(R.id.tv_coins)).getText().toString());
		// A win adds one coin.
		assertEquals(coins + 1, CDianJinOffer.getInstance().queryPoints());
		click(win.get(), R.id.btn_win_ok);
		shadowOf(game.get()).receiveResult(new Intent(game.get(), AdWinDlg.class), Activity.RESULT_CANCELED, null);
		game.resume();
		// Going on to the next level costs two coins, so the total ends at coins + 1 - 2.
		assertEquals(coins - 1, CDianJinOffer.getInstance().queryPoints());
		assertEquals(1, view.getThread().getCurrentLevelIndex());
		assertEquals(2, CMainApp.mSetting.getValueInt("K_CUR_LEVEL", 0));
	}

	@Test
	public void aLossOpensTheLoseDialogThenTheSameLevelAgain() {
		// A blank line separates levels, so startingLevel 1 opens FULL, where any shot loses.
		Intent intent = new Intent().putExtra("levels", ("0-------\n\n" + FULL).getBytes()).putExtra("startingLevel", 1);
		ActivityController<FrozenBubble> game = Robolectric.buildActivity(FrozenBubble.class, intent).setup();
		// Levels given by intent are played in a view added as the first child of game_container.
		GameView view = (GameView) ((android.view.ViewGroup) game.get().findViewById(R.id.game_container)).getChildAt(0);
		shootUp(view);
		game.pause();
		ActivityController<AdLoseDlg> lose = follow(game.get(), AdLoseDlg.class);
		assertInsideWindow(lose.get(), R.id.btn_seek_help, R.id.btn_card, R.id.btn_lose_ok);
		click(lose.get(), R.id.btn_lose_ok);
		shadowOf(game.get()).receiveResult(new Intent(game.get(), AdLoseDlg.class), Activity.RESULT_CANCELED, null);
		game.resume();
		assertEquals(1, view.getThread().getCurrentLevelIndex());
		assertEquals(GameView.GameThread.PLAYING, view.getThread().mState);
		// The cell at LOSE_ROW is empty again, which shows that the level was loaded afresh.
		assertEquals(-1, view.getThread().mGrid[GameView.LOSE_ROW][3]);
	}

	@Test
	public void anEditorIntentPlaysItsLevelsInsideTheGamePanel() {
		ActivityController<FrozenBubble> game = Robolectric.buildActivity(FrozenBubble.class).setup();
		game.pause();
		// The editor intent arrives while the activity is paused and is played once it resumes.
		game.newIntent(new Intent("org.jfedor.frozenbubble.GAME").putExtra("levels", ("0-------\n\n" + FULL).getBytes()).putExtra("startingLevel", 1));
		game.resume();
		GameView view = (GameView) ((android.view.ViewGroup) game.get().findViewById(R.id.game_container)).getChildAt(0);
		assertEquals(1, view.getThread().getCurrentLevelIndex());
		assertEquals("  " + CDianJinOffer.getInstance().queryPoints(), ((TextView) game.get().findViewById(R.id.tv_coins)).getText().toString());
	}

	@Test
	public void pausesWithTheActivityAndStateSurvivesRecreation() {
		CMainApp.mSetting.setValueInt("K_CUR_LEVEL", 5);
		ActivityController<FrozenBubble> game = Robolectric.buildActivity(FrozenBubble.class).setup();
		GameView view = game.get().findViewById(R.id.game);
		view.getThread().mGrid[9][2] = 6;
		game.pause();
		// While the activity is paused, fire starts no shot.
		view.getThread().fire();
		assertFalse(view.getThread().mMoving);
		Bundle state = new Bundle();
		game.saveInstanceState(state);
		game.stop().destroy();
		FrozenBubble again = Robolectric.buildActivity(FrozenBubble.class).setup(state).get();
		GameView.GameThread t = ((GameView) again.findViewById(R.id.game)).getThread();
		// The stored level 5 opens index 4. The bundle carries both the level and the cell set by
		// hand into the new activity.
		assertEquals(4, t.getCurrentLevelIndex());
		assertEquals(6, t.mGrid[9][2]);
	}
}
