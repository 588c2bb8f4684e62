// Stand-in for the Flutter embedding API (a host program no registry serves): in memory, no codec.
package io.flutter.embedding.android;

import android.os.Bundle;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.platform.PlatformView;

/**
 * Makes a FlutterEngine, lets the subclass configure it, then attaches the engine's plugins to
 * this activity. The content is the Flutter view's container, where platform views are laid out.
 */
public class FlutterFragmentActivity extends FragmentActivity {
    private FlutterEngine flutterEngine;
    private FrameLayout flutterView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterView = new FrameLayout(this);
        setContentView(flutterView);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.getPlugins().attachToActivity(this, getLifecycle());
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Dart shows a platform view: made by its registered factory and laid out in this activity. */
    public PlatformView createPlatformView(String viewType, int id, Object args) {
        return flutterEngine.getPlatformViewRegistry().create(this, flutterView, viewType, id, args);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }
}
