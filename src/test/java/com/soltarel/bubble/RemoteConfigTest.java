/*
 * Tests the remote config that MainActivity fetches from the game server at each launch. A good
 * answer is stored and takes effect only on the next launch, while a malformed one changes
 * nothing. An update notice can be optional or forced, and an ad timer stops with the home screen.
 * launch counts requests, so each start waits for its own config request before returning.
 */
package com.soltarel.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.soltarel.AppTestBase;
import com.samsoft.facade.AdInterstitial;
import com.samsoft.facade.CMainApp;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class RemoteConfigTest extends AppTestBase {
	/**
	 * Update answer template: %d fills un_code, and each %% becomes a literal percent sign, so
	 * tips and link arrive URL-encoded and the dialog shows the decoded tips. un_code 1 gives a
	 * notice that can be declined, while 2 gives a forced one.
	 */
	private static final String UPDATE = "{\"update_node\":{\"un_code\":%d,\"un_version\":999,"
			+ "\"un_tips\":\"A%%20new%%20version\",\"un_link\":\"http%%3A%%2F%%2Fupdate.example%%2Fapk\"}}";

	private MainActivity launch() {
		int before = server.mRequests.size();
		MainActivity home = start(MainActivity.class);
		// Waits until the request count grows past its value from before the start, then idles 100
		// ms so the answer can be handled.
		waitFor(() -> server.mRequests.size() > before);
		idleFor(100);
		return home;
	}

	@Test
	public void goodAnswerIsCachedAndAppliedOnTheNextLaunch() {
		server.setConfig("{\"enable_doozii_jctj\":true,\"social_type\":\"dz\",\"adview_hide_interval\":3}");
		MainActivity first = launch();
		Map<String, String> req = server.mRequests.get(0);
		assertEquals("/config", req.get("path"));
		assertEquals(CMainApp.getPackageId(), req.get("ipackage"));
		assertEquals("" + CMainApp.getVersionCode(), req.get("iversion"));
		assertNotNull(req.get("iprefix"));
		// The answer is stored asynchronously, so the test waits for social_type; the first home
		// screen still shows the defaults.
		waitFor(() -> CMainApp.mStats.getValueStr("social_type", "").equals("dz"));
		assertEquals(View.INVISIBLE, first.findViewById(R.id.about).getVisibility());

		MainActivity second = launch();
		// Only the second launch reads the cached config and shows about, the item box and the ad
		// web view.
		assertEquals(View.VISIBLE, second.findViewById(R.id.about).getVisibility());
		assertEquals(View.VISIBLE, second.findViewById(R.id.item_box).getVisibility());
		WebView ads = second.findViewById(R.id.wv_doozii_ads);
		assertEquals(CMainApp.getRemoteConfigUrl(1005), shadowOf(ads).getLastLoadedUrl());
		int shown = AdInterstitial.sharedInstance().mShown;
		// Six calls add exactly 2 to mShown, and three returns from PageSelectActivity add 1 more
		// in total.
		for (int i = 0; i < 6; i++) {
			MainActivity.gotoShowInterstitial();
		}
		assertEquals(shown + 2, AdInterstitial.sharedInstance().mShown);
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 3; i++) {
			click(home.get(), R.id.goPlay);
			home.pause();
			follow(home.get(), PageSelectActivity.class).pause();
			home.resume();
		}
		assertEquals(shown + 3, AdInterstitial.sharedInstance().mShown);
	}

	@Test
	public void resultDialogAdResetsStopWithTheHomeScreen() {
		server.setConfig("{\"ad_result_dlg_hide_tick\":1000}");
		launch();
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
		// With ad_result_dlg_hide_tick at 1000, the ad-clickable flag is set within 1.5 s of the
		// home screen starting.
		idleFor(1500);
		assertTrue(CMainApp.mSetting.getValueBool("K_ADRESULTDLG_AD_CLICKABLE", false));
		home.pause().stop().destroy();
		// After the home screen is destroyed the flag is cleared by hand; a minute of looper time
		// must not set it again, which shows the timer ended with the activity.
		CMainApp.mSetting.setValueBool("K_ADRESULTDLG_AD_CLICKABLE", false);
		idleFor(60000);
		assertFalse(CMainApp.mSetting.getValueBool("K_ADRESULTDLG_AD_CLICKABLE", false));
	}

	@Test
	public void badAnswerChangesNothing() {
		// The JSON lacks its closing brace, so nothing is cached or applied, even on the second
		// launch.
		server.setConfig("{\"enable_doozii_jctj\":true,\"social_type\":\"dz\"");
		launch();
		MainActivity second = launch();
		assertEquals("", CMainApp.mStats.getValueStr("K_RESP_CONTENT_ADS", ""));
		assertEquals(View.INVISIBLE, second.findViewById(R.id.about).getVisibility());
		assertEquals(View.INVISIBLE, second.findViewById(R.id.item_box).getVisibility());
	}

	@Test
	public void optionalUpdateCanBeDeclined() {
		server.setConfig(String.format(UPDATE, 1));
		launch();
		MainActivity second = launch();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version", shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(10);
		assertFalse(dlg.isShowing());
		assertFalse(second.isFinishing());
		// Declining an optional update closes only the dialog and stores no forced version.
		assertEquals(0, CMainApp.mStats.getValueInt("K_FORCE_UN_VERSION", 0));
	}

	@Test
	public void forcedUpdateIsStoredAndShownBeforeAnythingLoads() {
		server.setConfig(String.format(UPDATE, 2));
		launch();
		launch();
		// A forced update stores its un_version of 999 as K_FORCE_UN_VERSION.
		assertEquals(999, CMainApp.mStats.getValueInt("K_FORCE_UN_VERSION", 0));
		int requests = server.mRequests.size();
		// The third start shows the stored notice at once. Declining it finishes the activity, and
		// no further config request is sent.
		MainActivity third = start(MainActivity.class);
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("A new version", shadowOf(dlg).getMessage().toString());
		dlg.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleFor(10);
		assertTrue(third.isFinishing());
		assertEquals(requests, server.mRequests.size());
	}
}
