package com.dorvalix.hpsmarts.activities;

/**
 * Runs the HTML game of the "url" extra in a full screen WebView, as a video plays.
 */
public class FullscreenGameActivity extends VideoPlaybackActivity {
}
