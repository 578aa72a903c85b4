/*
 * Central table of constants shared across the game: sound and font asset file names, string keys
 * for the CMainApp.mSetting and CMainApp.mStats stores, many of them paired with a V_ default
 * passed alongside on reads, and plain numeric tuning values. Some keys are prefixes, such as
 * K_LEVEL_STAR_BASE, to which AdWinDlg appends a level number. Values are addressed by the key
 * strings, not by the constant names, so changing a string leaves values written under the old
 * string unreachable through the new one.
 */
package com.soltarel.bubble;

public class CONFIG_DATA
{
	public static final String  V_DZ_TYPEFACE = "samplefont.ttf";
	
	public static final String V_MUSIC_BG = "music_bg.ogg";
	public static final String V_SND_READY = "snd_ready.ogg";
	public static final String V_SND_PASSED_STAR_0 = "snd_passed_star_1.ogg";
	public static final String V_SND_PASSED_STAR_1 = "snd_passed_star_1.ogg";
	public static final String V_SND_PASSED_STAR_2 = "snd_passed_star_2.ogg";
	public static final String V_SND_PASSED_STAR_3 = "snd_passed_star_3.ogg";
	public static final String V_SND_TICKCOUNT = "snd_tickcount.ogg";
	public static final String V_SND_EXCHANGE = "snd_exchange.ogg";
	public static final String V_SND_HORN = "snd_horn.ogg";
	public static final String V_SND_CLICKED = "snd_clicked.ogg";
	public static final String V_SND_FAILED = "snd_failed.ogg";
	public static final String V_SND_REFRESH = "snd_refresh.ogg";
	public static final int BEGIN_SND_TICKCOUNT = 10000;
	
	/**
	 * The constant's name and its key string differ; reads and writes use the string "K_SOUND_ON".
	 */
	public static final String K_SETTING_SOUND = "K_SOUND_ON";
	public static final boolean V_SETTING_SOUND_DEFAULT = true;
	
	public static final String K_SETTING_MUSIC = "K_SETTING_MUSIC";
	public static final boolean V_SETTING_MUSIC_DEFAULT = true;
	
	public static final String K_IS_CHA = "K_IS_CHA";
	public static final boolean V_IS_CHA_DEFAULT = false;
	
	public static final String K_IS_CONTINUE = "K_IS_CONTINUE";
	
	public static final String K_CUR_CHA_HIS_TICK = "K_CUR_CHA_HIS_TICK";
	public static final int V_CUR_CHA_HIS_TICK_DEFAULT = 0;
	
	public static final String K_CUR_CHA_HIS_EMAIL = "K_CUR_CHA_HIS_EMAIL";
	
	public static final String K_CUR_CHA_LEVEL = "K_CUR_CHA_LEVEL";
	public static final int V_CUR_CHA_LEVEL_DEFAULT = 1;
	
	public static final String K_CHA_MY_RANK = "K_CHA_MY_RANK";
	public static final int V_CHA_MY_RANK_DEFAULT = 0;
	
	public static final String K_CUR_CHA_CHIP_NUM = "K_CUR_CHA_CHIP_NUM";
	public static final int V_CUR_CHA_CHIP_NUM_DEFAULT = 0;
	
	public static final String K_CUR_CHA_WIN_BONUS = "K_CUR_CHA_WIN_BONUS";
	
	public static final String K_FORCE_UN_DELAYED = "K_FORCE_UN_DELAYED";
	
	public static final String K_CHA_LEVEL_COST_TICK = "K_CHA_LEVEL_COST_TICK";
	public static final int V_CHA_PAGE_LEVEL = 56;
	public static final int V_COST_PER_CHA_LEVEL = 0;
	
	public static final String K_IS_MONKEY = "K_IS_MONKEY";
	public static final boolean V_IS_MONKEY_DEFAULT = true;
	public static final int V_COINS_MONKEY_BONUS = 200;
	
