/*
 * Shows the stored news articles as a list that the user narrows by topic and by year. The flow
 * runs in a fixed order: setupData parses the stored answer into allArticles and a
 * topic-ID-to-title map, and setupFilters derives the year list and the checked-state arrays from
 * that data. doFilter then rebuilds articlesList from allArticles using the current filterTopicIDs
 * and filterYearNames. articlesList is the very list the adapter shows and the item-click handler
 * indexes, so it is cleared and refilled in place, never replaced. filterTopics, filterYears and
 * clearAllFilters replace the filter state, update the labels and call doFilter.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.NewsActivity;
import com.dorvalix.hpsmarts.data.Article;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Topic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The list of news articles, filtered by topic and by year.
 */
public class NewsSearchArticlesFragment extends HPFragment implements View.OnClickListener {

	private static final String TAG = "news_search_articles_fragment";

	/**
	 * allArticles holds every parsed article; articlesList holds the ones that pass the current
	 * filters and is the adapter's backing list.
	 */
	private ListView articlesListView;
	private ArticleArrayAdapter articlesAdapter;
	private ArrayList<Article> allArticles;
	private ArrayList<Article> articlesList;
	/**
	 * Key -1 maps to the "select all" label; other keys are topic IDs.
	 */
	private HashMap<Integer, String> topicsHashMap;
	private ArrayList<String> years;
	/**
	 * Parallel to topicsHashMap's entries and to years, and handed to the filter dialogs.
	 */
	private boolean[] checkedTopicItems;
	private boolean[] checkedYearItems;
	private ArrayList<Integer> filterTopicIDs = new ArrayList<Integer>();
	private ArrayList<String> filterYearNames = new ArrayList<String>();
	private TextView topicFiltersTextView;
	private TextView yearFiltersTextView;
	private TextView noResultsTextView;
	private View clearAllView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_news_search_articles, container, false);
		// Must run before setupFilters, which sizes its arrays from allArticles and topicsHashMap.
		setupData();

		articlesListView = (ListView) v.findViewById(R.id.news_articles_list);
		topicFiltersTextView = (TextView) v.findViewById(R.id.news_topic_filters_text_view);
		yearFiltersTextView = (TextView) v.findViewById(R.id.news_year_filters_text_view);
		noResultsTextView = (TextView) v.findViewById(R.id.news_no_results_text_view);
		clearAllView = v.findViewById(R.id.news_clear_all_view);

		// Runs after the text views are found, since the filter methods write to them.
		setupFilters(v);
		clearAllView.setOnClickListener(this);

		// The adapter wraps articlesList itself, so doFilter's clear-and-refill followed by
		// notifyDataSetChanged updates the list without a new adapter.
		articlesAdapter = new ArticleArrayAdapter(getActivity(), articlesList);
		articlesListView.setAdapter(articlesAdapter);
		articlesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes the filtered articlesList, not allArticles.
				Article article = articlesList.get(position);
				((NewsActivity) getActivity()).launchResourceFragment(article.getID());
			}
		});

		// the initial topic: from the arguments, else from the activity's "topicID" extra
		int topicID = (getArguments() != null && getArguments().containsKey("topicID"))
				? getArguments().getInt("topicID", -1)
				: getActivity().getIntent().getIntExtra("topicID", -1);
		// -1 means no topic was given. For example, topicID 5 becomes the filter [5], and the
		// topic label shows topic 5's title.
		if (topicID != -1) {
			ArrayList<Integer> ids = new ArrayList<Integer>();
			ids.add(topicID);
			filterTopics(ids, checkedTopicItems);
		} else {
			doFilter();
		}

		return v;
	}

	// reads the articles and their topics from the stored NEWS answer
	public void setupData() {
		allArticles = new ArrayList<Article>();
		articlesList = new ArrayList<Article>();
		topicsHashMap = new HashMap<Integer, String>();
		// The -1 entry lets doFilter treat a choice of "select all" as no topic filter.
		topicsHashMap.put(-1, getResources().getString(R.string.news_select_all));

		DataSource dataSource = new DataSource(getActivity());
		dataSource.open();
		String rawData = dataSource.getArticlesRaw(profile.getID());
		dataSource.close();

		JSONObject data = null;
		// If the stored answer cannot be parsed or has no "data" object, the exception is printed,
		// data stays null, and the list ends up empty.
		try {
			data = new JSONObject(rawData).getJSONObject("data");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (data != null) {
			JSONArray jsonArticles = data.optJSONArray("Articles");
			if (jsonArticles != null) {
				for (int i = 0; i < jsonArticles.length(); i++) {
					try {
						// An article that fails, for example one without an integer "ID", is
						// printed and skipped; the rest still load.
						allArticles.add(jsonToArticle(jsonArticles.getJSONObject(i)));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			for (Topic topic : jsonToTopics(data.optJSONArray("Topics"))) {
				topicsHashMap.put(topic.getID(), topic.getTitle());
			}
		}

		// topics named only inside the articles also become filters
		for (Article article : allArticles) {
			for (Topic topic : article.getTopics()) {
				// Titles from the "Topics" array are put first, so they win over titles an article
				// carries for the same ID.
				if (!topicsHashMap.containsKey(topic.getID())) {
					topicsHashMap.put(topic.getID(), topic.getTitle());
				}
			}
		}

		articlesList.addAll(allArticles);
	}

	public Article jsonToArticle(JSONObject json) throws JSONException {
		// A null Type becomes "article" and a null Date becomes "". Other null strings stay null.
		// The raw JSON text is kept as well.
		return new Article(
				json.getInt("ID"),
				jsonToTopics(json.optJSONArray("Topics")),
				json.isNull("Type") ? "article" : json.optString("Type"),
				json.isNull("Title") ? null : json.optString("Title"),
				json.isNull("Strapline") ? null : json.optString("Strapline"),
				json.isNull("Date") ? "" : json.optString("Date"),
				json.isNull("DateStr") ? null : json.optString("DateStr"),
				json.toString(),
				json.isNull("ListingThumbnail") ? null : json.optString("ListingThumbnail"),
				json.isNull("ListingImage") ? null : json.optString("ListingImage"),
				json.optBoolean("IsNew", false),
				json.isNull("NewEndDate") ? null : json.optString("NewEndDate"),
				json.isNull("NewLabel") ? null : json.optString("NewLabel"));
	}

	// sets up the filter lists and their onClickListeners
	public void setupFilters(View v) {
		years = new ArrayList<String>();
		// Index 0 is the "select all" entry, ahead of the distinct article years.
		years.add(getResources().getString(R.string.news_select_all));
		ArrayList<String> articleYears = new ArrayList<String>();
		for (Article article : allArticles) {
			articleYears.add(article.getYear());
		}
		removeDuplicates(articleYears);
		// This is a descending string sort, which for four-digit years is newest first. For
		// example, articles from 2019, 2021 and 2019 give [select all, 2021, 2019].
		Collections.sort(articleYears, Collections.reverseOrder());
		years.addAll(articleYears);

		// These arrays are sized to match years and topicsHashMap one to one.
		checkedYearItems = new boolean[years.size()];
		checkedTopicItems = new boolean[topicsHashMap.size()];
		resetCheckItems(checkedYearItems);
		resetCheckItems(checkedTopicItems);

		LinearLayout topicButton = (LinearLayout) v.findViewById(R.id.news_topic_button);
		topicButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets this fragment together with the current map and checked array,
				// so reopening it shows the last choice.
				DialogFragment newFragment = CheckBoxAlertDialogFragment
						.newInstance(NewsSearchArticlesFragment.this, topicsHashMap,
								checkedTopicItems);
				newFragment.show(getFragmentManager(), "dialog");
			}
		});

		LinearLayout yearButton = (LinearLayout) v.findViewById(R.id.news_year_button);
		yearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogFragment newFragment = CheckBoxAlertDialogFragment
						.newInstance(NewsSearchArticlesFragment.this, years,
								checkedYearItems);
				newFragment.show(getFragmentManager(), "dialog");
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v == clearAllView) {
			clearAllFilters();
		}
	}

	private void clearAllFilters() {
		// New empty lists mean no filter at all, as doFilter treats an empty list.
		filterTopicIDs = new ArrayList<Integer>();
		filterYearNames = new ArrayList<String>();
		topicFiltersTextView.setText(getResources().getString(R.string.all));
		yearFiltersTextView.setText(getResources().getString(R.string.all));
		resetCheckItems(checkedTopicItems);
		resetCheckItems(checkedYearItems);
		doFilter();
	}

	public void filterTopics(ArrayList<Integer> filterIDs, boolean[] checkedItems) {
		filterTopicIDs = filterIDs;
		String filterText = "";

		// Showing none or every entry both display as "All". Otherwise the titles are joined, for
		// example IDs [3, 7] titled Printers and Ink give "Printers, Ink".
		if (filterIDs.size() != 0 && filterIDs.size() != topicsHashMap.size()) {
			for (int i = 0; i < filterIDs.size(); i++) {
				if (i == (filterIDs.size() - 1)) {
					filterText += topicsHashMap.get(filterIDs.get(i));
				} else {
					filterText += topicsHashMap.get(filterIDs.get(i)) + ", ";
				}
			}
		} else {
			filterText = getResources().getString(R.string.all);
		}

		topicFiltersTextView.setText(filterText);
		// The array passed in replaces the field, so the next dialog opens with these ticks.
		checkedTopicItems = checkedItems;
		doFilter();
	}

	public void filterYears(ArrayList<String> filterNames, boolean[] checkedItems) {
		filterYearNames = filterNames;
		String filterText = "";

		// This works like filterTopics, but years are shown as their own names.
		if (filterNames.size() != 0 && filterNames.size() != years.size()) {
			for (int i = 0; i < filterNames.size(); i++) {
				if (i == (filterNames.size() - 1)) {
					filterText += filterNames.get(i);
				} else {
					filterText += filterNames.get(i) + ", ";
				}
			}
		} else {
			filterText = getResources().getString(R.string.all);
		}

		yearFiltersTextView.setText(filterText);
		checkedYearItems = checkedItems;
		doFilter();
	}

	// an empty filter (or one holding "select all") lets everything through
	private void doFilter() {
		// A filter applies only when it is non-empty and lacks the select-all entry (-1 for
		// topics, the label for years).
		boolean topicFilter = filterTopicIDs.size() > 0 && !filterTopicIDs.contains(-1);
		boolean yearFilter = filterYearNames.size() > 0
				&& !filterYearNames.contains(getResources().getString(R.string.news_select_all));

		articlesList.clear();
		for (Article article : allArticles) {
			// An article stays only if it passes every active filter; an inactive filter passes
			// everything.
			if ((topicFilter && !article.matchesTopicFilter(filterTopicIDs))
					|| (yearFilter && !article.matchesYearFilter(filterYearNames))) {
				continue;
			}
			articlesList.add(article);
		}

		// The null check covers the case where doFilter runs before the adapter exists.
		if (articlesAdapter != null) {
			articlesAdapter.notifyDataSetChanged();
		}
		// "No results" shows exactly when nothing passed.
		noResultsTextView.setVisibility(articlesList.size() < 1 ? View.VISIBLE : View.GONE);
	}

	@Override
	public String getFragmentType() {
		return TAG;
	}

	private class ArticleArrayAdapter extends ArrayAdapter<Article> {

		private Context context;

		public ArticleArrayAdapter(Context context, ArrayList<Article> articles) {
			super(context, R.layout.list_item_news_article, articles);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row is reused, and only a missing one is inflated.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.list_item_news_article, parent, false);
			}
			Article article = getItem(position);

			TextView title = (TextView) view.findViewById(R.id.news_item_title);
			TextView date = (TextView) view.findViewById(R.id.news_item_date);
			TextView strapline = (TextView) view.findViewById(R.id.news_item_strapline);
			TextView newLabel = (TextView) view.findViewById(R.id.news_item_new_label);
			ImageView image = (ImageView) view.findViewById(R.id.news_item_image);

			// an article may come without a title or a strapline
			title.setText(article.getTitle() == null ? "" : Html.fromHtml(article.getTitle()));
			date.setText(article.getDateStr());
			strapline.setText(article.getStrapline() == null ? "" : Html.fromHtml(article.getStrapline()));

			String thumb = article.getListingThumbnailUrl();
			// A thumbnail that is null, blank or the text "false" falls back to the listing image.
			// If that fails the same test too, the image is hidden.
			if (thumb == null || thumb.trim().length() == 0 || thumb.equals("false")) {
				thumb = article.getListingImageUrl();
			}
			if (thumb != null && thumb.trim().length() > 0 && !thumb.equals("false")) {
				image.setVisibility(View.VISIBLE);
				Glide.with(context).load(thumb).into(image);
			} else {
				image.setVisibility(View.GONE);
			}

			if (article.canShowNewImage()) {
				newLabel.setVisibility(View.VISIBLE);
				// An article without its own label gets the default "new" string.
				if (article.getNewLabel() != null && article.getNewLabel().length() > 0) {
					newLabel.setText(article.getNewLabel());
				} else {
					newLabel.setText(R.string.news_new);
				}
			} else {
				newLabel.setVisibility(View.GONE);
			}

			return view;
		}
	}
}
