/*
 * Exercises the social and item features against the local GameServer. It covers sign-in checks
 * and persistence, gating of challenge mode, which item each box entry opens on, paid purchases,
 * horn messages, the skip card, the exchange wait, leaderboard submission and feedback. Helpers
 * read the item box entries in order and fill the login form. Tests drive the real dialogs with
 * clicks and wait on the main looper for server answers.
 */
package com.soltarel.social;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.soltarel.AppTestBase;
import com.soltarel.bubble.AdLoseDlg;
import com.soltarel.bubble.AdWinDlg;
import com.soltarel.bubble.CMainActivity;
import com.soltarel.bubble.LevelSelectActivity;
import com.soltarel.bubble.MainActivity;
import com.soltarel.bubble.PageSelectActivity;
import com.soltarel.bubble.R;
import com.soltarel.bubble.SettingActivity;
import com.soltarel.offer.AdOfferUseCardDlg;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.template.FrozenBubble;
import com.soltarel.template.GameView;
import com.soltarel.template_cha.ChaLevelSelectActivity;
import com.samsoft.facade.CMainApp;
import com.samsoft.facade.CPayment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SocialTest extends AppTestBase {

	private static Dialog latest() {
		return ShadowDialog.getLatestDialog();
	}

	/** The names the item box lists, in its order. */
	private static List<String> items(Dialog box) {
		// Each child of ll_item_nodes is one entry, named by its tv_item1_desc text, so firstItem
		// gives the entry listed first.
		ViewGroup nodes = box.findViewById(R.id.ll_item_nodes);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < nodes.getChildCount(); i++) {
			names.add(((TextView) nodes.getChildAt(i).findViewById(R.id.tv_item1_desc)).getText().toString());
		}
		return names;
	}

	private static String firstItem(Dialog box) {
		return items(box).get(0);
	}

	/**
	 * Unlike AppTestBase.signIn this does not wait, so a test can read the toast from a local
	 * check or from a rejected sign-in.
	 */
	private static void login(Dialog dlg, String email, String pass) {
		((EditText) dlg.findViewById(R.id.et_userid)).setText(email);
		((EditText) dlg.findViewById(R.id.et_userpass)).setText(pass);
		dlg.findViewById(R.id.btn_goto_login).performClick();
	}

	@Test
	public void signInChecksTheFormThenTheServerAndIsKeptUntilSignOut() {
		// A first sign-in gives the server a known account; setLogin(false) then marks the client
		// signed out, so the settings button opens the dialog.
		signIn(start(Activity.class), "ann@example.com");
		CSocial.getInstance().setLogin(false);
		SettingActivity settings = start(SettingActivity.class);
		click(settings, R.id.btn_login);
		Dialog dlg = latest();
		assertTrue(dlg instanceof DZLoginDlg);
		// Form checks come first: an address without @ gives the invalid-email toast, and a
		// 3-character password gives the too-short toast.
		login(dlg, "ann.example.com", "secret1");
		assertEquals(settings.getString(R.string.msg_error_email_invalid), latestToast());
		login(dlg, "ann@example.com", "abc");
		assertEquals(settings.getString(R.string.msg_error_passwd_tooshort), latestToast());
		// A password the server does not accept comes back as the user-error toast, and the dialog
		// stays open.
		login(dlg, "ann@example.com", "secret2");
		waitFor(() -> settings.getString(R.string.msg_error_user).equals(latestToast()));
		assertTrue(dlg.isShowing());
		login(dlg, "ann@example.com", "secret1");
		waitFor(() -> !dlg.isShowing());
		idleFor(10);
		Button btn = settings.findViewById(R.id.btn_login);
		assertEquals(settings.getString(R.string.menu_logout), btn.getText());

		// setLogin(true) plus initSocial reloads the stored user, which proves it was persisted.
		// After the button signs out, initSocial finds no login.
		CSocial.getInstance().setLogin(true);
		CSocial.getInstance().initSocial();
		assertEquals("ann@example.com", CSocial.getInstance().getUserId());
		btn.performClick();
		assertEquals(settings.getString(R.string.menu_login), btn.getText());
		CSocial.getInstance().initSocial();
		assertFalse(CSocial.getInstance().isLogin());
	}

	@Test
	public void challengeButtonAsksToSignInFirst() {
		PageSelectActivity pages = start(PageSelectActivity.class);
		// With no user, the challenge button opens DZLoginDlg and starts nothing; after sign-in it
		// opens ChaLevelSelectActivity.
		click(pages, R.id.btn_challenge);
		assertTrue(latest() instanceof DZLoginDlg);
		assertNull(shadowOf(pages).peekNextStartedActivity());
		signIn(pages, "ann@example.com");
		click(pages, R.id.btn_challenge);
		follow(pages, ChaLevelSelectActivity.class);
	}

	@Test
	public void eachItemBoxEntryOpensOnItsItem() {
		MainActivity home = start(MainActivity.class);
		click(home, R.id.item_box);
		// The home screen's item box opens on DZ_ITEM_1 and does not list DZ_ITEM_2; in this test
		// that entry comes up only through the lose dialog's card button.
		assertEquals(home.getString(R.string.DZ_ITEM_1), firstItem(latest()));
		String card = home.getString(R.string.DZ_ITEM_2);
		assertFalse(items(latest()).contains(card));

		FrozenBubble game = start(FrozenBubble.class);
		click(game, R.id.item_box);
		assertEquals(game.getString(R.string.DZ_ITEM_1), firstItem(latest()));
		assertFalse(items(latest()).contains(card));
		// Closing the game page's ad opens the box on DZ_ITEM_5.
		click(game, R.id.game_page_adview_close);
		assertEquals(game.getString(R.string.DZ_ITEM_5), firstItem(latest()));

		AdWinDlg win = start(AdWinDlg.class);
		click(win, R.id.item_box);
		assertEquals(win.getString(R.string.DZ_ITEM_4), firstItem(latest()));

		AdLoseDlg lose = start(AdLoseDlg.class);
		click(lose, R.id.btn_seek_help);
		assertEquals(lose.getString(R.string.DZ_ITEM_1), firstItem(latest()));
		click(lose, R.id.btn_card);
		assertEquals(lose.getString(R.string.DZ_ITEM_2), firstItem(latest()));

		LevelSelectActivity levels = start(LevelSelectActivity.class);
		click(levels, R.id.btn_coins);
		Dialog box = latest();
		assertEquals(levels.getString(R.string.DZ_ITEM_3), firstItem(box));
		assertFalse(items(box).contains(card));
		// Coins added while the box is open appear on the coin button once the box is dismissed.
		CMainApp.mOffer.updatePoints(7);
		box.dismiss();
		idleFor(10);
		assertEquals(" " + CDianJinOffer.getInstance().queryPoints() + " ", ((Button) levels.findViewById(R.id.btn_coins)).getText());
	}

	@Test
	public void moneyPurchasesEndUnpaidUnlessPaid() {
		MainActivity home = start(MainActivity.class);
		int coins = CDianJinOffer.getInstance().queryPoints();
		CSocial.getInstance().showItemBox("110104");
		// The buy fails with a toast and no coins change until CPayment answers paid; then the
		// same button adds 100 coins.
		latest().findViewById(R.id.btn_item1_buy).performClick();
		assertEquals(home.getString(R.string.msg_buy_prop_fail), latestToast());
		assertEquals(coins, CDianJinOffer.getInstance().queryPoints());
		CPayment.setAnswerPaid(true);
		try {
			latest().findViewById(R.id.btn_item1_buy).performClick();
		} finally {
			// Resetting in finally keeps later tests on unpaid answers even if the click throws.
			CPayment.setAnswerPaid(false);
		}
		assertEquals(coins + 100, CDianJinOffer.getInstance().queryPoints());
	}

	@Test
	public void hornMessageIsSentAndShownOnTheGameScreen() {
		ActivityController<FrozenBubble> game = Robolectric.buildActivity(FrozenBubble.class).setup();
		signIn(game.get(), "ann@example.com");
		click(game.get(), R.id.item_box);
		latest().findViewById(R.id.btn_item1_apply).performClick();
		Dialog horn = latest();
		assertTrue(horn instanceof DZUseItemHornDlg);
		horn.findViewById(R.id.btn_commit).performClick();
		// Empty text is refused locally with a toast before anything is sent.
		assertEquals(game.get().getString(R.string.msg_error_empty_content), latestToast());
		((EditText) horn.findViewById(R.id.et_msg)).setText("hello all");
		// tv_buffer_len reads 16 once the 9-character message is entered.
		assertEquals("16", ((TextView) horn.findViewById(R.id.tv_buffer_len)).getText());
		horn.findViewById(R.id.btn_commit).performClick();
		waitFor(() -> !horn.isShowing());
		assertEquals(game.get().getString(R.string.msg_use_horn_succ), latestToast());
		// After a pause and resume, the sent message appears as a toast in the form sender, colon,
		// text.
		game.pause().resume();
		waitFor(() -> "ann@example.com: hello all".equals(latestToast()));
	}

	@Test
	public void skipCardLeadsToTheNextLevelForSixtyFiveCoins() {
		CMainApp.mSetting.setValueInt("K_CUR_LEVEL", 3);
		CMainApp.mStats.setValueInt("K_PASSED_LEVEL", 2);
		// updatePoints adds the difference, so the balance is exactly 130. K_CUR_LEVEL is 1-based,
		// as LevelsTest shows, so 3 is index 2; using the card moves play to index 3 and leaves
		// 130 - 65 = 65.
		CMainApp.mOffer.updatePoints(130 - CDianJinOffer.getInstance().queryPoints());
		ActivityController<FrozenBubble> game = Robolectric.buildActivity(FrozenBubble.class).setup();
		FrozenBubble.gotoResultScene(false);
		idleFor(10);
		AdLoseDlg lose = follow(game.get(), AdLoseDlg.class).get();
		click(lose, R.id.btn_card);
		latest().findViewById(R.id.btn_item1_apply).performClick();
		Dialog card = latest();
		assertTrue(card instanceof AdOfferUseCardDlg);
		card.findViewById(R.id.btn_use_card_ok).performClick();
		idleFor(10);
		assertTrue(lose.isFinishing());
		// The lose dialog's result is handed to the game by hand, as the system would after it
		// finishes.
		shadowOf(game.get()).receiveResult(new Intent(game.get(), AdLoseDlg.class), Activity.RESULT_CANCELED, null);
		GameView view = game.get().findViewById(R.id.game);
		assertEquals(3, view.getThread().getCurrentLevelIndex());
		assertEquals(65, CDianJinOffer.getInstance().queryPoints());

		FrozenBubble.gotoResultScene(false);
		idleFor(10);
		AdLoseDlg again = follow(game.get(), AdLoseDlg.class).get();
		// On a second loss, with 65 coins left, the card button is still shown.
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_card).getVisibility());
		CMainApp.mSetting.setValueInt("K_MAIN_LEVEL", 0);
		LevelSelectActivity levels = start(LevelSelectActivity.class);
		GridView grid = levels.findViewById(R.id.gv_levels);
		// Cell 3 now shows "4", so the skipped level counts as passed; with K_PASSED_LEVEL still
		// at 2 it would be blank.
		assertEquals("4", ((TextView) grid.getAdapter().getView(3, null, grid).findViewById(R.id.tv_level)).getText());
	}

	@Test
	public void exchangeOnceThenTheBoxShowsTheWait() {
		ChaLevelSelectActivity cha = start(ChaLevelSelectActivity.class);
		signIn(cha, "ann@example.com");
		int coins = CDianJinOffer.getInstance().queryPoints();
		click(cha, R.id.btn_exchange);
		Dialog box = latest();
		// The first exchange adds 10 coins and refreshes the coin button; a second one right away
		// shows the wait message formatted with 60.
		assertEquals(cha.getString(R.string.title_can_exchange), ((TextView) box.findViewById(R.id.tv_content)).getText());
		box.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> !box.isShowing());
		assertEquals(coins + 10, CDianJinOffer.getInstance().queryPoints());
		assertEquals(" " + (coins + 10) + " ", ((Button) cha.findViewById(R.id.btn_coins)).getText());
		click(cha, R.id.btn_exchange);
		assertEquals(cha.getString(R.string.title_tick_to_next_exchange, 60), ((TextView) latest().findViewById(R.id.tv_content)).getText());
	}

	@Test
	public void gameCenterSubmitsAndShowsTheLeaderboardAndCommitShowsTheRank() {
		start(CMainActivity.class);
		MainActivity home = start(MainActivity.class);
		signIn(home, "ann@example.com");
		// With K_TOTAL_SCORE at 420, the board shows one line of rank, user and score, the score
		// set apart by two spaces. A second user then submits 430 up to 620 in steps of 10, and
		// each answer lists that score first, above 420.
		CMainApp.mStats.setValueInt("K_TOTAL_SCORE", 420);
		click(home, R.id.gameCenter);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog board = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1. ann@example.com  420\n", shadowOf(board).getMessage().toString());
		CSocial.getInstance().setLogin(false);
		signIn(home, "bob@example.com");
		for (int score = 430; score < 630; score += 10) {
			CMainApp.mStats.setValueInt("K_TOTAL_SCORE", score);
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			click(home, R.id.gameCenter);
			// Waits for a different dialog object, since the previous board stays the latest until
			// the new answer is shown.
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
			String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
			assertEquals("1. bob@example.com  " + score + "\n2. ann@example.com  420\n", shown);
		}

		AdWinDlg win = start(AdWinDlg.class);
		click(win, R.id.btn_commit_score);
		// Committing from the win dialog yields the success toast formatted with rank 1.
		waitFor(() -> win.getString(R.string.msg_commit_score_succ_1, 1).equals(latestToast()));
	}

	@Test
	public void feedbackIsSentAndAnEmptyOneRefused() {
		SettingActivity settings = start(SettingActivity.class);
		click(settings, R.id.btn_feedback);
		Dialog dlg = latest();
		// The form is found by position: child 0 is the text field and child 1 is the send button.
		ViewGroup form = (ViewGroup) ((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0);
		form.getChildAt(1).performClick();
		// An empty text is refused with a toast; a non-empty one closes the dialog once the server
		// has recorded it.
		assertEquals(settings.getString(R.string.msg_error_empty_content), latestToast());
		((EditText) form.getChildAt(0)).setText("more levels please");
		form.getChildAt(1).performClick();
		waitFor(() -> !dlg.isShowing());
		assertEquals(": more levels please", server.mFeedback.get(0));
	}
}
