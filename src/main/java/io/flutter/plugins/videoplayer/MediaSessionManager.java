/*
 * Wraps one media session and its connector: setPlayer attaches a player and activates the
 * session, setMetadata publishes track details, clear detaches and deactivates it so it can be
 * used again, and release ends it for good.
 */
package io.flutter.plugins.videoplayer;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector;

/** The media session that the system's controls and other apps see. */
class MediaSessionManager {
    private final MediaSessionCompat session;
    private final MediaSessionConnector connector;
    private MediaMetadataCompat metadata;

    MediaSessionManager(Context context) {
        session = new MediaSessionCompat(context, "VideoPlayer");
        connector = new MediaSessionConnector(session);
        // The provider reads the field each time it is asked, so later setMetadata calls take
        // effect without registering again; null means no metadata.
        connector.setMediaMetadataProvider(player -> metadata);
    }

    void setMetadata(MediaMetadataModel model) {
        metadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, model.title)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, model.artist)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, model.album)
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, model.artworkUrl)
                .build();
        // Makes the connector ask the provider again, so the new values reach the session now
        // rather than on its next update.
        connector.invalidateMediaSessionMetadata();
    }

    void setPlayer(Player player) {
        connector.setPlayer(player);
        session.setActive(true);
    }

    void clear() {
        connector.setPlayer(null);
        metadata = null;
        session.setMetadata(null);
        session.setActive(false);
    }

    void release() {
        connector.setPlayer(null);
        session.release();
    }
}
