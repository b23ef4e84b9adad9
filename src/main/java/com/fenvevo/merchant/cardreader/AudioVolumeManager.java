/*
 * Keeps one saved level between a setMaxVolume() call and the next restoreVolumeSetting() call, so
 * the two work as a pair in that order. The AudioManager is fetched from the context on first use
 * and then cached.
 */
package com.fenvevo.merchant.cardreader;

import android.content.Context;
import android.media.AudioManager;

/**
 * Raises the music stream volume to its maximum and
 * restores the user's previous volume setting afterwards.
 */
public class AudioVolumeManager {
  /** The user's volume to go back to; none (Integer.MAX_VALUE) while the stream was not raised here. */
  private int mUserVolumeValue = Integer.MAX_VALUE;

  private final Context mContext;

  private AudioManager mAudioManager;

  public AudioVolumeManager(Context context) {
    mContext = context;
  }

  protected AudioManager getAudioManager() {
    if (mAudioManager == null) {
      mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }
    return mAudioManager;
  }

  public int getCurrentVolume() {
    return getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
  }

  public int getMaxVolume() {
    return getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
  }

  public boolean isMaxVolume() {
    return getMaxVolume() == getCurrentVolume();
  }

  public void restoreVolumeSetting() {
    AudioManager audioManager = getAudioManager();
    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    // Lowers only if the stream is still above the saved level: user at 5, raised to 15, restore
    // sets 5; if the user turned it down to 3 meanwhile, 3 > 5 fails and 3 stays. With no saved
    // level the test never holds.
    if (currentVolume > mUserVolumeValue) {
      new StringBuilder("Restoring volume to ").append(mUserVolumeValue);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolumeValue, 0);
    }
    mUserVolumeValue = Integer.MAX_VALUE;
  }

  public void setMaxVolume() {
    int currentVolume = getCurrentVolume();
    int maxVolume = getMaxVolume();
    // Saves the level only when actually raising, so a second call at max keeps the first saved
    // value.
    if (currentVolume < maxVolume) {
      mUserVolumeValue = currentVolume;
      getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0);
    }
  }
}
