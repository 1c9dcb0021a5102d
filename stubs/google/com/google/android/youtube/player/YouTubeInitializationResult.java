// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: a video player library not served by any registry here.
package com.google.android.youtube.player;

/** Outcome of initializing a YouTube view; the stand-in always succeeds. */
public enum YouTubeInitializationResult {
    SUCCESS
}
