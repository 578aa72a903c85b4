/*
 * Settings screen with toggles for sound and music, a login or logout button, and a feedback
 * button. The sound and music flags are kept in CMainApp.mStats and default to on. Each button
 * label is set from its flag on create and again after every click. The login button shows
 * DZLoginDlg when logged out and relabels itself when that dialog closes; when logged in, it logs
 * out at once. Music plays while this screen is resumed and the music flag is on, and stops on
 * pause.
 */
package com.soltarel.bubble;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soltarel.social.CSocial;
import com.soltarel.social.DZLoginDlg;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CMainApp;

public class SettingActivity extends CBaseActivity implements View.OnClickListener {
	
	private Button mBtnSound = null;
	private Button mBtnMusic = null;
	private Button mBtnLogin = null;
	private Button mBtnFeedback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		mBtnSound = (Button) findViewById(R.id.btn_sound);
		mBtnMusic = (Button) findViewById(R.id.btn_music);
		mBtnLogin = (Button) findViewById(R.id.btn_login);
		mBtnFeedback = (Button) findViewById(R.id.btn_feedback);
		
		// Labels come from the stored flags, so the screen matches settings saved earlier.
		if (CMainApp.mStats.getValueBool("K_SOUND_ON", true)) {
			mBtnSound.setText(R.string.menu_sound_on);
		} else {
			mBtnSound.setText(R.string.menu_sound_off);
		}
		if (CMainApp.mStats.getValueBool("K_SETTING_MUSIC", true)) {
			mBtnMusic.setText(R.string.menu_music_on);
		} else {
			mBtnMusic.setText(R.string.menu_music_off);
		}
		if (CSocial.getInstance().isLogin()) {
			mBtnLogin.setText(R.string.menu_logout);
		} else {
			mBtnLogin.setText(R.string.menu_login);
		}
		
		mBtnSound.setOnClickListener(this);
		mBtnMusic.setOnClickListener(this);
		mBtnLogin.setOnClickListener(this);
		mBtnFeedback.setOnClickListener(this);
		
		TextView tvVer = (TextView) findViewById(R.id.tv_ver);
		String versionTemplate = "Ver. %s";
		// The version code fills the %s slot, so a code of 12 reads "Ver. 12".
		String version = String.format(versionTemplate, CMainApp.getVersionCode());
		tvVer.setText(version);
	}

	@Override
	public void onClick(View v) {
		MainActivity.gotoPlaySound("snd_clicked.ogg");
		
		if (v.equals(mBtnSound)) {
			// The flag is flipped and then read back, so the label always shows the stored value.
			boolean bSound = CMainApp.mStats.getValueBool("K_SOUND_ON", true);
			CMainApp.mStats.setValueBool("K_SOUND_ON", !bSound);
			
			if (CMainApp.mStats.getValueBool("K_SOUND_ON", true)) {
				mBtnSound.setText(R.string.menu_sound_on);
			} else {
				mBtnSound.setText(R.string.menu_sound_off);
			}
		} else if (v.equals(mBtnMusic)) {
			// bMusic holds the value before the toggle: if music was off it is now on and starts
			// playing; if it was on it stops.
			boolean bMusic = CMainApp.mStats.getValueBool("K_SETTING_MUSIC", true);
			CMainApp.mStats.setValueBool("K_SETTING_MUSIC", !bMusic);
			if (!bMusic) {
				MainActivity.gotoPlayMusic();
			} else {
				MainActivity.gotoStopMusic();
			}
			if (CMainApp.mStats.getValueBool("K_SETTING_MUSIC", true)) {
				mBtnMusic.setText(R.string.menu_music_on);
			} else {
				mBtnMusic.setText(R.string.menu_music_off);
			}
		} else if (v.equals(mBtnLogin)) {
			boolean bLogin = CSocial.getInstance().isLogin();
			
			if (!bLogin) {
				DZLoginDlg dlg = new DZLoginDlg(this, R.style.Theme_SocialDialog);
				// The dialog runs on its own, so the final label is set only when it is dismissed,
				// from the login state at that moment.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						boolean isLogin = CSocial.getInstance().isLogin();
						if (isLogin) {
							mBtnLogin.setText(R.string.menu_logout);
						} else {
							mBtnLogin.setText(R.string.menu_login);
						}
					}
				});
				dlg.show();
			} else {
				CSocial.getInstance().setLogin(false);
			}
			// When the dialog was just shown the user is still logged out here, so the label reads
			// login until the dismiss listener updates it.
			if (CSocial.getInstance().isLogin()) {
				mBtnLogin.setText(R.string.menu_logout);
			} else {
				mBtnLogin.setText(R.string.menu_login);
			}
		} else if (v.equals(mBtnFeedback)) {
			CSocial.getInstance().showFeedback();
		}
	}

	@Override
	protected void onResume() {
		// Music restarts on every resume only when the stored flag is on; onPause always stops it.
		boolean bMusic = CMainApp.mStats.getValueBool("K_SETTING_MUSIC", true);
		if (bMusic) {
			MainActivity.gotoPlayMusic();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		MainActivity.gotoStopMusic();
		super.onPause();
	}
	
}
