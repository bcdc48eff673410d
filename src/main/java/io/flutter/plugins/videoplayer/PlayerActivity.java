/*
 * Full-screen activity that borrows the shared player: it points the player's video at its own
 * SurfaceView, listens for the end of playback, and undoes both when destroyed.
 */
package io.flutter.plugins.videoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

/**
 * Shows the player held by ActivePlayerHolder. Finishes with -2 when playback ends; closed by the
 * user, it returns RESULT_OK.
 */
public class PlayerActivity extends Activity implements Player.Listener {
    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell an ended video
     * apart.
     */
    static final int RESULT_ENDED = -2;

    private ExoPlayer player;
    private SurfaceView view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = new SurfaceView(this);
        setContentView(view);
        // Requires a player to have been put in ActivePlayerHolder before launch; otherwise this
        // line throws.
        player = ActivePlayerHolder.getInstance().getPlayer().getExoPlayer();
        player.setVideoSurfaceView(view);
        player.addListener(this);
        setResult(RESULT_OK);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_ENDED) {
            setResult(RESULT_ENDED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        player.removeListener(this);
        player.clearVideoSurfaceView(view);
        super.onDestroy();
    }
}
