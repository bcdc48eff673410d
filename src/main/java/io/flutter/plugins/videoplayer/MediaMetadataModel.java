/*
 * Plain holder of the text fields that MediaSessionManager.setMetadata copies into session
 * metadata.
 */
package io.flutter.plugins.videoplayer;

class MediaMetadataModel {
    String title;
    String artist;
    String album;
    String artworkUrl;
}
