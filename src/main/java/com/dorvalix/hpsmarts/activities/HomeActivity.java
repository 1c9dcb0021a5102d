package com.dorvalix.hpsmarts.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.fragments.HomeFragment;

public class HomeActivity extends HPActivity {

	protected String TAG = "home_activity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (profile == null) {
			return;
		}
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container_home, new HomeFragment(), "home_fragment")
					.commit();
		}
	}

	@Override
	void onProfileRefreshedSuccessfully() {
		Fragment frag = getSupportFragmentManager().findFragmentByTag("home_fragment");
		if (frag != null) {
			// Rebuilds the home screen from the refreshed profile
			getSupportFragmentManager().beginTransaction().detach(frag).attach(frag).commitAllowingStateLoss();
		}
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else {
			// LoginActivity stays below Home: leave the app instead of going back to it
			moveTaskToBack(true);
		}
	}
}