	/**
	 * Read from mSetting by both result dialogs; with the defaults here (current level 1, passed
	 * level 0) AdLoseDlg shows the skip card, because 0 equals 1 - 1.
	 */
	public static final String K_CUR_LEVEL = "K_CUR_LEVEL";
	public static final int V_CUR_LEVEL_DEFAULT = 1;
	public static final int REFRESH_TIMES = 3;
	/**
	 * V_TOTAL_LEVEL is an exact multiple of V_PAGE_LEVEL: 400 = 4 × 100.
	 */
	public static final int V_PAGE_LEVEL = 100;
	public static final int V_TOTAL_LEVEL = 400;
	public static final int V_COST_PER_LEVEL = 2;
	
	public static final String K_MAIN_LEVEL = "K_MAIN_LEVEL";
	public static final int V_MAIN_LEVEL_DEFAULT = 1;
	
	public static final String K_FORCE_UN_VERSION = "K_FORCE_UN_VERSION";
	public static final String K_FORCE_UN_TIPS = "K_FORCE_UN_TIPS";
	public static final String K_FORCE_UN_LINK = "K_FORCE_UN_LINK";
	
	/**
	 * Read from mStats, not mSetting, by AdLoseDlg and compared against K_CUR_LEVEL minus one.
	 */
	public static final String K_PASSED_LEVEL = "K_PASSED_LEVEL";
	public static final int V_PASSED_LEVEL_DEFAULT = 0;
	
	public static final String K_ENABLE_DOOZII_ADS = "enable_doozii_ads";
	public static final boolean V_ENABLE_DOOZII_ADS_DEFAULT = true;
	
	public static final String K_ENABLE_VIEWS_ON_AD = "enable_views_on_ad";
	public static final boolean V_ENABLE_VIEWS_ON_AD_DEFAULT = false;
	
	public static final String K_TOTAL_SCORE = "K_TOTAL_SCORE";
	
	public static final String K_LEVEL_SCORE_BASE = "K_LEVEL_SCORE_";
	
	/**
	 * Prefix for per-level star counts in mStats: level 12 reads key "K_LEVEL_STAR_12", and
	 * AdWinDlg falls back to 0 stars when that key is absent.
	 */
	public static final String K_LEVEL_STAR_BASE = "K_LEVEL_STAR_";
	
	/**
	 * Checked by both result dialogs; when it is false, which is the default, the result-page ad
	 * view is made INVISIBLE, keeping its layout space, rather than GONE.
	 */
	public static final String K_ENABLE_RESULT_PAGE_ADVIEW = "enable_result_page_adview";
	public static final boolean V_ENABLE_RESULT_PAGE_ADVIEW_DEFAULT = false;
	
	/**
	 * Text placed in the result dialogs' ad tip label.
	 */
	public static final String K_ADVIEW_TIPS = "adview_tips";
	public static final String V_ADVIEW_TIPS_DEFAULT = "";
	
	public static final String K_ENABLE_GAME_PAGE_ADVIEW = "enable_game_page_adview";
	public static final boolean V_ENABLE_GAME_PAGE_ADVIEW_DEFAULT = false;
	
	public static final String K_ENABLE_DOOZII_JCTJ = "enable_doozii_jctj";
	public static final boolean V_ENABLE_DOOZII_JCTJ_DEFAULT = false;
	
	public static final String K_ENABLE_PUSH = "enable_push";
	public static final boolean V_ENABLE_PUSH_DEFAULT = true;
	
	/**
	 * Both dialogs write the id of their OK button here whether the user taps OK or presses Back,
	 * so a reader sees the same value for either way out.
	 */
	public static final String K_ADRESULTDLG_CLICK_ID = "K_ADRESULTDLG_CLICK_ID";
	public static final String K_ADRESULTDLG_AD_HIDE_TICK = "ad_result_dlg_hide_tick";
	public static final int V_ADRESULTDLG_AD_HIDE_TICK_DEFAULT = -1;
	public static final String K_ADRESULTDLG_AD_CLICKABLE = "K_ADRESULTDLG_AD_CLICKABLE";
	/**
	 * Both dialogs write this default, false, back to the store on every resume after the first.
	 */
	public static final boolean V_ADRESULTDLG_AD_CLICKABLE_DEFAULT = false;
	
