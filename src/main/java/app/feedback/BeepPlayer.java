/*
 * Gives user feedback as a short beep, a vibration or both. alert() checks two flags set through
 * the setters. For the beep it calls playBeep, which builds a new MediaPlayer on every call from
 * the raw resource in RawIds, starts it at low volume and leaves releasing it to the completion or
 * error listener.
 */
package app.feedback;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

public final class BeepPlayer {
  private static final String TAG = "e";
  private final Context context;
  private boolean beepEnabled = true;
  private boolean vibrateEnabled = false;

  public BeepPlayer(@NonNull Activity activity) {
    // Hardware volume keys pressed in this activity then adjust the music stream, which matches
    // the music content type the beep is played with.
    activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    this.context = activity.getApplicationContext();
  }

  public void setBeepEnabled(boolean beepEnabled) {
    this.beepEnabled = beepEnabled;
  }

  public void setVibrateEnabled(boolean vibrateEnabled) {
    this.vibrateEnabled = vibrateEnabled;
  }

  private static void releasePlayer(@NonNull MediaPlayer player) {
    player.stop();
    player.reset();
    player.release();
  }

  private static boolean onPlayerError(@NonNull MediaPlayer player, int what, int extra) {
    Log.w(TAG, "Failed to beep " + what + ", " + extra);
    player.stop();
    player.reset();
    player.release();
    // Returning true marks the error as handled, so MediaPlayer does not also call the completion
    // listener, which would release this player a second time.
    return true;
  }

  /**
   * Returns the started player, or null if an IOException occurs. Each call makes an independent
   * player, so alerts that overlap also overlap their sounds.
   */
  public MediaPlayer playBeep() {
    MediaPlayer player = new MediaPlayer();
    player.setAudioAttributes(new AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build());
    player.setOnCompletionListener(BeepPlayer::releasePlayer);
    player.setOnErrorListener(BeepPlayer::onPlayerError);
    try {
      AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(RawIds.beepRawId);
      try {
        player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
      } finally {
        descriptor.close();
      }
      player.setVolume(0.1f, 0.1f);
      player.prepare();
      player.start();
      return player;
    } catch (IOException ioe) {
      Log.w(TAG, ioe);
      player.reset();
      player.release();
      return null;
    }
  }

  public synchronized void alert() {
    if (beepEnabled) {
      playBeep();
    }
    if (vibrateEnabled) {
      Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
      if (vibrator != null) {
        vibrator.vibrate(200L);
      }
    }
  }
}
