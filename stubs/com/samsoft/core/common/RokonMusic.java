/* Stand-in for the outside library's background music: one asset at a time through MediaPlayer. */
package com.samsoft.core.common;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class RokonMusic {
	private static MediaPlayer sPlayer = null;
	private static String sPlaying = null;

	public static void play(String name, boolean loop) {
		stop();
		try (AssetFileDescriptor afd = CPluginManager.getInstance().getMainContext().getAssets().openFd(name)) {
			MediaPlayer player = new MediaPlayer();
			sPlayer = player;
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.setLooping(loop);
			player.prepare();
			player.start();
			sPlaying = name;
		} catch (Exception e) {
			MyLog.e("RokonMusic", name + ": " + e);
		}
	}

	/** The asset now playing, or null. */
	public static String getPlaying() {
		return sPlaying;
	}

	public static void stop() {
		if (sPlayer != null) {
			sPlayer.release();
			sPlayer = null;
		}
		sPlaying = null;
	}
}
