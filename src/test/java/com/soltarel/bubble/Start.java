/*
 * main runs the nested Host test through JUnitCore, prints any failure traces, and exits with 0 on
 * success or 1 otherwise. Host starts the server itself, keeps it running while the screens load,
 * and stops it only after printing. The splash's next intent decides which class is built as the
 * home screen.
 */
package com.soltarel.bubble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.samsoft.facade.CMainApp;

import gameserver.GameServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app with Robolectric as its host: the game-server stand-in on the port of the
 * gameserver.port property, then the launcher activity that the manifest declares, through the
 * 2-second splash to the home screen, whose visible buttons it prints.
 */
public class Start {
	public static void main(String[] args) {
		// Running Host through JUnitCore lets its @RunWith set up Robolectric before run executes.
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void run() throws Exception {
			// The port comes from the gameserver.port system property and defaults to 8765.
			GameServer server = new GameServer(Integer.getInteger("gameserver.port", 8765));
			System.setProperty(CMainApp.SERVER_PROPERTY, server.getBaseUrl());
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			// Matches MAIN and LAUNCHER within this package and takes the first match; get(0)
			// throws if none exists.
			ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
			Class<? extends Activity> cls = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
			Activity splash = Robolectric.buildActivity(cls, main).setup().get();
			System.out.println("On screen: " + splash.getClass().getName());
			// Two seconds of looper time let the splash start the next activity.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Intent next = shadowOf(splash).getNextStartedActivity();
			Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get();
			// Twenty rounds of a 50 ms sleep and an idle, about one second, give network answers
			// time to arrive and post their work.
			for (int i = 0; i < 20; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idle();
			}
			System.out.println("On screen: " + home.getClass().getName());
			printButtons(home.getWindow().getDecorView());
			server.stop();
		}

		private static void printButtons(View view) {
			// Recurses through groups and prints only leaf views that are shown Buttons or
			// ImageButtons; groups themselves are never printed.
			if (view instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
					printButtons(((ViewGroup) view).getChildAt(i));
				}
			} else if (view.isShown() && (view instanceof Button || view instanceof ImageButton)) {
				String name = view.getResources().getResourceEntryName(view.getId());
				// A Button prints its text; an ImageButton has none and prints (image).
				System.out.println("  button " + name + ": " + (view instanceof Button ? ((Button) view).getText() : "(image)"));
			}
		}
	}
}
