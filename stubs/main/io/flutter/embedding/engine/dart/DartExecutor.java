// Stand-in for the Flutter embedding API (a host program no registry serves): in memory, no codec.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The messenger between native code and the Dart side. Native code registers handlers by channel
 * name; the Dart side (the start, or a test) calls them with {@link #call} and {@link #listen}, and
 * answers what native code invokes through its {@link DartHandler}.
 */
public class DartExecutor implements BinaryMessenger {
    /** The Dart side's handler for calls native code makes into Dart. */
    public interface DartHandler {
        void onCall(String channel, MethodCall call, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streams = new HashMap<>();
    private DartHandler dartHandler;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) handlers.remove(channel); else handlers.put(channel, handler);
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streams.remove(channel); else streams.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result callback) {
        if (dartHandler != null) dartHandler.onCall(channel, call, callback);
        else if (callback != null) callback.notImplemented();
    }

    public void setDartHandler(DartHandler handler) {
        dartHandler = handler;
    }

    public boolean hasMethodCallHandler(String channel) {
        return handlers.containsKey(channel);
    }

    /**
     * Dart calls a method channel; with no handler on it the call is not implemented. The call's
     * Result takes one reply: a later one throws, as the host's does.
     */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        MethodChannel.Result once = new OneReply(result);
        if (handler == null) once.notImplemented();
        else handler.onMethodCall(new MethodCall(method, arguments), once);
    }

    private static final class OneReply implements MethodChannel.Result {
        private final AtomicBoolean replied = new AtomicBoolean();
        private final MethodChannel.Result result;

        OneReply(MethodChannel.Result result) {
            this.result = result;
        }

        private void reply() {
            if (!replied.compareAndSet(false, true)) throw new IllegalStateException("Reply already submitted");
        }

        @Override
        public void success(Object value) {
            reply();
            result.success(value);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            reply();
            result.error(errorCode, errorMessage, errorDetails);
        }

        @Override
        public void notImplemented() {
            reply();
            result.notImplemented();
        }
    }

    /** Dart listens to an event channel; returns false when nothing streams on it. */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, sink);
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streams.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }
}
