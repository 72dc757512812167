/*
 * Exposes Bluetooth LE advertising and a few intent launches to Flutter over the "ble_plugin"
 * method channel. Attaching to the engine sets up the channel, the adapter and the advertiser, and
 * binding to an activity supplies the activity used for intents. Each blevb command except
 * blevbGetLibVersion has Tool encode a packet, keeps 26 of its bytes and turns them into 13 16-bit
 * service UUIDs. startAdvertisingLoop then hands two payloads to a background loop thread, which
 * alternates between them over 20 rounds of 200 ms. The handler thread and the loop thread share
 * advertiseData, advertiseSettings and retryCount; lock guards counter resets and the loop's idle
 * wait.
 */
package ble;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alllink.encodelib.Tool;

import java.util.Arrays;
import java.util.List;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class BlePlugin implements MethodChannel.MethodCallHandler, FlutterPlugin, ActivityAware {
  private @Nullable Activity activity;
  /**
   * Holds the two payloads the loop thread alternates between, indexed by retryCount % 2.
   * startAdvertisingLoop overwrites both slots in place.
   */
  private AdvertiseData[] advertiseData = new AdvertiseData[2];

  private MethodChannel methodChannel;
  private BluetoothLeAdvertiser advertiser;
  /**
   * Shared by the loop thread and RetryAdvertiseCallback. Each advertising command rebuilds it, so
   * its timeout comes from the latest call's duration.
   */
  private AdvertiseSettings advertiseSettings;

  private RetryAdvertiseCallback retryCallback;
  private SilentAdvertiseCallback silentCallback;
  private BluetoothAdapter bluetoothAdapter;
  /**
   * Round counter for the current burst: 0 to 19 means rounds remain, 20 or more means idle.
   * Starting at 20 keeps the loop idle until startAdvertisingLoop sets it to 0.
   */
  private volatile int retryCount = 20;
  /**
   * Monitor used both for retryCount updates and for parking and waking the loop thread.
   */
  private final Object lock = new Object();
  /**
   * At most one loop thread is alive at a time; startAdvertisingLoop replaces it only after it has
   * ended.
   */
  private AdvertiseLoopThread advertiseThread;

  //region func
  private String toHexDigit(int v) {
    // Maps 0 to 15 to one uppercase hex digit. Values 10 to 15 give v - 9 = 1 to 6 and become A to
    // F; smaller values print as decimal. Example: 12 gives case 3, "C".
    if (v > 9)
      switch (v - 9) {
        case 1:
          return "A";
        case 2:
          return "B";
        case 3:
          return "C";
        case 4:
          return "D";
        case 5:
          return "E";
        case 6:
          return "F";
      }
    return String.valueOf(v);
  }


  /**
   * Rebuilds advertiseSettings for this call and chooses the payload for slot 0. The duration
   * argument is unboxed into setTimeout's int milliseconds, so it must be present.
   */
  private AdvertiseData configureAdvertising(MethodCall call, AdvertiseData data) {
    Integer timeout = call.argument("duration");
    advertiseSettings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setTimeout(timeout)
            .setConnectable(true)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build();
    // When a "data" list is present, slot 0 gets those service UUIDs while slot 1 keeps the
    // encoded packet. Otherwise both slots carry the packet.
    if (call.argument("data") != null) {
      data = buildServiceData(call);
    }
    return data;
  }

  // Hex-encodes 26 bytes and joins each byte pair, low byte first, into 13 16-bit UUID parts.
  private String[] toUuidStrings(byte[] bytes) {
    String[] uuidParts = new String[13];
    String[] hexBytes = new String[26];
    // Input must be at most 26 bytes, or hexBytes overflows. Shorter input leaves nulls that
    // concatenate as "null".
    for (int i = 0; i < bytes.length; i++) {
      // Splits each unsigned byte into its high and low nibble. Example: 0xAB is 171, 171 / 16 =
      // 10 gives "A" and 171 % 16 = 11 gives "B", so the result is "AB".
      hexBytes[i] = toHexDigit((bytes[i] & 0xFF) / 16) + toHexDigit((bytes[i] & 0xFF) % 16);
    }
    for (int i = 0; i < 26; i += 2) {
      // Example: bytes 0x12 then 0x34 give hexBytes "12" and "34", and the part "3412".
      uuidParts[i / 2] = hexBytes[i + 1] + hexBytes[i];
    }
    return uuidParts;
  }

  private AdvertiseData buildServiceData(MethodCall call) {
    // Each entry goes into the 16-bit slot of the Bluetooth base UUID. The "data" argument is
    // required here, because size() is called on the list.
    List<String> data = call.argument("data");
    AdvertiseData.Builder builder = new AdvertiseData.Builder();
    for (int i = 0; i < data.size(); i++) {
      // Example: "fff0" becomes 0000fff0-0000-1000-8000-00805f9b34fb.
      builder.addServiceUuid(ParcelUuid.fromString("0000" + data.get(i) + "-0000-1000-8000-00805f9b34fb"));
    }
    return builder.build();
  }

  /**
   * Turns a 26-byte packet slice into 13 service UUIDs, one per byte pair, kept in packet order.
   */
  private AdvertiseData buildDataFromBytes(byte[] data) {
    String[] uuids = toUuidStrings(data);
    AdvertiseData.Builder builder = new AdvertiseData.Builder();
    for (String uid : uuids) {
      builder.addServiceUuid(ParcelUuid.fromString("0000" + uid + "-0000-1000-8000-00805f9b34fb"));
    }
    return builder.build();
  }

  /**
   * Does nothing while Bluetooth is off or the device has no adapter, leaving advertiser and both
   * callbacks null.
   */
  private void initAdvertiser() {
    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
      advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
      retryCallback = new RetryAdvertiseCallback();
      silentCallback = new SilentAdvertiseCallback();
      // Starting settings with a 2000 ms timeout. Each advertising command replaces them before
      // the loop uses them.
      advertiseSettings = new AdvertiseSettings.Builder()
              .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
              .setTimeout(2000)
              .setConnectable(true)
              .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
              .build();
    }
  }

  /**
   * Runs setup again while the advertiser is still null, for example when Bluetooth was off as the
   * engine attached. If Bluetooth is still off, advertiser stays null.
   */
  private void ensureAdvertiser(MethodChannel.Result result) {
    if (advertiser == null)
      initAdvertiser();
  }
  //endregion


  private void setUpChannel(BinaryMessenger messenger, Activity currentActivity) {
    // Engine attachment can arrive without an activity. onAttachedToActivity fills it in later,
    // and a null here keeps any activity already set.
    if (currentActivity != null) {
      this.activity = currentActivity;
    }
    methodChannel = new MethodChannel(messenger, "ble_plugin");

    methodChannel.setMethodCallHandler(this);
    // getDefaultAdapter returns null on devices without Bluetooth; onMethodCall checks for that
    // before running any command.
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    initAdvertiser();
  }

  /**
   * Stores both payloads and makes sure a loop thread is running. It then resets the round counter
   * and wakes the thread, so a fresh 20-round burst starts, even over a burst already in progress.
   */
  private void startAdvertisingLoop(AdvertiseData advertise1, AdvertiseData advertise2) {
    advertiseData[0] = advertise1;
    advertiseData[1] = advertise2;
    if (advertiseThread == null || !advertiseThread.isAlive()) {
      advertiseThread = new AdvertiseLoopThread();
      advertiseThread.start();
    }
    synchronized (lock) {
      // Set to 0 rather than reduced, so every new command gets the full 20 rounds.
      retryCount = 0;
      notifyRetry();
    }
  }

  /**
   * Parks the loop thread while the current burst is spent or Bluetooth is off. notifyRetry,
   * called from startAdvertisingLoop, wakes it.
   */
  private void awaitRetry() {
    synchronized (lock) {
      try {
        // Checked under the lock, so a reset made after the loop's own check still wakes it. After
        // any wakeup or interrupt, the loop re-reads retryCount and Bluetooth state.
        if (retryCount >= 20 || !bluetoothAdapter.isEnabled())
          lock.wait();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  private void notifyRetry() {
    synchronized (lock) {
      // notify wakes a single waiter, which is enough because only the one loop thread waits on
      // lock.
      lock.notify();
    }
  }

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    // The activity is needed only to launch intents; the advertising commands do not use it.
    activity = binding.getActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // Rebinds to the recreated activity after a configuration change.
    activity = binding.getActivity();
  }

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    // Sets up the channel, the adapter and the advertiser, all of which onMethodCall relies on.
    setUpChannel(flutterPluginBinding.getBinaryMessenger(), activity);
  }


  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Without an adapter, every method but isAvailable fails at once. This also keeps later
    // adapter calls, such as the one in isOn, from meeting null.
    if (bluetoothAdapter == null && !"isAvailable".equals(call.method)) {
      result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
      return;
    }

    switch (call.method) {
      case "huawei": {
        // Opens an app-market detail page for this app's package. With no activity it does nothing
        // but still reports success.
        if (activity != null) {
          String packageName = activity.getPackageName();
          //调用华为应用商店客户端电集页面命令
          Intent intent = new Intent("com.huawei.appmarket.intent.action.AppDetail");
          intent.setPackage("com.huawei.appmarket");
          //传递包名参数
          intent.putExtra("APP_PACKAGENAME", packageName);
          activity.startActivity(intent);
        }
        result.success(null);
        break;
      }
      case "launch": {
        String id = call.argument("android_id");
        // Without android_id, falls back to this app's own package name. With no activity, nothing
        // launches and success is still returned.
        if (id == null && activity != null) {
          id = activity.getPackageName();
        }
        if (activity != null) {
          activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
        result.success(null);
        break;
      }
      case "startAdvertising": {
        // Sets up the advertiser if earlier setup found Bluetooth off.
        ensureAdvertiser(result);
        int timeout = call.argument("duration");
        advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTimeout(timeout)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        AdvertiseData data = buildServiceData(call);
        // Both slots get the same data, so every round of the burst advertises identical UUIDs.
        startAdvertisingLoop(data, data);
        result.success(true);
        break;
      }
      case "blevbSceneSwitch": {
        ensureAdvertiser(result);
        // Read as Number because the Flutter codec sends integers as Integer or Long depending on
        // their size; longValue() accepts either.
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        // Tool encodes the command packet, and bytes 5 to 30 (26 bytes) become the 13 service
        // UUIDs. copyOfRange pads with zeros if the packet is shorter than 31 bytes.
        AdvertiseData advertise2 = buildDataFromBytes(
                Arrays.copyOfRange(
                        Tool.blevbSceneSwitch(
                                call.argument("type"), firstArg.longValue(), secondArg, thirdArg), 5, 31)
        );
        // Comes after the packet is built. configureAdvertising may swap slot 0 for the "data"
        // UUIDs, and it resets advertiseSettings from duration.
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbSceneSet": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        byte[] packet = Tool.blevbSceneSet(call.argument("type"), firstArg.longValue(), secondArg, thirdArg);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbWarmOnOff": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        // flag is unboxed from Boolean, so the caller must send it.
        boolean flag = call.argument("flag");
        byte[] packet = Tool.blevbWarmOnOff(call.argument("type"), firstArg.longValue(), secondArg, thirdArg, flag);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbRgbAuto": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        boolean flag = call.argument("flag");
        byte[] packet = Tool.blevbRgbAuto(call.argument("type"), firstArg.longValue(), secondArg, flag);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbFanMode": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        // Keeps the low 16 bits for Tool's short parameter. Example: 70000 & 0xffff = 4464, and
        // 65535 becomes -1 as a short.
        byte[] packet = Tool.blevbFanMode(call.argument("type"), firstArg.longValue(), secondArg, (short) (thirdArg & 0xffff));
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbFanSwayOnOff": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        // opened is passed as an int, unlike the commands that take a boolean flag.
        int opened = call.argument("opened");
        byte[] packet = Tool.blevbFanSwayOnOff(call.argument("type"), firstArg.longValue(), secondArg, opened);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbTimingClose": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        AdvertiseData advertise2 = buildDataFromBytes(
                Arrays.copyOfRange(
                        Tool.blevbTimingClose(call.argument("type"), firstArg.longValue(), secondArg, thirdArg), 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbCommon": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        // opCode and p0 to p6 are all required ints, passed unchanged to Tool.blevbCommon.
        int opCode = call.argument("opCode");
        int p0 = call.argument("p0");
        int p1 = call.argument("p1");
        int p2 = call.argument("p2");
        int p3 = call.argument("p3");
        int p4 = call.argument("p4");
        int p5 = call.argument("p5");
        int p6 = call.argument("p6");
        AdvertiseData advertise2 = buildDataFromBytes(
                Arrays.copyOfRange(
                        Tool.blevbCommon(call.argument("type"), firstArg.longValue(), secondArg, opCode, p0, p1, p2, p3, p4, p5, p6), 5, 31)
        );
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbLampOnOff": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        boolean flag = call.argument("flag");
        AdvertiseData advertise2 = buildDataFromBytes(
                Arrays.copyOfRange(
                        Tool.blevbLampOnOff(call.argument("type"), firstArg.longValue(), secondArg, flag), 5, 31
                )
        );
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbBinding": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        boolean flag = call.argument("flag");
        AdvertiseData advertise2 = buildDataFromBytes(
                Arrays.copyOfRange(Tool.blevbBinding(call.argument("type"), firstArg.longValue(), secondArg, flag), 5, 31)
        );
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbDimmingNight": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(Tool.blevbDimmingNight(call.argument("type"), firstArg.longValue(), secondArg), 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbDimming": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        int fourthArg = call.argument("var4");
        byte[] packet = Tool.blevbDimming(call.argument("type"), firstArg.longValue(), secondArg, thirdArg, fourthArg);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbRgbSwitch": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        int fourthArg = call.argument("var4");
        int fifthArg = call.argument("var5");
        byte[] packet = Tool.blevbRgbSwitch(
                call.argument("type"),
                firstArg.longValue(),
                secondArg,
                thirdArg,
                fourthArg,
                fifthArg);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbRgbOnOff": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int opened = call.argument("opened");
        byte[] packet = Tool.blevbRgbOnOff(
                call.argument("type"),
                firstArg.longValue(),
                secondArg,
                opened);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbTemperature": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        int fourthArg = call.argument("var4");
        // Both values are cut to 16 bits the same way as in blevbFanMode.
        byte[] packet = Tool.blevbTemperature(call.argument("type"), firstArg.longValue(), secondArg, (short) (thirdArg & 0xffff), (short) (fourthArg & 0xffff));
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbAidOnOff": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        boolean flag = call.argument("flag");
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(Tool.blevbAidOnOff(call.argument("type"), firstArg.longValue(), secondArg, flag), 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbGenericOnOff": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        boolean flag = call.argument("flag");
        byte[] packet = Tool.blevbGenericOnOff(call.argument("type"), firstArg.longValue(), secondArg, flag);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbFanSpeed": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        int fourthArg = call.argument("var4");
        // Cut to 16 bits before the call, by the same low-16-bit rule as blevbFanMode.
        short thirdShort = (short) (thirdArg & 0xffff);
        short fourthShort = (short) (fourthArg & 0xffff);
        AdvertiseData advertise2 = buildDataFromBytes(
                Arrays.copyOfRange(
                        Tool.blevbFanSpeed(call.argument("type"), firstArg.longValue(), secondArg, thirdShort, fourthShort),
                        5,
                        31
                )
        );
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbVentilation": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        int thirdArg = call.argument("var3");
        byte[] packet = Tool.blevbVentilation(call.argument("type"), firstArg.longValue(), secondArg, (short) (thirdArg & 0xffff));
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbGetLibVersion":
        // Returns Tool's version value directly without touching the advertiser. It still needs an
        // adapter to get past the check at the top.
        result.success(Tool.blevbGetLibVersion());
        break;
      case "blevbSwingOnOff": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        boolean flag = call.argument("flag");
        byte[] packet = Tool.blevbSwingOnOff(call.argument("type"), firstArg.longValue(), secondArg, flag);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "blevbWindDircOnOff": {
        ensureAdvertiser(result);
        Number firstArg = call.argument("var1");
        int secondArg = call.argument("var2");
        boolean flag = call.argument("flag");
        byte[] packet = Tool.blevbWindDircOnOff(call.argument("type"), firstArg.longValue(), secondArg, flag);
        AdvertiseData advertise2 = buildDataFromBytes(Arrays.copyOfRange(packet, 5, 31));
        AdvertiseData advertise1 = configureAdvertising(call, advertise2);
        startAdvertisingLoop(advertise1, advertise2);
        result.success(true);
        break;
      }
      case "stopAdvertising":
        // Ends a burst in progress too, so the loop thread starts no further round.
        synchronized (lock) {
          retryCount = 20;
        }
        // advertiser is null when Bluetooth was never on during setup. Both callbacks are stopped
        // because the loop and RetryAdvertiseCallback each start an instance.
        if (advertiser != null) {
          advertiser.stopAdvertising(retryCallback);
          advertiser.stopAdvertising(silentCallback);
        }
        result.success(true);
        break;
      case "isOn":
        // The adapter is non-null here because of the check at the top of this method.
        result.success(bluetoothAdapter.isEnabled());
        break;
      case "isAvailable":
        // The only method allowed past the check without an adapter, so it can report false.
        result.success(bluetoothAdapter != null);
        break;
      case "open": {
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        if (activity != null) {
          // The user's answer goes to the activity's onActivityResult with request code 80.
          // Success is returned at once, before the user decides.
          activity.startActivityForResult(enableBtIntent, 80);
        }
        Log.i("BlePlugin", "onMethodCall: startActivityForResult下一行");
        result.success(null);
        break;
      }
      default:
        result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // Cleared so the intent-launching commands skip startActivity until an activity attaches
    // again.
    activity = null;
  }

  @Override
  public void onDetachedFromActivity() {
    activity =null;
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Detaches this handler so no further calls arrive on the channel.
    methodChannel.setMethodCallHandler(null);
    methodChannel=null;
  }


  /**
   * Chained to each start the loop makes: whatever the outcome, it starts a second advertisement
   * of the current slot under silentCallback, whose result is ignored. While both succeed, the
   * slot's data runs under two advertising instances until the loop stops both.
   */
  class RetryAdvertiseCallback extends AdvertiseCallback {
    @Override
    public void onStartFailure(int errorCode) {
      super.onStartFailure(errorCode);
      advertiser.startAdvertising(advertiseSettings, advertiseData[retryCount % 2], silentCallback);
    }

    @Override
    public void onStartSuccess(AdvertiseSettings advertiseSettings) {
      super.onStartSuccess(advertiseSettings);
      // The parameter hides the field, so BlePlugin.this picks the plugin's current settings
      // rather than the ones reported back.
      advertiser.startAdvertising(BlePlugin.this.advertiseSettings, advertiseData[retryCount % 2], silentCallback);
    }
  }

  /**
   * Its results are ignored. It is a separate callback because stopAdvertising is keyed by
   * callback, so the loop can stop this instance on its own.
   */
  class SilentAdvertiseCallback extends AdvertiseCallback {
    @Override
    public void onStartFailure(int errorCode) {
      super.onStartFailure(errorCode);
    }

    @Override
    public void onStartSuccess(AdvertiseSettings advertiseSettings) {
      super.onStartSuccess(advertiseSettings);
    }

  }

  /**
   * Runs advertising bursts. Each round stops both instances, starts slot retryCount % 2 with
   * retryCallback, sleeps 200 ms and counts up. Example: after a reset, rounds 0 to 19 send slots
   * 0, 1, 0, 1 and so on for about 4 s, and then the burst ends.
   */
  class AdvertiseLoopThread extends Thread{
    @Override
    public void run() {
      super.run();
      // advertiseData is never reassigned in this class, so the condition stays true and the
      // thread keeps looping, parking in awaitRetry between bursts.
      while (advertiseData != null && advertiseData.length > 0) {
        // When Bluetooth is off the thread also goes to awaitRetry, without using up any rounds.
        if (retryCount < 20 && bluetoothAdapter.isEnabled()) {
          advertiser.stopAdvertising(retryCallback);
          advertiser.stopAdvertising(silentCallback);
          advertiser.startAdvertising(advertiseSettings, advertiseData[retryCount % 2], retryCallback);
          try {
            Thread.sleep(200);
            // Counted only after a full sleep; an interrupt repeats the same slot. Under the lock, so
            // a reset or stop made meanwhile is not overwritten.
            synchronized (lock) {
              retryCount += 1;
            }
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          // Burst done: both instances are stopped so nothing keeps advertising while the thread
          // parks.
          if (retryCount >= 20) {
            advertiser.stopAdvertising(retryCallback);
            advertiser.stopAdvertising(silentCallback);
          }
        } else {
          awaitRetry();
        }
      }
    }
  }
}
