/*
 * Shows the competitions fragment for the competition id passed as "comp_id" (-1 when absent), and
 * finishes itself whenever it pauses.
 */
package com.dorvalix.hpsmarts.activities;

import android.os.Bundle;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.fragments.CompetitionsFragment;

import org.json.JSONArray;

public class CompetitionActivity extends HPActivity {

	protected String TAG = "competition_activity";
	private JSONArray jsonModules;
	private int compID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		compID = getIntent().getIntExtra("comp_id", -1);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container_competition, new CompetitionsFragment())
				.commit();
	}

	@Override
	void onProfileRefreshedSuccessfully() {
	}

	public int getCompID() {
		return compID;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Because the activity finishes on pause, leaving the screen even briefly removes it
		// rather than keeping it to return to.
		finish();
	}

	public JSONArray getModules() {
		return jsonModules;
	}

}
