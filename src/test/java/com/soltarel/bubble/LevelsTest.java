/*
 * Covers level selection: page boxes locked against K_PASSED_LEVEL, the level grid's open cells,
 * star art and coin cost, the no-coins dialog with its daily check-in, and a server error during
 * check-in. Tests seed stats and settings through CMainApp before starting an activity. They then
 * drive adapters and clicks directly and read the effects back from CMainApp and CDianJinOffer.
 */
package com.soltarel.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltarel.AppTestBase;
import com.soltarel.offer.AdOfferNoCoinsDlg;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.soltarel.template.FrozenBubble;
import com.samsoft.facade.CMainApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LevelsTest extends AppTestBase {

	private static int imageOf(ImageView iv) {
		// Gives the resource id a drawable was created from, so art can be compared by id.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void pageSelectLocksBoxesUntilPassedAndOpensOpenOnes() {
		// A K_PASSED_LEVEL of 100 gives open art for boxes 0 and 1 and lock art for boxes 2 and 3.
		CMainApp.mStats.setValueInt("K_PASSED_LEVEL", 100);
		PageSelectActivity pages = start(PageSelectActivity.class);
		Gallery gallery = pages.findViewById(R.id.gallery_pics);
		int[] art = { R.drawable.boxeasy, R.drawable.boxmedium, R.drawable.boxtrickylock, R.drawable.boxhardlock };
		for (int i = 0; i < 4; i++) {
			assertEquals(art[i], imageOf((ImageView) gallery.getAdapter().getView(i, null, gallery)));
		}
		// On the first page the previous arrow is hidden; it appears once the gallery has moved to
		// position 1.
		assertEquals(View.INVISIBLE, pages.findViewById(R.id.iv_prev).getVisibility());
		click(pages, R.id.iv_next);
		idleFor(500);
		assertEquals(1, gallery.getSelectedItemPosition());
		assertEquals(View.VISIBLE, pages.findViewById(R.id.iv_prev).getVisibility());

		// Box 2 is locked, so clicking it starts nothing. Box 1 is open, so it stores 1 as
		// K_MAIN_LEVEL and opens LevelSelectActivity.
		gallery.performItemClick(null, 2, 2);
		assertNull(shadowOf(pages).peekNextStartedActivity());
		gallery.performItemClick(null, 1, 1);
		assertEquals(1, CMainApp.mSetting.getValueInt("K_MAIN_LEVEL", 0));
		follow(pages, LevelSelectActivity.class);
	}

	@Test
	public void levelGridOpensUpToOnePastPassedWithStarsAndCostsTwoCoins() {
		// Three passed levels open cells 0 to 3, one past the count, so cell 3 shows "4" and cell
		// 4 is blank with no listener. Stars 3 and 1 stored for levels 1 and 2 pick star_3 and
		// star_1. Passed level 3 has no stored value and shows star_0, and open but unplayed cell
		// 3 shows no star.
		CMainApp.mStats.setValueInt("K_PASSED_LEVEL", 3);
		CMainApp.mStats.setValueInt("K_LEVEL_STAR_1", 3);
		CMainApp.mStats.setValueInt("K_LEVEL_STAR_2", 1);
		LevelSelectActivity levels = start(LevelSelectActivity.class);
		GridView grid = levels.findViewById(R.id.gv_levels);
		View[] cells = new View[5];
		for (int i = 0; i < 5; i++) {
			cells[i] = grid.getAdapter().getView(i, null, grid);
		}
		assertEquals("4", ((TextView) cells[3].findViewById(R.id.tv_level)).getText());
		assertEquals("", ((TextView) cells[4].findViewById(R.id.tv_level)).getText());
		assertFalse(cells[4].hasOnClickListeners());
		assertEquals(R.drawable.pass_star_3, imageOf((ImageView) cells[0].findViewById(R.id.iv_star)));
		assertEquals(R.drawable.pass_star_1, imageOf((ImageView) cells[1].findViewById(R.id.iv_star)));
		assertEquals(R.drawable.pass_star_0, imageOf((ImageView) cells[2].findViewById(R.id.iv_star)));
		assertNull(((ImageView) cells[3].findViewById(R.id.iv_star)).getDrawable());
		Rect number = new Rect();
		Rect star = new Rect();
		cells[0].findViewById(R.id.tv_level).getHitRect(number);
		cells[0].findViewById(R.id.iv_star).getHitRect(star);
		// Both views must have some laid-out height and must not overlap inside the cell.
		assertTrue(number.height() > 0 && star.height() > 0 && !Rect.intersects(number, star));

		int coins = CDianJinOffer.getInstance().queryPoints();
		// The coin button pads the balance with one space on each side.
		assertEquals(" " + coins + " ", ((TextView) levels.findViewById(R.id.btn_coins)).getText());
		// Opening cell 3 stores level 4 as K_CUR_LEVEL and takes 2 coins before FrozenBubble
		// starts.
		cells[3].performClick();
		assertEquals(4, CMainApp.mSetting.getValueInt("K_CUR_LEVEL", 0));
		assertEquals(coins - 2, CDianJinOffer.getInstance().queryPoints());
		follow(levels, FrozenBubble.class);
	}

	@Test
	public void belowTwoCoinsTheNoCoinsDialogOpens() {
		CMainApp.mStats.setValueBool("K_IS_MONKEY", false);
		// updatePoints adds to the balance; starting from 0 it leaves 1 coin, below the cost of 2.
		// The cell then opens AdOfferNoCoinsDlg instead of a game, and the balance stays 1.
		CMainApp.mOffer.updatePoints(1);
		CMainApp.mSetting.setValueInt("K_MAIN_LEVEL", 0);
		LevelSelectActivity levels = start(LevelSelectActivity.class);
		GridView grid = levels.findViewById(R.id.gv_levels);
		grid.getAdapter().getView(0, null, grid).performClick();
		assertNull(shadowOf(levels).peekNextStartedActivity());
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof AdOfferNoCoinsDlg);
		assertEquals(levels.getString(R.string.msg_offer_no_coins, 2),
				((TextView) dlg.findViewById(R.id.tv_msg_offer_no_coins)).getText().toString());
		assertEquals(1, CDianJinOffer.getInstance().queryPoints());
	}

	@Test
	public void checkInAddsCoinsOncePerDay() {
		CMainApp.mStats.setValueBool("K_IS_MONKEY", false);
		LevelSelectActivity levels = start(LevelSelectActivity.class);
		AdOfferNoCoinsDlg dlg = new AdOfferNoCoinsDlg(levels, R.style.Theme_CustomDialog);
		dlg.show();
		dlg.findViewById(R.id.btn_goto_checkin).performClick();
		// With no signed-in user, check-in only shows a tip toast and the dialog stays open.
		assertEquals(levels.getString(R.string.msg_checkin_tips), latestToast());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// Once signed in, check-in goes to the server, closes the dialog and credits 10 coins.
		signIn(levels, "ann@example.com");
		dlg.findViewById(R.id.btn_goto_checkin).performClick();
		waitFor(() -> !dlg.isShowing());
		assertEquals(10, CDianJinOffer.getInstance().queryPoints());
		assertEquals(levels.getString(R.string.msg_checkin_success, 10), latestToast());

		// A second check-in on the same day is refused with a toast, the balance stays 10, and an
		// item box opens on DZ_ITEM_3.
		AdOfferNoCoinsDlg again = new AdOfferNoCoinsDlg(levels, R.style.Theme_CustomDialog);
		again.show();
		again.findViewById(R.id.btn_goto_checkin).performClick();
		waitFor(() -> !again.isShowing());
		assertEquals(levels.getString(R.string.msg_error_checkin_too_much), latestToast());
		assertEquals(10, CDianJinOffer.getInstance().queryPoints());
		Dialog box = ShadowDialog.getLatestDialog();
		assertEquals(levels.getString(R.string.DZ_ITEM_3), ((TextView) box.findViewById(R.id.tv_item1_desc)).getText());
	}

	@Test
	public void checkInServerErrorIsAToast() {
		LevelSelectActivity levels = start(LevelSelectActivity.class);
		signIn(levels, "ann@example.com");
		// Storing a different password and rerunning initSocial leaves the client with credentials
		// the server rejects, so check-in ends with the generic server-error toast.
		CMainApp.mStats.setValueStr("K_SOCIAL_USER_PASS", "wrong");
		CSocial.getInstance().initSocial();
		AdOfferNoCoinsDlg dlg = new AdOfferNoCoinsDlg(levels, R.style.Theme_CustomDialog);
		dlg.show();
		dlg.findViewById(R.id.btn_goto_checkin).performClick();
		waitFor(() -> !dlg.isShowing());
		assertEquals(levels.getString(R.string.msg_error_server), latestToast());
	}
}
