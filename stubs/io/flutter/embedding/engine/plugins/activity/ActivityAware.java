// Stand-in for the Flutter embedding's ActivityAware (the engine is a host no registry serves):
// the activity callbacks that ble.BlePlugin implements.
package io.flutter.embedding.engine.plugins.activity;

import androidx.annotation.NonNull;

public interface ActivityAware {
  void onAttachedToActivity(@NonNull ActivityPluginBinding binding);

  void onDetachedFromActivityForConfigChanges();

  void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding);

  void onDetachedFromActivity();
}
