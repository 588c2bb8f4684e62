// Stand-in for the Flutter embedding API (a host program no registry serves): in memory, no codec.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;
import java.util.HashMap;
import java.util.Map;

/** Keeps the factories by view type; Dart's side creates views through it into the activity's container. */
public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();

    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        factories.put(viewTypeId, factory);
        return true;
    }

    public PlatformView create(Context context, ViewGroup container, String viewType, int id, Object args) {
        PlatformViewFactory factory = factories.get(viewType);
        if (factory == null) throw new IllegalStateException("No factory for view type " + viewType);
        PlatformView view = factory.create(context, id, args);
        views.put(id, view);
        if (container != null) container.addView(view.getView(), new ViewGroup.LayoutParams(-1, -1));
        return view;
    }

    public void dispose(int id) {
        PlatformView view = views.remove(id);
        if (view == null) return;
        if (view.getView().getParent() instanceof ViewGroup) ((ViewGroup) view.getView().getParent()).removeView(view.getView());
        view.dispose();
    }
}
