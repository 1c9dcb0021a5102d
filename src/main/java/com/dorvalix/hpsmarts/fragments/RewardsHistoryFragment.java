/*
 * Shows the profile's points history as a list, newest first, beneath the profile's total points.
 * onCreateView opens the local DataSource, reads the history string for the profile ID, parses it
 * into a JSONArray and closes the source. It then turns each JSON object into a PointsHistory,
 * sorts the list with the nested comparator and hands it to the nested adapter. The adapter serves
 * rows from the same ArrayList it was given, not from ArrayAdapter's own storage.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.PointsHistory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardsHistoryFragment extends HPFragment implements View.OnClickListener{

	private DataSource dataSource;
	private JSONArray pointsHistoryJsonArray;
	private ArrayList<PointsHistory> pointsHistoryArrayList;
	private PointsHistoryArrayAdapter adapter;
	private TextView totalPointsEarnt;
	private ListView pointsHistoryListView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_rewards_history, container,
				false);
		
		// pull points history from database and compile array list with it
		dataSource = new DataSource(getActivity());
		// The source is open only for the single read and is closed before any view work starts.
		dataSource.open();
		
		String rawData = dataSource.getPointsHistory(profile.getID());
		pointsHistoryJsonArray = parseJSONPointsHistoryString(rawData);
		
		dataSource.close();
		
		totalPointsEarnt = (TextView) v.findViewById(R.id.total_earnt_points);
		// The header shows the profile's total points, not a sum of the history rows.
		totalPointsEarnt.setText(profile.getPoints().toString());
		
		pointsHistoryArrayList = new ArrayList<PointsHistory>();
		
		// A JSONException ends the loop at the bad entry; entries converted before it are kept,
		// sorted and still shown.
		try {
			for (int i = 0; i < pointsHistoryJsonArray.length(); i++) {
				JSONObject jsonPointsHistory = pointsHistoryJsonArray.getJSONObject(i);
				// create new points history object from json object
				PointsHistory ph = jsonToPointsHistory(jsonPointsHistory);
				// add the points history object to the array list
				pointsHistoryArrayList.add(ph);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// sort the array list so the most recent items appear first
		Collections.sort(pointsHistoryArrayList, new PointsHistroyComparator());
		
		pointsHistoryListView = (ListView) v.findViewById(R.id.points_history_list_view);
		adapter = new PointsHistoryArrayAdapter(getActivity(),
				R.layout.points_history_list_item, pointsHistoryArrayList);
		pointsHistoryListView.setAdapter(adapter);
		
		// if there are more than 12 items in the list, set the height of the list
		if (pointsHistoryArrayList.size() > 12) {
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) pointsHistoryListView.getLayoutParams();
			lp.height = dpToPixels(300);
			pointsHistoryListView.setLayoutParams(lp);
		}
		
		return v;
	}
	
	public class PointsHistroyComparator implements Comparator<PointsHistory>{
		@Override
		public int compare(PointsHistory ph1, PointsHistory ph2) {
			// The arguments are swapped (ph2 against ph1) to give descending order, so a later
			// date sorts ahead of an earlier one.
			return ph2.getDate().compareTo(ph1.getDate());
		}
	}
	
	//	This class is used to generate the custom list view of points history
	public class PointsHistoryArrayAdapter extends ArrayAdapter<PointsHistory> {

		private ArrayList<PointsHistory> pointsHistoryArrayList;
		private Context context;

		public PointsHistoryArrayAdapter(Context context, int layoutID,
				ArrayList<PointsHistory> pointsHistoryArrayList) {
			// The superclass is given no list, so getCount, getItem and getItemId are overridden
			// to read the list passed in here; getItemId simply returns the position.
			super(context, layoutID);

			this.context = context;
			this.pointsHistoryArrayList = pointsHistoryArrayList;
		}

		@Override
		public int getCount() {
			return pointsHistoryArrayList.size();
		}

		@Override
		public PointsHistory getItem(int position) {
			return pointsHistoryArrayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			// A fresh row is inflated on every call, so convertView is never used.
			View v = inflater.inflate(R.layout.points_history_list_item, null);

			PointsHistory ph = getItem(position);
			
			// Odd positions (1, 3, 5 and so on) get the gray background, which gives alternating
			// row shading; even rows keep the layout's default.
			if (position % 2 == 1) {
				v.setBackgroundColor(getActivity().getResources().getColor(R.color.list_gray));
			}
			
			TextView pointsTextView = (TextView) v.findViewById(R.id.points_awarded);
			TextView reasonTextView = (TextView) v.findViewById(R.id.reason);
			TextView dateTextView = (TextView) v.findViewById(R.id.date);
			
			// Points are shown with a leading plus, so 25 becomes +25.
			pointsTextView.setText("+" + ph.getPoints().toString());
			// Every curly brace is removed from the reason, so {Quiz bonus} is shown as Quiz
			// bonus.
			String reason = ph.getReason().replace("{", "").replace("}", "");
			reasonTextView.setText(reason);
			dateTextView.setText(ph.getDateString());
			

			return v;
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public String getFragmentType() {
		return null;
	}

}
