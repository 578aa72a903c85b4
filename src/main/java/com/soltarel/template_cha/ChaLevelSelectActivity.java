/*
 * Runs the challenge screen, where the player picks opponents to play against and starts a match.
 * On create it binds the buttons and asks the server whether this user qualifies, unless a
 * per-user flag says so already. It then draws the opponents chosen so far, kept in static lists
 * that outlive each instance. Picking a user in ChaChooseUserDlg adds them to the front of that
 * history. A row's challenge button checks coins, picks a random level and asks the server for the
 * opponent's time, then stores the match settings and opens ChaFrozenBubble.
 */
package com.soltarel.template_cha;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.bubble.MainActivity;
import com.soltarel.bubble.R;
import com.soltarel.offer.AdOfferNoCoinsDlg;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.soltarel.social.DZSocialCommon;
import com.samsoft.core.common.CUtility;
import com.samsoft.core.common.MyLog;
import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ChaLevelSelectActivity extends CBaseActivity implements View.OnClickListener, ChaChooseUserDlg.IChaChooseUserListener {
	private static final String TAG	= "ChaLevelSelectActivity";
	
	/**
	 * Opponents chosen so far, newest first, shared by every instance for as long as the process
	 * lives.
	 */
	private static ArrayList<ChaUserNode> mHistoryUserNodes = new ArrayList<ChaUserNode>();
	/**
	 * Emails already in mHistoryUserNodes, so onChaChooseUser adds each opponent only once.
	 */
	private static HashSet<String> mHistoryUserEmail = new HashSet<String>();
	private Button mBtnCoins = null;
	private Button mBtnExchange = null;
	/**
	 * Created in resetLayout and reused by both server requests, with its message changed for
	 * each.
	 */
	ProgressDialog	mDlgProgress = null;
	private View mBtnChallenge = null;
	private LinearLayout mLayoutUserNodes = null;
	
	/**
	 * Blocks gotoGameScene from starting a second game; updateLayoutUserNodes sets it back to
	 * false whenever the list is redrawn.
	 */
	private boolean mLevelSelected = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.cha_level_select);
		
		if (mHistoryUserNodes == null) 
		{
			mHistoryUserNodes = new ArrayList<ChaUserNode>();
		}
		if (mHistoryUserEmail == null) 
		{
			mHistoryUserEmail = new HashSet<String>();
		}
		
		// resetLayout must run first, since tryLoadLevelsInfo shows mDlgProgress and
		// updateLayoutUserNodes fills mLayoutUserNodes.
		this.resetLayout();
		this.tryLoadLevelsInfo();
		this.updateLayoutUserNodes();
	}
	
	private void resetLayout() {
		mBtnCoins = (Button) findViewById(R.id.btn_coins);
		mBtnCoins.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Once the item box closes, the coin label is redrawn from the current point
				// balance.
				CSocial.getInstance().showItemBox("110104", new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialog) {
							mBtnCoins.setText(" " + CDianJinOffer.getInstance().queryPoints() + " ");
						}
				});
			}});
		
		mBtnExchange = (Button) findViewById(R.id.btn_exchange);
		mBtnExchange.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				CSocial.getInstance().showExchangeBox("110104", new DialogInterface.OnDismissListener() {
							public void onDismiss(DialogInterface dialog) {
								mBtnCoins.setText(" " + CDianJinOffer.getInstance().queryPoints() + " ");
							}
				});
			}});
		
		mDlgProgress = new ProgressDialog(this);
		mDlgProgress.setMessage(this.getString(R.string.msg_loading));
		
		mBtnChallenge = findViewById(R.id.btn_challenge);
		mBtnChallenge.setOnClickListener(this);
		mLayoutUserNodes = (LinearLayout) findViewById(R.id.ll_item_nodes);
	}

	/**
	 * Rebuilds the opponent list from the static history; called from onCreate, onResume,
	 * onActivityResult and onChaChooseUser.
	 */
	private void updateLayoutUserNodes() {
		mLevelSelected = false;
		
		// With no history, a single 72dp row holding the no-record message is shown instead.
		if (null == mLayoutUserNodes || mHistoryUserNodes.isEmpty()) 
		{
			mLayoutUserNodes.removeAllViews();
			
			LinearLayout ll = new LinearLayout(this);
			ll.setBackgroundResource(R.drawable.dz_bound_item);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(72)));
			TextView tv = new TextView(this);
			tv.setText(R.string.msg_no_record);
			tv.setTextAppearance(this, R.style.GameTipsText);
			ll.addView(tv);
			ll.setGravity(Gravity.CENTER);
			mLayoutUserNodes.addView(ll);
			
			return;
		}
		
		// The player's own stored rank, 0 if none was saved; each row is compared against it
		// below.
		int myRank = CMainApp.mSetting.getValueInt("K_CHA_MY_RANK", 0);
		mLayoutUserNodes.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(this);
		Iterator<ChaUserNode> iter = mHistoryUserNodes.iterator();
		String userId = CSocial.getInstance().getUserId();
		while (iter.hasNext()) {
			final ChaUserNode cun = iter.next();
			View view = inflater.inflate(R.layout.cha_user_list_node, null);
			// A row whose email matches the logged-in user is drawn in yellow and shows no bonus
			// percentage.
			boolean isSelf = userId.equals(cun.email);
			
			TextView tvNick = (TextView) view.findViewById(R.id.tv_node_nick);
			tvNick.setText(cun.nick + ": " + cun.msg);
			if (isSelf)
			{
				tvNick.setTextColor(0xFFFFFF00);
			}
			
			TextView tvNodeDesc1 = (TextView) view.findViewById(R.id.tv_node_desc1);
			if (isSelf) 
			{
				// Wins are a_win plus p_win; losses are a_total minus a_win plus p_lose, e.g.
				// a_win 3, p_win 2, a_total 5, p_lose 1 gives 5 wins and 3 losses.
				tvNodeDesc1.setText(""+(cun.a_win+cun.p_win)+ "胜, " +(cun.a_total-cun.a_win+cun.p_lose)+"负");
			}
			else
			{
				tvNodeDesc1.setText(""+(cun.a_win+cun.p_win)+ "胜, " +(cun.a_total-cun.a_win+cun.p_lose)+"负, "+"+"+cun.win_bonus+"%");
			}
			
			TextView tvNodeRank = (TextView) view.findViewById(R.id.tv_node_rank);
			tvNodeRank.setText("第" + cun.rank + "名");
			
			Button btnChallenge = (Button) view.findViewById(R.id.btn_node_challenge);
			btnChallenge.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {tryDoChallenge(cun);}});
			// The challenge button is hidden when the opponent's rank number is larger than
			// myRank, e.g. with myRank 10 a rank-12 row is hidden and a rank-8 row is shown.
			if (cun.rank > myRank) 
			{
				btnChallenge.setVisibility(View.INVISIBLE);
			}
			
			mLayoutUserNodes.addView(view);	
		}
	}

	/**
	 * Checks the coin balance, then asks the server for the opponent's time on a random level;
	 * only an rtn of "0" leads on to gotoGameScene.
	 */
	protected void tryDoChallenge(final ChaUserNode cun) {
		final int nChipNum = ChaChooseUserDlg.getChipNum();
		int nCoins = CDianJinOffer.getInstance().queryPoints();
		// The cost is the fixed per-level cost plus the chip stake, e.g. 5 + 3 = 8, so a balance
		// of 7 opens the no-coins dialog.
		int costCoins = CONFIG_DATA.V_COST_PER_CHA_LEVEL + nChipNum;
		// A balance of zero or less is refused even if the cost would allow it.
		if (nCoins < costCoins || nCoins <= 0)
		{
			AdOfferNoCoinsDlg dlg = new AdOfferNoCoinsDlg(this, R.style.Theme_CustomDialog, costCoins);
			dlg.show();
			return;
		}

		// nextInt(n) + 1 gives a level from 1 to V_CHA_PAGE_LEVEL inclusive.
		final int nLevel = new Random().nextInt(CONFIG_DATA.V_CHA_PAGE_LEVEL)+1;
		final String userId = CSocial.getInstance().getUserId();
		if( mDlgProgress !=null ){
			mDlgProgress.setMessage(this.getString(R.string.msg_cha_request));
			mDlgProgress.show();
			// Not cancelable, so the user cannot close it while the request is pending.
			mDlgProgress.setCancelable(false);
		}
		
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "101");
		ihr.addFixedParam("hisemail", cun.email);
		ihr.addFixedParam("level", ""+nLevel);
		
		// The base URL comes from remote config entry 1008, with the script path appended.
		String urlApi = CMainApp.getRemoteConfigUrl(1008);
		urlApi += "competition/queryOpponentTime.php";
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			public void onHttpRequestSucc(String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					String rtn = jsonObj.optString("rtn", "");
					// A missing rtn defaults to "" and is treated like any other failure code.
					if( rtn.equalsIgnoreCase("0")){
						int hisTick = jsonObj.optInt("time", 0);
						MyLog.i(TAG, "tryDoChallenge, will challenge: Level=  " + nLevel + 
								" :ChipNum= "+ nChipNum +" :hisTick="+hisTick);
						// The match parameters are saved to settings before the game screen is
						// started.
						CMainApp.mSetting.setValueInt("K_CUR_CHA_LEVEL", nLevel);
						CMainApp.mSetting.setValueInt("K_CUR_CHA_CHIP_NUM", nChipNum);
						CMainApp.mSetting.setValueInt("K_CUR_CHA_WIN_BONUS", cun.win_bonus);
						CMainApp.mSetting.setValueInt("K_CUR_CHA_HIS_TICK", hisTick);
						CMainApp.mSetting.setValueStr("K_CUR_CHA_HIS_EMAIL", cun.email);
						gotoGameScene(nChipNum);
					}
					else 
					{
						DZSocialCommon.showToast(R.string.msg_error_server);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DZSocialCommon.showToast(R.string.msg_error_server);
				}
				// Reached after success, a server error and a JSON parse failure alike, so the
				// dialog always closes.
				if( mDlgProgress !=null ) mDlgProgress.dismiss();
			}
			
			public void onHttpRequestFail(int errorCode) {
				if( mDlgProgress !=null ) mDlgProgress.dismiss();
				DZSocialCommon.showToast(R.string.msg_error_network);
			}
		});
	}
	
	/**
	 * Starts the game at most once per list redraw, then takes the chip stake from the balance by
	 * passing its negative to updatePoints.
	 */
	protected void gotoGameScene(int chipNum) {
		if (!mLevelSelected) {
			mLevelSelected = true;
			
			Intent intent = new Intent();
			intent.setClass(this, ChaFrozenBubble.class);
			this.startActivity(intent);
			// update user points
			CDianJinOffer.getInstance().updatePoints(0 - chipNum);
			MainActivity.gotoPlaySound("snd_clicked.ogg");
		}
	}
	
	/**
	 * Converts dp to whole pixels for the current screen, e.g. 72dp at density 2.0 gives 144px.
	 */
	private int dpToPx(int dp) {
		float fPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
		return Math.round(fPx);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Redraws the list whenever a started activity returns.
		this.updateLayoutUserNodes();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		CMainApp.trackPageView("sublevel_page");
		this.updateLayoutUserNodes();
		// The balance may have changed during a game or in a dialog, so the label is refreshed
		// here.
		mBtnCoins.setText(" " + CDianJinOffer.getInstance().queryPoints() + " ");
		CSocial.getInstance().showLatestHorn();
		super.onResume();
	}
	
	/**
	 * Does nothing if this user's qualification was cached earlier or nobody is logged in;
	 * otherwise a failed or rejected request closes the screen.
	 */
	private void tryLoadLevelsInfo() {
		final String userId = CSocial.getInstance().getUserId();
		// The cache key includes the MD5 of the user id, so each account keeps its own flag.
		if (CMainApp.mStats.getValueBool("K_IS_CHA_ENABLE_BASE_" + CUtility.getMD5(userId), false)) {
			return;
		}
		if (!CSocial.getInstance().isLogin()) {
			MyLog.e(TAG, "tryLoadLevelsInfo but not login yet!!!");
			return;
		}
		
		final String userPass = CSocial.getInstance().getUserPass();
		if( mDlgProgress !=null ) {
			mDlgProgress.show();
			mDlgProgress.setCancelable(false);
		}
		
		String deviceId = CMainApp.getIMEI();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("imei", deviceId);
		ihr.addFixedParam("gameid", "101");
		ihr.addFixedParam("b", userPass);
		// vrf is the MD5 of the device id, the user id and the text qualifyInfo, joined with "+".
		ihr.addFixedParam("vrf", CUtility.getMD5(""+deviceId+"+"+userId+"+"+"qualifyInfo"));
		
		String urlApi = CMainApp.getRemoteConfigUrl(1008);
		urlApi += "competition/qualifyInfo2.php";
		ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
			public void onHttpRequestSucc(String result) {
				try {
					JSONObject jsonObj = new JSONObject(result);
					String rtn = jsonObj.optString("rtn", "");
					if( rtn.equalsIgnoreCase("0")){
						CMainApp.mSetting.setValueBool("K_IS_CHA", true);
						// The per-user cache flag is written only when the user id is not empty.
						if (userId.length() > 0) {
							CMainApp.mStats.setValueBool("K_IS_CHA_ENABLE_BASE_" + CUtility.getMD5(userId), true);
						}
					}
					else 
					{
						DZSocialCommon.showToast(R.string.msg_error_server);
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DZSocialCommon.showToast(R.string.msg_error_server);
					finish();
				}
				if( mDlgProgress !=null ) mDlgProgress.dismiss();
			}
			
			public void onHttpRequestFail(int errorCode) {
				if( mDlgProgress !=null ) mDlgProgress.dismiss();
				DZSocialCommon.showToast(R.string.msg_error_network);
				finish();
			}
		});
	}

	public void onClick(View v) {
		if (v.equals(mBtnChallenge))
		{
			// The chooser needs at least 2 coins; the full per-challenge cost is checked later in
			// tryDoChallenge.
			int minChaCoins = 2;
			if (CDianJinOffer.getInstance().queryPoints() < minChaCoins)
			{
				AdOfferNoCoinsDlg dlg = new AdOfferNoCoinsDlg(this, R.style.Theme_CustomDialog, minChaCoins);
				dlg.show();
				return;
			}
			
			CMainApp.mSetting.setValueBool("K_IS_CHA", true);
			ChaChooseUserDlg dlg = new ChaChooseUserDlg(this, R.style.Theme_SocialDialog, this);
			dlg.show();
		}
	}

	/**
	 * A new email goes to the front of the history; a repeated one only triggers a redraw.
	 */
	public void onChaChooseUser(ChaUserNode un) {
		if (!mHistoryUserEmail.contains(un.email))
		{
			mHistoryUserEmail.add(un.email);
			mHistoryUserNodes.add(0, un);
		}
		this.updateLayoutUserNodes();
	}
}
