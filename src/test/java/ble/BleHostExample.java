/*
 * Drives BlePlugin through FlutterHost from the command line. The calls property is split on ';';
 * in each part the first word is the method and the rest are key=value arguments. After each call
 * it prints the reply and runs the main looper for 300 ms. It then reports any activity started
 * for result and, while the adapter is on, what the advertiser last sent. An enable request counts
 * as accepted, which switches the adapter on, and the run ends by stopping advertising and
 * detaching the plugin.
 */
package ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * The start: a Flutter host for BlePlugin on a phone with Bluetooth on (-Dbluetooth=off: off until
 * the user accepts the plugin's request to switch it on). Run it with
 * mvn -q test -Dtest=BleHostExample -Dcalls="METHOD key=value ...; METHOD ..."; a value is an
 * integer, true or false, a list [a,b] of strings, or a string.
 */
@RunWith(RobolectricTestRunner.class)
public class BleHostExample {
  @Test
  public void run() throws InterruptedException {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    // The adapter starts on for any value except exactly off, and also when the property is unset.
    if (!"off".equals(System.getProperty("bluetooth"))) {
      adapter.enable();
    }
    FlutterHost host = new FlutterHost(activity);
    for (String line : System.getProperty("calls", "isAvailable").split(";")) {
      List<String> words = Arrays.asList(line.trim().split("\\s+"));
      Map<String, Object> arguments = new LinkedHashMap<>();
      for (String word : words.subList(1, words.size())) {
        // Each argument word needs an '='. Without one, pair has a single element and pair[1]
        // throws.
        String[] pair = word.split("=", 2);
        arguments.put(pair[0], parse(pair[1]));
      }
      System.out.println("> " + words.get(0) + " " + arguments);
      System.out.println("  reply: " + host.call(words.get(0), arguments));
      host.runFor(300);
      // Takes the next started-for-result intent off the shadow's queue, so each is printed once.
      // It is null when the call started none.
      ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
      if (started != null) {
        System.out.println("  started activity: action=" + started.intent.getAction() + " data="
            + started.intent.getData() + " package=" + started.intent.getPackage() + " extras="
            + started.intent.getExtras() + " requestCode=" + started.requestCode);
        if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(started.intent.getAction())) {
          System.out.println("  the user accepts: Bluetooth is switched on");
          adapter.enable();
        }
      }
      // The advertiser is read only while the adapter is enabled, because the adapter gives no LE
      // advertiser while Bluetooth is off.
      if (adapter.isEnabled()) {
        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        System.out.println("  advertising: " + (advertiser.getAdvertisementRequestCount() > 0 && data != null
            ? data.getServiceUuids() : "nothing"));
      }
    }
    System.out.println("> stopAdvertising: " + host.call("stopAdvertising", null));
    host.runFor(300);
    host.detach();
  }

  /**
   * Turns a text value into an argument. [1234,ABCD] gives the strings 1234 and ABCD, and list
   * elements are never parsed further. Only lowercase true and false give booleans. A number
   * becomes an Integer when it fits: 305419896 stays an int, while 4294967295 casts to -1, fails
   * the check and stays a Long. Anything else is the string itself.
   */
  private static Object parse(String value) {
    if (value.startsWith("[")) {
      return Arrays.asList(value.substring(1, value.length() - 1).split(","));
    }
    if (value.equals("true") || value.equals("false")) {
      return Boolean.parseBoolean(value);
    }
    try {
      long number = Long.parseLong(value);
      return number == (int) number ? (Object) (int) number : (Object) number;
    } catch (NumberFormatException e) {
      return value;
    }
  }
}
