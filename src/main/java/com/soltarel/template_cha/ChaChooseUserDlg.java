/*
 * A dialog for picking a challenge opponent and a chip stake. The list comes from the server
 * through CSocial.request, one row per user, and its nodes stay in a static map by e-mail, so
 * results added later through updateCachedDataUserNodes land on the objects the rows and the
 * listener hold. The stake is static too and outlives each dialog.
 */
package com.soltarel.template_cha;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltarel.bubble.R;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.samsoft.facade.CMainApp;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChaChooseUserDlg extends Dialog implements View.OnClickListener {

	public interface IChaChooseUserListener {
		void onChaChooseUser(ChaUserNode un);
	}

	private static final int MIN_CHIP_NUM = 1;
	/**
	 * The shared stake, kept between dialogs and read through getChipNum.
	 */
	private static int mChipNum = 2;
	/** The opponents loaded last, by e-mail; the challenge screen keeps the same nodes. */
	private static HashMap<String, ChaUserNode> mCachedUserNodes = new HashMap<String, ChaUserNode>();
	private final IChaChooseUserListener mListener;
	private TextView mTvChip = null;
	private LinearLayout mLayoutUserNodes = null;

	public ChaChooseUserDlg(Context context, int theme, IChaChooseUserListener listener) {
		super(context, theme);
		mListener = listener;
		setContentView(R.layout.cha_user_list);
		mTvChip = (TextView) findViewById(R.id.tv_chip);
		mLayoutUserNodes = (LinearLayout) findViewById(R.id.ll_item_nodes);
		findViewById(R.id.btn_add_chip).setOnClickListener(this);
		findViewById(R.id.btn_reduce_chip).setOnClickListener(this);
		// Clamps the kept stake to the points held but never below 1: with 0 points it becomes
		// max(1, min(2, 0)) = 1.
		mChipNum = Math.max(MIN_CHIP_NUM, Math.min(mChipNum, CDianJinOffer.getInstance().queryPoints()));
		mTvChip.setText(String.valueOf(mChipNum));
		loadUserNodes();
	}

	public static int getChipNum() {
		return mChipNum;
	}

	/** Adds a challenge result to the cached node of that opponent. */
	public static void updateCachedDataUserNodes(boolean win, String hisEmail) {
		// A win by the player is a loss for the opponent, so win raises p_lose; e-mails not yet
		// loaded are ignored.
		ChaUserNode node = mCachedUserNodes.get(hisEmail);
		if (node != null) {
			if (win) {
				node.p_lose++;
			} else {
				node.p_win++;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_add_chip) {
			// Adding is capped by the points held; reducing stops at MIN_CHIP_NUM.
			mChipNum = Math.min(mChipNum + 1, CDianJinOffer.getInstance().queryPoints());
		} else if (v.getId() == R.id.btn_reduce_chip) {
			mChipNum = Math.max(mChipNum - 1, MIN_CHIP_NUM);
		}
		mTvChip.setText(String.valueOf(mChipNum));
	}

	private void loadUserNodes() {
		// Rows appear only when a success answer arrives; errors end in the toasts from CSocial
		// and leave the list empty.
		CSocial.request("competition/userList.php", new CSocial.OnAnswer() {
			public void onAnswer(JSONObject json) {
				showUserNodes(json);
			}
		});
	}

	private void showUserNodes(JSONObject json) {
		int myRank = json.optInt("myrank", 0);
		CMainApp.mSetting.setValueInt("K_CHA_MY_RANK", myRank);
		((TextView) findViewById(R.id.tv_rank)).setText("第" + myRank + "名");
		JSONArray users = json.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject u = users.optJSONObject(i);
			ChaUserNode cun = mCachedUserNodes.get(u.optString("email"));
			if (cun == null) {
				// Nodes are reused by e-mail, so earlier references, such as one given to the
				// listener, see the refreshed values.
				cun = new ChaUserNode();
				cun.email = u.optString("email");
				mCachedUserNodes.put(cun.email, cun);
			}
			cun.nick = u.optString("nick");
			cun.a_win = u.optInt("a_win");
			cun.a_lose = u.optInt("a_lose");
			cun.a_total = u.optInt("a_total");
			// the server's record now holds the results that were only cached
			cun.p_win = 0;
			cun.p_lose = 0;
			cun.win_bonus = u.optInt("win_bonus");
			cun.rank = u.optInt("rank");
			cun.msg = u.optString("msg");
			final ChaUserNode node = cun;
			// The row adds the pending counts, which are 0 here, so a_win 5 and a_total 8 show 5
			// and 3.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.cha_user_list_node, mLayoutUserNodes, false);
			((TextView) view.findViewById(R.id.tv_node_nick)).setText(cun.nick + ": " + cun.msg);
			((TextView) view.findViewById(R.id.tv_node_desc1)).setText((cun.a_win + cun.p_win) + "胜, "
					+ (cun.a_total - cun.a_win + cun.p_lose) + "负, +" + cun.win_bonus + "%");
			((TextView) view.findViewById(R.id.tv_node_rank)).setText("第" + cun.rank + "名");
			view.findViewById(R.id.btn_node_challenge).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener runs before the dialog is dismissed.
					mListener.onChaChooseUser(node);
					dismiss();
				}
			});
			mLayoutUserNodes.addView(view);
		}
	}
}
