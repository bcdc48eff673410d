/*
 * Wraps one ExoPlayer built from a URI, a format hint and optional cache and DRM factories,
 * drawing into a Surface made from the given Flutter texture. Player callbacks become map events
 * sent through send, which queues them in pendingEvents until the event channel has a listener and
 * then flushes them in order. Callers drive playback through the control methods; dispose releases
 * the player, surface and texture, ending the object's use.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.os.Looper;
import android.view.Surface;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.PlayerMessage;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import io.flutter.plugin.common.EventChannel;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** One ExoPlayer, rendering to its Flutter texture and reporting to its event channel. */
final class VideoPlayer implements Player.Listener {
    private final ExoPlayer exoPlayer;
    private final Surface surface;
    private final TextureRegistry.SurfaceTextureEntry textureEntry;
    private final EventChannel eventChannel;
    /** Events sent before Dart listens, delivered once it does. */
    private final List<Consumer<EventChannel.EventSink>> pendingEvents = new ArrayList<>();
    /**
     * Kept so setSegments can cancel the previous set before scheduling a new one.
     */
    private final List<PlayerMessage> segmentMessages = new ArrayList<>();
    @Nullable private EventChannel.EventSink eventSink;
    @Nullable private ha.PlayerMonitor monitor;
    private boolean isInitialized;
    private boolean isBuffering;

