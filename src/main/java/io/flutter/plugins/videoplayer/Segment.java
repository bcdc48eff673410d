/*
 * Immutable start position in milliseconds and title that VideoPlayer.setSegments schedules.
 */
package io.flutter.plugins.videoplayer;

class Segment {
    final long startMs;
    final String title;

    Segment(long startMs, String title) {
        this.startMs = startMs;
        this.title = title;
    }
}
