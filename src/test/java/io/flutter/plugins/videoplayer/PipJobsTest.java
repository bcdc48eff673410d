/*
 * Robolectric tests of the plug-in's picture-in-picture paths and PlayerActivity results, each on
 * a fresh ExampleHost attached when the test instance is built. Device support is toggled through
 * the package manager's feature flag, PiP mode through the activity shadow's private flag, and
 * media actions through package-scoped broadcasts; assertions read replies, heard messages and
 * plug-in fields by reflection.
 */
package io.flutter.plugins.videoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Looper;

import com.google.android.exoplayer2.ExoPlayer;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PipJobsTest {
    private final ExampleHost host = new ExampleHost().attach();

    private void enablePip() {
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    }

    private void broadcast(String action) {
        host.activity.sendBroadcast(new Intent("com.example.videoapp.pip_media_control")
                .setPackage(host.activity.getPackageName()).putExtra("action_type", action));
        // Idling runs the receiver's onReceive before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void supportFollowsTheDeviceFeature() {
        // Each reply is [[value]]: the answer wrapper around a BooleanMessage's single field.
        assertEquals(List.of(List.of(false)), host.call("isPictureInPictureSupported", 0L));
        assertEquals(List.of(List.of(false)), host.call("isAutoPipSupported"));
        enablePip();
        assertEquals(List.of(List.of(true)), host.call("isPictureInPictureSupported", 0L));
        assertEquals(List.of(List.of(true)), host.call("isAutoPipSupported"));
    }

    @Test
    public void enteringPipTellsThePlayerAndLeavingDropsTheMonitor() throws Exception {
        enablePip();
        long id = host.create(host.wav(500));
        host.call("enterPictureInPicture", id);
        assertEquals(true, host.await("pipChanged").get("isPip"));
        // Cleared so the next await cannot match the earlier isPip=true event.
        host.heard.clear();
        // Only the shadow's flag changes and no mode callback is invoked, yet the plug-in must
        // report leaving PiP and drop pipMonitor.
        ReflectionHelpers.setField(ShadowActivity.class, shadowOf(host.activity), "isInPictureInPictureMode", false);
        assertEquals(false, host.await("pipChanged").get("isPip"));
        assertNull(getField(host.plugin, "pipMonitor"));
    }

    @Test
    public void autoEnterKeepsTheHintAndDisableUnregistersControls() throws Exception {
        enablePip();
        long id = host.create(host.wav(500));
        host.call("setAutoEnterPip", id, true, 10.4, 20.0, 100.3, 50.0);
        // Expected edges: left 10.4 to 10, top 20, right 10.4+100.3=110.7 to 111, bottom 20+50=70.
        assertEquals(new Rect(10, 20, 111, 70), getField(host.plugin, "sourceRectHint"));
        host.call("disablePipControls", id);
        broadcast("pause");
        // The player never started, so a still-registered receiver would have toggled pause into
        // play; false shows the controls are gone.
        assertFalse(host.exo(id).getPlayWhenReady());
        host.call("setAutoEnterPip", id, false, null, null, null, null);
        assertNull(getField(host.plugin, "pipMonitor"));
    }

    @Test
    public void mediaActionsActOnTheCurrentPlayer() throws Exception {
        enablePip();
        // 20 s of audio, so a 10 s forward stays inside the media; the seeks wait for initialized
        // so they act on prepared media.
        long id = host.create(host.wav(20000));
        ExoPlayer exo = host.exo(id);
        host.call("enterPictureInPicture", id);
        host.await("initialized");
        broadcast("forward");
        assertEquals(10_000, exo.getCurrentPosition());
        broadcast("rewind");
        assertEquals(0, exo.getCurrentPosition());
        host.call("setLooping", id, true);
        broadcast("pause");
        // The player was paused, so the pause action toggles it to play.
        assertTrue(exo.getPlayWhenReady());
        // The predicate ignores its argument and holds once the player plays; heard already
        // contains the initialized event for it to be tested against.
        host.await(o -> exo.isPlaying());
        broadcast("pause");
        assertFalse(exo.getPlayWhenReady());
    }

    @Test
    public void pipControlsAndResultsFollowTheActivityAndLeaveWithIt() throws Exception {
        enablePip();
        host.call("setAutoEnterPip", host.create(host.wav(500)), true, null, null, null, null);
        ActivityPluginBinding old = host.activity.binding;
        host.plugin.onDetachedFromActivityForConfigChanges();
        host.plugin.onReattachedToActivityForConfigChanges(host.newActivity());
        // Exactly one receiver remains after the configuration change, registered on the new
        // activity's base context.
        assertEquals(List.of(host.activity.getBaseContext()), pipReceiverContexts());
        // The old binding no longer has a listener that claims results.
        assertFalse(old.onActivityResult(0, Activity.RESULT_OK, null));
        ReflectionHelpers.setField(ShadowActivity.class, shadowOf(host.activity), "isInPictureInPictureMode", true);
        assertEquals(true, host.await("pipChanged").get("isPip"));
        host.plugin.onDetachedFromActivity();
        assertEquals(List.of(), pipReceiverContexts());
        assertFalse(host.activity.binding.onActivityResult(0, Activity.RESULT_OK, null));
        assertNull(getField(host.plugin, "pipMonitor"));
    }

    private List<?> pipReceiverContexts() {
        // Registered receivers are tracked on the application shadow; only PipControlReceiver
        // entries are kept, mapped to the context they were registered with.
        return shadowOf(host.activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof PipControlReceiver).map(w -> w.context).toList();
    }

    @Test
    public void playerActivityResultReachesDart() throws Exception {
        long id = host.create(host.wav(500));
        host.call("openPlayerActivity", id);
        // openPlayerActivity starts PlayerActivity for a result; the test builds that activity
        // itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(PlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(PlayerActivity.class, started.intent).setup().get();
        host.call("play", id);
        host.await("completed");
        assertTrue(player.isFinishing());
        assertEquals(-2, shadowOf(player).getResultCode());
        host.call("closePlayerActivity", id);
        // Result code to PipCloseReason ordinal: -2 to 1 ENDED, RESULT_OK to 0 CLOSED,
        // RESULT_CANCELED to 2 UNSPECIFIED; results still reach Dart after closePlayerActivity.
        int[][] results = {{-2, 1}, {Activity.RESULT_OK, 0}, {Activity.RESULT_CANCELED, 2}};
        for (int[] result : results) {
            host.heard.clear();
            shadowOf(host.activity).callOnActivityResult(started.requestCode, result[0], null);
            // heard.get(0) is the unwrapped onPipClosed field list, e.g. [1].
            assertEquals(List.of(result[1]), host.heard.get(0));
        }
        host.heard.clear();
        // The test requires request code 1 to differ from the plug-in's, and such a result sends
        // nothing.
        shadowOf(host.activity).callOnActivityResult(1, Activity.RESULT_OK, null);
        assertTrue(host.heard.isEmpty());
    }
}
