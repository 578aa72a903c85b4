/*
 * Shows a dialog saying qualification is finished, with the coin bonus from CONFIG_DATA formatted
 * into the message. Every constructor calls initDialog, so the layout and OK handler are set
 * before the dialog is shown.
 */
package com.soltarel.template_cha;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.bubble.R;

public class ChaQualifyFinishedDlg extends Dialog implements View.OnClickListener{
	
	private void initDialog() {
		this.setContentView(R.layout.cha_qualify_finish);
		this.resetLayout();
	}
	
	private void resetLayout() {
		String content = getContext().getString(R.string.msg_cha_qualify_finish);
		int nCoins = CONFIG_DATA.V_COINS_CHA_BONUS;
		// The string resource is a format pattern whose placeholder is filled with
		// V_COINS_CHA_BONUS.
		content = String.format(content, nCoins);
		TextView tvContent = (TextView) findViewById(R.id.tv_content);
		tvContent.setText(content);
		
		Button btnOk = (Button) findViewById(R.id.btn_ok);
		btnOk.setOnClickListener(this);
	}

	public ChaQualifyFinishedDlg(Context context, int theme) {
		super(context, theme);
		initDialog();
	}

	protected ChaQualifyFinishedDlg(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	}

	public ChaQualifyFinishedDlg(Context context) {
		super(context);
		initDialog();
	}
	
	public void onClick(View v) 
	{
		if (v.getId() == R.id.btn_ok) 
		{
			// Uses cancel, so a cancel listener passed to the protected constructor also runs.
			cancel();
		}
	}
}
