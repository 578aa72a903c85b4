/*
 * Runs the game screen: it hosts a GameView, either from the layout or built from a level byte
 * array passed in the intent. It forwards pause, resume, save and destroy to the view's game
 * thread and shows score, stars, coins and an optional banner area. The game thread and other code
 * reach the screen through static goto* methods that post messages to a static main-thread
 * Handler, so UI work runs on that handler's thread; with no handler those calls are dropped,
 * except a result, which forces a quit. A win or loss opens a result dialog activity, and
 * onActivityResult reads the chosen button from settings to advance, charge coins or finish.
 */
package com.soltarel.template;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltarel.bubble.AboutActivity;
import com.soltarel.bubble.AdLoseDlg;
import com.soltarel.bubble.AdWinDlg;
import com.soltarel.bubble.CONFIG_DATA;
import com.soltarel.bubble.CMainActivity;
import com.soltarel.bubble.MainActivity;
import com.soltarel.bubble.R;
import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CCommonDlg;
import com.samsoft.facade.CMainApp;

public class FrozenBubble extends CBaseActivity {
	public static final String PREFS_NAME = "frozenbubble";
	public static final int GAME_NORMAL = 0;
	public static final int GAME_COLORBLIND = 1;
	public static final int MENU_COLORBLIND_MODE_ON = 1;
	public static final int MENU_COLORBLIND_MODE_OFF = 2;
	public static final int MENU_FULLSCREEN_ON = 3;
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
	private static final String EDITORACTION = "org.jfedor.frozenbubble.GAME";
	/**
	 * Static, so mode, rush and aim flags outlive any one screen; the static synchronized
	 * accessors below lock the class for reads and writes from any thread.
	 */
	private static int gameMode = GAME_NORMAL;
	private static boolean dontRushMe = false;
	private static boolean aimThenShoot = false;
	/**
	 * Starts true and, in this class, is only read by setFullscreen.
	 */
	private boolean fullscreen = true;
	/**
	 * Set once this screen runs a GameView built from intent level bytes; it stops onNewIntent
	 * from replacing the view again.
	 */
	private boolean activityCustomStarted = false;
	private GameView.GameThread mGameThread;
	private GameView mGameView;
	private ViewGroup mGameContainer;

	public final static int NUM_SOUNDS = 9;
	public final static int SOUND_WON = 0;
	public final static int SOUND_LOST = 1;
	public final static int SOUND_LAUNCH = 2;
	public final static int SOUND_DESTROY = 3;
	public final static int SOUND_REBOUND = 4;
	public final static int SOUND_STICK = 5;
	public final static int SOUND_HURRY = 6;
	public final static int SOUND_NEWROOT = 7;
	public final static int SOUND_NOH = 8;
		
	/**
	 * Sets one of the two window flags and clears the other so they never conflict, then asks the
	 * view for a new layout pass; mGameView must already be set.
	 */
	private void setFullscreen() {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		mGameView.requestLayout();
	}

	// ................................................................. //

	/**
	 * @param mode the mode to set
	 */
	public static synchronized void setMode(int mode) {
		FrozenBubble.gameMode = mode;
	}
	
	/**
	 * @return the mode
	 */
	public static synchronized int getMode() {
		return gameMode;
	}

	/**
	 * @return the sound
	 */
	public static synchronized boolean getSoundOn() {
		// Reads the shared stats store on every call rather than caching, and reports sound on
		// when K_SOUND_ON was never saved.
		return CMainApp.mStats.getValueBool("K_SOUND_ON", true);
	}

	/**
	 * @return the aimThenShoot
	 */
	public static synchronized boolean getAimThenShoot() {
		return aimThenShoot;
	}

	/**
	 * @param aimThenShoot the aimThenShoot value to set
	 */
	public static synchronized void setAimThenShoot(boolean aimThenShoot) {
		FrozenBubble.aimThenShoot = aimThenShoot;
	}

	/**
	 * @return the dontRushMe
	 */
	public static synchronized boolean getDontRushMe() {
		return dontRushMe;
	}

	/**
	 * @param dontRushMe the dontRushMe value to set
	 */
	public static synchronized void setDontRushMe(boolean dontRushMe) {
		FrozenBubble.dontRushMe = dontRushMe;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.frozen_bubble_panel);
		
