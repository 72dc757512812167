/*
 * Tests BeepPlayer under Robolectric. Each test builds an Activity, lets the shadow media player
 * accept any source and records every player shadow that gets created. It then checks the player's
 * source, volume and state, or the vibrator's last duration.
 */
package app.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Vibrator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BeepPlayerTest {
  private Activity activity;
  /**
   * The create listener set in setUp fills this list. JUnit makes a new instance for each test, so
   * each test starts with an empty list.
   */
  private final List<ShadowMediaPlayer> played = new ArrayList<>();

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // Gives every data source 100 ms of media, ready at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    // Keys a descriptor's source only by its offset. A descriptor the test opens again for the
    // beep therefore gives a source equal to the one the player was handed.
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "APK offset " + offset);
    ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(shadow));
  }

  @Test
  public void playBeepPlaysTheBundledBeepOnTheMusicStream() throws IOException {
    ShadowMediaPlayer player = shadowOf(new BeepPlayer(activity).playBeep());
    try (AssetFileDescriptor beep = activity.getResources().openRawResourceFd(RawIds.beepRawId)) {
      assertEquals(DataSource.toDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength()),
          player.getDataSource());
    }
    assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
    // A delta of 0 demands exactly 0.1, and only the left channel is checked.
    assertEquals(0.1f, player.getLeftVolume(), 0f);
    assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
  }

  @Test
  public void alertWithBeepingOffAndVibratingOnOnlyVibrates() {
    BeepPlayer beepPlayer = new BeepPlayer(activity);
    beepPlayer.setBeepEnabled(false);
    beepPlayer.setVibrateEnabled(true);
    beepPlayer.alert();
    // Asserts that no player was created at all, not merely that none was started.
    assertTrue(played.isEmpty());
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    assertEquals(200L, shadowOf(vibrator).getMilliseconds());
  }
}
