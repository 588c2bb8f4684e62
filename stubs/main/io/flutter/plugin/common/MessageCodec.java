// Stand-in for the Flutter embedding API (a host program no registry serves): in memory, no codec.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
