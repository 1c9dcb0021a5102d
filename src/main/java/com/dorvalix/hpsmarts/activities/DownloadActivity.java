/*
 * Shows the downloads fragment for the topic ID passed as "topicID" (-1 when absent) and lets that
 * fragment take Back presses it wants to handle itself.
 */
package com.dorvalix.hpsmarts.activities;

import android.os.Bundle;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.fragments.DownloadsFragment;

import org.json.JSONArray;

public class DownloadActivity extends HPActivity {

	protected String TAG = "download_activity";
	private JSONArray jsonModules;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		int topicID = getIntent().getIntExtra("topicID", -1);

		DownloadsFragment frag = new DownloadsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("topicID", topicID);
		frag.setArguments(bundle);

		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container_download, frag, "downloads_fragment")
				.commit();
	}

	@Override
	void onProfileRefreshedSuccessfully() {
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public JSONArray getModules() {
		return jsonModules;
	}

	@Override
	public void onBackPressed() {
		// The tag set in onCreate finds the fragment. Back goes to the fragment only while it is
		// visible and reports that it should handle it; otherwise the default Back runs.
		DownloadsFragment frag = (DownloadsFragment) getSupportFragmentManager().findFragmentByTag("downloads_fragment");
		if (frag != null && frag.isVisible()) {
			if (frag.shouldHandleBackPressed()) {
				frag.handleBackPressed();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
}
