/*
 * Social features for the bubble game. One shared instance keeps the signed-in user in memory and
 * in mStats, and every server call goes through request, which adds the user's fields and hands
 * only answers with rtn "0" to the caller. Actions that need an account call checkLogin first;
 * while signed out it opens DZLoginDlg and the action simply returns. The item box sends each item
 * to the horn dialog, the card dialog or CPayment, and the exchange box limits server exchanges by
 * an interval stored for each user.
 */
package com.soltarel.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.bubble.GameActivity;
import com.soltarel.bubble.MainActivity;
import com.soltarel.bubble.R;
import com.soltarel.offer.AdOfferUseCardDlg;
import com.samsoft.core.common.CPluginManager;
import com.samsoft.core.common.CUtility;
import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.CCommonDlg;
import com.samsoft.facade.CMainApp;
import com.samsoft.facade.CPayment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CSocial {
	/**
	 * The user's id and password hash live in mStats under these keys so initSocial can restore
	 * them; the last horn id is kept in mSetting instead.
	 */
	private static final String K_USER_ID = "K_SOCIAL_USER_ID";
	private static final String K_USER_PASS = "K_SOCIAL_USER_PASS";
	private static final String K_LAST_HORN_ID = "K_LAST_HORN_ID";
	/** The item box's entries, in the order the box lists them from its start. */
	private static final List<String> ITEM_IDS = Arrays.asList("100003", "110105", "110104", "110106", "100002");
	/**
	 * Names for ITEM_IDS by position, so the two lists must keep the same order and length.
	 */
	private static final int[] ITEM_NAMES = { R.string.DZ_ITEM_1, R.string.DZ_ITEM_2, R.string.DZ_ITEM_3,
			R.string.DZ_ITEM_4, R.string.DZ_ITEM_5 };
	private static final int COINS_PER_PURCHASE = 100;
	private static CSocial mInstance = null;
	private String mUserId = "";
	private String mUserPass = "";
	/**
	 * Kept so checkLogin opens no second login dialog while one is still showing.
	 */
	private DZLoginDlg mLoginDlg = null;

	/**
	 * Created on the first call; every later call returns the same instance, whose fields supply
	 * the user to static helpers such as request.
	 */
	public static CSocial getInstance() {
		if (null == mInstance) {
			mInstance = new CSocial();
		}
		return mInstance;
	}

	private CSocial() {
	}

	/** Restores the signed-in user kept by an earlier launch. */
	public void initSocial() {
		mUserId = CMainApp.mStats.getValueStr(K_USER_ID, "");
		mUserPass = CMainApp.mStats.getValueStr(K_USER_PASS, "");
	}

	public boolean isLogin() {
		// Only the id decides; the stored password is not checked.
		return mUserId.length() > 0;
	}

	/** Only signing out goes through here; DZLoginDlg signs in with setUser. */
	public void setLogin(boolean login) {
		if (!login) {
			setUser("", "");
		}
	}

	/**
	 * Updates memory and mStats together, so a restart through initSocial sees the same user;
	 * DZLoginDlg passes the MD5 of the password, not the password itself.
	 */
	void setUser(String userId, String userPass) {
		mUserId = userId;
		mUserPass = userPass;
		CMainApp.mStats.setValueStr(K_USER_ID, userId);
		CMainApp.mStats.setValueStr(K_USER_PASS, userPass);
	}

	public String getUserId() {
		return mUserId;
	}

	public String getUserPass() {
		return mUserPass;
	}

	private static Activity getActivity() {
		return (Activity) CMainApp.getCurActivity();
	}

	/** Returns false, after asking the player to sign in, while signed out. */
	private boolean checkLogin() {
		// Sign-in is asynchronous, so this still returns false right after the dialog appears and
		// the calling action ends; it works only when the player triggers it again after signing
		// in.
		if (!isLogin() && (mLoginDlg == null || !mLoginDlg.isShowing())) {
			mLoginDlg = new DZLoginDlg(getActivity(), R.style.Theme_SocialDialog);
			mLoginDlg.show();
		}
		return isLogin();
	}

	public interface OnAnswer {
		void onAnswer(JSONObject json);
	}

	/** Sends the user and the given name/value pairs; only a "rtn":"0" answer reaches onAnswer. */
	public static void request(String path, final OnAnswer onAnswer, String... params) {
		CSocial social = getInstance();
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		// Every request carries the stored id and password hash, a fixed game id and the IMEI,
		// even while signed out, when the first two are empty.
		ihr.addFixedParam("email", social.mUserId);
		ihr.addFixedParam("b", social.mUserPass);
		ihr.addFixedParam("gameid", "101");
		ihr.addFixedParam("imei", CMainApp.getIMEI());
		// Extra params are read as name/value pairs, so a trailing name without a value is
		// dropped: three params send only the first pair.
		for (int i = 0; i + 1 < params.length; i += 2) {
			ihr.addFixedParam(params[i], params[i + 1]);
		}
		// The path is appended to a base URL from the remote config. Network failures, non-JSON
		// bodies and answers whose rtn is not "0" all end in a toast and never reach onAnswer, so
		// callers handle only success.
		ihr.requestUrl(CMainApp.getRemoteConfigUrl(1008) + path, "", 0, new IHttpService.IHttpRequestEvent() {
			public void onHttpRequestSucc(String content) {
				try {
					JSONObject json = new JSONObject(content);
					if (json.optString("rtn", "").equals("0")) {
						onAnswer.onAnswer(json);
					} else {
						DZSocialCommon.showToast(R.string.msg_error_server);
					}
				} catch (JSONException e) {
					DZSocialCommon.showToast(R.string.msg_error_server);
				}
			}

			public void onHttpRequestFail(int errorCode) {
				DZSocialCommon.showToast(R.string.msg_error_network);
			}
		});
	}

	public void showItemBox() {
		// 100001 is not in ITEM_IDS, so the box keeps its listed order and leaves out the skip
		// card.
		showItemBox("100001");
	}

	public void showItemBox(String itemId) {
		showItemBox(itemId, null);
	}

	/**
	 * Lists the items with the asked one first; 100001 or an unknown id opens the box at its start.
	 * The skip card (110105) is listed only in the box opened at it, from the lose dialog.
	 */
	public void showItemBox(String itemId, DialogInterface.OnDismissListener listener) {
		final Activity act = getActivity();
		final Dialog box = new Dialog(act, R.style.Theme_SocialDialog);
		box.setContentView(R.layout.dz_item_box);
		box.setOnDismissListener(listener);
		LinearLayout nodes = (LinearLayout) box.findViewById(R.id.ll_item_nodes);
		// Moves the asked item to the front. Example: 110106 gives 110106, 100003, 110105, 110104,
		// 100002, and the next step drops the skip card, leaving four entries.
		List<String> ids = new ArrayList<String>(ITEM_IDS);
		if (ids.remove(itemId)) {
			ids.add(0, itemId);
		}
		if (!itemId.equals("110105")) {
			ids.remove("110105");
		}
		for (final String id : ids) {
			View node = LayoutInflater.from(act).inflate(R.layout.dz_item_node, nodes, false);
			((TextView) node.findViewById(R.id.tv_item1_desc)).setText(ITEM_NAMES[ITEM_IDS.indexOf(id)]);
			// The horn and the skip card show an apply button and the others a buy button; the
			// hidden button gets no listener.
			boolean usable = id.equals("100003") || id.equals("110105");
			node.findViewById(usable ? R.id.btn_item1_buy : R.id.btn_item1_apply).setVisibility(View.GONE);
			node.findViewById(usable ? R.id.btn_item1_apply : R.id.btn_item1_buy).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onItemClicked(act, box, id);
				}
			});
			nodes.addView(node);
		}
		box.show();
	}

	private void onItemClicked(final Activity act, Dialog box, String id) {
		if (id.equals("100003")) {
			// The horn needs an account; while signed out the box stays open behind the login
			// dialog.
			if (checkLogin()) {
				box.dismiss();
				new DZUseItemHornDlg(act, R.style.Theme_SocialDialog).show();
			}
		} else if (id.equals("110105")) {
			box.dismiss();
			final AdOfferUseCardDlg dlg = new AdOfferUseCardDlg(act, R.style.Theme_CustomDialog);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				public void onDismiss(DialogInterface dialog) {
					// Only a positive result from the card dialog records its OK button as the
					// clicked id and closes the current activity.
					if (dlg.getResult()) {
						CMainApp.mSetting.setValueInt(CONFIG_DATA.K_ADRESULTDLG_CLICK_ID, R.id.btn_use_card_ok);
						act.finish();
					}
				}
			});
			dlg.show();
		} else if (CPayment.pay(id)) {
			if (id.equals("110104")) {
				CMainApp.mOffer.updatePoints(COINS_PER_PURCHASE);
			} else if (id.equals("110106")) {
				CMainApp.mSetting.setValueInt(CONFIG_DATA.K_SOCIAL_ITEM_DOUBLE, 2);
			} else {
				// The only id left to reach this branch is 100002.
				CMainApp.mStats.setValueBool(CONFIG_DATA.K_SOCIAL_ITEM_CLEAR_ADS_EVER, true);
			}
			DZSocialCommon.showToast(R.string.msg_buy_prop_succ);
		} else {
			DZSocialCommon.showToast(R.string.msg_buy_prop_fail);
		}
	}

	/** Once an interval for each user, exchanges through the server for the item. */
	public void showExchangeBox(final String itemId, DialogInterface.OnDismissListener listener) {
		if (!checkLogin()) {
			return;
		}
		Activity act = getActivity();
		final Dialog box = new Dialog(act, R.style.Theme_SocialDialog);
		box.setContentView(R.layout.dz_exchange_box);
		box.setOnDismissListener(listener);
		// The last exchange time (in mStats) and the interval (in mSetting) are both keyed by user
		// id, so each account has its own timer.
		final String keyLast = CONFIG_DATA.K_LAST_USER_EXCHANGE_TICK_BASE + mUserId;
		long interval = Long.parseLong(CMainApp.mSetting.getValueStr(CONFIG_DATA.K_INTERVAL_USER_EXCHANGE_TICK_BASE + mUserId,
				CONFIG_DATA.V_INTERVAL_USER_EXCHANGE_TICK_DEFAULT));
		// A missing last time counts as 0, so a new user can exchange at once. Example: last
		// 1,000,000, interval 3,600,000, now 4,000,000 gives wait 600,000 ms.
		long wait = Long.parseLong(CMainApp.mStats.getValueStr(keyLast, "0")) + interval - System.currentTimeMillis();
		TextView tvContent = (TextView) box.findViewById(R.id.tv_content);
		Button btnOk = (Button) box.findViewById(R.id.btn_ok);
		if (wait > 0) {
			// Rounds up to whole minutes: 600,000 ms shows 10, and 1 ms still shows 1.
			tvContent.setText(act.getString(R.string.title_tick_to_next_exchange, (wait + 59999) / 60000));
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					box.dismiss();
				}
			});
		} else {
			tvContent.setText(R.string.title_can_exchange);
			btnOk.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					request("props/exchange.php", new OnAnswer() {
						public void onAnswer(JSONObject json) {
							int coins = json.optInt("coins", 0);
							CMainApp.mOffer.updatePoints(coins);
							// The time is stored only after the server accepts the exchange, so
							// after a failed request the player can try again.
							CMainApp.mStats.setValueStr(keyLast, String.valueOf(System.currentTimeMillis()));
							MainActivity.gotoPlaySound(CONFIG_DATA.V_SND_EXCHANGE);
							DZSocialCommon.showToast(CPluginManager.getInstance().getMainContext()
									.getString(R.string.msg_exchange_prop_succ, coins));
							box.dismiss();
						}
					}, "propid", itemId);
				}
			});
		}
		box.show();
	}

	/** Sends the score; with showRank the player's place is shown. */
	public void submitScore(int score, final boolean showRank) {
		if (!checkLogin()) {
			return;
		}
		request("rank/submitScore.php", new OnAnswer() {
			public void onAnswer(JSONObject json) {
				if (showRank) {
					DZSocialCommon.showToast(CPluginManager.getInstance().getMainContext()
							.getString(R.string.msg_commit_score_succ_1, json.optInt("rank", 0)));
				}
			}
		}, "score", String.valueOf(score), "vrf", CUtility.getMD5(CMainApp.getIMEI() + "+" + mUserId + "+" + score));
	}

	public void showLeaderboard() {
		if (!checkLogin()) {
			return;
		}
		request("rank/leaderboard.php", new OnAnswer() {
			public void onAnswer(JSONObject json) {
				// Each line reads "1. email  score" in the server's order; a missing users array
				// gives an empty dialog.
				StringBuilder sb = new StringBuilder();
				JSONArray users = json.optJSONArray("users");
				for (int i = 0; users != null && i < users.length(); i++) {
					JSONObject u = users.optJSONObject(i);
					sb.append(i + 1).append(". ").append(u.optString("email")).append("  ").append(u.optInt("score")).append('\n');
				}
				CCommonDlg dlg = new CCommonDlg(getActivity(), true, false);
				dlg.setMessage(sb.toString());
				dlg.setPositiveButton(android.R.string.ok, null);
				dlg.show();
			}
		});
	}

	public void showUserRank() {
		submitScore((int) GameActivity.getTotalScore(), true);
	}

	public void showFeedback() {
		Context act = getActivity();
		final Dialog dlg = new Dialog(act, R.style.Theme_SocialDialog);
		LinearLayout ll = new LinearLayout(act);
		ll.setOrientation(LinearLayout.VERTICAL);
		final EditText etMsg = new EditText(act);
		etMsg.setHint(R.string.msg_feedback);
		Button btnCommit = new Button(act);
		btnCommit.setText(R.string.title_feedback);
		ll.addView(etMsg);
		ll.addView(btnCommit);
		dlg.setContentView(ll);
		btnCommit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String msg = etMsg.getText().toString().trim();
				// The text is trimmed, so a message of spaces is refused without a request.
				if (msg.length() == 0) {
					DZSocialCommon.showToast(R.string.msg_error_empty_content);
					return;
				}
				// The dialog closes only on success, so the text stays for a retry after an error.
				request("feedback.php", new OnAnswer() {
					public void onAnswer(JSONObject json) {
						DZSocialCommon.showToast(R.string.msg_use_prop_succ);
						dlg.dismiss();
					}
				}, "msg", msg);
			}
		});
		dlg.show();
	}

	public void showMore() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(CMainApp.getRemoteConfigUrl(1005)));
		// Started from the main context, which need not be an activity, so the new-task flag is
		// needed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CPluginManager.getInstance().getMainContext().startActivity(intent);
	}

	/** Shows the newest horn message once. */
	public void showLatestHorn() {
		request("props/latestHorn.php", new OnAnswer() {
			public void onAnswer(JSONObject json) {
				int id = json.optInt("id", 0);
				// Ids are compared numerically with the last one shown; unlike most calls here
				// this one needs no sign-in.
				if (id > CMainApp.mSetting.getValueInt(K_LAST_HORN_ID, 0)) {
					CMainApp.mSetting.setValueInt(K_LAST_HORN_ID, id);
					DZSocialCommon.showToast(json.optString("email") + ": " + json.optString("msg"));
					MainActivity.gotoPlaySound(CONFIG_DATA.V_SND_HORN);
				}
			}
		});
	}
}
