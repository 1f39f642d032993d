/*
 * Starts playback on a MediaPlayer as soon as its asynchronous preparation finishes.
 */
package app.voice;

import android.media.MediaPlayer;

/**
 * 准备好就开始播放。
 */
public final class AutoStartListener implements MediaPlayer.OnPreparedListener {
  @Override
  public final void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
  }
}
