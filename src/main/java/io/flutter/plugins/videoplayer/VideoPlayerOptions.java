/*
 * Mutable option read when a VideoPlayer is built; mixWithOthers turns off audio-focus handling.
 */
package io.flutter.plugins.videoplayer;

class VideoPlayerOptions {
    boolean mixWithOthers;
}
