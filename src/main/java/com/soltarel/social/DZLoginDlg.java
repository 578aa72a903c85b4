/*
 * Sign-in dialog: it checks the address format and password length locally, then sends the address
 * and the MD5 of the password to the login endpoint. On an rtn "0" answer it stores both through
 * CSocial.setUser and closes.
 */
package com.soltarel.social;

import android.app.Dialog;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.soltarel.bubble.R;
import com.samsoft.core.common.CUtility;
import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.CMainApp;

import org.json.JSONException;
import org.json.JSONObject;

public class DZLoginDlg extends Dialog implements View.OnClickListener {
	private static final int PASS_MIN_LENGTH = 6;
	private EditText mEtUserId = null;
	private EditText mEtUserPass = null;

	public DZLoginDlg(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dz_login);
		mEtUserId = (EditText) findViewById(R.id.et_userid);
		mEtUserPass = (EditText) findViewById(R.id.et_userpass);
		findViewById(R.id.btn_goto_login).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The address is trimmed but the password is taken as typed, so spaces count toward its
		// six characters.
		final String userId = mEtUserId.getText().toString().trim();
		String pass = mEtUserPass.getText().toString();
		if (!Patterns.EMAIL_ADDRESS.matcher(userId).matches()) {
			DZSocialCommon.showToast(R.string.msg_error_email_invalid);
			return;
		}
		if (pass.length() < PASS_MIN_LENGTH) {
			DZSocialCommon.showToast(R.string.msg_error_passwd_tooshort);
			return;
		}
		// Only the hash is sent and stored; CSocial.request later sends this same value as b.
		final String userPass = CUtility.getMD5(pass);
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService.createHttpRequest();
		ihr.addFixedParam("email", userId);
		ihr.addFixedParam("b", userPass);
		ihr.addFixedParam("gameid", "101");
		ihr.requestUrl(CMainApp.getRemoteConfigUrl(1008) + "user/login.php", "", 0, new IHttpService.IHttpRequestEvent() {
			@Override
			public void onHttpRequestSucc(String content) {
				try {
					if (new JSONObject(content).optString("rtn", "").equals("0")) {
						CSocial.getInstance().setUser(userId, userPass);
						// Any other outcome shows a toast and leaves the dialog open, so the
						// player can correct the fields and retry.
						dismiss();
					} else {
						DZSocialCommon.showToast(R.string.msg_error_user);
					}
				} catch (JSONException e) {
					DZSocialCommon.showToast(R.string.msg_error_server);
				}
			}

			@Override
			public void onHttpRequestFail(int errorCode) {
				DZSocialCommon.showToast(R.string.msg_error_network);
			}
		});
	}
}
