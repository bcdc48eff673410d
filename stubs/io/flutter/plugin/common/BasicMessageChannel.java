// Stand-in for the Flutter engine.
package io.flutter.plugin.common;

public class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message, Reply<T> callback) {
        messenger.send(name, codec.encodeMessage(message),
                callback == null ? null : r -> callback.reply(codec.decodeMessage(r)));
    }

    public void setMessageHandler(MessageHandler<T> handler) {
        // An exception from the handler reaches the sender here; the real channel logs it and
        // replies null.
        messenger.setMessageHandler(name, handler == null ? null
                : (m, r) -> handler.onMessage(codec.decodeMessage(m), v -> r.reply(codec.encodeMessage(v))));
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
