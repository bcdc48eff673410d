/*
 * Defines the message types, the host interface and the channel wiring between Dart and the
 * plug-in. Each message keeps its fields in a fixed-size Object array indexed by position, so
 * getters, builders and the Dart side agree only through those indexes. VideoPlayerApi.setUp
 * registers one BasicMessageChannel per method through answer, which decodes the argument, calls
 * the implementation and wraps its result or exception. PipFlutterApi goes the other way, sending
 * a PiP close reason to Dart and reporting Dart's reply to a callback.
 */
package io.flutter.plugins.videoplayer;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * The channel API between the Dart side and the plug-in. A message travels as the list of its
 * fields, the arguments of a call as the list of its messages, and a reply as [result] or, when
 * the method throws, [code, message, details].
 */
public class Messages {

    /**
     * Sent as its ordinal (see PipClosedMessage.Builder), so the order is part of the wire format:
     * CLOSED 0, ENDED 1, UNSPECIFIED 2.
     */
    public enum PipCloseReason { CLOSED, ENDED, UNSPECIFIED }

    public interface Reply<T> {
        void success(T result);

        void error(Throwable error);
    }

    abstract static class Message {
        /**
         * Index i holds the i-th wire field; the length is fixed by the subclass constructor and
         * never changes.
         */
        Object[] fields;

        Message(int size) { fields = new Object[size]; }

        /**
         * The cast is unchecked, so a field of the wrong type fails with ClassCastException at the
         * caller's assignment, not here.
         */
        @SuppressWarnings("unchecked")
        <T> T get(int i) { return (T) fields[i]; }

        /**
         * Copied into a fresh ArrayList so the codec gets a list; it shares the field values, not
         * the array.
         */
        ArrayList<Object> toList() { return new ArrayList<>(Arrays.asList(fields)); }

        static <T extends Message> T fromList(Supplier<T> message, @Nullable Object list) {
            // A null list decodes to a null message, as happens for an absent DRM field.
            if (list == null) return null;
            T m = message.get();
            // copyOf fits the list to the subclass's size: a 4-element list for CreateMessage
            // leaves headers and DRM null, and extra elements are dropped.
            m.fields = Arrays.copyOf(((List<?>) list).toArray(), m.fields.length);
            return m;
        }
    }

    abstract static class TextureIdMessage extends Message {
        TextureIdMessage(int size) { super(size); }

        /**
         * Field 0 is the texture id in every subclass, which is why EnterPipMessage needs only
         * size 1.
         */
        public Long getTextureId() { return get(0); }
    }

    public static final class TextureMessage extends TextureIdMessage {
        TextureMessage() { super(1); }

        public static final class Builder {
            private final TextureMessage m = new TextureMessage();

            /**
             * Builders fill fields in place and return the same instance, so build hands back the
             * message that was being filled.
             */
            public Builder setTextureId(Long id) { m.fields[0] = id; return this; }

            public TextureMessage build() { return m; }
        }
    }

    public static final class PositionMessage extends TextureIdMessage {
        PositionMessage() { super(2); }

        public Long getPosition() { return get(1); }

        public static final class Builder {
            private final PositionMessage m = new PositionMessage();

            public Builder setTextureId(Long id) { m.fields[0] = id; return this; }

            public Builder setPosition(Long position) { m.fields[1] = position; return this; }

            public PositionMessage build() { return m; }
        }
    }

    public static final class BooleanMessage extends Message {
        public BooleanMessage() { super(1); }

        /**
         * Public with a setter so an implementation can build a reply; its toList gives [value].
         */
        public void setValue(Boolean value) { fields[0] = value; }
    }

    public static final class PipClosedMessage extends Message {
        PipClosedMessage() { super(1); }

        public static final class Builder {
            private final PipClosedMessage m = new PipClosedMessage();

            /**
             * Stores the ordinal because StandardMessageCodec has no enum type; a null reason
             * throws here.
             */
            public Builder setReason(PipCloseReason reason) { m.fields[0] = reason.ordinal(); return this; }

            public PipClosedMessage build() { return m; }
        }
    }

    public static final class CreateMessage extends Message {
        CreateMessage() { super(6); }

        /**
         * Fields in order: asset, uri, packageName, formatHint, httpHeaders, drm;
         * ExampleHost.create sends them in the same order.
         */
        public String getAsset() { return get(0); }

        public String getUri() { return get(1); }

        public String getPackageName() { return get(2); }

        public String getFormatHint() { return get(3); }

        public Map<String, String> getHttpHeaders() { return get(4); }

        /**
         * Field 5 is itself a field list, decoded on every call into a new DrmMessage, or null
         * when absent.
         */
        public DrmMessage getDrm() { return fromList(DrmMessage::new, fields[5]); }
    }

    public static final class DrmMessage extends Message {
        DrmMessage() { super(1); }

