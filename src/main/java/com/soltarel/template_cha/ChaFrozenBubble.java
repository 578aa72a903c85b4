/*
 * Hosts a bubble-shooter game screen with an optional timed challenge mode, driven by values read
 * from CMainApp.mSetting. Static goto* methods post message IDs to a static Handler, and
 * FrozenBubbleHandler turns each ID into a call to the matching private do* instance method on the
 * thread that created it, so code holding no reference to the activity can still reach it. In
 * challenge mode onCreate runs a countdown before resuming the game thread; otherwise it resumes
 * at once. Each start resets the level clock and the game-over flag, doUpdateTick compares elapsed
 * time with the stored time budget, and gotoResultScene posts one win or lose message per reset,
 * which opens a result activity handled in onActivityResult.
 */
package com.soltarel.template_cha;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.soltarel.bubble.CMainActivity;
import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.bubble.MainActivity;
import com.soltarel.bubble.R;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CCommonDlg;
import com.samsoft.facade.CMainApp;

/**
 * Static fields carry state between the static goto* entry points and the instance; the
 * synchronized static methods share the class lock.
 */
public class ChaFrozenBubble extends CBaseActivity {

	/*
	 * ------------- Constants -------------
	 */

	// About the different sounds being played in the game
	public static final int SOUND_WON = 0;
	public static final int SOUND_LOST = 1;
	public static final int SOUND_LAUNCH = 2;
	public static final int SOUND_DESTROY = 3;
	public static final int SOUND_REBOUND = 4;
	public static final int SOUND_STICK = 5;
	public static final int SOUND_HURRY = 6;
	public static final int SOUND_NEWROOT = 7;
	public static final int SOUND_NOH = 8;
	public static final int NUM_SOUNDS = 9;
	
	/**
	 * Shared-preferences file from which onCreate reads "levelCustom" when it is started with
	 * custom levels.
	 */
	public static final String PREFS_NAME = "frozenbubble";

	// About game behavior
	public static final int GAME_NORMAL = 0;
	public static final int GAME_COLORBLIND = 1;

	// Context menu entries

	public static final int MENU_COLORBLIND_MODE_ON = 1;
	public static final int MENU_COLORBLIND_MODE_OFF = 2;
	public static final int MENU_FULLSCREEN_ON= 3;
	public static final int MENU_FULLSCREEN_OFF = 4;
	public static final int MENU_SOUND_ON = 5;
	public static final int MENU_SOUND_OFF = 6;
	public static final int MENU_DONT_RUSH_ME = 7;
	public static final int MENU_RUSH_ME = 8;
	public static final int MENU_NEW_GAME = 9;
	public static final int MENU_ABOUT = 10;
	public static final int MENU_EDITOR = 11;
	public static final int MENU_TOUCHSCREEN_AIM_THEN_SHOOT = 12;
	public static final int MENU_TOUCHSCREEN_POINT_TO_SHOOT = 13;

	// Intent action for the editor
	private static final String EDITORACTION = "org.jfedor.frozenbubble.GAME";

	// Global game settings
	private static int gameMode = GAME_NORMAL;
	private static boolean dontRushMe = false;
	private static boolean aimThenShoot = false;
	
	// Message ID
	private static final int MSG_GOTO_WIN_SCENE = 1006;
	private static final int MSG_GOTO_LOSE_SCENE = 1007;
	private static final int MSG_GOTO_CLEAR_ADVIEW = 1008;
	private static final int MSG_GOTO_PRESS_BACK = 1009;
	private static final int MSG_GOTO_READY = 1010;
	private static final int MSG_GOTO_START = 1011;
	private static final int MSG_GOTO_UPDATE_TICK = 1012;
	private static final int MSG_GOTO_SHOW_ADVIEW = 1013;

	/**
	 * With 900 ms between steps the screen shows 3, 2, 1 and starts play about 2.7 s after the
	 * first number.
	 */
	private static final int TICK_READY_GO = 3; // countdown steps
	
	/**
	 * Static so gotoUpdateTick can test it without an instance; set from "K_IS_CHA" in onCreate.
	 */
	private static boolean mIsCha = false;
	private static boolean mCountPlayed = false;
	/**
	 * Set by the first gotoResultScene call and cleared by resetCtrlState, so later result calls
	 * in the same level are ignored.
	 */
	private static boolean mIsGameOver = false;
	/**
	 * Wall-clock milliseconds at which the current level was resumed.
	 */
	private static long mLevelBeginTick = 0;
	/**
	 * Points at the handler of the most recently created screen; every goto* method does nothing
	 * while it is null.
	 */
	private static Handler mHandler = null;
	/**
	 * Kept so onDestroy can tell whether the static handler still belongs to this instance.
	 */
	private Handler mOwnHandler = null;
	
