/* Stand-in for the outside library's sound engine: sound effects from assets/ through one SoundPool. */
package com.samsoft.core.common;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.IOException;

public class RokonAudio {
	private SoundPool mPool = null;

	public SoundPool getSoundPool() {
		if (mPool == null) {
			mPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		}
		return mPool;
	}

	/** Returns null when the asset isn't there. */
	public SoundFile createSoundFile(String name) {
		try (AssetFileDescriptor afd = CPluginManager.getInstance().getMainContext().getAssets().openFd(name)) {
			return new SoundFile(this, getSoundPool().load(afd, 1));
		} catch (IOException e) {
			MyLog.e("RokonAudio", name + ": " + e);
			return null;
		}
	}
}
