/*
 * Shows the result screen after a won level and reports the win to the competition server, waiting
 * for the reply before enabling the next step. Challenge mode (K_IS_CHA) posts to reportResult.php
 * with the opponent's data and, on success, credits the stake plus bonus through CDianJinOffer.
 * Normal mode posts the level time to reportLevel.php. Both requests share a progress dialog and
 * set mFlag, which decides what the OK button does: continue, close, or send the report again.
 * Closing writes the outcome into K_ADRESULTDLG_CLICK_ID and finishes.
 */
package com.soltarel.template_cha;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.soltarel.bubble.R;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.samsoft.core.common.CUtility;
import com.samsoft.core.common.MyLog;
import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaAdWinDlg extends CBaseActivity implements View.OnClickListener {
	private final static String TAG = "ChaAdWinDlg";

	/**
	 * These are the report states held in mFlag. The starting value F_NORMAL_REPORT_FAIL makes OK
	 * call tryReportResult again when no reply has arrived yet or the user was not logged in.
	 */
	private final static int F_NORMAL_REPORT_SUCC = 101;
	private final static int F_NORMAL_REPORT_FAIL = 102;
	private final static int F_CHA_REPORT_SUCC = 103;
	private final static int F_CHA_REPORT_FAIL = 104;

	private TextView mTvMsg = null;
	private TextView mBtnOk = null;
	private TextView mTvCoins = null;
	private View mBtnDouble = null;
	private int mCostTick = 0;
	ProgressDialog mDlgProgress = null;

	private int mFlag = F_NORMAL_REPORT_FAIL;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ad_win_dlg);

		setTheme(android.R.style.Theme_Dialog);
		setTheme(android.R.style.Theme_Translucent);

		mBtnOk = (TextView) this.findViewById(R.id.btn_win_ok);
		mBtnOk.setOnClickListener(this);
		mBtnOk.bringToFront();

		// get from the intent extra
		mCostTick = getIntent().getIntExtra("K_CHA_LEVEL_COST_TICK", 0);

		// updateStar and resetLayout set mTvCoins, mTvMsg and mDlgProgress, which the report
		// methods use, so both must run before tryReportResult.
		updateStar();
		resetLayout();

		tryReportResult();
	}

	private void tryReportResult() {
		boolean isCha = CMainApp.mSetting.getValueBool("K_IS_CHA", false);
		if (isCha) {
			tryReportResultCha();
		} else {
			tryReportResultNormal();
		}
	}

	private void tryReportResultNormal() {
		if (!CSocial.getInstance().isLogin()) {
			MyLog.e(TAG, "tryReportResultNormal but not login yet!!!");
			return;
		}

		String userId = CSocial.getInstance().getUserId();
		String userPass = CSocial.getInstance().getUserPass();
		
		// mDlgProgress is created in resetLayout; it is made non-cancelable so the user waits for
		// the reply.
		if(mDlgProgress!=null) {
			mDlgProgress.show();
			mDlgProgress.setCancelable(false);
		}
		mTvMsg.setText(R.string.msg_connecting_server);
		
		int curLevel = CMainApp.mSetting.getValueInt("K_CUR_CHA_LEVEL", 1);
		String deviceId = CMainApp.getIMEI();

		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "101");
		ihr.addFixedParam("b", userPass);

		ihr.addFixedParam("level", String.valueOf(curLevel));
		
		// Normal mode sends the player's own time in milliseconds, and its vrf suffix is
		// "+reportLevel" rather than "+reportResult".
		ihr.addFixedParam("time", String.valueOf(mCostTick));

		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId
				+ "+reportLevel"));

		String urlApi = CMainApp.getRemoteConfigUrl(1008);
		urlApi = urlApi + "competition/reportLevel.php";

		// Both callbacks update the texts and mFlag. A reply counts as success only when its JSON
		// field rtn equals "0"; any other value, or text that fails to parse, leads to the retry
		// label.
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String rtn = jsonObject.optString("rtn", "");

					if (rtn.equalsIgnoreCase("0")) {
						mFlag = F_NORMAL_REPORT_SUCC;
						mTvMsg.setText(R.string.win_msg);
						mBtnOk.setText(R.string.win_ok);
					} else {
						mFlag = F_NORMAL_REPORT_FAIL;
						mTvMsg.setText(R.string.msg_error_server);
						mBtnOk.setText(R.string.title_report_retry);
					}
				} catch (JSONException e) {
					e.printStackTrace();

					mFlag = F_NORMAL_REPORT_FAIL;
					mTvMsg.setText(R.string.msg_error_server);
					mBtnOk.setText(R.string.title_report_retry);
				}
				
				if(mDlgProgress!=null) {
					mDlgProgress.dismiss();
				}
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				if(mDlgProgress!=null) {
					mDlgProgress.dismiss();
				}
				
				mFlag = F_NORMAL_REPORT_FAIL;
				mTvMsg.setText(R.string.msg_error_network);
				mBtnOk.setText(R.string.title_report_retry);
			}
		});

	}

	private void tryReportResultCha() {
		if (!CSocial.getInstance().isLogin()) {
			MyLog.e(TAG, "tryReportResultCha but not login yet!!!");
			return;
		}

		String userId = CSocial.getInstance().getUserId();
		String userPass = CSocial.getInstance().getUserPass();
		
		if(mDlgProgress!=null) {
			mDlgProgress.show();
			mDlgProgress.setCancelable(false);
		}
		mTvMsg.setText(R.string.msg_connecting_server);

		int curLevel = CMainApp.mSetting.getValueInt("K_CUR_CHA_LEVEL", 1);
		String hisEmail = CMainApp.mSetting.getValueStr("K_CUR_CHA_HIS_EMAIL", "");
		int hisTick = CMainApp.mSetting.getValueInt("K_CUR_CHA_HIS_TICK", 0);

		String deviceId = CMainApp.getIMEI();

		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "101");
		ihr.addFixedParam("b", userPass);

		ihr.addFixedParam("level", String.valueOf(curLevel));
		
		// Unlike the lose dialog, the time here is the raw mCostTick, and the opponent's tick goes
		// separately as ot.
		ihr.addFixedParam("time", String.valueOf(mCostTick));
		
		ihr.addFixedParam("oe", hisEmail);
		ihr.addFixedParam("ot", hisTick+"");

		ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId
				+ "+reportResult"));

		String urlApi = CMainApp.getRemoteConfigUrl(1008);
		urlApi = urlApi + "competition/reportResult.php";

		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String result) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String rtn = jsonObject.optString("rtn", "");

					if (rtn.equalsIgnoreCase("0")) {
						mFlag = F_CHA_REPORT_SUCC;
						
						int nChipNum = CMainApp.mSetting.getValueInt("K_CUR_CHA_CHIP_NUM", 0);
						// The bonus is read as an int and widened to float, so the division by 100
						// keeps fractions. For example, a stake of 50 and a bonus of 20 give 50*2
						// + 50*0.2 = 110, and the int cast truncates any remainder.
						float winBonus = CMainApp.mSetting.getValueInt("K_CUR_CHA_WIN_BONUS", 0);
						// the stake comes back doubled, plus the bonus percentage of the stake
						int newNum = (int)(nChipNum * 2 + nChipNum*(winBonus/100.0f));
						
						String strMsg = getString(R.string.msg_cha_win);
						
						// The full newNum (110 in the example) is credited before queryPoints is
						// read, so the displayed balance includes it. The texts show
						// newNum-nChipNum, which is 60.
						CDianJinOffer.getInstance().updatePoints(newNum);
						
						mTvCoins.setText(" + "
								+ (newNum-nChipNum) + " = "
								+ CDianJinOffer.getInstance().queryPoints());
						
						strMsg = String.format(strMsg, newNum-nChipNum);
						mTvCoins.setVisibility(View.VISIBLE);
						
						mTvMsg.setText(strMsg);
						mBtnOk.setText(android.R.string.ok);
						
						// Passes true with the opponent's email, where the lose dialog passes
						// false.
						ChaChooseUserDlg.updateCachedDataUserNodes(true, hisEmail);
					} else {
						mFlag = F_CHA_REPORT_FAIL;
						mTvMsg.setText(R.string.msg_error_server);
						mBtnOk.setText(R.string.title_report_retry);
					}
				} catch (JSONException e) {
					e.printStackTrace();

					// A parse error, like a network failure below, sets F_NORMAL_REPORT_FAIL.
					// Either way OK calls tryReportResult, which re-reads K_IS_CHA and so repeats
					// the challenge report.
					mFlag = F_NORMAL_REPORT_FAIL;
					mTvMsg.setText(R.string.msg_error_server);
					mBtnOk.setText(R.string.title_report_retry);
				}
				
				if(mDlgProgress!=null) {
					mDlgProgress.dismiss();
				}
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				if(mDlgProgress!=null) {
					mDlgProgress.dismiss();
				}
				
				mFlag = F_NORMAL_REPORT_FAIL;
				mTvMsg.setText(R.string.msg_error_network);
				mBtnOk.setText(R.string.title_report_retry);
			}
		});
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
		
		// The commit-score button is hidden. item_box opens the item box through onClick.
		findViewById(R.id.btn_commit_score).setVisibility(View.GONE);
		mBtnDouble = findViewById(R.id.item_box);
		mBtnDouble.setOnClickListener(this);

		// Created here, before tryReportResult shows it; its message is set once.
		mDlgProgress = new ProgressDialog(this);
		mDlgProgress.setMessage(getString(R.string.msg_committing_score));
		mTvMsg = (TextView)findViewById(R.id.tv_msg);
	}

	private void updateStar() {
		TextView tvScore = (TextView) findViewById(R.id.tv_score);
		
		String titleCost = getString(R.string.title_cost);
		String titleSec = getString(R.string.title_sec);
		// Shows the time in seconds between the two title strings; for example, mCostTick 12345
		// gives 12.345.
		tvScore.setText(titleCost + (mCostTick/1000.0f) + titleSec);

		mTvCoins = (TextView) this.findViewById(R.id.tv_coins);
		// Stays hidden until a successful challenge report shows the coin change.
		mTvCoins.setVisibility(View.GONE);
	}

	/**
	 * Back is consumed (true is returned) and goes through doClickCancel, so the default handling
	 * never sees it; other keys use the default.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			doClickCancel();
		}else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_win_ok) {
			// Dispatches on the report state: a normal-mode success moves on, a challenge-mode
			// success closes, and either failure sends the report again.
			if (mFlag == F_NORMAL_REPORT_SUCC) {
				doClickNext();
			} else if (mFlag == F_NORMAL_REPORT_FAIL) {
				tryReportResult();
			} else if (mFlag == F_CHA_REPORT_SUCC) {
				doClickCancel();
			} else if (mFlag == F_CHA_REPORT_FAIL) {
				tryReportResult();
			}
		} else if (v.equals(mBtnDouble)) {
			CSocial.getInstance().showItemBox("100001");
		}
	}

	@Override
	protected void onResume() {
		CMainApp.trackPageView("win_scene");
		
		super.onResume();
	}

	// ======================================================================================================================
	private void doClickNext() {
		CMainApp.mSetting.setValueInt("K_ADRESULTDLG_CLICK_ID", R.id.btn_win_ok);
		finish();
	}
	
	private void doClickCancel() {
		// After a normal-mode success, cancel counts as next; in every other state the platform
		// cancel string id is recorded instead.
		if (mFlag == F_NORMAL_REPORT_SUCC) {
			doClickNext();
		} else {
			CMainApp.mSetting.setValueInt("K_ADRESULTDLG_CLICK_ID", android.R.string.cancel);
			finish();
		}
	}
}
