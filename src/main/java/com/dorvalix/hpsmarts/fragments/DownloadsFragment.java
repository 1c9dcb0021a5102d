/*
 * Shows a profile's downloads either as a grid of topic tiles or as a filterable list or grid of
 * download items, all read from the local DataSource. onCreateView first calls setupData to parse
 * the stored JSON into downloadsList and topics, then builds one header for each of the two
 * HeaderGridViews. Each header's setupFilters call rebuilds the shared topic map, file type list
 * and checked arrays. filterTopics and filterFileTypes hide the tiles, show the download list,
 * pass the selection to DownloadListViewAdapter and update the header labels. handleBackPressed
 * returns to the tiles and clears every filter.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvalix.hpsmarts.DownloadListViewAdapter;
import com.dorvalix.hpsmarts.HeaderGridView;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.TopicsGridViewAdapter;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Download;
import com.dorvalix.hpsmarts.data.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadsFragment extends HPFragment implements View.OnClickListener {

	private HeaderGridView downloadListView;
	private HeaderGridView topicsGridView;
	/**
	 * Raw JSON array from the database; extractDownloadsFromJSON turns it into downloadsList.
	 */
	private JSONArray downloads;
	private List<Download> downloadsList;
	private ArrayList<Topic> topics;
	private static final String TAG = "downloads_fragment";
	private DownloadListViewAdapter downloadsAdapter;
	private TextView downloadsListViewTopicFiltersTextView;
	private TextView downloadsListViewFileTypeFiltersTextView;
	private TextView topicsListViewTopicFiltersTextView;
	private TextView topicsListViewFileTypeFiltersTextView;
	private LinearLayout gridButtons;
	private ImageButton listButton;
	private ImageButton gridButton;
	private LinearLayout clearAllView;
	private TextView noResultsTextView;
	/**
	 * Topic ID to title, plus the key -1 for the "Select All" entry, so its size is one more than
	 * the number of distinct topic IDs.
	 */
	private HashMap<Integer, String> topicsHashMap;
	private ArrayList<String> fileTypes;
	/**
	 * One flag for each topicsHashMap entry and each fileTypes entry; the dialogs receive these
	 * arrays and the filter methods replace them.
	 */
	private boolean[] checkedTopicItems;
	private boolean[] checkedFileTypeItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_downloads, container, false);
		// Must run before the headers are built, because setupFilters iterates topics and
		// downloadsList.
		setupData();

		downloadListView = (HeaderGridView) v.findViewById(R.id.search_downloads_list);
		topicsGridView = (HeaderGridView) v.findViewById(R.id.topics_list);

		// Each grid gets its own inflated header, so the same view IDs resolve to different
		// widgets, stored in separate fields for the download and topic headers.
		View header = inflater.inflate(R.layout.downloads_list_view_header, null);
		header = getDownloadListHeaderView(header);
		downloadListView.addHeaderView(header);

		header = inflater.inflate(R.layout.downloads_list_view_header, null);
		header = getTopicListHeaderView(header);
		topicsGridView.addHeaderView(header);

		// keeps only the topics that are shown as tiles
		ArrayList<Topic> parsedTopics = new ArrayList<Topic>();
		for (Topic topic : topics) {
			if (topic.showAsTile())
				parsedTopics.add(topic);
		}

		// By now setupFilters has sorted topics by sort order, so the tiles appear in that order.
		TopicsGridViewAdapter topicsAdapter = new TopicsGridViewAdapter(
				this, parsedTopics);

		topicsGridView.setAdapter(topicsAdapter);

		downloadsAdapter = new DownloadListViewAdapter(this, downloadsList,
				downloadListView);
		
		downloadListView.setAdapter(downloadsAdapter);
		
		// -1 opens on the topic tiles; any other value opens the download list filtered to that
		// one topic. Bundle.getInt returns 0 for a missing key, which is not -1, so that case
		// filters by topic 0; a null arguments bundle throws here.
		int topicID = this.getArguments().getInt("topicID");
		
		if (topicID != -1) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ids.add(topicID);
			// Passes the existing all-false array, which filterTopics stores back as the checked
			// topic state.
			filterTopics(ids, this.checkedTopicItems);
		}

		return v;

	}

	/**
	 * Rebuilds downloadsList from the raw array, skipping entries that convert to null or have no
	 * title. A JSONException stops the loop at that element and keeps the downloads already added.
	 */
	public void extractDownloadsFromJSON() {
		this.downloadsList = new ArrayList<Download>();
		try {
			for (int i = 0; i < downloads.length(); i++) {
				JSONObject jsonDownload = downloads.getJSONObject(i);
				Download download = this.jsonToDownload(jsonDownload);

				if (download != null && download.getTitle() != null) {
					downloadsList.add(download);
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// gets all downloads and downloadTopics from the database
	public void setupData() {
		// Both queries use the profile from HPFragment; the source stays open until both reads are
		// done.
		DataSource dataSource = new DataSource(this.getActivity());
		dataSource.open();
		String rawData = dataSource.getDownloadsRaw(this.profile.getID());
		downloads = this.parseJSONDownloads(rawData);
		this.extractDownloadsFromJSON();

		String rawTopics = dataSource.getDownloadsTopics(profile.getID());
		dataSource.close();
		this.topics = jsonToDownloadTopics(rawTopics);
	}

	/**
	 * Binds the download header's widgets and its filter buttons; the grid button starts selected,
	 * and this fragment's onClick handles all three click targets.
	 */
	public View getDownloadListHeaderView(View v) {

		listButton = (ImageButton) v.findViewById(R.id.list_button);
		gridButton = (ImageButton) v.findViewById(R.id.grid_button);
		this.gridButtons = (LinearLayout) v.findViewById(R.id.grid_buttons);
		this.downloadsListViewTopicFiltersTextView = (TextView) v
				.findViewById(R.id.topic_filters_text_view);
		this.downloadsListViewFileTypeFiltersTextView = (TextView) v
				.findViewById(R.id.filetype_filters_text_view);
		this.noResultsTextView = (TextView) v
				.findViewById(R.id.no_results_text_view);
		this.clearAllView = (LinearLayout) v.findViewById(R.id.clear_all_view);

		this.setupFilters(v);

		gridButton.setSelected(true);

		gridButton.setOnClickListener(this);
		listButton.setOnClickListener(this);
		clearAllView.setOnClickListener(this);

		return v;
	}

	/**
	 * The topic header keeps only its two filter labels; its mode and clear-all views are not
	 * bound.
	 */
	public View getTopicListHeaderView(View v) {

		this.topicsListViewTopicFiltersTextView = (TextView) v
				.findViewById(R.id.topic_filters_text_view);
		this.topicsListViewFileTypeFiltersTextView = (TextView) v
				.findViewById(R.id.filetype_filters_text_view);

		this.setupFilters(v);

		return v;
	}

	// sets up the filter lists and their onClickListeners
	public void setupFilters(View v) {
		// Called once for each header, so each call replaces the map, file types and checked
		// arrays. The click listeners read these fields at click time, so both headers' buttons
		// use the latest ones.
		this.topicsHashMap = new HashMap<Integer, String>();
		this.topicsHashMap.put(-1, "Select All");

		for (Topic topic : topics) {
			this.topicsHashMap.put(topic.getID(), topic.getTitle());
		}
		// Orders topics by ascending sort order; the map above is a HashMap and has no order.
		Collections.sort(this.topics, new Comparator<Topic>() {
			@Override
			public int compare(Topic t1, Topic t2) {
				return t1.getSortOrder() - t2.getSortOrder();
			}
		});
		// Starts with "Select All", then one entry per download, for example pdf, pdf, mp4, before
		// removeDuplicates is applied.
		fileTypes = new ArrayList<String>();
		this.fileTypes.add("Select All");
		for (Download download : this.downloadsList) {
			this.fileTypes.add(download.getFileType());
		}
		this.removeDuplicates(this.fileTypes);

		this.checkedFileTypeItems = new boolean[fileTypes.size()];
		for (int i = 0; i < this.fileTypes.size(); i++) {
			this.checkedFileTypeItems[i] = false;
		}

		LinearLayout downloadFileTypeButton = (LinearLayout) v
				.findViewById(R.id.download_filetype_button);

		downloadFileTypeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = CheckBoxAlertDialogFragment
						.newInstance(DownloadsFragment.this, fileTypes,
								checkedFileTypeItems);
				newFragment.show(getFragmentManager(), "dialog");
			}
		});

		// Sized by the map, which includes the -1 entry: three topics with distinct IDs give four
		// flags.
		this.checkedTopicItems = new boolean[topicsHashMap.size()];
		for (int i = 0; i < this.topicsHashMap.size(); i++) {
			this.checkedTopicItems[i] = false;
		}

		LinearLayout downloadTopicButton = (LinearLayout) v
				.findViewById(R.id.download_topic_button);

		downloadTopicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = CheckBoxAlertDialogFragment
						.newInstance(DownloadsFragment.this, topicsHashMap,
								checkedTopicItems);
				newFragment.show(getFragmentManager(), "dialog");
			}
		});
	}

	// on click listener for view mode buttons and clear all option
	@Override
	public void onClick(View v) {
		// Each mode button acts only when the adapter is in the other mode, so tapping the
		// selected button does nothing. invalidateViews redraws the rows in the new mode.
		if (v == listButton) {
			if (downloadsAdapter.isListMode() == false) {
				downloadsAdapter.switchMode();
				downloadListView.invalidateViews();
				listButton.setSelected(true);
				gridButton.setSelected(false);
			}

		} else if (v == gridButton) {
			if (downloadsAdapter.isListMode()) {
				downloadsAdapter.switchMode();
				downloadListView.invalidateViews();
				gridButton.setSelected(true);
				listButton.setSelected(false);

			}
		} else if (v == this.clearAllView) {
			this.clearAllFilters();
		}
	}

	/**
	 * Clears the adapter filter, resets all four header labels to the "all" text, then clears both
	 * checked arrays.
	 */
	private void clearAllFilters() {
		downloadsAdapter.clearFilter();
		this.topicsListViewTopicFiltersTextView.setText(this.getResources()
				.getString(R.string.all));
		this.topicsListViewFileTypeFiltersTextView.setText(this.getResources()
				.getString(R.string.all));
		this.downloadsListViewTopicFiltersTextView.setText(this.getResources()
				.getString(R.string.all));
		this.downloadsListViewFileTypeFiltersTextView.setText(this
				.getResources().getString(R.string.all));

		resetCheckItems(checkedTopicItems);
		resetCheckItems(checkedFileTypeItems);
	}

	public boolean[] getCheckedTopicItems() {
		return this.checkedTopicItems;
	}

	/**
	 * The fragment takes over the back press only while the topic tiles are hidden, that is, while
	 * the download list is showing.
	 */
	public boolean shouldHandleBackPressed() {
		return this.topicsGridView.getVisibility() == View.GONE ? true : false;
	}

	/**
	 * Shows the tiles again, fades the whole view in and drops every topic and file type filter.
	 */
	public void handleBackPressed() {
		this.topicsGridView.setVisibility(View.VISIBLE);
		this.gridButtons.setVisibility(View.GONE);
		this.downloadListView.setVisibility(View.GONE);
		this.hideNoResultsText();
		this.fadeIn(this.getView());
		this.clearAllFilters();

	}

	/**
	 * Starts at alpha 0 and animates to 1 over the system short animation time; setListener(null)
	 * removes any listener left on the view's animator.
	 */
	private void fadeIn(View view) {
		int duration = getResources().getInteger(
				android.R.integer.config_shortAnimTime);
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		view.animate().alpha(1f).setDuration(duration).setListener(null);
	}

	@Override
	public String getFragmentType() {
		return "training_home_fragment";
	}

	public void filterTopics(ArrayList<Integer> filterIDs,
			boolean[] checkedItems) {
		this.topicsGridView.setVisibility(View.GONE);
		this.gridButtons.setVisibility(View.VISIBLE);
		this.downloadListView.setVisibility(View.VISIBLE);
		// Also called from onCreateView before the view is returned, when getView() is still null,
		// so the fade is skipped there.
		if (this.getView() != null) {
			this.fadeIn(this.getView());
		}
		this.downloadsAdapter.filterTopics(filterIDs);
		String filterText = "";

		// An empty selection, or one as large as the map (which includes "Select All"), shows the
		// "all" text; otherwise titles are joined with commas, so IDs 3 and 5 give "A, B". An ID
		// missing from the map adds the text null.
		if (filterIDs.size() != 0 && filterIDs.size() != this.topicsHashMap.size()) {
			for (int i = 0; i < filterIDs.size(); i++) {
				if (i == (filterIDs.size() - 1)) {
					filterText += this.topicsHashMap.get(filterIDs.get(i));
				} else {
					filterText += this.topicsHashMap.get(filterIDs.get(i))
							+ ", ";
				}
			}
		} else {
			filterText = this.getResources().getString(R.string.all);

		}

		this.downloadsListViewTopicFiltersTextView.setText(filterText);
		// Keeps the caller's array itself, which the next topic dialog receives.
		this.checkedTopicItems = checkedItems;
	}

	public void filterFileTypes(ArrayList<String> filterNames,
			boolean[] checkedItems) {
		this.topicsGridView.setVisibility(View.GONE);
		this.gridButtons.setVisibility(View.VISIBLE);
		this.downloadListView.setVisibility(View.VISIBLE);
		// Unlike filterTopics this has no null check, so it needs the view to exist already.
		this.fadeIn(this.getView());
		this.downloadsAdapter.filterFileTypes(filterNames);
		String filterText = "";
		// fileTypes also contains "Select All", so selecting every entry in the dialog shows the
		// "all" text; names are joined with commas in the order given.
		if (filterNames.size() != 0 && filterNames.size() != fileTypes.size()) {
			for (int i = 0; i < filterNames.size(); i++) {
				if (i == (filterNames.size() - 1)) {
					filterText += filterNames.get(i);
				} else {
					filterText += filterNames.get(i) + ", ";
				}
			}
		} else {
			filterText = this.getResources().getString(R.string.all);
		}

		this.downloadsListViewFileTypeFiltersTextView.setText(filterText);
		this.checkedFileTypeItems = checkedItems;
	}

	public void showNoResultsText() {
		this.noResultsTextView.setVisibility(View.VISIBLE);
	}

	public void hideNoResultsText() {
		this.noResultsTextView.setVisibility(View.GONE);
	}
}
