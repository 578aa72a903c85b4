/*
 * Shows the result screen after a lost level. In challenge mode (setting K_IS_CHA) it also posts
 * the loss to the competition server without waiting for a reply, and shows how many chips were
 * lost. onCreate inflates the layout, wires the OK button, prepares the ad area through
 * resetLayout and then reports. The OK button or the back key records the outcome in the shared
 * setting K_ADRESULTDLG_CLICK_ID and finishes: the platform cancel string id in challenge mode,
 * the OK button id otherwise. mResumeCount is bumped in onPause, so onResume refreshes the ad only
 * when the screen comes back.
 */
package com.soltarel.template_cha;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.soltarel.bubble.R;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.samsoft.core.common.CUtility;
import com.samsoft.core.common.MyLog;
import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.AdLayoutEx;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

public class ChaAdLoseDlg  extends CBaseActivity implements View.OnClickListener {
	private final static String TAG = "ChaAdLoseDlg";
	
	private TextView mBtnOk = null;
	private ImageButton mSkipCard = null;
	private int mResumeCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ad_lose_dlg);

		setTheme(android.R.style.Theme_Dialog);  
		setTheme(android.R.style.Theme_Translucent);
		
		// bringToFront keeps the button drawn above the sibling views that share its parent.
		mBtnOk = (TextView) this.findViewById(R.id.btn_lose_ok);
		mBtnOk.setOnClickListener(this);
		mBtnOk.bringToFront();
		
		// resetLayout calls setText on mBtnOk, so it must run after the lookup above.
		resetLayout();
		
		tryReportResult();
	}
	
	private void tryReportResult(){
		boolean isCha = CMainApp.mSetting.getValueBool("K_IS_CHA", false);
		
		if(isCha){	
			tryReportResultCha();
		}
	}

	/**
     * report the lost challenge to the server and show the chips lost
     * 
     */
	private void tryReportResultCha() {
		// Without a login there is no user id or password to send, so nothing is reported and
		// tv_coins keeps the visibility the layout gives it.
		if(!CSocial.getInstance().isLogin()){
			MyLog.e(TAG, "tryReportResultCha but not login yet!!!");
			return;
		}
		
		String userId = CSocial.getInstance().getUserId();
		String userPass = CSocial.getInstance().getUserPass();
		
		int curLevel = CMainApp.mSetting.getValueInt("K_CUR_CHA_LEVEL", 1);
		String hisEmail = CMainApp.mSetting.getValueStr("K_CUR_CHA_HIS_EMAIL", "");
		int hisTick = CMainApp.mSetting.getValueInt("K_CUR_CHA_HIS_TICK", 0);
		
		String deviceId = CMainApp.getIMEI();
		
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam( "email", userId);
		ihr.addFixedParam( "imei", deviceId );
		ihr.addFixedParam( "gameid", "101" );
		ihr.addFixedParam( "b", userPass );
		ihr.addFixedParam( "level", String.valueOf(curLevel));
		// The time sent is the opponent's tick offset by 1000000, so hisTick 4500 gives "1004500";
		// the raw tick also goes as ot.
		ihr.addFixedParam( "time", String.valueOf(1000000+hisTick));
		
		ihr.addFixedParam( "oe", hisEmail);
		ihr.addFixedParam( "ot", String.valueOf(hisTick));
		
		// vrf is the MD5 of deviceId, "+", userId and "+reportResult", the same scheme the win
		// dialog uses for reportResult.
		ihr.addFixedParam( "vrf", CUtility.getMD5(deviceId + "+" + userId + "+reportResult"));
		
		String urlApi = CMainApp.getRemoteConfigUrl(1008);
		urlApi = urlApi + "competition/reportResult.php";  
		
		// No callback is passed, so the reply is ignored and the texts below are filled whether or
		// not the request succeeds.
		ihr.requestUrl( urlApi, "", 0, null); //let the request go, anyway
		
		// Passes false with the opponent's email, where the win dialog passes true after a
		// successful report.
		ChaChooseUserDlg.updateCachedDataUserNodes(false, hisEmail);
		
		int nChipNum = CMainApp.mSetting.getValueInt("K_CUR_CHA_CHIP_NUM", 0);
		
		String strMsg = getString(R.string.msg_cha_lose);
		strMsg = String.format(strMsg, nChipNum);
		TextView tvMsg = (TextView)findViewById(R.id.tv_msg);
		tvMsg.setText(strMsg);
		
		TextView tvCoins = (TextView)findViewById(R.id.tv_coins);
		// Shows the loss as " - stake = balance", for example " - 50 = 950"; the balance is read
		// with queryPoints and is not changed in this file.
		tvCoins.setText(" - " + nChipNum + " = "
				+ CDianJinOffer.getInstance().queryPoints());
		tvCoins.setVisibility(View.VISIBLE);
	}

	private void resetLayout() {
		//resetLayout result_page_adview_tips
		TextView resultPageAdviewTips = (TextView)findViewById(R.id.result_page_adview_tips);
		resultPageAdviewTips.setText(CMainApp.mSetting.getValueStr("adview_tips", ""));
		
		//resetLayout result_page_adview
		View resultPageAdview = findViewById(R.id.result_page_adview);
		if( CMainApp.mSetting.getValueBool("enable_result_page_adview", false)){
			resultPageAdview.setVisibility(View.VISIBLE);
		}else{
			resultPageAdview.setVisibility(View.INVISIBLE);
		}
			
		// The seek-help button is always hidden on this screen.
		findViewById(R.id.btn_seek_help).setVisibility(View.GONE);
		
		mSkipCard = (ImageButton) findViewById(R.id.btn_card);
		mSkipCard.setImageResource(R.drawable.dz_item_box);
		mSkipCard.setOnClickListener(this);

		// Only challenge mode relabels the OK button; otherwise it keeps the text from the layout.
		boolean isCha = CMainApp.mSetting.getValueBool("K_IS_CHA", false);
		if(isCha){
			mBtnOk.setText(android.R.string.ok);
		}
	}
	
	/**
	 * Back is handled as a click on OK, which finishes the activity, and the key is then still
	 * passed on to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClick(mBtnOk);
		}

		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		if(v.getId() == R.id.btn_lose_ok) {
			boolean isCha = CMainApp.mSetting.getValueBool("K_IS_CHA", false);
			if(isCha){
				doClickCancel();
			}else{
				doClickRetry();
			}
		} else if(v.equals(mSkipCard)) {
			CSocial.getInstance().showItemBox("100001");
		}
	}
	
	@Override
	protected void onResume() {
		CMainApp.trackPageView("lose_scene");
		
		// Skipped on the first resume after onCreate. On later returns, after onPause has run, the
		// ad is marked not clickable and the shared ad view stored under "adview" is asked for a
		// fresh ad.
		if(mResumeCount>0) {
			CMainApp.mSetting.setValueBool("K_ADRESULTDLG_AD_CLICKABLE", false);
			mBtnOk.setOnClickListener(this);
			
			AdLayoutEx virtualAd = (AdLayoutEx)CMainApp.mSetting.getObject("adview", null);
			if(virtualAd!=null) {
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
	//======================================================================================================================
	private void doClickRetry() {
		// Records in shared settings which choice closed the dialog, then finishes.
		CMainApp.mSetting.setValueInt("K_ADRESULTDLG_CLICK_ID", R.id.btn_lose_ok);
		finish();
	}
	
	private void doClickCancel() {
		CMainApp.mSetting.setValueInt("K_ADRESULTDLG_CLICK_ID", android.R.string.cancel);
		finish();
	}
}