    VideoPlayer(Context context, EventChannel eventChannel, TextureRegistry.SurfaceTextureEntry textureEntry,
                String dataSource, @Nullable String formatHint, Map<String, String> httpHeaders, VideoPlayerOptions options,
                @Nullable DataSource.Factory cacheSourceFactory, @Nullable DrmSessionManager drmSessionManager) {
        this.eventChannel = eventChannel;
        this.textureEntry = textureEntry;
        // DefaultDataSource sends http(s) to the HTTP factory and reads files and assets itself.
        DataSource.Factory dataSourceFactory = cacheSourceFactory != null ? cacheSourceFactory
                : new DefaultDataSource.Factory(context, new DefaultHttpDataSource.Factory()
                        .setAllowCrossProtocolRedirects(true).setDefaultRequestProperties(httpHeaders));
        MediaSource.Factory mediaSourceFactory;
        // A null hint is mapped to an empty string so the switch cannot throw; unknown hints fall
        // to a progressive source, as used for the tests' WAV files.
        switch (formatHint == null ? "" : formatHint) {
            case "ss": mediaSourceFactory = new SsMediaSource.Factory(dataSourceFactory); break;
            case "dash": mediaSourceFactory = new DashMediaSource.Factory(dataSourceFactory); break;
            case "hls": mediaSourceFactory = new HlsMediaSource.Factory(dataSourceFactory); break;
            default: mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        }
        // Every media item gets the same DRM manager; with none given the factory keeps its
        // default.
        if (drmSessionManager != null) mediaSourceFactory.setDrmSessionManagerProvider(item -> drmSessionManager);

        exoPlayer = new ExoPlayer.Builder(context).build();
        exoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(MediaItem.fromUri(dataSource)));
        surface = new Surface(textureEntry.surfaceTexture());
        exoPlayer.setVideoSurface(surface);
        // The second argument is ExoPlayer's handleAudioFocus flag: when mixing with other apps
        // the player neither requests nor reacts to audio focus.
        exoPlayer.setAudioAttributes(
                new AudioAttributes.Builder().setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), !options.mixWithOthers);
        exoPlayer.addListener(this);
        exoPlayer.prepare();

        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                eventSink = sink;
                // Queued events are replayed in the order they were raised, then dropped so they
                // are not sent twice; after a cancel, events queue again.
                pendingEvents.forEach(event -> event.accept(sink));
                pendingEvents.clear();
            }

            @Override
            public void onCancel(Object arguments) { eventSink = null; }
        });
    }

    private void send(Consumer<EventChannel.EventSink> event) {
        if (eventSink != null) event.accept(eventSink);
        else pendingEvents.add(event);
    }

    private void sendEvent(String name, Object... keysAndValues) {
        Map<String, Object> event = new HashMap<>();
        event.put("event", name);
        // Arguments alternate key and value: sendEvent("pipChanged", "isPip", true) gives
        // {event=pipChanged, isPip=true}; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) event.put((String) keysAndValues[i], keysAndValues[i + 1]);
        send(sink -> sink.success(event));
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_BUFFERING) {
            // Entering buffering sends bufferingStart (only on the transition) and then a
            // bufferingUpdate with the current buffered range.
            setBuffering(true);
            sendBufferingUpdate();
        } else if (state == Player.STATE_READY && !isInitialized) {
            // Only the first READY reports initialized; READY after a later seek or rebuffer sends
            // nothing here.
            isInitialized = true;
            Format video = exoPlayer.getVideoFormat();
            // Audio-only media has no video format, so width and height are sent as 0.
            sendEvent("initialized", "duration", exoPlayer.getDuration(),
                    "width", video == null ? 0 : video.width, "height", video == null ? 0 : video.height);
        } else if (state == Player.STATE_ENDED) {
            sendEvent("completed");
        }
        // Runs after the branches, so on the first READY the initialized event comes before
        // bufferingEnd.
        if (state != Player.STATE_BUFFERING) setBuffering(false);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        setBuffering(false);
        // Errors use the sink's error path with code VideoError and are queued like events if
        // nobody listens yet.
        send(sink -> sink.error("VideoError", "Video player had error " + error + ": " + error.getCause(), null));
    }

    private void setBuffering(boolean buffering) {
        // Repeated states emit nothing; only a change sends bufferingStart or bufferingEnd.
        if (isBuffering == buffering) return;
        isBuffering = buffering;
        sendEvent(buffering ? "bufferingStart" : "bufferingEnd");
    }

    void sendBufferingUpdate() {
        // One range from 0 to the buffered position in milliseconds, as a list of [start, end]
        // pairs.
        sendEvent("bufferingUpdate", "values", List.of(List.of(0L, exoPlayer.getBufferedPosition())));
    }

    void play() { exoPlayer.play(); }

    void pause() { exoPlayer.pause(); }

    boolean isPlaying() { return exoPlayer.isPlaying(); }

    void seekTo(long positionMs) { exoPlayer.seekTo(positionMs); }

    long getPosition() { return exoPlayer.getCurrentPosition(); }

    void setLooping(boolean looping) { exoPlayer.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF); }

    /**
     * Clamped to 0..1: 1.5 plays at 1.0 and -0.2 at 0.0.
     */
    void setVolume(double volume) { exoPlayer.setVolume((float) Math.max(0.0, Math.min(1.0, volume))); }

    void setPlaybackSpeed(double speed) { exoPlayer.setPlaybackParameters(new PlaybackParameters((float) speed)); }

    void setPipMode(boolean inPip) { sendEvent("pipChanged", "isPip", inPip); }

    /** Prefers the audio track in the given language; null goes back to the default choice. */
    void setTrack(@Nullable String language) {
        exoPlayer.setTrackSelectionParameters(
                exoPlayer.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(language).build());
    }

    void setSegments(List<Segment> segments) {
        // Previous messages are cancelled first, so each call replaces the whole set; an empty
        // list just clears it.
        segmentMessages.forEach(PlayerMessage::cancel);
        segmentMessages.clear();
        for (Segment segment : segments) {
            // Each message fires on the main looper when playback reaches startMs and, as it is
            // not deleted after delivery, fires again whenever playback reaches that point again,
            // such as after looping or seeking back.
            segmentMessages.add(exoPlayer.createMessage((type, payload) -> sendEvent("segment", "title", segment.title))
                    .setLooper(Looper.getMainLooper()).setPosition(segment.startMs).setDeleteAfterDelivery(false).send());
        }
    }

    void setupAnalytics(Context context, ha.e_2 data) {
        // One monitor per player: the previous one is released before its replacement is built.
        if (monitor != null) monitor.release();
        monitor = new ha.PlayerMonitor(context, exoPlayer, data);
    }

    ExoPlayer getExoPlayer() { return exoPlayer; }

    void dispose() {
        // The player is released before the surface and texture it renders into, and the stream
        // handler is removed so Dart gets no more events.
        if (monitor != null) monitor.release();
        eventChannel.setStreamHandler(null);
        exoPlayer.release();
        surface.release();
        textureEntry.release();
    }
}
