/*
 * Tests BlePlugin's method calls through FlutterHost. It checks the text form of each reply, the
 * intents started on the activity, and the service UUIDs read back from the shadow advertiser.
 * Each test gets a fresh activity, the default adapter and a host attached to both. Commands are
 * compared with Tool's packet for the same arguments, which the two helpers at the end turn into
 * UUIDs.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;

import com.alllink.encodelib.Tool;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/** BlePlugin joined to the Flutter host as BleHostExample joins it; Bluetooth starts off. */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
  private Activity activity;
  private BluetoothAdapter adapter;
  private FlutterHost host;

  @Before
  public void attach() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    adapter = BluetoothAdapter.getDefaultAdapter();
    host = new FlutterHost(activity);
  }

  // A burst left running would act in the next test.
  @After
  public void endBurst() throws InterruptedException {
    host.call("stopAdvertising", null);
    host.runFor(300);
  }

  @Test
  public void detachedPluginIsNoLongerReached() {
    assertEquals("success true", host.call("isAvailable", null));
    host.detach();
    // Detaching removed the channel's handler, so send finds none and the host reports that
    // instead of a reply.
    assertEquals("no handler on ble_plugin", host.call("isAvailable", null));
  }

  @Test
  public void withoutAdapterOnlyIsAvailableAnswers() {
    // With Bluetooth unsupported, the shadow makes getDefaultAdapter return null. This host is
    // built after that change, unlike the one made in attach.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    FlutterHost bare = new FlutterHost(activity);
    assertEquals("success false", bare.call("isAvailable", null));
    assertEquals("error bluetooth_unavailable: the device does not have bluetooth",
        bare.call("launch", null));
    assertEquals(null, shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void isOnFollowsTheAdapter() {
    assertEquals("success false", host.call("isOn", null));
    adapter.enable();
    assertEquals("success true", host.call("isOn", null));
  }

  @Test
  public void openAsksTheSystemToSwitchBluetoothOn() {
    assertEquals("success null", host.call("open", null));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
    assertEquals(80, started.requestCode);
  }

  @Test
  public void huaweiOpensThisAppInTheMarket() {
    assertEquals("success null", host.call("huawei", null));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.huawei.appmarket.intent.action.AppDetail", intent.getAction());
    assertEquals("com.huawei.appmarket", intent.getPackage());
    // The extra carries the app's own package, which is app.feedback in this test setup.
    assertEquals("app.feedback", intent.getStringExtra("APP_PACKAGENAME"));
  }

  @Test
  public void launchOpensTheGivenOrThisAppsStorePage() {
    String page = "https://play.google.com/store/apps/details?id=";
    assertEquals("success null", host.call("launch", Map.of("android_id", "com.example.other")));
    assertEquals(Uri.parse(page + "com.example.other"), shadowOf(activity).getNextStartedActivity().getData());
    // With no arguments, the page falls back to the app's own package.
    host.call("launch", null);
    assertEquals(Uri.parse(page + "app.feedback"), shadowOf(activity).getNextStartedActivity().getData());
  }

  @Test
  public void startAdvertisingAdvertisesTheGivenUuids() throws InterruptedException {
    adapter.enable();
    // Each hex string in data is expected back as one 16-bit service UUID, built the way uuid
    // builds it.
    assertEquals("success true",
        host.call("startAdvertising", Map.of("duration", 0, "data", List.of("1234", "ABCD"))));
    // The main looper runs for 300 ms before the advertiser is read, as in every advertising check
    // here.
    host.runFor(300);
    assertEquals(List.of(uuid("1234"), uuid("ABCD")), advertiser().getLastAdvertisingData().getServiceUuids());
  }

  @Test
  public void stopAdvertisingEndsTheBurst() throws InterruptedException {
    adapter.enable();
    host.call("startAdvertising", Map.of("duration", 0, "data", List.of("1234")));
    host.runFor(300);
    assertEquals("success true", host.call("stopAdvertising", null));
    host.runFor(300);
    // No advertisement is left registered with the shadow advertiser.
    assertEquals(0, advertiser().getAdvertisementRequestCount());
  }

  @Test
  public void libVersionIsTheEncoders() {
    assertEquals("success " + Tool.blevbGetLibVersion(), host.call("blevbGetLibVersion", null));
  }

  @Test
  public void commandsAdvertiseTheirPacketAndDataInSlotZero() throws InterruptedException {
    adapter.enable();
    host.call("blevbSceneSwitch", Map.of("type", 3, "var1", 9, "var2", 2, "var3", 5, "duration", 0,
        "data", List.of("1234")));
    // After the first 250 ms, eight samples taken 60 ms apart collect every distinct UUID list
    // sent. Set equality demands that both the data list and the command's packet were seen and
    // nothing else, so the advertised payload alternates between the two.
    host.runFor(250);
    Set<List<ParcelUuid>> seen = new HashSet<>();
    for (int i = 0; i < 8; i++) {
      host.runFor(60);
      seen.add(advertiser().getLastAdvertisingData().getServiceUuids());
    }
    assertEquals(Set.of(List.of(uuid("1234")), uuids(Tool.blevbSceneSwitch(3, 9, 2, 5))), seen);

    assertAdvertised(Tool.blevbLampOnOff(1, 305419896L, 2, true), "blevbLampOnOff",
        Map.of("type", 1, "var1", 305419896, "var2", 2, "flag", true, "duration", 1000));
    assertAdvertised(Tool.blevbFanSpeed(2, 4294967295L, 1, (short) 40000, (short) 3), "blevbFanSpeed",
        Map.of("type", 2, "var1", 4294967295L, "var2", 1, "var3", 40000, "var4", 3, "duration", 0));
    assertAdvertised(Tool.blevbTimingClose(1, 77L, 4, 30), "blevbTimingClose",
        Map.of("type", 1, "var1", 77, "var2", 4, "var3", 30, "duration", 0));
  }

  @Test
  public void rgbOnOffAsFirstCommandAfterBluetoothIsSwitchedOn() throws InterruptedException {
    adapter.enable();
    // No startAdvertising comes first, so this command is the first thing advertised after the
    // adapter is switched on.
    assertAdvertised(Tool.blevbRgbOnOff(1, 7L, 2, 1), "blevbRgbOnOff",
        Map.of("type", 1, "var1", 7, "var2", 2, "opened", 1, "duration", 0));
  }

  @Test
  public void otherMethodsAreNotImplemented() {
    assertEquals("not implemented", host.call("fly", null));
  }

  private void assertAdvertised(byte[] packet, String method, Map<String, ?> arguments)
      throws InterruptedException {
    // The method name is the assertion message, so a failure names the command.
    assertEquals(method, "success true", host.call(method, arguments));
    host.runFor(300);
    assertEquals(method, uuids(packet), advertiser().getLastAdvertisingData().getServiceUuids());
  }

  private ShadowBluetoothLeAdvertiser advertiser() {
    // Read afresh each time; it is only meaningful while the adapter is enabled.
    return shadowOf(adapter.getBluetoothLeAdvertiser());
  }

  /** Bytes 5..31 of a packet as 13 16-bit service UUIDs, each pair low byte first. */
  private static List<ParcelUuid> uuids(byte[] packet) {
    List<ParcelUuid> uuids = new ArrayList<>();
    // i runs 5, 7, ..., 29, so the last pair is bytes 29 and 30 of the 31-byte packet. %02X prints
    // a negative byte as its two unsigned hex digits. For Tool.blevbSceneSwitch(3, 9, 2, 5), the
    // first pairs are 03,00 giving 0003, then 00,00 giving 0000, then 09,02 giving 0209.
    for (int i = 5; i < 31; i += 2) {
      uuids.add(uuid(String.format("%02X%02X", packet[i + 1], packet[i])));
    }
    return uuids;
  }

  private static ParcelUuid uuid(String hex) {
    // Puts the 16-bit value into the Bluetooth base UUID: 1234 gives
    // 00001234-0000-1000-8000-00805f9b34fb.
    return ParcelUuid.fromString("0000" + hex + "-0000-1000-8000-00805f9b34fb");
  }
}
