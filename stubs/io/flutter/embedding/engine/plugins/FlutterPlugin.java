// Stand-in for the Flutter engine: the plug-in interface and its binding.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    class FlutterPluginBinding {
        private final Context context;
        private final BinaryMessenger messenger;
        private final TextureRegistry textures;
        private final PlatformViewRegistry views;

        /**
         * Takes only four parts; the real binding also carries the engine and its assets, with
         * getters this stub lacks.
         */
        public FlutterPluginBinding(Context context, BinaryMessenger messenger, TextureRegistry textures, PlatformViewRegistry views) {
            this.context = context;
            this.messenger = messenger;
            this.textures = textures;
            this.views = views;
        }

        public Context getApplicationContext() { return context; }

        public BinaryMessenger getBinaryMessenger() { return messenger; }

        public TextureRegistry getTextureRegistry() { return textures; }

        public PlatformViewRegistry getPlatformViewRegistry() { return views; }
    }
}
