/*
 * Asks the player whether to spend a pass card. At construction it shows the OK button when the
 * offer balance covers V_COST_PASS_CARD, and the offer button otherwise. getResult reports true
 * only after OK was pressed; Cancel or any other dismissal leaves it false.
 */
package com.soltarel.offer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.bubble.R;
import com.samsoft.core.common.CPluginManager;

public class AdOfferUseCardDlg extends Dialog implements View.OnClickListener {

	private View mBtnGotoOffer = null;
	private View mBtnOk = null;
	private View mBtnCancel = null;
	private boolean mResult = false;
	
	public AdOfferUseCardDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}

	protected AdOfferUseCardDlg(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}

	public AdOfferUseCardDlg(Context context) {
		super(context);
		initDialog();
	}
	
	private void initDialog() {
		setContentView(R.layout.ad_offer_use_card_dlg);
		resetLayout();
	}
	
	private void resetLayout() {
		mBtnGotoOffer = findViewById(R.id.btn_goto_offer);
		mBtnGotoOffer.setOnClickListener(this);
		mBtnOk = findViewById(R.id.btn_use_card_ok);
		mBtnOk.setOnClickListener(this);
		mBtnCancel = findViewById(R.id.btn_use_card_cancel);
		mBtnCancel.setOnClickListener(this);
		
		// Points are read once here, so the buttons match the balance when the dialog was built.
		// With points exactly equal to the cost, OK is shown.
		int pts = CDianJinOffer.getInstance().queryPoints();
		if (pts >= CONFIG_DATA.V_COST_PASS_CARD) {
			mBtnGotoOffer.setVisibility(View.GONE);
		} else {
			mBtnOk.setVisibility(View.GONE);
		}
		
		TextView tvMsg = (TextView) findViewById(R.id.tv_msg_offer_use_card);
		tvMsg.setText(String.format(
				CPluginManager.getInstance().getMainContext().getResources()
					.getString(R.string.msg_offer_use_card),
				CONFIG_DATA.V_COST_PASS_CARD));
	}

	@Override
	public void onClick(View v) {
		if (v.equals(mBtnGotoOffer)) {
			CDianJinOffer.getInstance().obtainPoints();
		} else if (v.equals(mBtnOk)) {
			// The result is set before dismiss so that dismiss handlers already see true.
			mResult = true;
			dismiss();
		} else if (v.equals(mBtnCancel)) {
			dismiss();
		}
	}

	public boolean getResult() {
		return mResult;
	}
}
