/*
 * Builds a host around the plug-in for the example and the tests: attach wires a Robolectric
 * activity and an engine to the plug-in, call and create speak the channel format Dart uses,
 * listen records what Dart would receive in heard, and await advances the main looper until a
 * match arrives. Tests call attach first, and create before using exo or awaiting player events.
 */
package io.flutter.plugins.videoplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.LongSparseArray;

import com.google.android.exoplayer2.ExoPlayer;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example: a host app that attaches the plug-in to a stand-in engine and, as Dart would, plays
 * the media given by -Dmedia (a URI or a file path; a two-second WAV when none is given), printing
 * each event and reply. Tests drive the plug-in through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    public static class HostActivity extends Activity {
        ActivityPluginBinding binding;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Forwards results to the binding so listeners the plug-in registered on it see them;
            // PipJobsTest checks PlayerActivity's result this way.
            binding.onActivityResult(requestCode, resultCode, data);
        }
    }

    HostActivity activity;
    FlutterEngine engine;
    final VideoPlayerPlugin plugin = new VideoPlayerPlugin();
    /** What the Dart end has heard: events, error events and onPipClosed messages. */
    final List<Object> heard = new ArrayList<>();

    ExampleHost attach() {
        ActivityPluginBinding binding = newActivity();
        engine = new FlutterEngine(activity.getApplicationContext());
        plugin.onAttachedToEngine(engine.binding);
        plugin.onAttachedToActivity(binding);
        // The onPipClosed handler replies [null], the one-element list PipFlutterApi treats as
        // success.
        listen("dev.flutter.pigeon.PipFlutterApi.onPipClosed", Arrays.asList((Object) null));
        return this;
    }

    ActivityPluginBinding newActivity() {
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        return activity.binding = new ActivityPluginBinding(activity);
    }

    private void listen(String channel, Object reply) {
        new BasicMessageChannel<>(engine.dart, channel, StandardMessageCodec.INSTANCE).setMessageHandler((m, r) -> {
            System.out.println(channel + ": " + m);
            // A one-element list is unwrapped: an event [map] is kept as the map and onPipClosed's
            // [[1]] as [1]; longer lists, such as an error's code, message and details, stay
            // whole.
            heard.add(((List<?>) m).size() == 1 ? ((List<?>) m).get(0) : m);
            r.reply(reply);
        });
    }

    /** Calls a method as Dart does, with the fields of its message; returns [result] or an error. */
    List<?> call(String method, Object... fields) {
        Object[] reply = new Object[1];
        // No fields sends null, for methods that take no message; otherwise the fields go wrapped
        // in one list, as answer expects.
        new BasicMessageChannel<>(engine.dart, "dev.flutter.pigeon.VideoPlayerApi." + method, StandardMessageCodec.INSTANCE)
                .send(fields.length == 0 ? null : List.of(Arrays.asList(fields)), r -> reply[0] = r);
        // The reply is read right after send, so only a reply delivered within send is seen;
        // otherwise this returns null.
        System.out.println(method + " -> " + reply[0]);
        return (List<?>) reply[0];
    }

    long create(String asset, String uri, String packageName, String formatHint, Map<String, String> headers, List<?> drm) {
        long id = (Long) ((List<?>) call("create", asset, uri, packageName, formatHint, headers, drm).get(0)).get(0);
        String channel = "flutter.io/videoPlayer/videoEvents" + id;
        // Listening before the listen request means events flushed on listen are already recorded.
        listen(channel, null);
        engine.dart.send(channel, StandardMessageCodec.INSTANCE.encodeMessage("listen"), null);
        return id;
    }

    long create(File file) { return create(null, Uri.fromFile(file).toString(), null, null, new HashMap<>(), null); }

    /** Runs the main looper on virtual time until the Dart end has heard a matching message. */
    Object await(Predicate<Object> match) {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            for (Object o : heard) if (match.test(o)) return o;
            // Each round advances the main looper by 10 ms of virtual time, where player callbacks
            // and segment messages run, then parks 1 ms of real time for other threads; the 30 s
            // bound is wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            LockSupport.parkNanos(1_000_000);
        }
        throw new AssertionError("Not heard; heard " + heard);
    }

    Map<?, ?> await(String event) {
        return (Map<?, ?>) await(o -> o instanceof Map && event.equals(((Map<?, ?>) o).get("event")));
    }

    ExoPlayer exo(long id) {
        // Reads the plug-in's private players map by reflection; an unknown id makes get return
        // null and this line throw.
        LongSparseArray<VideoPlayer> players = ReflectionHelpers.getField(plugin, "players");
        return players.get(id).getExoPlayer();
    }

    /** Writes a silent 16-bit PCM mono WAV at 8 kHz. */
    File wav(int ms) throws IOException {
        // At 8 kHz with 2-byte samples the data takes 16 bytes per millisecond: wav(500) has 8000
        // data bytes after the 44-byte header, 8044 in all.
        ByteBuffer b = ByteBuffer.allocate(44 + ms * 16).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                .putInt(36 + ms * 16).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001).putInt(8000).putInt(16000)
                .putInt(0x100002).put("data".getBytes()).putInt(ms * 16);
        return Files.write(new File(activity.getCacheDir(), ms + ".wav").toPath(), b.array()).toFile();
    }

    @Test
    public void example() throws IOException {
        attach();
        String media = System.getProperty("media");
        // A value containing ':' is taken as a URI as it stands; any other value is a file path
        // made absolute, so clip.mp4 becomes a file URI under the working directory.
        String uri = media == null ? Uri.fromFile(wav(2000)).toString()
                : media.contains(":") ? media : Uri.fromFile(new File(media).getAbsoluteFile()).toString();
        call("initialize");
        long id = create(null, uri, null, null, new HashMap<>(), null);
        call("play", id);
        // Stops on the first error list or completed event; a List in heard means an error here,
        // since events arrive unwrapped as maps.
        await(o -> o instanceof List || o instanceof Map && "completed".equals(((Map<?, ?>) o).get("event")));
        call("dispose", id);
    }
}
