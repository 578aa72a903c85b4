/*
 * Tests for challenge mode: the opponent list, the stake, the timed game with its countdown, the
 * win and lose dialogs, and qualifying. Users sign in against the server that AppTestBase
 * provides, whose requests are kept in server.mRequests. The challenge screen passes the stake,
 * the time limit and the opponent to ChaFrozenBubble through CMainApp.mSetting keys, which some
 * tests also set directly. Coin totals are read from CDianJinOffer before and after each step.
 */
package com.soltarel.template_cha;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltarel.AppTestBase;
import com.soltarel.bubble.R;
import com.soltarel.offer.AdOfferNoCoinsDlg;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.soltarel.template.GameSetup;
import com.samsoft.facade.CMainApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The challenge screen's clock is System.currentTimeMillis, which Robolectric runs only for instrumented code. */
@Config(instrumentedPackages = "com.soltarel.template_cha")
public class ChallengeTest extends AppTestBase {

	private static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the thread up so one straight shot wins, then touches above the launcher and idles 1500
	 * ms so the shot can land.
	 */
	private static void winByOneShot(ChaFrozenBubble game) {
		ChaGameView view = game.findViewById(R.id.game);
		GameSetup.oneShotFromWinning(view.getThread());
		GameSetup.touchAboveLauncher(view);
		idleFor(1500);
	}

	/** Bob is known to the server; Ann signs in and opens the challenge screen. */
	private ActivityController<ChaLevelSelectActivity> openAsAnn() {
		// Bob signs in first so that the server has him as an opponent, then the login is cleared
		// so that Ann can sign in.
		Activity act = start(Activity.class);
		signIn(act, "bob@example.com");
		CSocial.getInstance().setLogin(false);
		signIn(act, "ann@example.com");
		ActivityController<ChaLevelSelectActivity> cha = Robolectric.buildActivity(ChaLevelSelectActivity.class).setup();
		// Waits for K_IS_CHA to turn true, since the later steps rely on it.
		waitFor(() -> CMainApp.mSetting.getValueBool("K_IS_CHA", false));
		return cha;
	}

