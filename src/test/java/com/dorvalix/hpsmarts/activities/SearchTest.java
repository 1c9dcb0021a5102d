/*
 * Drives the search box in the drawer. search types a term into the header's edit text and clicks
 * its button, and the tests then read the results list row by row through each row's title view.
 * One test checks that each result opens the right training or news screen, and that a search with
 * no match shows the no-result layout. The other test scrolls to the end of the list to load more
 * results, first with the server stopped and then after it restarts.
 */
package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class SearchTest extends AppTestBase {

	@Test
	public void drawerSearchFindsAModuleAndAnArticleThatOpen() {
		HomeActivity home = login("alice@retail.example", "alice123");
		search(home, "every");
		SearchActivity activity = next(SearchActivity.class);
		ListView results = (ListView) activity.findViewById(R.id.search_results_list_view);
		assertEquals(2, results.getAdapter().getCount());
		assertEquals("Selling services", title(results, 0));
		assertEquals("Welcome to HP Smarts", title(results, 1));
		assertTrue(activity.getDataSource().getSearchResult("every").contains("Welcome to HP Smarts"));

		// Position 0 is the module; it opens training with ModuleID 104 in the intent.
		results.performItemClick(null, 0, 0);
		TrainingActivity training = next(TrainingActivity.class);
		assertEquals(104, training.getIntent().getIntExtra("ModuleID", -1));
		// The module screen counts as open only once its fragment is resumed, not merely added.
		waitFor(() -> training.getSupportFragmentManager().findFragmentByTag("module_fragment") != null
				&& training.getSupportFragmentManager().findFragmentByTag("module_fragment").isResumed());

		results.performItemClick(null, 1, 1);
		NewsActivity news = next(NewsActivity.class);
		waitFor(() -> news.getSupportFragmentManager().findFragmentByTag("news_fragment") != null);
		View article = news.getSupportFragmentManager().findFragmentByTag("news_fragment").getView();
		assertEquals("Welcome to HP Smarts", ((TextView) article.findViewById(R.id.article_story_title)).getText().toString());

		search(news, "zzzz");
		// The no-result layout lives in the drawer header, so it is read from the header view that
		// the drawer adapter builds.
		waitFor(() -> drawerHeader(news).findViewById(R.id.no_result_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void moreResultsLoadWhenScrolledUntilAllAreShown() throws java.io.IOException {
		HomeActivity home = login("alice@retail.example", "alice123");
		search(home, "e");
		SearchActivity activity = next(SearchActivity.class);
		ListView results = (ListView) activity.findViewById(R.id.search_results_list_view);
		// The total counts every match, but the list reaches that count only after scrolling.
		assertEquals("14", ((TextView) activity.findViewById(R.id.total_results)).getText().toString());

		// the next page cannot come while the server is down: a later scroll asks for it again
		server.stop();
		try {
			// Selecting the last row is the scroll that asks for the next page; with the server
			// stopped, that request fails.
			results.setSelection(results.getAdapter().getCount() - 1);
			answered();
		} finally {
			// startStub runs in finally, so a failed assertion still leaves the server running.
			startStub();
		}
		// After the failed fetch the loading indicator is gone, so a later scroll can ask again.
		assertEquals(View.GONE, activity.findViewById(R.id.results_loading).getVisibility());
		// Going to the top and back to the end makes a new request for the page that failed.
		results.setSelection(0);
		results.setSelection(results.getAdapter().getCount() - 1);
		waitFor(() -> results.getAdapter().getCount() == 14);
		results.setSelection(13);
		// Selecting the last of the 14 rows and passing an always-true condition gives any further
		// load a chance to run; the count must still be 14 afterwards.
		waitFor(() -> true);
		assertEquals(14, results.getAdapter().getCount());
		assertEquals("1 - 14", ((TextView) activity.findViewById(R.id.results_numbers)).getText().toString());
		Set<String> titles = new HashSet<String>();
		for (int i = 0; i < 14; i++) {
			titles.add(title(results, i));
		}
		// Fourteen distinct titles show that no page was added twice.
		assertEquals(14, titles.size());
	}

	private static void search(HPActivity activity, String term) {
		View header = drawerHeader(activity);
		((EditText) header.findViewById(R.id.search_edit_text)).setText(term);
		header.findViewById(R.id.search_button).performClick();
	}

	// the profile and search box at the top of the drawer
	private static View drawerHeader(HPActivity activity) {
		// Position 0 of the drawer adapter is the header, built anew by getView with a null
		// convertView.
		ExpandableListView drawer = (ExpandableListView) activity.findViewById(R.id.drawer_list);
		return drawer.getAdapter().getView(0, null, drawer);
	}

	private static String title(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.title)).getText().toString();
	}
}
