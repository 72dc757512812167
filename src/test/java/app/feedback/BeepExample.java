package app.feedback;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Vibrator;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The start of BeepPlayer: an Activity alerts with beeping and vibrating on. Run it with
 * mvn -q test -Dtest=BeepExample
 */
@RunWith(RobolectricTestRunner.class)
public class BeepExample {
  @Test
  public void run() throws IOException {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The host's part: the media player learns a source's media info (100 ms, ready at once) by
    // asking, and a descriptor's source is known by its offset in the APK.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    DataSource.setFileDescriptorTransform((descriptor, offset) -> "APK offset " + offset);
    ShadowMediaPlayer[] played = new ShadowMediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((player, shadow) -> played[0] = shadow);

    BeepPlayer beepPlayer = new BeepPlayer(activity);
    beepPlayer.setVibrateEnabled(true);
    beepPlayer.alert();

    try (AssetFileDescriptor beep = activity.getResources().openRawResourceFd(RawIds.beepRawId)) {
      boolean isBeep = played[0].getDataSource().equals(
          DataSource.toDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength()));
      System.out.println("played: " + (isBeep ? "raw resource " + RawIds.beepRawId : "another source")
          + ", " + beep.getLength() + " bytes, volume " + played[0].getLeftVolume() + "/"
          + played[0].getRightVolume() + ", state " + played[0].getState());
    }
    Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
    System.out.println("vibrated: " + shadowOf(vibrator).getMilliseconds() + " ms");
  }
}
