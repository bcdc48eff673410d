// Stand-in for the analytics SDK's player monitor: logs each playback event of the player, with
// the customer data, under the tag "Analytics".
package ha;

import android.content.Context;
import android.util.Log;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;

public class PlayerMonitor implements Player.Listener {
    private final ExoPlayer player;
    private final String data;

    public PlayerMonitor(Context context, ExoPlayer player, e_2 data) {
        this.player = player;
        this.data = context.getPackageName() + " env=" + data.player.environmentKey + " player=" + data.player.playerName
                + " viewer=" + data.player.viewerId + " video=" + data.video.videoId + " series=" + data.video.seriesId
                + " title=" + data.video.title;
        player.addListener(this);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) { log(isPlaying ? "playing" : "paused"); }

    @Override
    public void onPlaybackStateChanged(int state) { log("state " + state); }

    @Override
    public void onPlayerError(PlaybackException error) { log("error " + error.getErrorCodeName()); }

    private void log(String event) { Log.i("Analytics", event + " at " + player.getCurrentPosition() + " ms: " + data); }

    public void release() { player.removeListener(this); }
}
