/*
 * Hosts the favourites screen, logs a favourites view on every resume, and opens video playback in
 * its own activity with the URL passed in the "url" extra.
 */
package com.dorvalix.hpsmarts.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.fragments.FavouritesFragment;

public class FavouritesActivity extends HPActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // after a recreation (rotation) the fragment manager has restored the favourites screen
        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            Fragment frag = new FavouritesFragment();
            ft.add(R.id.fragment_container_favourites, frag);
            ft.commit();
        }
    }

    @Override
    void onProfileRefreshedSuccessfully() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on each return to the screen, so coming back from video playback logs another
        // view.
        getReporter().createEvent(profile, ReportingEvent.Event.FAVOURITESVIEW, null);
    }

    @Override
    public void launchVideoPlaybackActivity(String url) {
        // The URL is passed on unchanged.
        startActivity(new Intent(this, VideoPlaybackActivity.class).putExtra("url", url));
    }
}
