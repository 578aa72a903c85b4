/*
 * Result dialog for a won level. On creation it shows the stored total score with a star badge for
 * the current level, computes bonus coins from the star count and passes them to CDianJinOffer,
 * and then wires the buttons. OK and Back both go through doClickNext, which stores the OK
 * button's id under K_ADRESULTDLG_CLICK_ID and closes the dialog; the other buttons open the user
 * rank and an item box in CSocial. As in the lose dialog, mResumeCount lets only resumes that
 * follow a pause refresh the ad state.
 */
package com.soltarel.bubble;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.samsoft.facade.AdLayoutEx;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

public class AdWinDlg extends CBaseActivity implements View.OnClickListener
{
	private TextView mBtnOk = null;
	private View mCommitScore = null;
	private View mBtnDouble = null;
	private int mResumeCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_win_dlg);
		setTheme(android.R.style.Theme_Dialog);
		setTheme(android.R.style.Theme_Translucent);
		
		mBtnOk = (TextView)findViewById(R.id.btn_win_ok);
		mBtnOk.setOnClickListener(this);
		mBtnOk.bringToFront();
		
		// updateStar runs once per creation, before the buttons are wired.
		updateStar();
		resetLayout();
	}
	
	private void resetLayout() {
		TextView resultPageAdviewTips = (TextView)findViewById(R.id.result_page_adview_tips);
		resultPageAdviewTips.setText(CMainApp.mSetting.getValueStr(CONFIG_DATA.K_ADVIEW_TIPS, CONFIG_DATA.V_ADVIEW_TIPS_DEFAULT));
		
		View resultPageAdview = findViewById(R.id.result_page_adview);
		if (CMainApp.mSetting.getValueBool(CONFIG_DATA.K_ENABLE_RESULT_PAGE_ADVIEW, 
										   CONFIG_DATA.V_ENABLE_RESULT_PAGE_ADVIEW_DEFAULT)) {
			resultPageAdview.setVisibility(View.VISIBLE);
		}
		else {
			resultPageAdview.setVisibility(View.INVISIBLE);
		}
		
		mCommitScore = findViewById(R.id.btn_commit_score);
		mCommitScore.setOnClickListener(this);
		
		mBtnDouble = findViewById(R.id.item_box);
		mBtnDouble.setOnClickListener(this);
	}
	
	@SuppressLint("NewApi")
	private void updateStar() {
		int nLevel = CMainApp.mSetting.getValueInt(CONFIG_DATA.K_CUR_LEVEL, CONFIG_DATA.V_CUR_LEVEL_DEFAULT);
		// The score shown is the overall stored total from GameActivity, narrowed to int, not a
		// per-level score.
		int nLevelScore = (int)GameActivity.getTotalScore();
		// Stars are read per level: level 7 reads key "K_LEVEL_STAR_7", and a missing value counts
		// as 0 stars.
		int nLevelStar = CMainApp.mStats.getValueInt(CONFIG_DATA.K_LEVEL_STAR_BASE + nLevel, 0);
		TextView tvScore = (TextView)findViewById(R.id.tv_score);
		tvScore.setText("SCORE: " + nLevelScore);
		// Thresholds are tested from the top, so 3 or more shows three stars and 0 or less shows
		// none.
		if (nLevelStar >= 3) {
			tvScore.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pass_star_3, 0, 0);
		}
		else if (nLevelStar >= 2) {
			tvScore.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pass_star_2, 0, 0);
		}
		else if (nLevelStar >= 1) {
			tvScore.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pass_star_1, 0, 0);
		}
		else {
			tvScore.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.pass_star_0, 0, 0);
		}
		TextView tvCoins = (TextView)findViewById(R.id.tv_coins);
		// The bonus is stars times the stored multiplier: 2 stars with the default 1 gives " + 2",
		// and with a multiplier of 2 it gives " + 4".
		int nBonusCoins = nLevelStar * CMainApp.mSetting.getValueInt(CONFIG_DATA.K_SOCIAL_ITEM_DOUBLE,
				 													 CONFIG_DATA.V_SOCIAL_ITEM_DOUBLE_DEFAULT);
		tvCoins.setText(" + " + nBonusCoins);
		CDianJinOffer.getInstance().updatePoints(nBonusCoins);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doClickNext();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_win_ok) {
			doClickNext();
		}
		else if (v.equals(mCommitScore)) {
			CSocial.getInstance().showUserRank();
		}
		else if (v.equals(mBtnDouble)) {
			CSocial.getInstance().showItemBox("110106");
		}
	}
	
	@Override
	protected void onResume() {
		CMainApp.trackPageView("win_scene");
		
		// Skipped until the first pause has happened.
		if (mResumeCount > 0) {
			mBtnOk.setOnClickListener(this);
			CMainApp.mSetting.setValueBool(CONFIG_DATA.K_ADRESULTDLG_AD_CLICKABLE, CONFIG_DATA.V_ADRESULTDLG_AD_CLICKABLE_DEFAULT);
			
			AdLayoutEx virtualAd = (AdLayoutEx)CMainApp.mSetting.getObject("adview", null);
			if (null != virtualAd) {
				virtualAd.requestFreshAd();
			}
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		mResumeCount++;
		super.onPause();
	}
	
	private void doClickNext() {
		CMainApp.mSetting.setValueInt(CONFIG_DATA.K_ADRESULTDLG_CLICK_ID, R.id.btn_win_ok);
		finish();
	}
}
