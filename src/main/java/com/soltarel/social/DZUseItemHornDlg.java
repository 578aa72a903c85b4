/*
 * Collects a short message from the user and sends it over HTTP to use a prop, showing a progress
 * dialog while the request runs. A commit click checks the text, builds the request, starts it,
 * then shows the progress dialog and ties its dismissal to closing this dialog. The HTTP callbacks
 * report success or failure with toasts and close the progress dialog. A static flag shared by
 * every instance records whether one of these dialogs is currently shown.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltarel.bubble.R;
import com.samsoft.core.common.CUtility;
import com.samsoft.core.common.MyLog;
import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.CMainApp;

import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DZUseItemHornDlg extends Dialog implements View.OnClickListener{
	private static final String TAG = "DZUseItemHornDlg";
	/**
	 * Used only to work out the remaining-count label; nothing in this class rejects longer text.
	 */
	private static final int HORN_MSG_MAX_LENGTH=25;
	private ProgressDialog mDlgProgress = null;	
	private EditText mEtMsg=null;
	private TextView mTvBufferLen = null;
	private Button mBtnCommit=null;
	/**
	 * Static, so it is shared by all instances: show() sets it and dismiss() clears it.
	 */
	private static boolean mShowing=false;
	public DZUseItemHornDlg(Context context) {
		super(context);
		initDialog();
	}
	
	public DZUseItemHornDlg(Context context,int theme) {
		super(context,theme);
		initDialog();
	}
	
	protected DZUseItemHornDlg(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initDialog();
	} 
	
	/**
	 * The content view must be set before resetLayout(), because its findViewById calls look up
	 * views in that layout.
	 */
	private void initDialog(){		
		this.setContentView(R.layout.dz_use_item_horn);
		resetLayout();
	}
	
	private void resetLayout(){
		MyLog.i(TAG, "resetLayout");
		// Created once per dialog and reused for each commit; it is shown only after the request
		// has been started.
		mDlgProgress = new ProgressDialog(getContext());
		mDlgProgress.setMessage(getContext().getString(R.string.msg_loading));
		mEtMsg=(EditText)findViewById(R.id.et_msg);
		mTvBufferLen=(TextView)findViewById(R.id.tv_buffer_len);	
		// The label starts at the full count because the text box starts empty.
		mTvBufferLen.setText(String.valueOf(HORN_MSG_MAX_LENGTH));
		
		mEtMsg.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Show how many characters are left
				int nLen=s.length();
				// For example, 20 characters gives "25-20" = "5"; 25 or more gives "0", so the
				// label never goes negative.
				if(nLen<HORN_MSG_MAX_LENGTH){					
					mTvBufferLen.setText(""+(HORN_MSG_MAX_LENGTH-nLen));
				}else{
					mTvBufferLen.setText("0");
				}
				
			}
		});
		
		mBtnCommit=(Button) findViewById(R.id.btn_commit);
		mBtnCommit.setOnClickListener(this);
		
	}


	@Override
	public void onClick(View v) {
		// Submit the horn message; vrf is the MD5 of imei+userId+propId
		if(v.equals(mBtnCommit)){
			// Trimming applies only to the empty check: a message of spaces alone is refused here,
			// but the send step encodes the untrimmed text.
			String hornMsg = mEtMsg.getEditableText().toString().trim();
			if (hornMsg.length() <= 0) {
				DZSocialCommon.showToast(R.string.msg_error_empty_content);
			} else {
				String userId = CSocial.getInstance().getUserId();
				String userPass = CSocial.getInstance().getUserPass();
				String deviceId = CMainApp.getIMEI();
				String propId = "100003";
				
				IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest() ;                    
				ihr.addFixedParam("email", userId);
				ihr.addFixedParam("imei", deviceId);
				ihr.addFixedParam("b", userPass);
				ihr.addFixedParam("vrf", CUtility.getMD5(deviceId + "+" + userId + "+" + propId));
				ihr.addFixedParam("propid", propId);
				ihr.addFixedParam("gameid", "101");
				ihr.addFixedParam("msg", URLEncoder.encode(mEtMsg.getEditableText().toString()));
				
				// The base URL comes from remote config entry 1008, and the endpoint path is
				// appended to it.
				String urlApi = CMainApp.getRemoteConfigUrl(1008) ;
				urlApi += "props/useProp.php";
				ihr.requestUrl(urlApi, "", 0, new IHttpService.IHttpRequestEvent() {				
					@Override
					public void onHttpRequestSucc(String szContent) {
						try {
							JSONObject json = new JSONObject(szContent);							
							String rtn = json.optString("rtn", "");
							// Only an "rtn" of "0" counts as success; a missing "rtn" falls back
							// to "" and is treated as failure.
							if (rtn.equalsIgnoreCase("0")) {					
								onUsePropSucc();					
							} else {
								onUsePropFail();							
							}					
						} catch (JSONException e) {
							e.printStackTrace();
							onUsePropFail();
						}	
						// Once the listener below is attached, closing the progress dialog also
						// closes this dialog, so the horn dialog closes after failures as well as
						// successes.
						if(mDlgProgress!=null){mDlgProgress.dismiss();}
					}
				
					@Override
					public void onHttpRequestFail(int nStatusCode) {
						if(mDlgProgress!=null){mDlgProgress.dismiss();}
						onUsePropFail();
					}
				});
				if(mDlgProgress!=null){
				 mDlgProgress.show();
				 // The listener is set after the request starts, so a callback that arrives before
				 // this line closes only the progress dialog.
				 mDlgProgress.setOnDismissListener(new OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
							dismiss();
					}
				});
				}
			}			
		}
		
	}
	
	/**
	 * dismiss() here also closes the progress dialog and clears the shared flag.
	 */
	private void onUsePropSucc(){
		DZSocialCommon.showToast(R.string.msg_use_horn_succ);
		 dismiss();
	}
	
	private void onUsePropFail(){
		DZSocialCommon.showToast(R.string.msg_use_horn_fail);		
	}
	
	/**
	 * Reports the shared flag, which is true only between show() and dismiss() calls on any
	 * instance.
	 */
	public static boolean isDialogShowing(){		
		return mShowing;
	}

	@Override
	public void dismiss() {
		super.dismiss();
		mShowing=false;
		// Closing the progress dialog may fire its listener, which calls this method again.
		if(mDlgProgress!=null){mDlgProgress.dismiss();}
	}

	@Override
	public void show() {
		// The flag is set before the window is shown, so isDialogShowing() already returns true
		// during super.show().
		mShowing=true;
		super.show();
	}
}
