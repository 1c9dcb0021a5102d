package com.dorvalix.hpsmarts.activities;

import android.os.Bundle;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.fragments.AddTwitterHandleDialogFragment;
import com.dorvalix.hpsmarts.fragments.HomeFragment;

public class HomeActivity extends HPActivity {

	protected String TAG = "home_activity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (profile == null) {
			return;
		}
		// Only on first creation: a restored activity keeps its fragments and dialogs.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container_home, new HomeFragment(), "home_fragment")
					.commit();
			// a user with no Twitter handle is asked for one once the server's next prompt date has come
			if (!profile.isNoTwitter() && profile.getTwitterUsername().length() == 0
					&& profile.getTwitterNextPrompt() <= System.currentTimeMillis()) {
				AddTwitterHandleDialogFragment.newInstance(profile.getTwitterPrompt1(), profile.getTwitterPrompt2(), this)
						.show(getSupportFragmentManager(), "twitter");
			}
		}
	}

	@Override
	void onProfileRefreshedSuccessfully() {
		// The drawer and the points are refreshed by HPActivity; HomeFragment shows the cached modules,
		// which a profile refresh does not change, so its view is kept (rebuilding it restarted the carousel).
		// the refresh stores the user's surveys: offer the first general one
		if (getSupportFragmentManager().findFragmentByTag("SurveyDialog") == null) {
			// Skipped while a survey dialog is showing, so repeated refreshes never stack a second
			// one.
			checkForGeneralSurveys();
		}
	}

	@Override
	public void onBackPressed() {
		// Fragments on the back stack are popped before the app is left.
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else {
			// LoginActivity stays below Home: leave the app instead of going back to it
			moveTaskToBack(true);
		}
	}
}
