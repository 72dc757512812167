// Stand-in for the Flutter embedding's ActivityPluginBinding (the engine is a host no registry
// serves): the host hands it in, and ble.BlePlugin reads only the activity.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

import androidx.annotation.NonNull;

public interface ActivityPluginBinding {
  @NonNull
  Activity getActivity();
}
