/*
 * Shows the search results held by the hosting SearchActivity in a list, opens a tapped result
 * according to its type, and loads more results as the user nears the end of the list. The results
 * field comes from getSearchResults, and three parts use it: the adapter draws its rows from it,
 * the item click handler reads from it, and onLoadMore appends each new page to it.
 * EndlessScrollListener watches the item count to decide when to post the search term with an
 * offset equal to the number of results already loaded. Training modules and news articles are
 * downloaded with GetTask and stored through DataSource before their activity is launched.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.DownloadManager;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.SearchActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.SearchResult;
import com.dorvalix.hpsmarts.threads.GetTask;
import com.dorvalix.hpsmarts.threads.PostTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends HPFragment {
	private DataSource dataSource;
	private ListView resultsListView;
	private ResultsAdapter adapter;
	/**
	 * The list that the adapter, the click handler and onLoadMore all read or append to, so its
	 * size is both the row count and the paging offset.
	 */
	private ArrayList<SearchResult> results;
	private SearchActivity activity;
	private EndlessScrollListener scrollListener;
	private TextView currentShowingResultsTextView;
	/**
	 * Only fetchModule sets this, so getArticleContent checks it for null before dismissing it.
	 */
	private SpinnerDialogFragment spinnerDialog;
	private ProgressBar searchLoadingView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_search, container, false);
		this.dataSource = new DataSource(getActivity());
		resultsListView = (ListView) v.findViewById(R.id.search_results_list_view);
		currentShowingResultsTextView = (TextView) v.findViewById(R.id.results_numbers);
		TextView totalResultsTextView = (TextView) v.findViewById(R.id.total_results);
		TextView searchTermTextView = (TextView) v.findViewById(R.id.search_term);
		searchLoadingView = (ProgressBar) v.findViewById(R.id.results_loading);

		activity = (SearchActivity) getActivity();
		results = activity.getSearchResults();
		
		// The label starts at 1 and ends at the number of results loaded, so 20 results give "1 -
		// 20". onLoadMore rewrites it after each page arrives.
		currentShowingResultsTextView.setText(1 + " - " + results.size());
		totalResultsTextView.setText(String.valueOf(activity.getTotalSearchResultsAmount()));
		searchTermTextView.setText(activity.getSearchTerm());
		
		adapter = new ResultsAdapter(getActivity());
		resultsListView.setAdapter(adapter);
		// With a threshold of 1, the next page is requested once one row or fewer is left below
		// the last visible row.
		scrollListener = new EndlessScrollListener(1);
		resultsListView.setOnScrollListener(scrollListener);
		resultsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A position maps straight into results because the adapter draws rows in list
				// order. The type string decides how the result is opened, and any other type does
				// nothing.
				SearchResult result = results.get(position);
				if (result.getType().equals("HpTrainingModule"))
					fetchModule(result.getID());
				else if (result.getType().equals("HpNewsArticle"))
					getArticleContent(result.getID());
				else if (result.getType().equals("HpDownload")) {
					DownloadManager downloadManager = new DownloadManager((HPActivity)getActivity());
					downloadManager.downloadItem(result.getID(), result.getFileName());
				} else if (result.getType().equals("HpCompetition"))
					activity.getCompetitions(result.getID());
			}
		});
		return v;
	}

	@Override
	public String getFragmentType() {
		return null;
	}

	/**
	 * Shows a spinner the user cannot cancel, downloads the module content, and then inserts or
	 * updates it before launching the training activity. Every failure path dismisses the spinner
	 * and shows an AlertDialogFragment instead.
	 */
	public void fetchModule(final int moduleID) {
		FragmentManager fm = getActivity().getSupportFragmentManager();
		spinnerDialog = new SpinnerDialogFragment();
		spinnerDialog.setTitle(getActivity().getResources().getString(R.string.downloading_content));
		spinnerDialog.show(fm, "hp_fragment");
		GetTask getModuleContentTask = new GetTask(getContext(), null);
		getModuleContentTask.setDownloadListener(new GetTask.GetTaskDownloadListener() {
			@Override
			public void dataDownloadedSuccessfully(String data) {
				// A null or empty body is treated like a failed store and gets the same error
				// message.
				if (data != null && data.length() > 0) {
					dataSource.open();
					boolean success;
					// The existence check chooses create or update, so a module that is already
					// stored is updated rather than created again.
					if(!dataSource.moduleContentIsInDatabase(moduleID)) {
						success = dataSource.createModuleContentEntry(data, moduleID);
					} else {
						success = dataSource.updateModuleContentEntry(data, moduleID);
					}
					dataSource.close();
					spinnerDialog.dismiss();
					if (success) {
						activity.launchTrainingActivity("module_fragment", moduleID, null);
					} else {
						Bundle args = new Bundle();
						args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_modules));
						args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
					}
				} else {
					spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_modules));
					args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
				}
			}

			@Override
			public void dataDownloadFailed() {
				spinnerDialog.dismiss();
				Bundle args = new Bundle();
				args.putString("title", getActivity().getResources().getString(R.string.error_connecting));
				args.putString("message", getActivity().getResources().getString(R.string.unable_to_connect));
				AlertDialogFragment frag = new AlertDialogFragment();
				frag.setArguments(args);
				frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
			}
		});
		// The listener is attached before the request starts, and the value from profile.getAuth
		// is sent along with the module URL.
		getModuleContentTask.makeRequest(Config.getModuleContentURL(moduleID), profile.getAuth());
	}
	
	/**
	 * Opens a news article straight away if DataSource already holds its raw content. Otherwise it
	 * downloads and stores the content first, with no spinner of its own.
	 */
	private void getArticleContent(final int articleID) {
		dataSource.open();
		String articleJSON = dataSource.getArticleContentRaw(articleID);
		dataSource.close();
		// A stored copy skips the network, and the news activity is given only the article ID.
		if (articleJSON != null) {
			if (spinnerDialog != null)
				spinnerDialog.dismiss();
			activity.launchNewsActivity("news_fragment", articleID, null);
		} else {
			GetTask getArticleContentTask = new GetTask(getContext(), null);
			getArticleContentTask.setDownloadListener(new GetTask.GetTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(String data) {
					if (spinnerDialog != null)
						spinnerDialog.dismiss();
					if (data != null && data.length() > 0) {
						dataSource.open();
						// The news activity is launched only when the store succeeds. An empty
						// body, a failed store and a failed download all show the same error.
						boolean success = dataSource.storeArticleContentRaw(articleID, data);
						dataSource.close();
						if (success) {
							activity.launchNewsActivity("news_fragment", articleID, null);
						} else {
							Bundle args = new Bundle();
							args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_module_content));
							args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));
							AlertDialogFragment frag = new AlertDialogFragment();
							frag.setArguments(args);
							frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
						}
					} else {
						Bundle args = new Bundle();
						args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_module_content));
						args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));
						AlertDialogFragment frag = new AlertDialogFragment();
						frag.setArguments(args);
						frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
					}
				}

				@Override
				public void dataDownloadFailed() {
					if (spinnerDialog != null)
						spinnerDialog.dismiss();
					Bundle args = new Bundle();
					args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_module_content));
					args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));
					AlertDialogFragment frag = new AlertDialogFragment();
					frag.setArguments(args);
					frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
				}
			});
			getArticleContentTask.makeRequest(Config.getNewsContentURL(articleID), profile.getAuth());
		}
	}

	/**
	 * The adapter calls this when it draws the last row while a page is pending. Each outcome of
	 * onLoadMore hides it again.
	 */
	public void showLoadingView() {
		this.searchLoadingView.setVisibility(View.VISIBLE);
	}
	
	public void hideLoadingView() {
		this.searchLoadingView.setVisibility(View.GONE);
	}
	
	/**
	 * Compares the item count across scroll events to tell when a requested page has arrived and
	 * when to request the next one. Because loading starts as true, the first onScroll that sees
	 * items only records the count instead of sending a request. For example, a first count of 20
	 * sets previousTotalItemCount to 20 and currentPage to 1.
	 */
	public class EndlessScrollListener implements AbsListView.OnScrollListener {
		/**
		 * The number of rows left below the visible window at which the next page is requested.
		 */
		private int visibleThreshold = 5;
		private int currentPage = 0;
		private int previousTotalItemCount = 0;
		private boolean loading = true;
		/**
		 * The page number that currentPage returns to when the list shrinks.
		 */
		private int startingPageIndex = 0;

		public EndlessScrollListener() {}
		
		public EndlessScrollListener(int visibleThreshold) {
			this.visibleThreshold = visibleThreshold;
		}

		public EndlessScrollListener(int visibleThreshold, int startPage) {
			this.visibleThreshold = visibleThreshold;
			this.startingPageIndex = startPage;
			this.currentPage = startPage;
		}

		/**
		 * ResultsAdapter reads this to decide whether the last row should show the loading bar.
		 */
		public boolean isLoading() {
			return this.loading;
		}
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// If the total item count has shrunk, assume the
			// list is invalidated and reset back to initial state
			if (totalItemCount < previousTotalItemCount) {
				this.currentPage = this.startingPageIndex;
				this.previousTotalItemCount = totalItemCount;
				// An empty list goes back to waiting, as at construction, so the next non-empty
				// count is taken as the first page.
				if (totalItemCount == 0) { 
					this.loading = true; 
				}
			}
			
			// If it's still loading, we check to see if the dataset count has
			// changed, if so we conclude it has finished loading and update the current page
			// number and total item count.
			if (loading && (totalItemCount > previousTotalItemCount)) {
				loading = false;
				previousTotalItemCount = totalItemCount;
				// For example, a count that grows from 20 to 40 ends the wait, with
				// previousTotalItemCount set to 40 and currentPage set to 2.
				currentPage++;
			}

			// If it isn't currently loading, we check to see if we have breached
			// the visibleThreshold and need to reload more data.
			// If we do need to reload some more data, we execute onLoadMore to fetch the data.
			if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold) && totalItemCount < activity.getTotalSearchResultsAmount()) {
				// The count check stops requests once all results known to the activity are
				// loaded. Setting loading before the reply means further scroll events send
				// nothing until the count grows.
				onLoadMore(currentPage + 1, totalItemCount);
				loading = true;
			}
		}
	
		/**
		 * Posts the JSON object {"SearchTerm": term} with the loaded count as the offset. The
		 * activity converts the returned Results array, which is then appended to results.
		 */
		public void onLoadMore(int page, int totalItemsCount) {
			Log.d("LOAD MORE!!!", "PAGE IS " + page + ", AND TOTAL ITEMS COUNT IS " + totalItemsCount);
			HashMap<String, String> searchTerm = new HashMap<String, String>();
	    	searchTerm.put("SearchTerm", activity.getSearchTerm());
	    	JSONObject json = new JSONObject(searchTerm);
			PostTask searchTask = new PostTask(json, true);
			searchTask.setDownloadListener(new PostTask.PostTaskDownloadListener() {
				@Override
				public void dataDownloadedSuccessfully(JSONObject data) {
					try {
						// getJSONObject throws JSONException when the key is missing or is not an
						// object. The catch handles that case by hiding the loading bar.
						if (data.getJSONObject("SearchResults") != null) {
							JSONArray jsonResults = data.getJSONObject("SearchResults").getJSONArray("Results");
							ArrayList<SearchResult> tempResults = activity.jsonToSearchResultsArray(jsonResults);
							// Appending to the list and notifying the adapter raise the list's
							// count, and that growth is what onScroll takes as the end of the
							// wait.
							results.addAll(tempResults);
							adapter.notifyDataSetChanged();
							currentShowingResultsTextView.setText(1 + " - " + results.size());
							hideLoadingView();
						} else
							hideLoadingView();
					} catch (JSONException e) {
						e.printStackTrace();
						hideLoadingView();
					}
				}

				@Override
				public void dataDownloadFailed(String reason) {
					// the page did not come: scrolling asks for it again
					loading = false;
					hideLoadingView();
				}
			});
			// The "s" parameter is the offset: the number of results already loaded
			searchTask.execute(new String[]{Config.BASE_URL + "search/?s=" + totalItemsCount, profile.getAuth()});
		}
	}
	
	/**
	 * Draws each entry of results as a row with its title, date, optional description and one
	 * tappable tag per word of its tag string. getItem and getItemId both return the position.
	 */
	private class ResultsAdapter extends BaseAdapter {
		private Context context;
		
		public ResultsAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// A new row is inflated on every call and v is not reused, so each row's tag layout
			// starts empty before its tags are added.
			View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.search_result_list_item, null);
			TextView title = (TextView) view.findViewById(R.id.title);
			TextView date = (TextView) view.findViewById(R.id.date);
			TextView description = (TextView) view.findViewById(R.id.description);
			FlowLayout tagsLayout = (FlowLayout) view.findViewById(R.id.tags);
			SearchResult result = results.get(position);
			title.setText(result.getTitle());
			if (result.getDescription() != null && result.getDescription().length() > 0)
				description.setText(result.getDescription());
			else
				description.setVisibility(View.GONE);
			date.setText(result.getDateString());
			// The tag string is split on single spaces, so "a b" gives two tags, while "a  b" (two
			// spaces) gives an empty middle tag.
			String[] tagsArray = result.getTagsString().split(" ");
			for (int i=0; i<tagsArray.length; i++) {
				final TextView tagLink = new TextView(this.context);
				tagLink.setTextColor(getResources().getColor(R.color.blue));
				// Each tag gets 5 dp of padding on every side, converted to pixels by dpToPixels.
				tagLink.setPadding(dpToPixels(5), dpToPixels(5), dpToPixels(5), dpToPixels(5));
				tagLink.setText(tagsArray[i]);
				tagsLayout.addView(tagLink);
				tagLink.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((SearchActivity)getActivity()).doSearch(tagLink.getText().toString());
					}
				});
			}
			// The loading bar appears when the last row is drawn while a page is pending. With 20
			// results, drawing position 19 shows it.
			if (position >= getCount() - 1 && scrollListener.isLoading()) {
				showLoadingView();
			}
			return view;
		}
		
	}
}
