// Stand-in for the Flutter engine: the host activity, and the results that it hands to plug-ins.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;
import io.flutter.plugin.common.PluginRegistry;
import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

    public ActivityPluginBinding(Activity activity) { this.activity = activity; }

    public Activity getActivity() { return activity; }

    public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) { listeners.add(listener); }

    public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) { listeners.remove(listener); }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PluginRegistry.ActivityResultListener l : listeners) {
            // Stops at the first listener that returns true; the real engine calls all listeners.
            if (l.onActivityResult(requestCode, resultCode, data)) return true;
        }
        return false;
    }
}