		// Binds the container and labels first, since the custom-level branch below needs
		// mGameContainer to swap in its own view.
		resetLayout();

		Intent i = getIntent();
		if (i != null && i.getExtras() != null && i.getExtras().containsKey("levels")) {
			int startingLevel = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getInt("levelCustom", 0);
			// -2 marks a missing extra; any other value, even -1, overrides the saved levelCustom.
			// E.g. extra absent and 4 saved gives 4; extra 7 gives 7.
			int startingLevelIntent = i.getIntExtra("startingLevel", -2);
			startingLevel = startingLevelIntent != -2 ? startingLevelIntent : startingLevel;
			activityCustomStarted = true;
			Log.i("startingLevel", startingLevel + "");
			mGameView = new GameView(this, i.getExtras().getByteArray("levels"), startingLevel);
			mGameContainer.removeAllViews();
			mGameContainer.addView(mGameView);
		} else {
			activityCustomStarted = false;
			mGameView = (GameView)findViewById(R.id.game);
		}
		// Both branches must leave mGameView set, because the thread, focus and fullscreen steps
		// below use it.
		mGameThread = mGameView.getThread();
		if (savedInstanceState != null) {
			// Restores a game after the activity is recreated; onSaveInstanceState writes the
			// matching state.
			mGameThread.restoreState(savedInstanceState);
		}
		mGameView.requestFocus();
		setFullscreen();
		
