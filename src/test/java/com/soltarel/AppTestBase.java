/*
 * Shared Robolectric harness. Before each test a GameServer starts and its base URL is published
 * through the CMainApp.SERVER_PROPERTY system property so app code can reach it; after each test
 * the server stops. Static helpers start and follow activities, pump the main looper until
 * asynchronous HTTP answers land, sign in through the real login dialog, read toasts, and check
 * layout and click wiring.
 */
package com.soltarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.soltarel.social.CSocial;
import com.soltarel.social.DZLoginDlg;

import com.samsoft.facade.CMainApp;

import gameserver.GameServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Runs each test with a fresh game-server stand-in that CMainApp points at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected GameServer server;

	@Before
	public void startServer() throws Exception {
		server = new GameServer(0);
		// The property is set before CSocial.initSocial and before any activity starts, so code
		// that reads it during setup sees this test's server.
		System.setProperty(CMainApp.SERVER_PROPERTY, server.getBaseUrl());
		CSocial.getInstance().initSocial();
		// Every media source gets an empty MediaInfo, so ShadowMediaPlayer accepts the sounds and
		// music the app loads.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Lets the main looper run until the condition holds, as HTTP answers arrive. */
	protected static void waitFor(BooleanSupplier condition) {
		// At most 200 rounds of idling plus a 20 ms sleep, about 4 seconds of wall time, so
		// network threads can post their callbacks before the next check.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// The condition is checked once more after the loop, so a condition that became true on
		// the last idle still passes.
		if (!condition.getAsBoolean()) {
			throw new AssertionError("condition not reached");
		}
	}

	/**
	 * Advances the main looper's clock by ms and runs delayed posts due in that span, without
	 * sleeping for real.
	 */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** Starts the activity that the given one started last, as the system would. */
	protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so each call follows one start;
		// the assert fails if that start was for another class.
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup();
	}

	/** Signs in through the sign-in dialog, as the player would. */
	protected static void signIn(Activity act, String email) {
		DZLoginDlg dlg = new DZLoginDlg(act, com.soltarel.bubble.R.style.Theme_SocialDialog);
		dlg.show();
		((EditText) dlg.findViewById(com.soltarel.bubble.R.id.et_userid)).setText(email);
		((EditText) dlg.findViewById(com.soltarel.bubble.R.id.et_userpass)).setText("secret1");
		dlg.findViewById(com.soltarel.bubble.R.id.btn_goto_login).performClick();
		// Returns only once the dialog has closed; a sign-in that never closes it fails waitFor's
		// assertion.
		waitFor(() -> !dlg.isShowing());
	}

	protected static String latestToast() {
		// Idles first, so a toast posted to the main looper is shown before its text is read.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	/** Asserts that each view is shown whole inside the activity's window. */
	protected static void assertInsideWindow(Activity act, int... ids) {
		for (int id : ids) {
			View v = act.findViewById(id);
			Rect shown = new Rect();
			// getGlobalVisibleRect returns false when nothing is visible, and equal sizes rule out
			// a view that the window clips in part.
			org.junit.Assert.assertTrue(v.getGlobalVisibleRect(shown) && shown.height() == v.getHeight() && shown.width() == v.getWidth());
		}
	}

	protected static void click(Activity act, int id) {
		View v = act.findViewById(id);
		// performClick returns false when no click listener is set, so this also asserts that the
		// view is wired.
		org.junit.Assert.assertTrue(v.performClick());
	}
}
