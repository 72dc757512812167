// Stand-in for the Flutter embedding's BinaryMessenger (the engine is a host no registry serves).
// It passes calls as objects, not encoded bytes: a channel's handler is kept under the channel's
// name, and send is the one way for the host side to deliver a call to it.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  void setMethodCallHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
    if (handler == null) {
      handlers.remove(channel);
    } else {
      handlers.put(channel, handler);
    }
  }

  /** Returns false, and leaves result untouched, when no handler is set on the channel. */
  public boolean send(@NonNull String channel, @NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      return false;
    }
    handler.onMethodCall(call, result);
    return true;
  }
}