        public String getLicenseUrl() { return get(0); }
    }

    public static final class LoopingMessage extends TextureIdMessage {
        LoopingMessage() { super(2); }

        public Boolean getIsLooping() { return get(1); }
    }

    public static final class VolumeMessage extends TextureIdMessage {
        VolumeMessage() { super(2); }

        public Double getVolume() { return get(1); }
    }

    public static final class PlaybackSpeedMessage extends TextureIdMessage {
        PlaybackSpeedMessage() { super(2); }

        public Double getSpeed() { return get(1); }
    }

    public static final class MixWithOthersMessage extends Message {
        MixWithOthersMessage() { super(1); }

        public Boolean getMixWithOthers() { return get(0); }
    }

    public static final class EnterPipMessage extends TextureIdMessage {
        /**
         * Only the texture id travels; any extra elements are dropped by fromList.
         */
        EnterPipMessage() { super(1); }
    }

    public static final class AutoPipMessage extends TextureIdMessage {
        AutoPipMessage() { super(6); }

        /**
         * Fields 2 to 5 are the rectangle's doubles; they may all be null when only the flag is
         * sent.
         */
        public Boolean getAutoEnter() { return get(1); }

        public Double getLeft() { return get(2); }

        public Double getTop() { return get(3); }

        public Double getWidth() { return get(4); }

        public Double getHeight() { return get(5); }
    }

    public static final class AnalyticsMessage extends TextureIdMessage {
        AnalyticsMessage() { super(6); }

        public String getEnvironmentKey() { return get(1); }

        public String getViewerId() { return get(2); }

        public Long getVideoId() { return get(3); }

        public Long getSeriesId() { return get(4); }

        public String getVideoTitle() { return get(5); }
    }

    public static final class TrackMessage extends TextureIdMessage {
        TrackMessage() { super(2); }

        public String getTrack() { return get(1); }
    }

    public static final class SegmentsMessage extends TextureIdMessage {
        SegmentsMessage() { super(2); }

        public List<SegmentMessage> getSegments() {
            List<SegmentMessage> segments = new ArrayList<>();
            // Each entry is a nested [startSeconds, title] list; a null entry becomes a null
            // element, while a null field 1 throws NullPointerException, which answer turns into
            // an error reply.
            for (Object s : this.<List<?>>get(1)) segments.add(fromList(SegmentMessage::new, s));
            return segments;
        }
    }

    public static final class SegmentMessage extends Message {
        SegmentMessage() { super(2); }

        public Long getStartSeconds() { return get(0); }

        public String getTitle() { return get(1); }
    }

    public static final class MediaSessionMessage extends TextureIdMessage {
        MediaSessionMessage() { super(5); }

        public String getTitle() { return get(1); }

        public String getArtist() { return get(2); }

        public String getAlbum() { return get(3); }

        public String getArtworkUrl() { return get(4); }
    }

    /**
     * Each method maps to one channel registered in setUp; methods returning a message reply with
     * its fields, void ones with [null].
     */
    public interface VideoPlayerApi {
        void initialize();

        TextureMessage create(CreateMessage msg);

        void dispose(TextureMessage msg);

        void setLooping(LoopingMessage msg);

        void setVolume(VolumeMessage msg);

        void setPlaybackSpeed(PlaybackSpeedMessage msg);

        void play(TextureMessage msg);

        PositionMessage position(TextureMessage msg);

        void seekTo(PositionMessage msg);

        void pause(TextureMessage msg);

        void setMixWithOthers(MixWithOthersMessage msg);

        BooleanMessage isPictureInPictureSupported(TextureMessage msg);

        BooleanMessage isAutoPipSupported();

        void enterPictureInPicture(EnterPipMessage msg);

        void setAutoEnterPip(AutoPipMessage msg);

        void disablePipControls(TextureMessage msg);

        void openPlayerActivity(TextureMessage msg);

        void closePlayerActivity(TextureMessage msg);

        void setupAnalytics(AnalyticsMessage msg);

        void setTrack(TrackMessage msg);

        void resetTrack(TextureMessage msg);

        void setSegments(SegmentsMessage msg);

        void setMediaSession(MediaSessionMessage msg);

