// Stand-in for the Flutter embedding's FlutterPlugin (the engine is a host no registry serves):
// only the callbacks and the binding member that ble.BlePlugin uses.
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;

public interface FlutterPlugin {
  void onAttachedToEngine(@NonNull FlutterPluginBinding binding);

  void onDetachedFromEngine(@NonNull FlutterPluginBinding binding);

  /** What the engine hands a plugin when it attaches: here only its messenger. */
  class FlutterPluginBinding {
    private final BinaryMessenger binaryMessenger;

    public FlutterPluginBinding(@NonNull BinaryMessenger binaryMessenger) {
      this.binaryMessenger = binaryMessenger;
    }

    @NonNull
    public BinaryMessenger getBinaryMessenger() {
      return binaryMessenger;
    }
  }
}
