/*
 * Shows HelpFragment as the first screen in place of the news content, with the rest of
 * NewsActivity's behaviour unchanged.
 */
package com.dorvalix.hpsmarts.activities;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.fragments.HelpFragment;

/**
 * Hosts HelpFragment. Extends NewsActivity because HelpFragment opens article links
 * through NewsActivity.launchResourceFragment.
 */
public class HelpActivity extends NewsActivity {

	protected String TAG = "help_activity";

	@Override
	protected void addStartingFragment() {
		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container_training, new HelpFragment(), "help_fragment")
				.commit();
	}

	@Override
	void onProfileRefreshedSuccessfully() {
	}
}
