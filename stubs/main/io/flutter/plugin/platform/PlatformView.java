// Stand-in for the Flutter embedding API (a host program no registry serves): in memory, no codec.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