        /** Sets a handler on each method's channel, or removes them all when api is null. */
        static void setUp(@NonNull BinaryMessenger messenger, @Nullable VideoPlayerApi api) {
            // initialize and isAutoPipSupported pass a null type, so their argument is never read
            // and may be null.
            on(messenger, api, "initialize", null, m -> api.initialize());
            // create, position and both PiP support queries go through answer because they return
            // a message; the rest go through on.
            answer(messenger, api, "create", CreateMessage::new, m -> api.create(m));
            on(messenger, api, "dispose", TextureMessage::new, m -> api.dispose(m));
            on(messenger, api, "setLooping", LoopingMessage::new, m -> api.setLooping(m));
            on(messenger, api, "setVolume", VolumeMessage::new, m -> api.setVolume(m));
            on(messenger, api, "setPlaybackSpeed", PlaybackSpeedMessage::new, m -> api.setPlaybackSpeed(m));
            on(messenger, api, "play", TextureMessage::new, m -> api.play(m));
            answer(messenger, api, "position", TextureMessage::new, m -> api.position(m));
            on(messenger, api, "seekTo", PositionMessage::new, m -> api.seekTo(m));
            on(messenger, api, "pause", TextureMessage::new, m -> api.pause(m));
            on(messenger, api, "setMixWithOthers", MixWithOthersMessage::new, m -> api.setMixWithOthers(m));
            answer(messenger, api, "isPictureInPictureSupported", TextureMessage::new, m -> api.isPictureInPictureSupported(m));
            answer(messenger, api, "isAutoPipSupported", null, m -> api.isAutoPipSupported());
            on(messenger, api, "enterPictureInPicture", EnterPipMessage::new, m -> api.enterPictureInPicture(m));
            on(messenger, api, "setAutoEnterPip", AutoPipMessage::new, m -> api.setAutoEnterPip(m));
            on(messenger, api, "disablePipControls", TextureMessage::new, m -> api.disablePipControls(m));
            on(messenger, api, "openPlayerActivity", TextureMessage::new, m -> api.openPlayerActivity(m));
            on(messenger, api, "closePlayerActivity", TextureMessage::new, m -> api.closePlayerActivity(m));
            on(messenger, api, "setupAnalytics", AnalyticsMessage::new, m -> api.setupAnalytics(m));
            on(messenger, api, "setTrack", TrackMessage::new, m -> api.setTrack(m));
            on(messenger, api, "resetTrack", TextureMessage::new, m -> api.resetTrack(m));
            on(messenger, api, "setSegments", SegmentsMessage::new, m -> api.setSegments(m));
            on(messenger, api, "setMediaSession", MediaSessionMessage::new, m -> api.setMediaSession(m));
        }
    }

    private static <T extends Message> void on(BinaryMessenger messenger, @Nullable VideoPlayerApi api, String method,
                                               @Nullable Supplier<T> type, Consumer<T> call) {
        // Adapts a void call to answer by returning null, which answer sends back as [null].
        answer(messenger, api, method, type, m -> { call.accept(m); return null; });
    }

    private static <T extends Message> void answer(BinaryMessenger messenger, @Nullable VideoPlayerApi api, String method,
                                                   @Nullable Supplier<T> type, Function<T, Message> call) {
        // Channel names are the prefix plus the method, for example
        // dev.flutter.pigeon.VideoPlayerApi.seekTo; ExampleHost calls them by these names.
        BasicMessageChannel<Object> channel = new BasicMessageChannel<>(
                messenger, "dev.flutter.pigeon.VideoPlayerApi." + method, StandardMessageCodec.INSTANCE);
        // A null api removes the handler, so the lambdas that refer to api are never run in that
        // case.
        channel.setMessageHandler(api == null ? null : (args, reply) -> {
            ArrayList<Object> wrapped = new ArrayList<>();
            try {
                // Args arrive as a one-element list holding the message's fields, e.g. [[7, 5000]]
                // for seekTo on texture 7 at 5000 ms.
                Message result = call.apply(type == null ? null : Message.fromList(type, ((List<?>) args).get(0)));
                // A null result replies [null]; a message result replies [fields], e.g. [[true]]
                // for a BooleanMessage.
                wrapped.add(result == null ? null : result.toList());
            } catch (Throwable e) {
                // Any Throwable, including cast errors from malformed args, becomes [class simple
                // name, message, stack trace] instead of escaping to the messenger.
                wrapped.addAll(Arrays.asList(e.getClass().getSimpleName(), e.getMessage(), Log.getStackTraceString(e)));
            }
            reply.reply(wrapped);
        });
    }

    /**
     * The Java side sends here and Dart answers.
     */
    public static class PipFlutterApi {
        private final BinaryMessenger messenger;

        public PipFlutterApi(BinaryMessenger messenger) { this.messenger = messenger; }

        public void onPipClosed(@NonNull PipClosedMessage msg, @NonNull Reply<Void> callback) {
            // Sends [[reason ordinal]]: the outer list holds the one message's field list.
            new BasicMessageChannel<>(messenger, "dev.flutter.pigeon.PipFlutterApi.onPipClosed", StandardMessageCodec.INSTANCE)
                    .send(new ArrayList<>(List.of(msg.toList())), reply -> {
                        // A success reply from Dart is a one-element list; anything else,
                        // including null, is reported as an error.
                        if (reply instanceof List && ((List<?>) reply).size() == 1) callback.success(null);
                        else callback.error(new IllegalStateException("onPipClosed failed: " + reply));
                    });
        }
    }
}
