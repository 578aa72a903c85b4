/*
 * Checks the screens around the home screen. It covers the splash timing and its hand-off to
 * MainActivity, the share chooser, and the exit confirmation on back. It also checks that the
 * sound and music toggles persist and show the version, and that about loads its bundled page.
 * Each test starts a fresh activity and inspects intents, dialogs and views through Robolectric
 * shadows.
 */
package com.soltarel.bubble;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soltarel.AppTestBase;
import com.samsoft.core.common.RokonMusic;
import com.samsoft.facade.CMainApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HomeTest extends AppTestBase {

	@Test
	public void splashOpensHomeAfterTwoSeconds() {
		CMainActivity splash = start(CMainActivity.class);
		assertNotNull(splash.findViewById(android.R.id.content));
		// At 1900 ms nothing has been started yet; the further 100 ms reaches the 2-second mark,
		// when the home screen is started.
		idleFor(1900);
		assertNull(shadowOf(splash).peekNextStartedActivity());
		idleFor(100);
		MainActivity home = follow(splash, MainActivity.class).get();
		assertTrue(home.findViewById(R.id.goPlay).isShown());
		// mSounds is read statically, so starting the home screen must already have loaded the
		// click sound.
		assertNotNull(MainActivity.mSounds.get("snd_clicked.ogg"));
		// With no cached remote config, about and the item box stay hidden.
		assertEquals(View.INVISIBLE, home.findViewById(R.id.about).getVisibility());
		assertEquals(View.INVISIBLE, home.findViewById(R.id.item_box).getVisibility());
		home.finish();
		// A cancelled result from the home screen makes the splash finish; the short idle gives it
		// time to act.
		shadowOf(splash).receiveResult(new Intent(splash, MainActivity.class), android.app.Activity.RESULT_CANCELED, null);
		idleFor(10);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void shareOpensChooserWithTitleAndMessage() {
		MainActivity home = start(MainActivity.class);
		click(home, R.id.share);
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the real share intent inside EXTRA_INTENT, which holds the type,
		// subject and text.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals(home.getString(R.string.title_share), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(home.getString(R.string.msg_share), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void backAsksAndQuitsOnConfirm() {
		MainActivity home = start(MainActivity.class);
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.exit_msg), shadowOf(dlg).getMessage().toString());
		// Showing the dialog alone must not finish the activity; only the positive button does.
		assertFalse(home.isFinishing());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(10);
		assertTrue(home.isFinishing());
	}

	@Test
	public void settingsTogglesAreKeptAndShowVersion() {
		SettingActivity settings = start(SettingActivity.class);
		assertEquals("Ver. " + CMainApp.getVersionCode(), ((TextView) settings.findViewById(R.id.tv_ver)).getText());
		// Background music is playing on entry, and turning sound and music off stops it.
		assertEquals("music_bg.ogg", RokonMusic.getPlaying());
		click(settings, R.id.btn_sound);
		click(settings, R.id.btn_music);
		assertNull(RokonMusic.getPlaying());
		settings.finish();
		// A new SettingActivity rereads the toggles, so the off labels prove the choices were
		// persisted; turning music back on restarts music_bg.ogg.
		SettingActivity again = start(SettingActivity.class);
		assertEquals(again.getString(R.string.menu_sound_off), ((Button) again.findViewById(R.id.btn_sound)).getText());
		assertEquals(again.getString(R.string.menu_music_off), ((Button) again.findViewById(R.id.btn_music)).getText());
		assertNull(RokonMusic.getPlaying());
		click(again, R.id.btn_music);
		assertEquals("music_bg.ogg", RokonMusic.getPlaying());
	}

	@Test
	public void aboutShowsBundledPage() {
		AboutActivity about = start(AboutActivity.class);
		android.webkit.WebView wv = about.findViewById(R.id.webview);
		assertEquals("file:///android_asset/about.html", shadowOf(wv).getLastLoadedUrl());
	}
}
