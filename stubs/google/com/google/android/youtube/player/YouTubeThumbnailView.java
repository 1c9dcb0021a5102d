// Stand-in for the YouTube Android Player API's YouTubeThumbnailView: a video player library not served by any registry here.
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView showing a video thumbnail; the stand-in shows a play-button placeholder instead of the video's image. */
public class YouTubeThumbnailView extends ImageView {

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

        void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult result);
    }

    public YouTubeThumbnailView(Context context) {
        super(context);
    }

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(String developerKey, OnInitializedListener listener) {
        // Succeeds at once and ignores the key; the real view initializes asynchronously and can
        // fail.
        listener.onInitializationSuccess(this, new PlaceholderLoader(this));
    }

    private static class PlaceholderLoader implements YouTubeThumbnailLoader {
        private final YouTubeThumbnailView view;
        private String videoId;
        private boolean released = false;

        PlaceholderLoader(YouTubeThumbnailView view) {
            this.view = view;
        }

        @Override
        public void setVideo(String videoId) {
            if (released) throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
            this.videoId = videoId;
            view.setBackgroundColor(Color.BLACK);
            view.setScaleType(ScaleType.CENTER);
            view.setImageResource(android.R.drawable.ic_media_play);
            view.setContentDescription("YouTube video " + this.videoId);
        }

        @Override
        public void release() {
            released = true;
        }
    }
}
