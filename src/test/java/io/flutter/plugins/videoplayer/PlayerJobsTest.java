/*
 * Robolectric tests that drive the video player plug-in through its channels, one behaviour per
 * test, and check the result on the ExoPlayer, on the events heard, in the log or in framework
 * objects read by reflection. Each test creates players through the shared host and calls plug-in
 * methods by name. Playback runs on the looper, so results that come later are awaited rather than
 * read at once. Where an earlier step may already have produced a matching event, tests clear
 * host.heard before awaiting the new one.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.SurfaceControl;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * JUnit builds a new instance of the class for each test method, so each test gets its own
     * attached host and no player or handler carries over.
     */
    private final ExampleHost host = new ExampleHost().attach();

    @Test
    public void detachTearsDownChannelsAndPlayers() throws Exception {
        ExoPlayer exo = host.exo(host.create(host.wav(100)));
        host.plugin.onDetachedFromEngine(host.engine.binding);
        // The stub messenger answers null when no handler is registered for a channel, so a null
        // result shows that detaching removed the method channel's handler.
        assertNull(host.call("initialize"));
        // Idle shows that the player created before detaching was stopped along with the channels.
        assertEquals(Player.STATE_IDLE, exo.getPlaybackState());
    }

    @Test
    public void assetKeysWithAndWithoutPackage() {
        for (long id : new long[] {host.create("packages/p/a.wav", null, null, null, null, null),
                host.create("a.wav", null, "p", null, null, null)}) {
            assertEquals("asset:///flutter_assets/packages/p/a.wav", host.exo(id).getCurrentMediaItem().localConfiguration.uri.toString());
        }
        host.await(o -> o instanceof List); // the events channel reports that the asset is missing
    }

    @Test
    public void httpUriSendsHeadersAndFormatHintPicksTheSource() throws Exception {
        byte[] wav = Files.readAllBytes(host.wav(500).toPath());
        List<String> tokens = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back into the URI below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", e -> {
            // Records the header of each request, so the test can check that the headers given to
            // create reached the server.
            tokens.add(e.getRequestHeaders().getFirst("X-Token"));
            e.sendResponseHeaders(200, wav.length);
            e.getResponseBody().write(wav);
            e.close();
        });
        server.start();
        String uri = "http://localhost:" + server.getAddress().getPort() + "/a.wav";
        // With the hint "other" the WAV plays as plain media, and the initialized event carries
        // its 500 ms length.
        host.create(null, uri, null, "other", new HashMap<>(Map.of("X-Token", "t")), null);
        assertEquals(500L, host.await("initialized").get("duration"));
        assertEquals("t", tokens.get(0));
        for (String hint : new String[] {"hls", "dash", "ss"}) { // a WAV is no manifest
            // Cleared so that the awaited list comes from this hint's player and not from an
            // earlier one.
            host.heard.clear();
            host.create(null, uri, null, hint, new HashMap<>(), null);
            // An error, which arrives as a list, for each hint shows that the hint chose a
            // manifest source instead of plain media.
            host.await(o -> o instanceof List);
        }
        server.stop(0);
    }

    @Test
    public void widevinePlayerPlaysClearMedia() throws Exception {
        String uri = Uri.fromFile(host.wav(500)).toString();
        // Giving license URLs makes a DRM-configured player, and playing it to completion shows
        // that unencrypted media still plays.
        host.call("play", host.create(null, uri, null, null, new HashMap<>(), List.of("http://localhost/license")));
        host.await("completed");
    }

    @Test
    public void localFileReadsThroughTheCacheFactory() throws Exception {
        File cache = new File(host.activity.getCacheDir(), "media");
        host.plugin.setCacheSourceFactory(new c6.a_2(host.activity, cache));
        String uri = Uri.fromFile(host.wav(500)).toString();
        host.call("play", host.create(null, uri, null, null, new HashMap<>(Map.of("X-Local", "1")), null));
        host.await("completed");
        // The cache stores its spans in files ending in .exo, so finding one shows that the local
        // file was read through the cache factory.
        assertTrue(Files.walk(cache.toPath()).anyMatch(p -> p.toString().endsWith(".exo")));
    }

    @Test
    public void playbackControls() throws Exception {
        long id = host.create(host.wav(2000));
        ExoPlayer exo = host.exo(id);
        assertEquals("bufferingStart", ((Map<?, ?>) host.heard.get(0)).get("event")); // sent before Dart listened
        host.call("play", id);
        assertTrue(exo.getPlayWhenReady());
        host.call("pause", id);
        assertFalse(exo.getPlayWhenReady());
        host.call("seekTo", id, 1500L);
        // Cleared after the seek, so the awaited bufferingUpdate is one sent after the position
        // call.
        host.heard.clear();
        // The reply carries the id and 1500 ms, so the seek position is reported at once, before
        // playback has moved.
        assertEquals(List.of(List.of(id, 1500L)), host.call("position", id));
        host.await("bufferingUpdate");
        host.call("setLooping", id, true);
        assertEquals(Player.REPEAT_MODE_ALL, exo.getRepeatMode());
        host.call("setVolume", id, 3.0);
        // A volume of 3.0 ends as 1, the top of ExoPlayer's 0 to 1 range.
        assertEquals(1f, exo.getVolume(), 0);
        host.call("setPlaybackSpeed", id, 2.0);
        assertEquals(2f, exo.getPlaybackParameters().speed, 0);
    }

    @Test
    public void disposeOneAndInitializeAllThenCallsOnThemFail() throws Exception {
        long first = host.create(host.wav(100));
        long second = host.create(host.wav(100));
        host.call("dispose", first);
        // Disposing first makes its id unknown, so play on it fails with an error of code, message
        // and details, whose code is NullPointerException.
        List<?> error = host.call("play", first);
        assertEquals("NullPointerException", error.get(0));
        assertEquals(3, error.size());
        host.call("play", second);
        // initialize drops every remaining player, so second, which played a moment ago, now fails
        // the same way.
        host.call("initialize");
        assertEquals("NullPointerException", host.call("play", second).get(0));
    }

    @Test
    public void mixWithOthersDecidesAudioFocus() throws Exception {
        AudioManager audio = host.activity.getSystemService(AudioManager.class);
        host.call("setMixWithOthers", true);
        host.call("play", host.create(host.wav(500)));
        host.await("initialized");
        // With mixing allowed, the player takes no audio focus, so none has been requested even
        // after initialization.
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
        host.call("setMixWithOthers", false);
        host.call("play", host.create(host.wav(500)));
        // Without mixing, playing requests focus, and since that can come some looper turns later,
        // it is awaited.
        host.await(o -> shadowOf(audio).getLastAudioFocusRequest() != null);
    }

    @Test
    public void analyticsReportsPlaybackWithCustomerData() throws Exception {
        long id = host.create(host.wav(500));
        host.call("setupAnalytics", id, "env", "viewer", 7L, 9L, "Title");
        host.call("play", id);
        // The line must end with the customer data in the stub monitor's order; "Sample Android
        // Player" is not passed by the test, so the plug-in supplies that player name itself.
        host.await(o -> ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.startsWith("playing")
                && l.msg.endsWith("env=env player=Sample Android Player viewer=viewer video=7 series=9 title=Title")));
    }

    @Test
    public void trackPicksTheAudioLanguageAndResetGoesBack() throws Exception {
        long id = host.create(host.wav(100));
        host.call("setTrack", id, "de");
        assertEquals(List.of("de"), host.exo(id).getTrackSelectionParameters().preferredAudioLanguages);
        host.call("resetTrack", id);
        // resetTrack leaves no preferred audio language at all rather than restoring some other
        // one.
        assertEquals(List.of(), host.exo(id).getTrackSelectionParameters().preferredAudioLanguages);
    }

    @Test
    public void segmentsAreAnnouncedWhenEntered() throws Exception {
        long id = host.create(host.wav(2000));
        // Each segment pairs a start with a title, so playing the 2000 ms file from the start
        // enters intro first and main after it.
        host.call("setSegments", id, List.of(List.of(0L, "intro"), List.of(1L, "main")));
        host.call("play", id);
        assertEquals("intro", host.await("segment").get("title"));
        // Both may arrive in one turn of the looper, so "main" is awaited by its title.
        host.await(o -> o instanceof Map && "main".equals(((Map<?, ?>) o).get("title")));
    }

    @Test
    public void mediaSessionGetsMetadataAndPlayer() throws Exception {
        long id = host.create(host.wav(500));
        host.call("setMediaSession", id, "Title", "Artist", "Album", "http://localhost/art.png");
        // The plug-in's session manager and its session are private fields, so they are read by
        // reflection.
        MediaSessionCompat session = getField(getField(host.plugin, "mediaSessionManager"), "session");
        // Robolectric's framework session keeps nothing, so the compat session's own state is read.
        Object impl = getField(session, "mImpl");
        MediaMetadataCompat metadata = getField(impl, "mMetadata");
        assertEquals("Title Artist Album http://localhost/art.png", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE) + " "
                + metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST) + " " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM)
                + " " + metadata.getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
        // Invoking the session callback's onPlay, as the system does on a play command, must set
        // play-when-ready on that same player.
        ReflectionHelpers.<MediaSessionCompat.Callback>callInstanceMethod(impl, "getCallback").onPlay();
        assertTrue(host.exo(id).getPlayWhenReady());
        host.call("setMediaSession", id, null, null, null, null);
        // Passing nulls for every field clears the session's metadata.
        assertNull(getField(impl, "mMetadata"));
    }

    @Test
    public void playerViewShowsThePlayerOnASecureSurface() throws Exception {
        long id = host.create(host.wav(100));
        // The stub registry calls the plug-in's PlayerView factory directly with the map, and
        // textureId selects which player the view shows.
        SurfaceView view = (SurfaceView) host.engine.views.createView(host.activity, "PlayerView", 1, Map.of("textureId", (int) id)).getView();
        // ExoPlayer keeps the holder it renders into in surfaceHolder, so equality shows the
        // view's surface was set on that player.
        assertEquals(view.getHolder(), getField(host.exo(id), "surfaceHolder"));
        // Only the SECURE bit of the view's surface flags is tested.
        assertEquals(SurfaceControl.SECURE, (int) getField(view, "mSurfaceFlags") & SurfaceControl.SECURE);
    }
}
