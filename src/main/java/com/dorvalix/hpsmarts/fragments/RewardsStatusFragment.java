/*
 * Shows the user's spendable points and lifetime total, with a button that asks the host activity
 * for scores. setupUI binds the views and fills in both numbers. It runs from onCreateView and
 * again from onResume, so the figures are refreshed from the profile each time the fragment
 * resumes.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;

public class RewardsStatusFragment extends HPFragment implements View.OnClickListener {
	private TextView totalReedemablePoints;
	private TextView totalPoints;
	private Button viewScoreBoards;
	private View v;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_rewards_status,
				container, false);

		setupUI();

		return v;
	}

	public void setupUI() {
		// initiate views from xml
		totalReedemablePoints = (TextView) v.findViewById(R.id.current_points_total);
		totalPoints = (TextView) v.findViewById(R.id.lifetime_points_total);
		viewScoreBoards = (Button) v.findViewById(R.id.view_scoreboards_button);

		viewScoreBoards.setOnClickListener(this);

		// This is the same pending-reward deduction as on the redeem screen: 1000 redeemable, 400
		// per voucher and 2 pending shows 1000 - 800 = 200.
		Integer remainingPoints;

		// find redeemable points
		if (profile.getPendingRewards() != null
				&& profile.getPendingRewards() > 0) {
			remainingPoints = profile.getRedeemablePoints()
					- (profile.getVoucherRequiredPoints() * profile
							.getPendingRewards());
		} else {
			remainingPoints = profile.getRedeemablePoints();
		}

		totalReedemablePoints.setText(remainingPoints.toString());
		totalPoints.setText(profile.getPoints().toString());
	}

	@Override
	public void onResume() {
		super.onResume();

		// Running setupUI again re-reads the profile, so a claim made elsewhere lowers the
		// spendable figure here once this fragment resumes.
		setupUI();
	}

	@Override
	public void onClick(View v) {
		// The host activity is cast to HPActivity, so this fragment must be hosted by one.
		if (v == viewScoreBoards) {
			((HPActivity) getActivity()).getScores();
		}
	}

	@Override
	public String getFragmentType() {
		return "rewards_status_fragment";
	}
}
