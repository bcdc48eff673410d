// Stand-in for the Flutter engine: one in-process messenger with an Android end and a Dart end,
// the texture and platform view registries, and the binding that a plug-in is attached with.
package io.flutter.embedding.engine;

import android.content.Context;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class FlutterEngine {
    public final End android = new End(), dart = new End();
    public final PlatformViewRegistry views = new PlatformViewRegistry();
    public final FlutterPlugin.FlutterPluginBinding binding;

    public FlutterEngine(Context context) {
        android.peer = dart;
        dart.peer = android;
        binding = new FlutterPlugin.FlutterPluginBinding(context, android, new TextureRegistry(), views);
    }

    public static class End implements BinaryMessenger {
        private End peer;
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            // The peer's handler runs at once on the caller's thread, whereas the real engine
            // delivers messages asynchronously.
            BinaryMessageHandler handler = peer.handlers.get(channel);
            BinaryReply reply = callback == null ? r -> {} : callback;
            if (handler == null) reply.reply(null);
            else handler.onMessage(message, reply);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) handlers.remove(channel);
            else handlers.put(channel, handler);
        }
    }
}