		// Installed last, so goto* calls made during setup find mHandler null and are dropped; it
		// also replaces any handler an older screen left in the static field.
		mHandler = mOwnHandler = new FrozenBubbleHandler();
	}

	private TextView mTvScore = null;
	private ImageView mIvStar = null;
	private void resetLayout() {
		mGameContainer = (ViewGroup)findViewById(R.id.game_container);
		
		mTvScore = (TextView)findViewById(R.id.tv_score);
		mTvScore.setText("SCORE: " + CMainApp.mStats.getValueInt("K_TOTAL_SCORE", 0));
		
		mIvStar = (ImageView)findViewById(R.id.iv_star);
		
		//adview tips
		TextView gamePageAdviewTips = (TextView)findViewById(R.id.game_page_adview_tips);
		gamePageAdviewTips.setText(CMainApp.mSetting.getValueStr("adview_tips", ""));
		
		//adview close button click
		View gamePageAdviewClose = findViewById(R.id.game_page_adview_close);
		gamePageAdviewClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delay comes from settings, falling back to the CONFIG_DATA default; zero or
				// less makes tryHideAdview do nothing.
				long adviewHideTick = CMainApp.mSetting.getValueInt("adview_hide_tick", CONFIG_DATA.V_ADVIEW_HIDE_TICK_DEFAULT);
				tryHideAdview(adviewHideTick);
				
				//show item box here!
				CSocial.getInstance().showItemBox("100002");
			}
		});
		
		//adview layout 
		View gamePageAdview = findViewById(R.id.game_page_adview);
		// Only the initial state; doShowAdview later also checks the ksicaever flags.
		boolean enableAdView = CMainApp.mSetting.getValueBool("enable_game_page_adview", false);
		if (enableAdView) {
			gamePageAdview.setVisibility(View.VISIBLE);
		} else {
			gamePageAdview.setVisibility(View.INVISIBLE);
		}
		
		mBtnItemBox = (ImageButton)findViewById(R.id.item_box);
		mBtnItemBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//show item box here!
				CSocial.getInstance().showItemBox("100003");
			}
		});
		
	}
	
	/**
	 * Hides the banner now and brings it back after tick milliseconds. The Handler is created
	 * inside runOnUiThread, so it binds to the main looper. Its delayed message calls
	 * gotoShowAdview, which routes through mHandler, so the reshow is skipped if no screen handler
	 * exists by then. The do/while(false) lets each guard break out early.
	 */
	protected static void tryHideAdview(final long tick) {
		do {
			if (tick <= 0) break;
			
			final Activity act = (Activity)CMainApp.getCurActivity();
			if (act == null) break;
			
			//UI thread only!
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					//delay to show adview
					final Handler myHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							gotoShowAdview();
						}
					};
					myHandler.sendEmptyMessageDelayed(0, tick);
					
					//clear first
					gotoClearAdview();
				}
			});
			
		} while (false);
	}

	@Override
	protected void onPause() {
		//pause music
		MainActivity.gotoStopMusic();

		super.onPause();
		// Pauses the game thread so it stops advancing while the screen is not in front.
		mGameView.getThread().pause(); // pause game when Activity pauses
	}

	@Override
	protected void onResume() {
		//play music
		MainActivity.gotoPlayMusic();

		super.onResume();

		// Records a page view named by level index, e.g. game_page_5, then resumes the game
		// thread.
		if (mGameView != null && mGameView.getThread() != null) {
			//track view
			CMainApp.trackPageView("game_page_" + mGameView.getThread().getCurrentLevelIndex());

			//resume
			mGameView.getThread().doResume();
		}
		
		// coins
		TextView tvCoins = (TextView)findViewById(R.id.tv_coins);
		// The coin balance is re-read on every resume and after every result dialog.
		tvCoins.setText("  " + CDianJinOffer.getInstance().queryPoints());
		
		//notify horn show first
		CSocial.getInstance().showLatestHorn();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        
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
		// just have the View's thread save its state into our Bundle
		super.onSaveInstanceState(outState);
		// Delegates game state to the thread; restoreState in onCreate reads it back.
		mGameThread.saveState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Acts only on the editor action, and only while no custom view runs; later such intents
		// are ignored.
		if (intent != null && EDITORACTION.equals(intent.getAction()) && !activityCustomStarted) {
			activityCustomStarted = true;
			// Unlike onCreate, the fallback is the saved K_CUR_LEVEL, default 1, not levelCustom;
			// -2 again means no extra.
			int startingLevel = CMainApp.mSetting.getValueInt("K_CUR_LEVEL", 1);
			int startingLevelIntent = intent.getIntExtra("startingLevel", -2);
			startingLevel = startingLevelIntent != -2 ? startingLevelIntent : startingLevel;
			mGameView = new GameView(this, intent.getExtras().getByteArray("levels"), startingLevel);
			mGameContainer.removeAllViews();
			mGameContainer.addView(mGameView);
			mGameThread = mGameView.getThread();
			// Starts the injected levels at once, since there is no saved state to restore on this
			// path.
			mGameThread.newGame();
			mGameView.requestFocus();
			setFullscreen();
		}
	}
	
    // For handler.
    private static final int MSG_UPDATE_SCORE = 1004;
    private static final int MSG_UPDATE_STAR = 1005;
    private static final int MSG_GOTO_WIN_SCENE = 1006;
    private static final int MSG_GOTO_LOSE_SCENE = 1007;
    private static final int MSG_GOTO_CLEAR_ADVIEW = 1008;
    private static final int MSG_GOTO_SHOW_ADVIEW = 1009;
    
    //A main thread handler.
    private static Handler mHandler = null;
    /**
     * This instance's own handler, kept so onDestroy can clear its queue and compare it with the
     * static field.
     */
    private Handler mOwnHandler = null;
    
	/**
	 * Takes the size of a cleared group; arg1 carries it to the handler, which turns it into
	 * points.
	 */
	public static void gotoUpdateScore(int balls) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = MSG_UPDATE_SCORE;
			msg.arg1 = balls;		
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * arg1 is the fall count for the star meter; 0 resets the level's best.
	 */
	public static void gotoUpdateStar(int maxBalls) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = MSG_UPDATE_STAR;
			msg.arg1 = maxBalls;		
			mHandler.sendMessage(msg);
		}
	}
	
	public static void gotoResultScene(boolean bWin) {
		if (mHandler != null) {
			if (bWin) {
				mHandler.sendEmptyMessage(MSG_GOTO_WIN_SCENE);
			} else {
				mHandler.sendEmptyMessage(MSG_GOTO_LOSE_SCENE);
			}
			//show interstitial
			MainActivity.gotoShowInterstitial();			
		} else {
			//a direct quit.
			CMainActivity.forceQuit();
		}
	}
	
	/**
	 * Inner, not static, so each case works on the fields of the screen that made it, on the main
	 * thread where onCreate created it.
	 */
	class FrozenBubbleHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        switch(msg.what) {
	        case MSG_UPDATE_SCORE: 
        		int nCount = msg.arg1;
        		
        		//highest is 8, and also lowest is 3. 
        		if (nCount >= 3) {
            		if (nCount > 8) nCount = 8; 

            		//update score
            		int nBaseScore = (CMainApp.mSetting.getValueInt("K_CUR_LEVEL", 1) / CONFIG_DATA.V_PAGE_LEVEL + 1) * 10;
            		int nScore = (int)(nBaseScore * Math.pow(2, nCount - 3));
            		
            		//original score
    				int totalScore = CMainApp.mStats.getValueInt("K_TOTAL_SCORE", 0);
    				
    				//score plus: multiply id=ksidouble 
    				totalScore += CMainApp.mSetting.getValueInt("ksidouble", 1) * nScore;
    				
    				//overall score
    				CMainApp.mStats.setValueInt("K_TOTAL_SCORE", totalScore);
        		}
        		
				//score
				mTvScore.setText("SCORE: " + CMainApp.mStats.getValueInt("K_TOTAL_SCORE", 0));
	            break;
	        case MSG_UPDATE_STAR:
	        	//update star max balls
	        	if (msg.arg1 == 0 || msg.arg1 > mFallBallsMax) {
	        		mFallBallsMax = msg.arg1;	        		
	        	}
	        		
	        	// Thresholds are checked highest first, so the first match picks the image.
	        	if (mFallBallsMax >= CONFIG_DATA.THREE_STAR_SCORE) {
	        		mIvStar.setImageResource(R.drawable.pass_star_3);
	        	} else if (mFallBallsMax >= CONFIG_DATA.TWO_STAR_SCORE) {
	        		mIvStar.setImageResource(R.drawable.pass_star_2);
	        	} else if (mFallBallsMax >= CONFIG_DATA.ONE_STAR_SCORE) {
					mIvStar.setImageResource(R.drawable.pass_star_1);
				} else {
					mIvStar.setImageResource(R.drawable.pass_star_0);
				}
	            break;
	        case MSG_GOTO_WIN_SCENE:
	        	onGameOver(true);
	            break;
	        case MSG_GOTO_LOSE_SCENE:
	        	onGameOver(false);
	            break;
	        case MSG_GOTO_CLEAR_ADVIEW:
	        	doClearAdview();
	        	break;
	        case MSG_GOTO_SHOW_ADVIEW:
	        	doShowAdview();
	        	break;
	        default:
	            break;
	        }
	    }
	}
	
	/**
	 * Best fall count seen through MSG_UPDATE_STAR for the current level; onGameOver reads it to
	 * award stars.
	 */
	private int mFallBallsMax = 0;
	private ImageButton mBtnItemBox = null;
	
	//game over
	private void onGameOver(boolean bWin) {
		// Only a win records stars; a loss just opens the lose dialog.
		if (bWin) {
			//calc the star of this level
			int nLevelStar = 0;
			if (mFallBallsMax >= CONFIG_DATA.THREE_STAR_SCORE) {
				nLevelStar = 3;
				MainActivity.gotoPlaySound("snd_passed_star_3.ogg");
			} else if (mFallBallsMax >= CONFIG_DATA.TWO_STAR_SCORE) {
				nLevelStar = 2;
				MainActivity.gotoPlaySound("snd_passed_star_2.ogg");
			} else if (mFallBallsMax >= CONFIG_DATA.ONE_STAR_SCORE) {
				nLevelStar = 1;
				MainActivity.gotoPlaySound("snd_passed_star_1.ogg");
			} else {
				//no star
				nLevelStar = 0;
				MainActivity.gotoPlaySound("snd_passed_star_1.ogg");
			}

			//save in stats
			final int nLevelIndex = CMainApp.mSetting.getValueInt("K_CUR_LEVEL", 1);
			// Stored per level under K_LEVEL_STAR_ plus the K_CUR_LEVEL value, e.g.
			// K_LEVEL_STAR_12, overwriting any earlier result for that level.
			CMainApp.mStats.setValueInt("K_LEVEL_STAR_" + nLevelIndex, nLevelStar);
			
			//show dialog
			Intent i = new Intent(this, AdWinDlg.class);
			// Both dialogs use request code 0; onActivityResult tells them apart by the saved
			// button id, not the code.
			startActivityForResult(i, 0);
		} else {
			//show dialog
			Intent i = new Intent(this, AdLoseDlg.class);
			startActivityForResult(i, 0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		//after ad result intent
		int resId = CMainApp.mSetting.getValueInt("K_ADRESULTDLG_CLICK_ID", 0);
		if (resId == R.id.btn_win_ok) {
			//next level
			int nLevel = mGameView.getThread().getCurrentLevelIndex() + 1;
			// Past the last index there is no next level, so a non-cancelable dialog leads only to
			// the about screen.
			if (nLevel >= CONFIG_DATA.V_TOTAL_LEVEL) {
				//all levels passed
				CCommonDlg dlg = new CCommonDlg(this, true, false);
				dlg.setMessage(getResources().getString(R.string.msg_pass_all));
				dlg.setPositiveButton(getResources().getString(R.string.about), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//goto about
						Intent intent = new Intent(FrozenBubble.this, AboutActivity.class);
						FrozenBubble.this.startActivity(intent);				
						FrozenBubble.this.finish();
					}
				});				
				dlg.show();	
				dlg.setCancelable(false);
			} else {
				//Spend 2 coins
				if (CDianJinOffer.getInstance().queryPoints() >= CONFIG_DATA.V_COST_PER_LEVEL) {
					CDianJinOffer.getInstance().updatePoints(-CONFIG_DATA.V_COST_PER_LEVEL);
				} else {
					//Spend over, back
					finish();
				}
			}
		}  else if (resId == R.id.btn_lose_ok) {
			//stay on the game page
		} else if (resId == R.id.btn_use_card_ok) {
			//spend coins
			CDianJinOffer.getInstance().updatePoints(-CONFIG_DATA.V_COST_PASS_CARD);
			
	        //new game
			int nLevel = mGameView.getThread().getCurrentLevelIndex() + 1;
			if (nLevel >= CONFIG_DATA.V_TOTAL_LEVEL) {
				//all levels passed
				CCommonDlg dlg = new CCommonDlg(this, true, false);
				dlg.setMessage(getResources().getString(R.string.msg_pass_all));
				dlg.setPositiveButton(getResources().getString(R.string.about), new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//goto about
						Intent intent = new Intent(FrozenBubble.this, AboutActivity.class);
						FrozenBubble.this.startActivity(intent);				
						FrozenBubble.this.finish();
					}
				});				
				dlg.show();	
				dlg.setCancelable(false);
			} else {
				mGameView.getThread().newGame2();
			}
		} else {
			finish();
		}
		
		//coins
		TextView tvCoins = (TextView)findViewById(R.id.tv_coins);
		tvCoins.setText("  " + CDianJinOffer.getInstance().queryPoints());		
	} 
	
	/**
	 * Static entry point for tryHideAdview's delayed message; does nothing when no handler is
	 * installed.
	 */
	public static void gotoShowAdview() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_GOTO_SHOW_ADVIEW);
		} 
	}
	
	//show the game page adview
	private void doShowAdview() {
		//adview layout 
		View gamePageAdview = findViewById(R.id.game_page_adview);
		if (gamePageAdview != null) {
			// Shows the banner only when both ksicaever flags are false and the banner is enabled;
			// any other combination hides it.
			if (!CMainApp.mSetting.getValueBool("ksicaever", false) && 
				!CMainApp.mStats.getValueBool("ksicaever", false) && 
				CMainApp.mSetting.getValueBool("enable_game_page_adview", false)) {
				gamePageAdview.setVisibility(View.VISIBLE);
			} else {
				gamePageAdview.setVisibility(View.INVISIBLE);
			}
		}
	}
		
	public static void gotoClearAdview() {
		if (mHandler != null) {
			mHandler.sendEmptyMessage(MSG_GOTO_CLEAR_ADVIEW);
		} 
	}
	
	//just clear the game page adview
	private void doClearAdview() {
		//adview layout 
		View gamePageAdview = findViewById(R.id.game_page_adview);
		// The null check covers a layout without the banner view.
		if (gamePageAdview != null) {
			gamePageAdview.setVisibility(View.INVISIBLE);
		}
	}
}
