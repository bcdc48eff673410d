// Stand-in for the Flutter engine: Dart sends "listen" or "cancel" on the channel; each event
// goes back on it as [event], an error as [code, message, details].
package io.flutter.plugin.common;

import java.util.Arrays;
import java.util.List;

public class EventChannel {
    private final BasicMessageChannel<Object> channel;

    public EventChannel(BinaryMessenger messenger, String name) {
        channel = new BasicMessageChannel<>(messenger, name, StandardMessageCodec.INSTANCE);
    }

    public void setStreamHandler(StreamHandler handler) {
        channel.setMessageHandler(handler == null ? null : (message, reply) -> {
            if ("listen".equals(message)) {
                // Passes null as the listen arguments and gives a sink without endOfStream; the
                // real channel decodes a method call carrying arguments.
                handler.onListen(null, new EventSink() {
                    @Override
                    public void success(Object event) { channel.send(List.of(event), null); }

                    @Override
                    public void error(String code, String message, Object details) {
                        channel.send(Arrays.asList(code, message, details), null);
                    }
                });
            } else {
                handler.onCancel(null);
            }
            reply.reply(null);
        });
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String code, String message, Object details);
    }
}
