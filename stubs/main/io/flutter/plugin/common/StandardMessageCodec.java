// Stand-in for the Flutter embedding API (a host program no registry serves): in memory, no codec.
package io.flutter.plugin.common;

/** Values cross the in-memory messenger as they are, so the codec has nothing to encode. */
public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
