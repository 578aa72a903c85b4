/* Stand-in for the outside library's loaded sound effect; remembers the stream it last played on. */
package com.samsoft.core.common;

public class SoundFile {
	private final RokonAudio mAudio;
	private final int mSoundId;
	private AudioStream mStream = null;

	SoundFile(RokonAudio audio, int soundId) {
		mAudio = audio;
		mSoundId = soundId;
	}

	public void play() {
		mStream = new AudioStream(mAudio.getSoundPool().play(mSoundId, 1f, 1f, 1, 0, 1f));
	}

	public AudioStream getAudioStream() {
		return mStream;
	}

	public static class AudioStream {
		private final int mId;

		AudioStream(int id) {
			mId = id;
		}

		public int getId() {
			return mId;
		}
	}
}
