/*
 * Runs the game's home screen: its buttons open settings, level selection, score submission,
 * sharing and an item box. It also loads a cached remote JSON config and fetches a fresh copy, and
 * it can prompt for an update. On start it queues a config load and a sound preload on mHandler,
 * which processes them in posting order. The cached copy is parsed and applied at once, while a
 * freshly fetched copy is only parsed and saved, so it takes effect on the next launch. Static
 * helpers let other screens play sounds and music and show interstitials, using the shared sound
 * cache and the hide interval set by applyRemoteConfig.
 */
package com.soltarel.bubble;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.soltarel.offer.CDianJinOffer;
import com.soltarel.social.CSocial;
import com.samsoft.core.common.CUtility;
import com.samsoft.core.common.MyLog;
import com.samsoft.core.common.RokonAudio;
import com.samsoft.core.common.RokonMusic;
import com.samsoft.core.common.SoundFile;
import com.samsoft.core.idl.IHttpService;
import com.samsoft.facade.AD_NODE;
import com.samsoft.facade.AD_NODE_EX;
import com.samsoft.facade.AdInterstitial;
import com.samsoft.facade.AdLayout;
import com.samsoft.facade.AdLayoutEx;
import com.samsoft.facade.AdPusher;
import com.samsoft.facade.CBaseActivity;
import com.samsoft.facade.CCommonDlg;
import com.samsoft.facade.CMainApp;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends CBaseActivity implements View.OnClickListener {

	protected static final String TAG = "MainActivity";
	/**
	 * Static, so one audio engine and one sound cache (mSounds, keyed by file name) are shared by
	 * every screen that calls the goto* helpers.
	 */
	public static RokonAudio mAudio = new RokonAudio();
	public static HashMap<String, SoundFile> mSounds = new HashMap<String,SoundFile>();
	private Button goPlay = null;
	private Button config = null;
	private Button gameCenter = null;
	private Button about = null;
	private Button btnShare = null;
	private ImageButton itemBox = null;

	private static final int MSG_LOAD_SOUND = 1000;
	private static final int MSG_LOAD_REMOTE_CONFIG = 1001;
	private static final int MSG_RESET_ADRESULT_AD = 1002;
	private static final int MSG_QUIT = 2000;
	/**
	 * Stats key under which the raw, still-encoded body of the last successful remote config
	 * response is stored.
	 */
	private static final String K_RESP_CONTENT_ADS = "K_RESP_CONTENT_ADS";
	/**
	 * Multiplier for the result-dialog ad reset delay; each MSG_RESET_ADRESULT_AD doubles it.
	 * Being static, it keeps growing across activity instances within the process.
	 */
	private static int S_RESET_POWER = 1;	
	/**
	 * Stays -1 until applyRemoteConfig copies "adview_hide_interval" in; while it is not positive,
	 * gotoShowInterstitial does nothing.
	 */
	private static int S_ADVIEW_HIDE_INTERVAL=-1;
	/**
	 * Counts gotoShowInterstitial calls so only every S_ADVIEW_HIDE_INTERVAL-th call shows an ad.
	 */
	private static int mShowInterstitialIndex=0;

	ArrayList<AD_NODE> mAdviewNodes = new ArrayList<AD_NODE>();
	ArrayList<AD_NODE> mAdviewExNodes = new ArrayList<AD_NODE>();
	private UPDATE_NODE mUpdateNode = new UPDATE_NODE();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.home);

		goPlay = (Button) findViewById(R.id.goPlay);
		gameCenter = (Button) findViewById(R.id.gameCenter);
		config = (Button) findViewById(R.id.config);
		about = (Button) findViewById(R.id.about);
		itemBox =(ImageButton) findViewById(R.id.item_box);
		btnShare = (Button) findViewById(R.id.share);

		goPlay.setOnClickListener(this);
		config.setOnClickListener(this);
		gameCenter.setOnClickListener(this);
		about.setOnClickListener(this);
		itemBox.setOnClickListener(this);
		btnShare.setOnClickListener(this);
		
		// The about button and the web ad view start hidden; applyRemoteConfig decides later
		// whether to show them.
		about.setVisibility(Button.INVISIBLE);
		findViewById(R.id.wv_doozii_ads).setVisibility(Button.INVISIBLE);
		
		// A forced update saved by an earlier applyRemoteConfig (un_code 2) is still pending while
		// its version is above the installed one. In that case the dialog is shown and no remote
		// config is loaded on this launch.
		if (CMainApp.mStats.getValueInt("K_FORCE_UN_VERSION", 0) > CMainApp
				.getVersionCode()) {
			mUpdateNode.un_tips = CMainApp.mStats.getValueStr(
					"K_FORCE_UN_TIPS", "");
			mUpdateNode.un_link = CMainApp.mStats.getValueStr(
					"K_FORCE_UN_LINK", "");
			mUpdateNode.un_delayed = CMainApp.mStats.getValueInt(
					"K_FORCE_UN_DELAYED", 0);
			doForceUpdate(mUpdateNode);
		} else {
			mHandler.sendEmptyMessage(MSG_LOAD_REMOTE_CONFIG);
		}
		
		// Posted after MSG_LOAD_REMOTE_CONFIG on the same handler, so the cached config is applied
		// before the sounds are preloaded.
		mHandler.sendEmptyMessage(MSG_LOAD_SOUND);
		
		//每个版本更新都记录下用户起始的版本号。
		CMainApp.trackPageView("homepage_ver_" + CMainApp.getVersionCode());
		// Obtains the shared interstitial instance at startup, before processRespContentAds resets
		// its config.
		AdInterstitial.sharedInstance();
	}

	/**
	 * Every path out of this dialog quits the app. Confirm waits un_delayed milliseconds, opens
	 * un_link and then posts MSG_QUIT. Cancel posts MSG_QUIT at once. Back cannot dismiss it
	 * because cancelable is false.
	 */
	private void doForceUpdate(final UPDATE_NODE updateNode) {
		final CCommonDlg dlg = new CCommonDlg(this, true, true);
		dlg.setMessage(updateNode.un_tips);
		dlg.setPositiveButton(R.string.update_confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						Handler h = new Handler() {
							public void handleMessage(final Message msg) {
								// 跳转下载页面
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse(updateNode.un_link));
								startActivity(intent);
								// 退出当前程序
								mHandler.sendEmptyMessage(MSG_QUIT);
							}
						};
						h.sendEmptyMessageDelayed(0, updateNode.un_delayed);
						dlg.hide();
					}
				});
		dlg.setNegativeButton(R.string.update_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int which) {
						// 退出当前程序
						mHandler.sendEmptyMessage(MSG_QUIT);
						dlg.hide();
					}
				});
		dlg.setCancelable(false);
		dlg.show();
	}

	@Override
	public void onClick(View v) {
		// Views are matched by identity against the stored buttons. The click sound below plays
		// after any branch, and also for a view that matches none of them.
		if (v.equals(config)) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, SettingActivity.class);
			startActivity(intent);
		} else if (v.equals(goPlay)) {
			Intent intent = new Intent();
			intent.setClass(MainActivity.this, PageSelectActivity.class);
			startActivity(intent);
		} else if (v.equals(gameCenter)) {
			// The total score is truncated to int, submitted first, and then the game center opens
			// with the same value.
			int nScore = (int)GameActivity.getTotalScore();
			CMainActivity.gotoSubmitScore(nScore);
			CMainActivity.gotoGameCenter(nScore);
		} else if (v.equals(about)) {
			CDianJinOffer.getInstance().obtainPoints();
		} else if(v.equals(itemBox)){
			CSocial.getInstance().showItemBox();
		} else if (v.equals(btnShare)) {
			String title = getString(R.string.title_share);
			String msg = getString(R.string.msg_share);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			intent.putExtra(Intent.EXTRA_TEXT, msg);
			// The share chooser uses the share title as its prompt.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(Intent.createChooser(intent, title));
		}
		gotoPlaySound("snd_clicked.ogg");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bret = true;
		// Back is always consumed (returns true) and only asks for confirmation. Quitting goes
		// through MSG_QUIT so that the push request runs as well. The cancel button has no
		// listener.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			CCommonDlg dlg = new CCommonDlg(this, true, true);
			dlg.setPositiveButton(
					getResources().getString(R.string.exit_confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int which) {
							mHandler.sendEmptyMessage(MSG_QUIT);
						}
					});
			dlg.setNegativeButton(
					getResources().getString(R.string.exit_cancel), null);
			dlg.setMessage(getResources().getString(R.string.exit_msg));
			dlg.show();
		} else {
			bret = super.onKeyDown(keyCode, event);
		}
		return bret;
	}

	@Override
	protected void onDestroy() {
		// The result-dialog ad resets reschedule themselves; they end with this screen.
		mHandler.removeMessages(MSG_RESET_ADRESULT_AD);
		super.onDestroy();
	}

	/**
	 * The "K_SOUND_ON" setting, default true, gates all playback. A sound not yet cached is
	 * created and cached on first use. A null result is cached too, so it is not retried, and the
	 * null check below skips playing it.
	 */
	public static void gotoPlaySound(String soundName) {

		boolean bSoundOn = CMainApp.mStats.getValueBool(
				"K_SOUND_ON", true);
		if (bSoundOn) {
			if (!mSounds.containsKey(soundName)) {
				SoundFile sf = mAudio.createSoundFile(soundName);
				mSounds.put(soundName, sf);
			}
			if (mSounds.get(soundName) != null) {
				mSounds.get(soundName).play();
			}
		}
	}

	/**
	 * Only a cached sound with a live stream can be stopped; the stop goes through the shared
	 * sound pool using that stream's id.
	 */
	public static void gotoStopSound(String soundName) {
		if (mSounds.containsKey(soundName)) {
			SoundFile sf = mSounds.get(soundName);
			if (sf != null && sf.getAudioStream() != null) {
				mAudio.getSoundPool().stop(sf.getAudioStream().getId());
			}
		}
	}

	/**
	 * Plays "music_bg.ogg" only when the "K_SETTING_MUSIC" setting (default true) is on;
	 * gotoStopMusic has no such check.
	 */
	public static void gotoPlayMusic() {
		boolean bMusicOn = CMainApp.mStats.getValueBool(
				"K_SETTING_MUSIC", true);
		if (bMusicOn) {
			RokonMusic.play("music_bg.ogg", true);
		}
	}

	public static void gotoStopMusic() {
		RokonMusic.stop();
	}

	/**
	 * Preloads the sounds the game uses so that gotoPlaySound finds them already cached. It runs
	 * on the main thread through MSG_LOAD_SOUND.
	 */
	private void loadSoundFile() {
		// checking clicking
		SoundFile sf = mAudio.createSoundFile("snd_clicked.ogg");
		mSounds.put("snd_clicked.ogg", sf);

		// play sucess
		sf = mAudio.createSoundFile("snd_passed_star_1.ogg");
		mSounds.put("snd_passed_star_1.ogg", sf);
		sf = mAudio.createSoundFile("snd_passed_star_2.ogg");
		mSounds.put("snd_passed_star_2.ogg", sf);
		sf = mAudio.createSoundFile("snd_passed_star_3.ogg");
		mSounds.put("snd_passed_star_3.ogg", sf);

		// play failed
		sf = mAudio.createSoundFile("snd_failed.ogg");
		mSounds.put("snd_failed.ogg", sf);

		// 刷新
		sf = mAudio.createSoundFile("snd_refresh.ogg");
		mSounds.put("snd_refresh.ogg", sf);
		// 交换
		sf = mAudio.createSoundFile("snd_exchange.ogg");
		mSounds.put("snd_exchange.ogg", sf);
		// 本地计时
		sf = mAudio.createSoundFile("snd_tickcount.ogg");
		mSounds.put("snd_tickcount.ogg", sf);
		// 喇叭
		sf = mAudio.createSoundFile("snd_horn.ogg");
		mSounds.put("snd_horn.ogg", sf);
		// 准备好
		sf = mAudio.createSoundFile("snd_ready.ogg");
		mSounds.put("snd_ready.ogg", sf);
	}

	/**
	 * Created as a field with the no-argument constructor, so it is bound to the thread that
	 * builds the activity. Every message case below therefore runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOAD_SOUND:
				loadSoundFile();
				break;
			case MSG_LOAD_REMOTE_CONFIG:
				loadRemoteConfig();
				break;
			case MSG_RESET_ADRESULT_AD:
				// Doubling first makes each rescheduled delay longer than the last one. The first
				// delay, set in applyRemoteConfig, uses the current multiplier, which starts at 1.
				S_RESET_POWER = S_RESET_POWER * 2;
				// 如果等待时间小于等于0,不做处理,视为关闭该功能
				int hideTick = CMainApp.mSetting.getValueInt(
						"ad_result_dlg_hide_tick", CONFIG_DATA.V_ADRESULTDLG_AD_HIDE_TICK_DEFAULT);
				if (hideTick > 0) {
					CMainApp.mSetting.setValueBool(
							"K_ADRESULTDLG_AD_CLICKABLE", true);
					Random r = new Random();
					// Draws a delay in [P*h/2, 3*P*h/2). For example, with h = 60000 and P = 2
					// this is nextInt(120000) + 60000, which gives 60000 to 179999 ms. Each firing
					// marks the result-dialog ad clickable again and schedules the next firing.
					hideTick = r.nextInt(S_RESET_POWER * hideTick) + S_RESET_POWER
							* hideTick / 2;
					mHandler.sendEmptyMessageDelayed(MSG_RESET_ADRESULT_AD,
							hideTick);
				}
				break;
			case MSG_QUIT:
				// Finishing comes first. A fresh push is requested afterwards unless the user is
				// ad-free ("kadfree") or the remote config turned "enable_push" off.
				MainActivity.this.finish();
				boolean bSkipAds = CMainApp.mStats.getValueBool("kadfree", false);
				if (bSkipAds == false && CMainApp.mSetting.getValueBool("enable_push", true)) {
					AdPusher.requestFreshPush(MainActivity.this);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Decodes respContent (URL-decoded as GBK, then CUtility.fromHex) and parses it as JSON. Flags
	 * go into mSetting, and level ticks and social type go into mStats, with defaults for missing
	 * keys. It also rebuilds the ad lists and fills mUpdateNode. Any exception stops parsing at
	 * that point, so settings already written stay in place.
	 */
	private void processRespContentAds(String respContent, boolean isLocal) {
		try {
			String content = CUtility.fromHex(URLDecoder.decode(respContent,
					"gbk"));
			JSONObject jsonObj = new JSONObject(content);
			CMainApp.mSetting.setValueBool("enable_game_page_adview",
					jsonObj.optBoolean("enable_game_page_adview", false));
			CMainApp.mSetting.setValueBool("enable_result_page_adview",
					jsonObj.optBoolean("enable_result_page_adview", false));
			// 默认5*60*1000毫秒
			CMainApp.mSetting.setValueInt("adview_hide_tick",
					jsonObj.optInt("adview_hide_tick", CONFIG_DATA.V_ADVIEW_HIDE_TICK_DEFAULT));
			CMainApp.mSetting.setValueInt("adview_hide_interval",
					jsonObj.optInt("adview_hide_interval", CONFIG_DATA.V_ADVIEW_HIDE_INTERVAL_DEFAULT));
			CMainApp.mSetting.setValueStr("adview_tips", URLDecoder.decode(
					jsonObj.optString("adview_tips", ""), "gbk"));
			CMainApp.mSetting.setValueBool("enable_views_on_ad",
					jsonObj.optBoolean("enable_views_on_ad", false));
			CMainApp.mSetting.setValueBool("enable_doozii_ads",
					jsonObj.optBoolean("enable_doozii_ads", true));
			// 默认-1毫秒
			CMainApp.mSetting.setValueInt("ad_result_dlg_hide_tick",
					jsonObj.optInt("ad_result_dlg_hide_tick", CONFIG_DATA.V_ADRESULTDLG_AD_HIDE_TICK_DEFAULT));
			
			CMainApp.mSetting.setValueBool("enable_doozii_jctj",
					jsonObj.optBoolean("enable_doozii_jctj", false));
			 
			// For ad-free users the banner, extended banner and push lists and "enable_push" are
			// left as they were. The interstitial list below is reset in every case.
			boolean bSkipAds = CMainApp.mStats.getValueBool("kadfree", false);
			if(bSkipAds == false) {
				// Each list is cleared before refilling, so a missing array leaves the layout
				// configured with an empty list.
				JSONArray jsonAdNodes = jsonObj.optJSONArray("adview_nodes");
				mAdviewNodes.clear();
				if (jsonAdNodes != null) {
					for (int i = 0; i < jsonAdNodes.length(); i++) {
						JSONObject tmpJsonObj = jsonAdNodes.getJSONObject(i);
						AD_NODE adNode = new AD_NODE();
						adNode.ad_type = tmpJsonObj.optString("ad_type", "");
						adNode.ad_id = tmpJsonObj.optString("ad_id", "");
						adNode.ad_sec = tmpJsonObj.optString("ad_sec", "");
						adNode.ad_weight = tmpJsonObj.optInt("ad_weight", 0);
						adNode.ad_virtual_clickable = tmpJsonObj.optBoolean("ad_virtual_clickable", false);
						mAdviewNodes.add(adNode);
					}
				}
				AdLayout.resetConfig(mAdviewNodes);			
			}
			if (bSkipAds == false) {
				JSONArray jsonAdExNodes = jsonObj.optJSONArray("adview_ex_nodes");
				mAdviewExNodes.clear();
				if (jsonAdExNodes != null) {
					for (int i = 0; i < jsonAdExNodes.length(); i++) {
						JSONObject tmpJsonObj = jsonAdExNodes.getJSONObject(i);
						AD_NODE adNode = new AD_NODE();
						adNode.ad_type = tmpJsonObj.optString("ad_type", "");
						adNode.ad_id = tmpJsonObj.optString("ad_id", "");
						adNode.ad_sec = tmpJsonObj.optString("ad_sec", "");
						adNode.ad_weight = tmpJsonObj.optInt("ad_weight", 0);
						adNode.ad_virtual_clickable = tmpJsonObj.optBoolean("ad_virtual_clickable", false);
						mAdviewExNodes.add(adNode);
					}
				}
				AdLayoutEx.resetConfig(mAdviewExNodes);	
			}
			
			if(bSkipAds == false) 
			{
				ArrayList<AD_NODE_EX> adPushNodes = new ArrayList<AD_NODE_EX>();
				JSONArray jsonAdNodes = jsonObj.optJSONArray("ad_push_nodes");
				if (jsonAdNodes != null) {
					for (int i = 0; i < jsonAdNodes.length(); i++) {
						JSONObject tmpJsonObj = jsonAdNodes.getJSONObject(i);
						AD_NODE_EX adNode = new AD_NODE_EX();
						adNode.ad_type = tmpJsonObj.optString("ad_type", "");
						adNode.ad_param1 = tmpJsonObj.optString("ad_param1",
								"");
						adNode.ad_param2 = tmpJsonObj.optString("ad_param2",
								"");
						adNode.ad_param3 = tmpJsonObj.optString("ad_param3", "");
						adNode.ad_weight = tmpJsonObj.optInt("ad_weight", 0);
						adPushNodes.add(adNode);
					}
				}
				AdPusher.resetConfig(adPushNodes);	
				CMainApp.mSetting.setValueBool("enable_push",
						jsonObj.optBoolean("enable_push", true));
			}
			
			ArrayList<AD_NODE_EX> adNodes = new ArrayList<AD_NODE_EX>();
			JSONArray jsonAdNodes = jsonObj.optJSONArray("ad_interstitial_nodes");
			if (jsonAdNodes != null) {
				for (int i = 0; i < jsonAdNodes.length(); i++) {
					JSONObject tmpJsonObj = jsonAdNodes.getJSONObject(i);
					AD_NODE_EX adNode = new AD_NODE_EX();
					adNode.ad_type = tmpJsonObj.optString("ad_type", "");
					adNode.ad_param1 = tmpJsonObj.optString("ad_param1", "");
					adNode.ad_param2 = tmpJsonObj.optString("ad_param2", "");
					adNode.ad_param3 = tmpJsonObj.optString("ad_param3", "");
					adNode.ad_weight = tmpJsonObj.optInt("ad_weight", 0);
					adNodes.add(adNode);
				}
			}
			AdInterstitial.resetConfig(adNodes);	

			// mUpdateNode fields change only when "update_node" is present; otherwise earlier
			// values, including those loaded by onCreate for a forced update, stay in place.
			JSONObject jsonUpdateCode = jsonObj.optJSONObject("update_node");
			if (jsonUpdateCode != null) {
				mUpdateNode.un_code = jsonUpdateCode.optInt("un_code", 0);
				mUpdateNode.un_tips = jsonUpdateCode.optString("un_tips", "");
				if (mUpdateNode.un_tips.length() > 0) {
					mUpdateNode.un_tips = URLDecoder.decode(mUpdateNode.un_tips,
							"gbk");
				}
				mUpdateNode.un_link = jsonUpdateCode.optString("un_link", "");
				if (mUpdateNode.un_link.length() > 0) {
					mUpdateNode.un_link = URLDecoder.decode(mUpdateNode.un_link,
							"gbk");
				}
				mUpdateNode.un_delayed = jsonUpdateCode
						.optInt("un_delayed", 0);
				mUpdateNode.un_version = jsonUpdateCode.optInt("un_version", 0);
			}

			CMainApp.mStats.setValueInt("ms_max_level_tick",
					jsonObj.optInt("ms_max_level_tick", CONFIG_DATA.V_MS_MAX_LEVEL_TICK_DEFAULT));
			CMainApp.mStats.setValueInt("ms_min_level_tick",
					jsonObj.optInt("ms_min_level_tick", CONFIG_DATA.V_MS_MIN_LEVEL_TICK_DEFAULT));

			CMainApp.mStats.setValueStr("social_type",
			jsonObj.optString("social_type", ""));
			
			MyLog.i(TAG, "The respContent has been parsed successfully");
			// Only a non-empty network response is cached, and it is stored in its raw form.
			// Reprocessing the cached copy therefore never rewrites it.
			if (respContent != null && respContent.length() > 0 && !isLocal) {
				CMainApp.mStats.setValueStr(K_RESP_CONTENT_ADS, respContent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the cached copy is applied to the UI, and this happens even if parsing threw. A
		// network response reaches the UI only after it has been cached and reloaded on a later
		// launch.
		if (isLocal) {
			applyRemoteConfig();
		}
	}

	/**
	 * Starts the asynchronous fetch first, then immediately processes the cached copy on the
	 * calling thread. The cached copy is applied without waiting for the network, and a failed
	 * request is only logged.
	 */
	private void loadRemoteConfig() {
		IHttpService.IHttpRequest ihr = CMainApp.mHttpService
				.createHttpRequest();
		ihr.addFixedParam("iprefix", CMainApp.getIMSIPrefix());
		ihr.addFixedParam("ipackage", CMainApp.getPackageId());
		ihr.addFixedParam("iversion", "" + CMainApp.getVersionCode());
		ihr.requestUrl(CMainApp
				.getRemoteConfigUrl(1001),
				"", 0, new IHttpService.IHttpRequestEvent() {

					@Override
					public void onHttpRequestSucc(String respContent) {
						processRespContentAds(respContent, false);
					}

					@Override
					public void onHttpRequestFail(int errorCode) {
						Log.i(TAG, "onHttpRequestFail, errorCode= " + errorCode);
					}
				});
		String strRespContent = CMainApp.mStats.getValueStr(K_RESP_CONTENT_ADS,
				"");
		if (strRespContent.length() > 0) {
			processRespContentAds(strRespContent, true);
		}
	}

	/**
	 * Update prompt data. un_code selects optional (1) or forced (2), un_version is compared with
	 * the installed version code, and un_delayed is the milliseconds to wait before opening
	 * un_link.
	 */
	private class UPDATE_NODE {
		private int un_code = 0;
		private String un_tips = "";
		private String un_link = "";
		private int un_delayed = 0;
		private int un_version = 0;
	}

	/**
	 * Applies the stored settings to this screen. It shows the web ad view, schedules the first
	 * result-dialog ad reset, sets button visibility, may prompt for an update and sets the
	 * interstitial interval. It is reached only from processRespContentAds with isLocal true.
	 */
	private void applyRemoteConfig() {
		boolean bEnableDooziiAds = CMainApp.mSetting.getValueBool(
				"enable_doozii_ads", true);
		// The web ad view is only ever made visible here. If the setting is off it stays hidden as
		// set in onCreate.
		if (bEnableDooziiAds) {
			WebView wvDooziiAds = (WebView) findViewById(R.id.wv_doozii_ads);
			wvDooziiAds.setVisibility(Button.VISIBLE);
			wvDooziiAds.getSettings().setJavaScriptEnabled(true);
			wvDooziiAds.loadUrl(CMainApp.getRemoteConfigUrl(1005));
		}

		int hideTick = CMainApp.mSetting.getValueInt(
				"ad_result_dlg_hide_tick", CONFIG_DATA.V_ADRESULTDLG_AD_HIDE_TICK_DEFAULT);
		// Uses the same delay formula as MSG_RESET_ADRESULT_AD; a hide tick of zero or less
		// disables the reset cycle entirely.
		if (hideTick > 0) {
			Random r = new Random();
			hideTick = r.nextInt(S_RESET_POWER * hideTick) + S_RESET_POWER
					* hideTick / 2;
			mHandler.sendEmptyMessageDelayed(MSG_RESET_ADRESULT_AD, hideTick);
		}
		boolean bShowJctj = CMainApp.mSetting.getValueBool("enable_doozii_jctj", false);
		if (bShowJctj) {
			about.setVisibility(Button.VISIBLE);
		} else {
			about.setVisibility(Button.INVISIBLE);
		} 
		if (mUpdateNode.un_version > CMainApp.getVersionCode()) {
			// 1: optional update, 2: forced update
			if (mUpdateNode.un_code == 1) {
				final CCommonDlg dlg = new CCommonDlg(this, true, true);
				dlg.setMessage(mUpdateNode.un_tips);
				dlg.setPositiveButton(R.string.update_confirm,
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									final int which) {
								Handler h = new Handler() {
									public void handleMessage(final Message msg) {
										// 跳转下载页面
										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse(mUpdateNode.un_link));
										startActivity(intent);
									}
								};
								h.sendEmptyMessageDelayed(0, mUpdateNode.un_delayed);
								dlg.hide();
							}
						});
				dlg.setNegativeButton(R.string.update_cancel, null);
				dlg.setCancelable(false);
				dlg.show();
			} else if (mUpdateNode.un_code == 2) {
				// Saving the forced-update fields makes the next onCreate show the forced dialog
				// before any remote config is loaded.
				CMainApp.mStats.setValueStr("K_FORCE_UN_TIPS",
						mUpdateNode.un_tips);
				CMainApp.mStats.setValueStr("K_FORCE_UN_LINK",
						mUpdateNode.un_link);
				CMainApp.mStats.setValueInt("K_FORCE_UN_DELAYED",
						mUpdateNode.un_delayed);
				CMainApp.mStats.setValueInt("K_FORCE_UN_VERSION",
						mUpdateNode.un_version);
				doForceUpdate(mUpdateNode);
			}
		}
		
		// The item box is shown only when the config supplied a non-empty social type.
		if(CMainApp.mStats.getValueStr("social_type", "").length() <= 0){
			itemBox.setVisibility(ImageButton.INVISIBLE);
		} else {
			itemBox.setVisibility(ImageButton.VISIBLE);
		}
		S_ADVIEW_HIDE_INTERVAL=CMainApp.mSetting.getValueInt("adview_hide_interval", CONFIG_DATA.V_ADVIEW_HIDE_INTERVAL_DEFAULT);
	}
	
	/**
	 * Show the ad-Interstitial window if in eligible status.
	 */
	public static void gotoShowInterstitial()
	{
		// Does nothing for ad-free users or while the interval is not positive. The counter runs
		// on the current activity's UI thread, and nothing happens if there is no current
		// activity.
		if(S_ADVIEW_HIDE_INTERVAL>0&&CMainApp.mStats.getValueBool("kadfree", false) == false)
		{
			Activity act=(Activity) CMainApp.getCurActivity();
			if(act!=null){
				
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						// With an interval of 3, the counter goes 0 (show, then reset), 1, 2, 3
						// (show, then reset to 0), so ads appear on the 1st, 4th, 7th call and so
						// on.
						if(mShowInterstitialIndex%S_ADVIEW_HIDE_INTERVAL==0){
							AdInterstitial.sharedInstance().showAd();
							mShowInterstitialIndex=0;
							
						}
						mShowInterstitialIndex++;	
					}
				});
				
			}
		}
	}

}
