// Stand-in for the Flutter engine: keeps the factories, and creates a view of a registered type.
package io.flutter.plugin.platform;

import android.content.Context;
import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        return factories.get(viewType).create(context, viewId, args);
    }
}
