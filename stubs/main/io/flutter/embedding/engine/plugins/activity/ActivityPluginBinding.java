// Stand-in for the Flutter embedding API (a host program no registry serves): in memory, no codec.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

public interface ActivityPluginBinding {
    Activity getActivity();

    Object getLifecycle();
}
