// Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader: a video player library not served by any registry here.
package com.google.android.youtube.player;

/** Loads the thumbnail of a video into its YouTubeThumbnailView. */
public interface YouTubeThumbnailLoader {

    /** Shows the thumbnail of this video. Throws IllegalStateException once released. */
    void setVideo(String videoId);

    void release();
}