	private TextView mTvReady = null;
	private TextView mTvTick = null;
	/**
	 * Challenge time budget in milliseconds, shown in seconds with one decimal, so 45000 is shown
	 * as "45.0".
	 */
	private int mDataTick = 0;

	/*
	 * --------------- Real fields for this instance of the game
	 * ---------------
	 */

	/**
	 * The thread that actually draws the animation
	 */
	private ChaGameView.ChaGameThread mGameThread;

	private ChaGameView mGameView;
	private ViewGroup mGameContainer;

	private boolean fullscreen = true;
	private boolean activityCustomStarted = false;

	public static synchronized void setMode(int newMode) {
		gameMode = newMode;
	}

	public static synchronized int getMode() {
		return gameMode;
	}

	public static synchronized boolean getAimThenShoot() {
		return aimThenShoot;
	}

	public static synchronized void setAimThenShoot(boolean ats) {
		aimThenShoot = ats;
	}

	public static synchronized boolean getDontRushMe() {
		return dontRushMe;
	}

	public static synchronized void setDontRushMe(boolean dont) {
		dontRushMe = dont;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.cha_frozen_bubble_panel);
		
		mDataTick = CMainApp.mSetting.getValueInt("K_CUR_CHA_HIS_TICK", 0);
		// mIsCha must be read before resetLayout, which uses it to decide whether the time label
		// is visible.
		mIsCha = CMainApp.mSetting.getValueBool("K_IS_CHA", false);
		
		// resetLayout also sets mGameContainer, which the custom-levels branch below needs.
		resetLayout();
		
		// get handles to the GameView from XML, and its thread
		Intent i = getIntent();
		// Without a "levels" extra the layout's own game view is used; with one, a new view built
		// from that byte array replaces the container contents, starting at the "startingLevel"
		// extra, else the stored "levelCustom", else 0.
		if (i == null || i.getExtras() == null
				|| !i.getExtras().containsKey("levels")) {
			activityCustomStarted = false;
			mGameView = (ChaGameView) findViewById(R.id.game);
		} else {
			activityCustomStarted = true;
			int startingLevel = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("levelCustom", 0);
			mGameView = new ChaGameView(this, i.getExtras().getByteArray("levels"), i.getIntExtra("startingLevel", startingLevel));
			mGameContainer.removeAllViews();
			mGameContainer.addView(mGameView);
		}
		mGameThread = mGameView.getThread();
		// Play stays paused until doGotoStart resumes it.
		mGameThread.pause(); // pause game when Activity pauses

		if (savedInstanceState != null) {
			// we are being restored: resume a previous game
			mGameThread.restoreState(savedInstanceState);
		}

		mGameView.requestFocus();
		setFullscreen();

		// Must be assigned before gotoReady or gotoStart, which post through mHandler and are
		// dropped while it is null.
		mHandler = mOwnHandler = new FrozenBubbleHandler();

