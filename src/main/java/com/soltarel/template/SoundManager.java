/*
 * Loads the nine game sound clips into a SoundPool at construction, indexed by FrozenBubble's
 * SOUND_ constants, and plays them scaled to the music stream's volume while sound is on. cleanUp
 * releases the pool, and playSound must not be called after it, because the pool and id array are
 * then null.
 */
package com.soltarel.template;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.soltarel.bubble.R;

public class SoundManager {
	Context context;
	private SoundPool soundPool;
	private int[] soundIds;
	
	
	public SoundManager(Context context ) {
		this.context = context;
		// At most four clips play at once, on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		soundIds = new int[FrozenBubble.NUM_SOUNDS];
		
		// Load all the sound into memory.
		soundIds[FrozenBubble.SOUND_WON] = soundPool.load(this.context, R.raw.applause, 1);
		soundIds[FrozenBubble.SOUND_LOST] = soundPool.load(this.context, R.raw.lose, 1);
		soundIds[FrozenBubble.SOUND_LAUNCH] = soundPool.load(this.context, R.raw.launch, 1);
		soundIds[FrozenBubble.SOUND_DESTROY] = soundPool.load(this.context, R.raw.destroy_group, 1);
		soundIds[FrozenBubble.SOUND_REBOUND] = soundPool.load(this.context, R.raw.rebound, 1);
		soundIds[FrozenBubble.SOUND_STICK] = soundPool.load(this.context, R.raw.stick, 1);
		soundIds[FrozenBubble.SOUND_HURRY] = soundPool.load(this.context, R.raw.hurry, 1);
		soundIds[FrozenBubble.SOUND_NEWROOT] = soundPool.load(this.context, R.raw.newroot_solo, 1);
		soundIds[FrozenBubble.SOUND_NOH] = soundPool.load(this.context, R.raw.noh, 1);
	}

	/**
	 * Play the sound referenced by the input id.
	 * @param soundId A sound id.
	 */
	public final void playSound(int soundId) {
		if (FrozenBubble.getSoundOn()) {
			AudioManager mgr = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
			float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			// Current over maximum, e.g. 6 of 15 gives 0.4, applied to both channels.
			float volume = streamVolumeCurrent / streamVolumeMax;
			
	        // soundId must be from 0 to NUM_SOUNDS - 1; priority 1, no loop, normal rate.
	        soundPool.play(soundIds[soundId], volume, volume, 1, 0, 1f);
		}
	}

	/**
	 * Free up the sound pool's resources.
	 */
	public final void cleanUp() {
		soundIds = null;
		context = null;
		// Frees the pool's native resources; the field is then nulled so nothing reuses the
		// released pool.
		soundPool.release();
		soundPool = null;
	}
}
