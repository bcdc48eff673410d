package io.flutter.plugins.videoplayer;

/** Hands the player from the plug-in to PlayerActivity. */
final class ActivePlayerHolder {
    private static final ActivePlayerHolder INSTANCE = new ActivePlayerHolder();

    private VideoPlayer player;

    static ActivePlayerHolder getInstance() { return INSTANCE; }

    void setPlayer(VideoPlayer player) { this.player = player; }

    VideoPlayer getPlayer() { return player; }
}