		if(mIsCha) {
			gotoReady();
		}else {
			gotoStart();
		}
	}
	
	
	
	/**
	 * 按返回键处理
	 * */
	public static void gotoPressBack() {
		if(mHandler!=null) {
			mHandler.sendEmptyMessage(MSG_GOTO_PRESS_BACK);
		}
	}
	
	private void doPressBack() {
		
		boolean isCha = CMainApp.mSetting.getValueBool("K_IS_CHA", false);
		if(isCha) {
			
			// Leaving a challenge is confirmed first; "yes" counts as a loss and opens the lose
			// dialog, "no" only closes the prompt.
			CCommonDlg dlg = new CCommonDlg(this, true, true);
	        dlg.setPositiveButton(getResources().getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onGameOver(false, 0);
				}
			});
	        dlg.setNegativeButton(getResources().getString(android.R.string.no), null);
	        dlg.setMessage(getResources().getString(R.string.msg_cancel_cha));
	        dlg.show();
	        
		}else {
			finish();
		}
	}
	
	private void resetLayout () {
		mGameContainer = (ViewGroup) findViewById(R.id.game_container);
		TextView gamePageAdviewTips = (TextView)findViewById(R.id.game_page_adview_tips);
		gamePageAdviewTips.setText(CMainApp.mSetting.getValueStr("adview_tips", ""));
		
		View gamePageAdviewClose = findViewById(R.id.game_page_adview_close);
		gamePageAdviewClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// tryHideAdview does nothing when this value is zero or negative.
				long adviewHideTick = CMainApp.mSetting.getValueInt("adview_hide_tick", CONFIG_DATA.V_ADVIEW_HIDE_TICK_DEFAULT);
				tryHideAdview(adviewHideTick);
				CSocial.getInstance().showItemBox("100002");
			}
		});
		
		View gamePageAdview = findViewById(R.id.game_page_adview);
		// Only the enable flag decides the first visibility; doShowAdview later also checks the
		// "ksicaever" keys.
		if(CMainApp.mSetting.getValueBool("enable_game_page_adview", false)) {
			gamePageAdview.setVisibility(View.VISIBLE);
		}else {
			gamePageAdview.setVisibility(View.INVISIBLE);
		}
		
		mTvReady = (TextView)findViewById(R.id.tv_ready);
		mTvReady.setVisibility(View.GONE);
		
		mTvTick = (TextView)findViewById(R.id.tv_tick);
		// The time label appears only in challenge mode and starts at the full budget.
		mTvTick.setVisibility(mIsCha ? View.VISIBLE :View.GONE);
		mTvTick.setText(String.format("%.1f", (float)mDataTick/1000)); 
	}
	
	/**
	 * Hides the banner now and shows it again after tick milliseconds; both steps go through
	 * mHandler, so they reach whichever game screen is current when they run.
	 */
	protected static void tryHideAdview(final long tick) {
		if(tick > 0 ) {
			Activity act = (Activity) CMainApp.getCurActivity();
			if(act != null) {
				// The delayed Handler is built inside runOnUiThread so it binds to the main
				// thread's looper.
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// show the ad view again once the delay has passed
						Handler h = new Handler() {
							@Override
							public void handleMessage(Message msg) {
								gotoShowAdview();
							}
						};
						h.sendEmptyMessageDelayed(0, tick);
					
						gotoClearAdview();
					}
				});
			}
		}
	}
	
	private static void gotoReady() {
		if(mHandler!=null) {
			mHandler.sendEmptyMessage(MSG_GOTO_READY);
		}
	}
	
	/**
	 * The countdown handler shows 3, 2 and 1 at 900 ms intervals, plays the ready sound on the
	 * first step only, and on the fourth message hides the label and posts the start.
	 */
	private void doGotoReady() {
		if(this.mGameThread != null) {
			this.mGameThread.pause();
		}
		
		this.mTvReady.setVisibility(View.VISIBLE);
		this.mTvReady.bringToFront();
		Handler h = new Handler() {
			int t = TICK_READY_GO;
			@Override
			public void handleMessage(android.os.Message msg) {
				if(t > 0) {
					if(t == TICK_READY_GO) {
						MainActivity.gotoPlaySound("snd_ready.ogg");
					}
					
					mTvReady.setText(String.valueOf(t));
					sendEmptyMessageDelayed(0,900);
					t--;
				}else {
					mTvReady.setVisibility(View.GONE);
					gotoStart();
				}
				super.handleMessage(msg);
			}
		};
		h.sendEmptyMessage(0);
	}

	private static void gotoStart() {
		if(mHandler!=null) {
			mHandler.sendEmptyMessage(MSG_GOTO_START);
		}
	}
	
	/**
	 * resetCtrlState runs after the resume, so countdown time is not charged to the level clock.
	 */
	private void doGotoStart() {
		// 恢复游戏，准备开始
		if(this.mGameThread != null) {
			this.mGameThread.doResume();
			
			resetCtrlState();
		}
	}
	
	/**
	 * Does nothing outside challenge mode.
	 */
	public static void gotoUpdateTick() {
		if(mIsCha) {
			if(mHandler!=null) {
				mHandler.sendEmptyMessage(MSG_GOTO_UPDATE_TICK);
			}
		}
	}
	
	/**
	 * Time left is the budget minus the time since resetCtrlState; with a budget of 30000 and
	 * 31200 ms elapsed it is -1200, so it is clamped to 0, play pauses, a loss is reported and the
	 * label reads "0.0".
	 */
	private void doUpdateTick() {
		
		int tickCost = (int)(System.currentTimeMillis() - mLevelBeginTick);
		int tickLeft = mDataTick - tickCost;
		
		if(tickLeft < 0) {
			tickLeft = 0;
			this.mGameThread.pause();
			// Repeated calls after the timeout are harmless because gotoResultScene ignores them
			// once mIsGameOver is set.
			gotoResultScene(false);
		}
		
		// The countdown sound plays once per level, because mCountPlayed is cleared only by
		// resetCtrlState.
		if(!mCountPlayed && tickLeft < CONFIG_DATA.BEGIN_SND_TICKCOUNT) {
			mCountPlayed = true;
			MainActivity.gotoPlaySound("snd_tickcount.ogg");
		}
		
		mTvTick.setText(String.format("%.1f", (float)tickLeft/1000)); 
	}

	/*
	 * Initialization
	 */

	private void setFullscreen() {
		// The two window flags are always set opposite to each other so that neither mode's flag
		// lingers; requestLayout makes the game view measure itself again.
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		mGameView.requestLayout();
	}
	
	/**
	 * Created in onCreate, so its messages run on that thread; unknown IDs are ignored.
	 */
	class FrozenBubbleHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what) {
			
			case MSG_GOTO_WIN_SCENE:
				onGameOver(true, msg.arg1);
				break;
				
			case MSG_GOTO_LOSE_SCENE:
				onGameOver(false, 0);
				break;
				
			case MSG_GOTO_CLEAR_ADVIEW:
				doClearAdview();
				break;
				
			case MSG_GOTO_PRESS_BACK:
				doPressBack();
				break;
				
			case MSG_GOTO_READY:
				doGotoReady();
				break;
				
			case MSG_GOTO_START:
				doGotoStart();
				break;
				
			case MSG_GOTO_UPDATE_TICK:
				doUpdateTick();
				break;
				
			case MSG_GOTO_SHOW_ADVIEW:
				doShowAdview();
				break;
			}
		}
	}
	
	/**
	 * Both result activities use request code 0; the win dialog also receives the level's elapsed
	 * milliseconds.
	 */
	private void onGameOver(boolean isWin, int costTick) {
		if(isWin) {
			MainActivity.gotoPlaySound("snd_passed_star_3.ogg");
			Intent i = new Intent(ChaFrozenBubble.this, ChaAdWinDlg.class);
		    i.putExtra("K_CHA_LEVEL_COST_TICK", costTick);
            startActivityForResult(i, 0);
		}else {
			MainActivity.gotoPlaySound("snd_failed.ogg");
			Intent i = new Intent(ChaFrozenBubble.this, ChaAdLoseDlg.class);
            startActivityForResult(i, 0);					
		}
	}
	
	/**
	 * The first call after a reset wins: it sets the flag, posts the result with the elapsed time
	 * cut to int, and shows an interstitial. With no handler it calls CMainActivity.forceQuit and
	 * leaves the flag unset.
	 */
	public static synchronized void gotoResultScene(boolean isWin) {
		if(!mIsGameOver) {
			if(mHandler!=null) {
				mIsGameOver = true;
				if(isWin) {
					long tickCost = System.currentTimeMillis() - mLevelBeginTick;
					Message msg = new Message();
					msg.what = MSG_GOTO_WIN_SCENE;
					msg.arg1 = (int)tickCost;
					mHandler.sendMessage(msg);
				}else {
					mHandler.sendEmptyMessage(MSG_GOTO_LOSE_SCENE);
				}
				MainActivity.gotoShowInterstitial();
				
			}else {
				CMainActivity.forceQuit();
			}
		}
	}
	
	/**
	 * Synchronized with gotoResultScene so the flag and the clock are changed together.
	 */
	private static synchronized void resetCtrlState() {
		mCountPlayed = false;
		mIsGameOver = false;
		mLevelBeginTick = System.currentTimeMillis();
	}
	
	/**
	 * 显示广告条
	 * */
	public static void gotoShowAdview() {
		if(mHandler!=null) {
			mHandler.sendEmptyMessage(MSG_GOTO_SHOW_ADVIEW);
		}
	}
	
	private void doShowAdview() {
		View gamePageAdview = findViewById(R.id.game_page_adview);
		if(gamePageAdview != null) {
			// Shown only when "ksicaever" is false in both settings and stats and the page banner
			// is enabled.
			boolean bShow = (!CMainApp.mSetting.getValueBool("ksicaever", false) && 
					!CMainApp.mStats.getValueBool("ksicaever", false) && 
					CMainApp.mSetting.getValueBool("enable_game_page_adview", false));
			if(bShow) {
				gamePageAdview.setVisibility(View.VISIBLE);
			}else {
				gamePageAdview.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	public static void gotoClearAdview() {
		if(mHandler!=null) {
			mHandler.sendEmptyMessage(MSG_GOTO_CLEAR_ADVIEW);
		}
	}
	
	private void doClearAdview() {
		View gamePageAdview = findViewById(R.id.game_page_adview);
		if(gamePageAdview != null) {
			gamePageAdview.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onPause() {
		// 暂停场景音乐
		MainActivity.gotoStopMusic();
		// Music stops before super.onPause; the game thread pauses after it.
		super.onPause();
		// Pause the game along with the activity
		mGameView.getThread().pause();
	}
	
	@Override
	protected void onResume() {
		// 恢复游戏场景音乐
		MainActivity.gotoPlayMusic();
		super.onResume();
		
		// In challenge mode the pending ready message pauses the thread again when it is handled.
		if (mGameView != null && mGameView.getThread() != null) {
			CMainApp.trackPageView("game_page_" + mGameView.getThread().getCurrentLevelIndex());	
			mGameView.getThread().doResume();
		}

	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The static handler is dropped only if it is still this screen's, so a newer screen keeps
		// receiving messages.
		if (mGameView != null) {
			mGameView.cleanUp();
		}

		mGameView = null;
		mGameThread = null;

		// The static handler goes with the screen that made it, unless a newer screen replaced it.
		mOwnHandler.removeCallbacksAndMessages(null);
		if (mHandler == mOwnHandler) {
			mHandler = null;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate gives this bundle back to restoreState when the screen is recreated.
		mGameThread.saveState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null && EDITORACTION.equals(intent.getAction())) {
			// Only the first editor intent replaces the view; later ones are ignored while
			// activityCustomStarted is true.
			if (!activityCustomStarted) {
				activityCustomStarted = true;
				int startingLevel = CMainApp.mSetting.getValueInt("K_CUR_LEVEL", 1);
				// -2 marks a missing extra, so the stored "K_CUR_LEVEL" value, default 1, is used
				// instead.
				int startingLevelIntent = intent.getIntExtra("startingLevel", -2);
				if (startingLevelIntent != -2) {
					startingLevel = startingLevelIntent;
				}
				mGameView = new ChaGameView(this,
						intent.getExtras().getByteArray("levels"), startingLevel);
				mGameContainer.removeAllViews();
				mGameContainer.addView(mGameView);
				mGameThread = mGameView.getThread();
				mGameThread.newGame();
				mGameView.requestFocus();
				setFullscreen();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The outcome is taken from the button ID the dialog stored in settings, not from
		// resultCode; any other ID, including the default 0, ends the screen.
		boolean isCha = CMainApp.mSetting.getValueBool("K_IS_CHA", false);
		int resId = CMainApp.mSetting.getValueInt("K_ADRESULTDLG_CLICK_ID", 0);
		if(resId == R.id.btn_win_ok ) {
			resetCtrlState();
			
			if(isCha) {
				finish();
			}else{
				int iCurLevel = mGameView.getThread().getCurrentLevelIndex();
				// The finished dialog appears when the next index reaches the page limit; with a
				// limit of 10, winning at index 9 triggers it.
				if(iCurLevel+1 >= CONFIG_DATA.V_CHA_PAGE_LEVEL) {
					ChaQualifyFinishedDlg dlg = new ChaQualifyFinishedDlg(this, R.style.Theme_SocialDialog);
					dlg.show();
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							// reward the user only once for finishing all levels
							String keyUser = "K_IS_CHA_FINISHED_" + CSocial.getInstance().getUserId();
							if(!CMainApp.mSetting.getValueBool(keyUser, false)) {
								CMainApp.mSetting.setValueBool(keyUser, true);
								CDianJinOffer.getInstance().updatePoints(CONFIG_DATA.V_COINS_CHA_BONUS);
							}
							finish();
						}
					});
				}else {
				
	            	// A negative balance from queryPoints ends the screen; any other value leaves
	            	// it open.
	            	int nCoins = CDianJinOffer.getInstance().queryPoints();
	            	if( nCoins < 0)
	            	{
	            		finish();
	            	}else
	            	{
	            		CDianJinOffer.getInstance().updatePoints(0);
	            	}
				}
			}
		}else if(resId == R.id.btn_lose_ok) {
			// After a loss outside challenge mode the screen stays open.
			resetCtrlState();
			if(isCha) {
				finish();
			}
		} else {
			finish();
		}
	}
}
