package ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.util.Map;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The Flutter host's part for BlePlugin, as the engine does it: attach to the engine and to the
 * activity, deliver calls over "ble_plugin", run the main looper, detach. Used by BleHostExample
 * and the tests.
 */
final class FlutterHost {
  private final BinaryMessenger messenger = new BinaryMessenger();
  private final FlutterPluginBinding engine = new FlutterPluginBinding(messenger);
  private final BlePlugin plugin = new BlePlugin();

  FlutterHost(Activity activity) {
    plugin.onAttachedToEngine(engine);
    plugin.onAttachedToActivity(() -> activity);
  }

  /** Delivers a call and returns its reply as text: "no reply" when the plugin gives none. */
  String call(String method, @Nullable Map<String, ?> arguments) {
    String[] reply = {"no reply"};
    MethodChannel.Result result = new MethodChannel.Result() {
      @Override
      public void success(@Nullable Object value) {
        reply[0] = "success " + value;
      }

      @Override
      public void error(String code, @Nullable String message, @Nullable Object details) {
        reply[0] = "error " + code + ": " + message;
      }

      @Override
      public void notImplemented() {
        reply[0] = "not implemented";
      }
    };
    if (!messenger.send("ble_plugin", new MethodCall(method, arguments), result)) {
      return "no handler on ble_plugin";
    }
    return reply[0];
  }

  /** Runs the main looper for about millis, as the app's main thread would. */
  void runFor(long millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  void detach() {
    plugin.onDetachedFromActivity();
    plugin.onDetachedFromEngine(engine);
  }
}
