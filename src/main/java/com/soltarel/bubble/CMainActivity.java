/*
 * Entry loading screen that starts the analytics tracker, queues social initialization and, after
 * a 2000 ms delay, opens MainActivity for a result; when that activity returns, the app shuts
 * down. Its public static methods let other code post requests to a handler built in onCreate, so
 * the work runs on the main thread. Before onCreate has run, the handler is null and those calls
 * do nothing. The quit path stops the tracker, calls CMainApp.gotoDestroy and then kills the
 * process.
 */
package com.soltarel.bubble;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.soltarel.social.CSocial;
import com.samsoft.core.common.MyLog;
import com.samsoft.facade.CMainApp;

public class CMainActivity extends Activity {
	private static final String GA_ID = "UA-XXXXXXXX-X";
	
	static {
		// Runs once when the class loads, turning log printing off before any instance exists.
		MyLog.setPrintLog(false);
	}
	
	private static final int MSG_QUIT = 1000;
	private static final int MSG_GOTO_GAME_CENTER = 1001;
	private static final int MSG_GOTO_SUBMIT_SCORE = 1002;
	private static final int MSG_UNLOCK_ACHIEVEMENT = 1003;
	private static final int MSG_INIT_SOCIAL = 1004;
	private static final int MSG_SEEK_HELP = 1005;
	private static final int MSG_VIEW_PROFILE = 1006;
	private static final int MSG_GOTO_HOME = 1007;
	
	/**
	 * Static so the static entry points can reach it; replaced on every onCreate.
	 */
	private static Handler mHandler = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dz_loading_page);
		
		// Created in onCreate on the main thread, so its messages are handled on that thread's
		// looper.
		mHandler = new GameHandler();
		initGA();
		gotoInitSocial();
		mHandler.sendEmptyMessageDelayed(MSG_GOTO_HOME, 2000);
	}
	
	private static final int RC_QUIT = 2000;
	
	private void doGotoHome() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivityForResult(intent, RC_QUIT);
	}
	
	private static void gotoInitSocial() {
		if (null != mHandler) {
			mHandler.sendEmptyMessage(MSG_INIT_SOCIAL);
		}
	}
	
	private void doInitSocial() {
		CSocial.getInstance().initSocial();
	}
	
	private void initGA() {
    	// Set before the tracker starts so that its network calls prefer IPv4.
    	System.setProperty("java.net.preferIPv6Addresses", "false");
    	CMainApp.GA_TRACKER = GoogleAnalyticsTracker.getInstance();
    	CMainApp.GA_TRACKER.start(GA_ID, 20, this);
    }
	
	// Returning from the home screen quits the whole app
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code and any result code lead to quitting.
		mHandler.sendEmptyMessage(MSG_QUIT);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public static void forceQuit() {
		int pid = android.os.Process.myPid();
		android.os.Process.killProcess(pid);
	}
	
	public static void gotoViewProfile() {
		if (null != mHandler) {
			mHandler.sendEmptyMessage(MSG_VIEW_PROFILE);
		}
	}
	
	private void doViewProfile() {
		
	}
	
	public static void gotoSeekHelp() {
		if (null != mHandler) {
			mHandler.sendEmptyMessage(MSG_SEEK_HELP);
		}
	}
	
	private void doSeekHelp() {
		
	}
	
	/**
	 * The score travels in arg1, but doGotoGameCenter does not use it.
	 */
	public static void gotoGameCenter(int nScore) {
		if (null != mHandler) {
			Message msg = new Message();
			msg.what = MSG_GOTO_GAME_CENTER;
			msg.arg1 = nScore;
			mHandler.sendMessage(msg);
		}
	}
	
	private void doGotoGameCenter(int nScore) {
		CSocial.getInstance().showLeaderboard();
	}
	
	public static void gotoSubmitScore(int nScore) {
		if (null != mHandler) {
			Message msg = new Message();
			msg.what = MSG_GOTO_SUBMIT_SCORE;
			msg.arg1 = nScore;
			mHandler.sendMessage(msg);
		}
	}
	
	private void doSubmitScore(int nScore) {
		CSocial.getInstance().submitScore(nScore, false);
	}
	
	public static void tryUnlockAchievement(int totalScore) {
		if (null != mHandler) {
			Message msg = new Message();
			msg.what = MSG_UNLOCK_ACHIEVEMENT;
			msg.arg1 = totalScore;
			mHandler.sendMessage(msg);
		}
	}
	
	private void doUnlockAchievement(int score) {
		
	}
	
	private class GameHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_GOTO_SUBMIT_SCORE:
				doSubmitScore(msg.arg1);
				break;
				
			case MSG_GOTO_GAME_CENTER:
				doGotoGameCenter(msg.arg1);
				break;
				
			// Order matters: the tracker is stopped and app cleanup is done before the process is
			// killed, since nothing runs after killProcess.
			case MSG_QUIT:
				finish();
				CMainApp.GA_TRACKER.stop();
				CMainApp.GA_TRACKER = null;
				CMainApp.gotoDestroy();
				forceQuit();
				break;
				
			case MSG_UNLOCK_ACHIEVEMENT:
				doUnlockAchievement(msg.arg1);
				break;
				
			case MSG_INIT_SOCIAL:
				doInitSocial();
				break;
				
			case MSG_SEEK_HELP:
				doSeekHelp();
				break;
				
			case MSG_VIEW_PROFILE:
				doViewProfile();
				break;
				
			case MSG_GOTO_HOME:
				doGotoHome();
				break;
			}
		}
	}
}
