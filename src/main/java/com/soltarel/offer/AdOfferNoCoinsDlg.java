/*
 * Dialog shown when the player lacks coins, offering two ways to get more: an offer wall through
 * CDianJinOffer, or a daily check-in on the server. The message shows the cost passed to the
 * constructor, or V_COST_PER_LEVEL when none is given. Check-in needs a CSocial login. When logged
 * in, it posts the user's id, password, device id, version and an MD5 check value to signOn.php
 * and shows a progress dialog. The success callback credits any coins the server reports, and both
 * callbacks dismiss the progress dialog.
 */
package com.soltarel.offer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.bubble.R;
import com.soltarel.social.CSocial;
import com.soltarel.social.DZLoginDlg;
import com.soltarel.social.DZSocialCommon;
import com.samsoft.core.common.CPluginManager;
import com.samsoft.core.common.CUtility;
import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.CMainApp;

import org.json.JSONException;
import org.json.JSONObject;

public class AdOfferNoCoinsDlg extends Dialog implements View.OnClickListener {

	private View mBtnGotoOffer = null;
	private View mBtnGotoCheckin = null;
	private ProgressDialog mDlgProgress = null;
	/**
	 * Cost shown in the message; it stays 0 for every constructor except the one that takes coins.
	 */
	private int mCoins = 0;
	
	public AdOfferNoCoinsDlg(Context context, int theme, int coins) {
		super(context, theme);
		// mCoins must be set before initDialog, because resetLayout reads it to build the message.
		mCoins = coins;
		initDialog();
	}
	
	public AdOfferNoCoinsDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}

	protected AdOfferNoCoinsDlg(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}

	public AdOfferNoCoinsDlg(Context context) {
		super(context);
		initDialog();
	}
	
	private void initDialog() {
		setContentView(R.layout.ad_offer_no_coins_dlg);
		resetLayout();
	}
	
	private void resetLayout() {
		mBtnGotoOffer = findViewById(R.id.btn_goto_offer);
		mBtnGotoOffer.setOnClickListener(this);
		mBtnGotoCheckin = findViewById(R.id.btn_goto_checkin);
		mBtnGotoCheckin.setOnClickListener(this);
		
		TextView tvMsg = (TextView) findViewById(R.id.tv_msg_offer_no_coins);
		// A value of 0 or less falls back to the default: coins 0 shows V_COST_PER_LEVEL, coins 30
		// shows 30.
		int costCoins = (0 >= mCoins) ? CONFIG_DATA.V_COST_PER_LEVEL : mCoins;
		tvMsg.setText(String.format(
				CPluginManager.getInstance().getMainContext().getResources()
					.getString(R.string.msg_offer_no_coins),
				costCoins));
		// One progress dialog is made per instance and reused; doGotoCheckin swaps its message
		// before showing it.
		mDlgProgress = new ProgressDialog(getContext());
		mDlgProgress.setMessage(getContext().getString(R.string.msg_loading));
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mBtnGotoOffer)) {
			CDianJinOffer.getInstance().obtainPoints();
		} else if (v.equals(mBtnGotoCheckin)) {
			doGotoCheckin();
		}
	}

	private void doGotoCheckin() {
		if (!CSocial.getInstance().isLogin()) {
			tryLogin();
			// The tip is shown together with the login dialog; check-in only runs on a later click
			// once logged in.
			DZSocialCommon.showToast(R.string.msg_checkin_tips);
		} else {
			final Context context = getContext();
			String userId = CSocial.getInstance().getUserId();
			String userPass = CSocial.getInstance().getUserPass();
			String deviceId = CMainApp.getIMEI();
			IHttpService.IHttpRequest request = CMainApp.mHttpService.createHttpRequest();
			request.addFixedParam("gameid", "101");
			request.addFixedParam("b", userPass);
			request.addFixedParam("email", userId);
			request.addFixedParam("imei", deviceId);
			request.addFixedParam("ver", String.valueOf(CMainApp.getVersionCode()));
			// The check value is the MD5 of device id, user id and "101" joined by "+", for
			// example imei+user+101.
			request.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" 
					+ userId + "+" + "101"));

			String urlApi = CMainApp.getRemoteConfigUrl(1008);
			urlApi = urlApi + "signOn.php";
			// The request is started before the progress dialog is shown; each callback dismisses
			// it when it is not null.
			request.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {
				
				@Override
				public void onHttpRequestSucc(String result) {
					try {
						JSONObject jsonObj = new JSONObject(result);
						String rtn = jsonObj.optString("rtn", "");
						
						// rtn "0" means success; a missing rtn becomes "" and goes to the error
						// branch.
						if (rtn.equalsIgnoreCase("0")) {
							// coinadded defaults to "0" when absent, and the parsed amount is
							// added to the balance through mOffer.updatePoints.
							int coinadded = Integer.valueOf(jsonObj.optString("coinadded", "0"));
							CMainApp.mOffer.updatePoints(coinadded);
							String msg = String.format(
									context.getResources().getString(R.string.msg_checkin_success),
									coinadded);
							DZSocialCommon.showToast(msg);
						} else {
							// Code "23000" gets its own toast and every other code gets the
							// server-error toast; both then open item box "110104".
							if (rtn.equalsIgnoreCase("23000")) {
								DZSocialCommon.showToast(R.string.msg_error_checkin_too_much);
							} else {
								DZSocialCommon.showToast(R.string.msg_error_server);
							}
							CSocial.getInstance().showItemBox("110104");						
						}
						// Runs for any parsed response, success or error code. On a JSON parse
						// error the dialog stays open.
						AdOfferNoCoinsDlg.this.dismiss();
					} catch (JSONException e) {
						e.printStackTrace();
						DZSocialCommon.showToast(R.string.msg_error_server);
					}
					if (mDlgProgress != null) {
						mDlgProgress.dismiss();
					}
				}
				
				@Override
				public void onHttpRequestFail(int error) {
					DZSocialCommon.showToast(R.string.msg_error_network);
					if (mDlgProgress != null) {
						mDlgProgress.dismiss();
					}
				}
			});
			
			mDlgProgress.setMessage(context.getResources()
					.getString(R.string.msg_connecting_server));
			mDlgProgress.show();
		}
	}

	private void tryLogin() {
		DZLoginDlg dlg = new DZLoginDlg(getContext(), R.style.Theme_SocialDialog);
		dlg.show();
	}
}
