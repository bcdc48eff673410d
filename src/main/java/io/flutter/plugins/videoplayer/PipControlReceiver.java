/*
 * Turns each PiP media-control broadcast into a seek or a play/pause toggle on the current player,
 * then reports that player to the callback given at construction.
 */
package io.flutter.plugins.videoplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.function.Consumer;

/** Acts on the PiP media actions built by VideoPlayerPlugin.buildPipParams. */
class PipControlReceiver extends BroadcastReceiver {
    private static final long SKIP_MS = 10_000;

    private final Consumer<VideoPlayer> onPlaybackChanged;
    VideoPlayer player;

    PipControlReceiver(Consumer<VideoPlayer> onPlaybackChanged) {
        this.onPlaybackChanged = onPlaybackChanged;
    }

    void setPlayer(VideoPlayer player) { this.player = player; }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts arriving before a player is set are dropped without calling the callback.
        if (player == null) return;
        String action = intent.getStringExtra("action_type");
        if ("rewind".equals(action)) {
            // Clamped at zero: at 4000 ms a rewind seeks to 0; forward has no upper clamp.
            player.seekTo(Math.max(0, player.getPosition() - SKIP_MS));
        } else if ("forward".equals(action)) {
            player.seekTo(player.getPosition() + SKIP_MS);
        } else if ("pause".equals(action)) {
            if (player.isPlaying()) player.pause();
            else player.play();
        }
        // Runs for every action, including unknown ones that changed nothing.
        onPlaybackChanged.accept(player);
    }
}