	/**
	 * The gap between BASE_LEVEL_TIME 60 and MIN_LEVEL_TIME 30 is six steps of STEP_LEVEL_TIME 5.
	 */
	public static final int BASE_LEVEL_TIME    = 60;
	public static final int BASE_LEVEL_SCORE   = 500;
	public static final int STEP_LEVEL_TIME    = 5;
	public static final int STEP_LEVEL_SCORE   = 150;
	public static final int MIN_LEVEL_TIME     = 30;
	/**
	 * The star thresholds rise in the order ONE 8 < TWO 12 < THREE 18, all below MAX_LEVEL_SCORE
	 * 20; these are long, unlike the int values above them.
	 */
	public static final long THREE_STAR_SCORE    = 18;
	public static final long TWO_STAR_SCORE      = 12;
	public static final long ONE_STAR_SCORE      = 8;
	public static final long MAX_LEVEL_SCORE     = 20;
	
	public static final int TIME_BONUS_CLEAR = 350;
	public static final int TIME_BONUS_AD   = 1500;
	
	public static final String K_ADVIEW_NODES = "adview_nodes";
	public static final String K_AD_PUSH_NODES = "ad_push_nodes";
	public static final String K_ADVIEW_EX_NODES = "adview_ex_nodes";
	public static final String K_ADVIEW_HIDE_TICK = "adview_hide_tick";
	/**
	 * Evaluates to 300000; the multiplication is done in int and fits well within its range.
	 */
	public static final int V_ADVIEW_HIDE_TICK_DEFAULT = 5*60*1000;
	public static final String K_ADVIEW_HIDE_INTERVAL = "adview_hide_interval";
	public static final int V_ADVIEW_HIDE_INTERVAL_DEFAULT = 5;
	
	/**
	 * Both key strings end in an underscore, ready for a suffix; the interval default is held as a
	 * String, "3600000", so it must be parsed before any arithmetic.
	 */
	public static final String K_LAST_USER_EXCHANGE_TICK_BASE = "K_LAST_USER_EXCHANGE_TICK_BASE_";
	public static final String K_INTERVAL_USER_EXCHANGE_TICK_BASE = "K_INTERVAL_USER_EXCHANGE_TICK_BASE_";
	public static final String V_INTERVAL_USER_EXCHANGE_TICK_DEFAULT = "3600000";
	
	public static final String K_IS_CHA_FINISHED_BASE = "K_IS_CHA_FINISHED_";
	public static final String K_IS_CHA_ENABLE_BASE = "K_IS_CHA_ENABLE_BASE_";
	public static final boolean V_IS_CHA_ENABLE_DEFAULT = false;
	
	public static final String K_MS_MAX_LEVEL_TICK = "ms_max_level_tick";
	/**
	 * The max default, 600000, is larger than the min default, 360000; both are int.
	 */
	public static final int    V_MS_MAX_LEVEL_TICK_DEFAULT = 600000;
	public static final String K_MS_MIN_LEVEL_TICK = "ms_min_level_tick";
	public static final int    V_MS_MIN_LEVEL_TICK_DEFAULT = 360000;
	
	// social part
	public static final String K_SOCIAL_TYPE = "social_type";
	public static final String V_SOCIAL_TYPE_DEFAULT = "";
	
	public static final String K_CUR_ACTIVITY = "K_CUR_ACTIVITY";
	
	/**
	 * Multiplier for AdWinDlg's bonus coins, computed as stars times this value, so with the
	 * default 1 a three-star win shows " + 3".
	 */
	public static final String K_SOCIAL_ITEM_DOUBLE = "ksidouble";
	public static final int V_SOCIAL_ITEM_DOUBLE_DEFAULT = 1;
	public static final String K_SOCIAL_ITEM_CLEAR_ADS_EVER = "ksicaever";
	public static final boolean V_SOCIAL_ITEM_CLEAR_ADS_EVER_DEFAULT = false;
	
	public static final String K_SOCIAL_ITEM_BIG_PRESENT = "K_SOCIAL_ITEM_BIG_PRESENT";
	public static final boolean V_SOCIAL_ITEM_BIG_PRESENT_DEFAULT = false;
	public static final int V_COST_PASS_CARD = 65;
	public static final int V_COINS_CHA_BONUS = 30;
}
