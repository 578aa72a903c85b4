/*
 * Result dialog for a lost level. OK and Back both store the OK button's id under
 * K_ADRESULTDLG_CLICK_ID in CMainApp.mSetting and close the dialog, while the help and skip-card
 * buttons open item boxes through CSocial. The layout is driven by stored values: the ad tip text,
 * the ad view's visibility and whether the skip card is offered. onPause and onResume share
 * mResumeCount, so only resumes that follow a pause refresh the ad state.
 */
package com.soltarel.bubble;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.soltarel.social.CSocial;
import com.samsoft.facade.AdLayoutEx;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

public class AdLoseDlg extends CBaseActivity implements View.OnClickListener
{
	private TextView mBtnOk = null;
	private View mSeekHelp = null;
	private View mSkipCard = null;
	/**
	 * Counts pauses; zero means the activity has not been paused yet.
	 */
	private int mResumeCount = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ad_lose_dlg);
		setTheme(android.R.style.Theme_Dialog);
		setTheme(android.R.style.Theme_Translucent);
		
		mBtnOk = (TextView)findViewById(R.id.btn_lose_ok);
		mBtnOk.setOnClickListener(this);
		mBtnOk.bringToFront();
		
		resetLayout();
	}
	
	private void resetLayout() {
		TextView resultPageAdviewTips = (TextView)findViewById(R.id.result_page_adview_tips);
		resultPageAdviewTips.setText(CMainApp.mSetting.getValueStr(CONFIG_DATA.K_ADVIEW_TIPS, 
													 			   CONFIG_DATA.V_ADVIEW_TIPS_DEFAULT));
		
		View resultPageAdview = findViewById(R.id.result_page_adview);
		if (CMainApp.mSetting.getValueBool(CONFIG_DATA.K_ENABLE_RESULT_PAGE_ADVIEW, 
										   CONFIG_DATA.V_ENABLE_RESULT_PAGE_ADVIEW_DEFAULT)) {
			resultPageAdview.setVisibility(View.VISIBLE);
		}
		else {
			resultPageAdview.setVisibility(View.INVISIBLE);
		}
		
		mSeekHelp = findViewById(R.id.btn_seek_help);
		mSeekHelp.setOnClickListener(this);
		
		mSkipCard = findViewById(R.id.btn_card);
		mSkipCard.setOnClickListener(this);
		
		// The skip card is only offered for the next level not yet passed
		int nCurLevel = CMainApp.mSetting.getValueInt(CONFIG_DATA.K_CUR_LEVEL, CONFIG_DATA.V_CUR_LEVEL_DEFAULT);
		int nPassLevel = CMainApp.mStats.getValueInt(CONFIG_DATA.K_PASSED_LEVEL, CONFIG_DATA.V_PASSED_LEVEL_DEFAULT);
		// Example: current level 5 with level 4 passed keeps the card, since 4 == 5 - 1; replaying
		// level 3 with level 4 passed gives 4 != 2, so the card is removed with GONE.
		if (nPassLevel != nCurLevel -1) {
			mSkipCard.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back writes the same id as the OK button, so whoever reads this key cannot tell the
			// two apart.
			CMainApp.mSetting.setValueInt(CONFIG_DATA.K_ADRESULTDLG_CLICK_ID, R.id.btn_lose_ok);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_lose_ok) {
			CMainApp.mSetting.setValueInt(CONFIG_DATA.K_ADRESULTDLG_CLICK_ID, R.id.btn_lose_ok);
			finish();
		}
		else if (v.equals(mSeekHelp)) {
			CSocial.getInstance().showItemBox("100003");
		}
		else if (v.equals(mSkipCard)) {
			CSocial.getInstance().showItemBox("110105");
		}
	}
	
	@Override
	protected void onResume() {
		CMainApp.trackPageView("lose_scene");
		
		// Skipped on the first resume after creation; later resumes reset the ad-clickable flag to
		// its default, reattach the OK listener and refresh the shared ad view stored under
		// "adview", if one is stored.
		if (mResumeCount > 0) {
			CMainApp.mSetting.setValueBool(CONFIG_DATA.K_ADRESULTDLG_AD_CLICKABLE, 
										   CONFIG_DATA.V_ADRESULTDLG_AD_CLICKABLE_DEFAULT);
			mBtnOk.setOnClickListener(this);
			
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
}
