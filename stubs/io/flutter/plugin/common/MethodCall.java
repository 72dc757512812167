// Stand-in for the Flutter embedding's MethodCall (the engine is a host no registry serves): a
// method name and its map of arguments.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

public final class MethodCall {
  public final String method;
  private final Map<String, ?> arguments;

  public MethodCall(@NonNull String method, @Nullable Map<String, ?> arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The argument under key, or null when it or the whole map is missing. */
  @SuppressWarnings("unchecked")
  @Nullable
  public <T> T argument(@NonNull String key) {
    return arguments == null ? null : (T) arguments.get(key);
  }
}