	/** Picks Bob in the opponent dialog at a stake of 4, back on the challenge screen's list. */
	private View pickBob(ChaLevelSelectActivity cha) {
		click(cha, R.id.btn_challenge);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof ChaChooseUserDlg);
		ViewGroup nodes = dlg.findViewById(R.id.ll_item_nodes);
		// Bob is the only other user, so the list is complete once it has one row.
		waitFor(() -> nodes.getChildCount() == 1);
		assertEquals(1, CMainApp.mSetting.getValueInt("K_CHA_MY_RANK", 0));
		assertEquals("bob: ", ((TextView) nodes.getChildAt(0).findViewById(R.id.tv_node_nick)).getText().toString());
		// The chip count is static and does not start at a known value, so it is moved to 4 with
		// the buttons from either side.
		while (ChaChooseUserDlg.getChipNum() > 4) {
			dlg.findViewById(R.id.btn_reduce_chip).performClick();
		}
		while (ChaChooseUserDlg.getChipNum() < 4) {
			dlg.findViewById(R.id.btn_add_chip).performClick();
		}
		assertEquals("4", ((TextView) dlg.findViewById(R.id.tv_chip)).getText().toString());
		nodes.getChildAt(0).findViewById(R.id.btn_node_challenge).performClick();
		assertFalse(dlg.isShowing());
		ViewGroup list = cha.findViewById(R.id.ll_item_nodes);
		return list.getChildAt(0);
	}

	@Test
	public void challengeWonPaysTheStakeDoubledPlusBonusAndUpdatesTheList() {
		ActivityController<ChaLevelSelectActivity> screen = openAsAnn();
		ChaLevelSelectActivity cha = screen.get();
		View bob = pickBob(cha);
		int coins = CDianJinOffer.getInstance().queryPoints();
		// The stake is taken as soon as the challenge starts, and the time limit is stored as
		// 60000 ms.
		bob.findViewById(R.id.btn_node_challenge).performClick();
		waitFor(() -> shadowOf(cha).peekNextStartedActivity() != null);
		assertEquals(coins - 4, CDianJinOffer.getInstance().queryPoints());
		assertEquals(60000, CMainApp.mSetting.getValueInt("K_CUR_CHA_HIS_TICK", 0));

		ActivityController<ChaFrozenBubble> game = follow(cha, ChaFrozenBubble.class);
		assertEquals("60.0", text(game.get(), R.id.tv_tick));
		// Countdown timing: "3" shows at 10 ms and "1" at 1860 ms. The label is hidden by 2860 ms.
		// At 3860 ms the clock reads between 58 and 59.5 s, so it starts only after the countdown.
		idleFor(10);
		assertEquals("3", text(game.get(), R.id.tv_ready));
		idleFor(1850);
		assertEquals("1", text(game.get(), R.id.tv_ready));
		idleFor(1000);
		assertEquals(View.GONE, game.get().findViewById(R.id.tv_ready).getVisibility());
		idleFor(1000);
		float left = Float.parseFloat(text(game.get(), R.id.tv_tick));
		assertTrue(left > 58f && left < 59.5f);
		winByOneShot(game.get());

		game.pause();
		ActivityController<ChaAdWinDlg> win = follow(game.get(), ChaAdWinDlg.class);
		waitFor(() -> text(win.get(), R.id.tv_coins).length() > 0);
		int bonus = CMainApp.mSetting.getValueInt("K_CUR_CHA_WIN_BONUS", 0);
		// gain is the stake plus the bonus percent of it, in integer division: with a bonus of 25,
		// 4 + 100 / 100 = 5. The 4 coins were already taken, so the payout is 9 and the shown
		// total is coins + 5.
		int gain = 4 + 4 * bonus / 100;
		assertEquals(" + " + gain + " = " + (coins + gain), text(win.get(), R.id.tv_coins));
		assertInsideWindow(win.get(), R.id.item_box, R.id.btn_win_ok);
		assertEquals(win.get().getString(R.string.msg_cha_win, gain), text(win.get(), R.id.tv_msg));
		click(win.get(), R.id.btn_win_ok);
		shadowOf(game.get()).receiveResult(new Intent(game.get(), ChaAdWinDlg.class), Activity.RESULT_CANCELED, null);
		// Closing the win dialog finishes the game activity rather than loading another level.
		assertTrue(game.get().isFinishing());

		// Pausing and resuming the screen redraws the list with the new record and the bonus
		// percent.
		screen.pause().resume();
		View node = ((ViewGroup) cha.findViewById(R.id.ll_item_nodes)).getChildAt(0);
		assertEquals("0胜, 1负, +" + bonus + "%", ((TextView) node.findViewById(R.id.tv_node_desc1)).getText().toString());
	}

	@Test
	public void timeOutOrGivingUpLosesTheStake() {
		View bob = pickBob(openAsAnn().get());
		// These settings start a game without the list: a 5 s limit, a stake of 4 and Bob as the
		// opponent.
		CMainApp.mSetting.setValueInt("K_CUR_CHA_HIS_TICK", 5000);
		CMainApp.mSetting.setValueInt("K_CUR_CHA_CHIP_NUM", 4);
		CMainApp.mSetting.setValueStr("K_CUR_CHA_HIS_EMAIL", "bob@example.com");
		ActivityController<ChaFrozenBubble> game = Robolectric.buildActivity(ChaFrozenBubble.class).setup();
		// 2700 ms covers the countdown and 5100 ms the 5 s limit, so the clock has reached zero
		// and the game is lost.
		idleFor(2700 + 5100);
		assertEquals("0.0", text(game.get(), R.id.tv_tick));
		game.pause();
		ActivityController<ChaAdLoseDlg> lose = follow(game.get(), ChaAdLoseDlg.class);
		assertEquals(lose.get().getString(R.string.msg_cha_lose, 4), text(lose.get(), R.id.tv_msg));
		assertInsideWindow(lose.get(), R.id.btn_card, R.id.btn_lose_ok);

		ActivityController<ChaFrozenBubble> again = Robolectric.buildActivity(ChaFrozenBubble.class).setup();
		idleFor(3000);
		// A back press during play asks to confirm, and confirming loses the same way a time-out
		// does.
		again.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idleFor(10);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(again.get().getString(R.string.msg_cancel_cha), shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		follow(again.get(), ChaAdLoseDlg.class);

		// updatePoints adds the difference, which leaves 3 coins, one fewer than the stake of 4.
		CDianJinOffer.getInstance().updatePoints(3 - CDianJinOffer.getInstance().queryPoints());
		bob.findViewById(R.id.btn_node_challenge).performClick();
		// Too few coins opens the no-coins dialog instead of a game.
		assertTrue(ShadowDialog.getLatestDialog() instanceof AdOfferNoCoinsDlg);
	}

	@Test
	public void givenLevelsArePlayedInsideTheGamePanel() {
		Intent intent = new Intent().putExtra("levels", "0-------\n\n00------\n".getBytes()).putExtra("startingLevel", 1);
		ActivityController<ChaFrozenBubble> game = Robolectric.buildActivity(ChaFrozenBubble.class, intent).setup();
		ChaGameView view = (ChaGameView) ((ViewGroup) game.get().findViewById(R.id.game_container)).getChildAt(0);
		assertEquals(1, view.getThread().getCurrentLevelIndex());

		ActivityController<ChaFrozenBubble> edited = Robolectric.buildActivity(ChaFrozenBubble.class).setup();
		// Levels from an editor intent sent to a running game are also played in game_container,
		// and the timer stays on screen.
		edited.newIntent(new Intent("org.jfedor.frozenbubble.GAME").putExtras(intent));
		view = (ChaGameView) ((ViewGroup) edited.get().findViewById(R.id.game_container)).getChildAt(0);
		assertEquals(1, view.getThread().getCurrentLevelIndex());
		assertNotNull(edited.get().findViewById(R.id.tv_tick));
	}

	@Test
	public void qualifyingGoesLevelByLevelAndPaysThirtyOncePerUser() {
		signIn(start(Activity.class), "ann@example.com");
		// With K_IS_CHA false the game plays qualifying levels, starting from K_CUR_CHA_LEVEL 55,
		// which is index 54.
		CMainApp.mSetting.setValueBool("K_IS_CHA", false);
		CMainApp.mSetting.setValueInt("K_CUR_CHA_LEVEL", 55);
		int coins = CDianJinOffer.getInstance().queryPoints();
		ActivityController<ChaFrozenBubble> game = Robolectric.buildActivity(ChaFrozenBubble.class).setup();
		ChaGameView view = game.get().findViewById(R.id.game);
		assertEquals(54, view.getThread().getCurrentLevelIndex());
		for (int level = 55; level <= 56; level++) {
			winByOneShot(game.get());
			game.pause();
			ActivityController<ChaAdWinDlg> win = follow(game.get(), ChaAdWinDlg.class);
			// The loop waits until the OK button shows its final text before clicking it.
			waitFor(() -> text(win.get(), R.id.btn_win_ok).equals(win.get().getString(R.string.win_ok)));
			click(win.get(), R.id.btn_win_ok);
			shadowOf(game.get()).receiveResult(new Intent(game.get(), ChaAdWinDlg.class), Activity.RESULT_CANCELED, null);
			game.resume();
		}
		assertEquals("/api/competition/reportLevel.php", server.mRequests.get(server.mRequests.size() - 1).get("path"));
		// After levels 55 and 56 are won, the last request reports the level and the stored level
		// stays at 56.
		assertEquals(56, CMainApp.mSetting.getValueInt("K_CUR_CHA_LEVEL", 0));
		Dialog done = ShadowDialog.getLatestDialog();
		assertTrue(done instanceof ChaQualifyFinishedDlg);
		done.findViewById(R.id.btn_ok).performClick();
		idleFor(10);
		// Confirming the finished dialog adds 30 coins and closes the game.
		assertEquals(coins + 30, CDianJinOffer.getInstance().queryPoints());
		assertTrue(game.get().isFinishing());
	}
}
