/*
 * Stand-in for the outside facade library's base screen: it records the started or resumed activity
 * for CMainApp.getCurActivity().
 */
package com.samsoft.facade;

import android.app.Activity;

public class CBaseActivity extends Activity {
	@Override
	protected void onStart() {
		super.onStart();
		CMainApp.sCurActivity = this;
	}

	@Override
	protected void onResume() {
		super.onResume();
		CMainApp.sCurActivity = this;
	}

	@Override
	protected void onPause() {
		if (CMainApp.sCurActivity == this) {
			CMainApp.sCurActivity = null;
		}
		super.onPause();
	}
}
