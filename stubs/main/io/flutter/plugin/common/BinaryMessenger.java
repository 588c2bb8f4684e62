// Stand-in for the Flutter embedding API (a host program no registry serves): in memory, no codec.
package io.flutter.plugin.common;

/** Routes channel traffic by channel name between native handlers and the Dart side. */
public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** A call from native code into Dart. */
    void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback);
}
