/*
 * Exercises the home screen after a login: the module carousel, the news button, every drawer
 * entry with the screen or link it starts, the drawer search, the points menu item and the
 * data-download setting. A second test rebuilds Home for an instructor and checks the restored
 * survey and handle dialogs and the extra drawer entry. A third test stores navigation with an
 * item missing fields. SCREENS maps each drawer section to the activity it must start, while
 * nextIntent and backTo let one Home instance open screen after screen.
 */
package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;
import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.NavigationItem;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeTest extends AppTestBase {
	/**
	 * Several section codes share one activity, so each drawer item is checked against its own
	 * key. An item whose section is missing here makes SCREENS.get return null and fails in the
	 * drawer loop; LINK items never look it up.
	 */
	private static final Map<String, Class<? extends Activity>> SCREENS = new HashMap<>();
	static {
		SCREENS.put("FAVOURITE", FavouritesActivity.class);
		for (String s : new String[]{"TRAINING", "TRAINING_POPULAR", "TRAINING_INCOMPLETE", "TRAINING_COMPLETE", "MODULE"}) {
			SCREENS.put(s, TrainingActivity.class);
		}
		for (String s : new String[]{"TRAININGJOURNEY", "TRAININGJOURNEY_POPULAR", "TRAININGJOURNEY_INCOMPLETE", "TRAININGJOURNEY_COMPLETE"}) {
			SCREENS.put(s, TrainingJourneyActivity.class);
		}
		for (String s : new String[]{"NEWS", "NEWS_TOPIC", "NEWS_ARTICLE"}) {
			SCREENS.put(s, NewsActivity.class);
		}
		SCREENS.put("DOWNLOADS", DownloadActivity.class);
		SCREENS.put("DOWNLOAD_TOPIC", DownloadActivity.class);
		SCREENS.put("COMPETITIONS", CompetitionActivity.class);
		SCREENS.put("REWARDS", RewardsActivity.class);
		SCREENS.put("SCOREBOARDS", ScoreboardsActivity.class);
		SCREENS.put("GAMES", GamesActivity.class);
		SCREENS.put("GAME", GamesActivity.class);
		SCREENS.put("SPECIALIST", SpecialistActivity.class);
		SCREENS.put("HELP", HelpActivity.class);
		SCREENS.put("CREATE_EVENT", EventActivity.class);
	}

	@Test
	public void homeDrawerMenuAndSettings() {
		HomeActivity home = login("alice@retail.example", "alice123");
		// the carousel shows the seeded modules whose carousel picture loads (not Selling services'); the news button opens the seeded news
		TextView moduleName = (TextView) home.findViewById(R.id.module_name);
		// The next button only becomes visible once carousel data has arrived, so waiting on it
		// keeps the text reads below from running before the load.
		waitFor(() -> home.findViewById(R.id.next_button_home).getVisibility() == View.VISIBLE);
		// Counted after the first screen has loaded, so the comparison after the drawer loop shows
		// whether opening every screen added request queues.
		long dispatchers = volleyDispatchers();
		assertEquals("Ink and toner", moduleName.getText().toString());
		// Two clicks move to the second shown module and then back to the first, so the carousel
		// wraps around.
		click(home, R.id.next_button_home);
		assertEquals("Printing basics", moduleName.getText().toString());
		click(home, R.id.next_button_home);
		assertEquals("Ink and toner", moduleName.getText().toString());
		click(home, R.id.home_news_button);
		NewsActivity news = next(NewsActivity.class);
		assertEquals(4, ((ListView) news.findViewById(R.id.news_articles_list)).getAdapter().getCount());
		backTo(home);

		// nextIntent takes the oldest unread started activity, so each item's start must be
		// consumed here; a leftover start would be read as the next item's.
		for (NavigationItem item : drawerItems(home)) {
			home.selectItem(item);
			Intent started = nextIntent();
			if ("LINK".equals(item.getAppSection())) {
				assertEquals(Intent.ACTION_VIEW, started.getAction());
				assertEquals(item.getUrl(), started.getDataString());
			} else {
				// The section name is the failure message, so a mismatch names the drawer entry
				// that went to the wrong screen.
				assertEquals(item.getAppSection(), SCREENS.get(item.getAppSection()).getName(), started.getComponent().getClassName());
			}
			// Pausing and resuming Home between items runs its resume work as if the user had come
			// back from the started screen.
			backTo(home);
		}
		assertEquals(dispatchers, volleyDispatchers()); // the screens' requests share one queue

		// the drawer's search box
		((TextView) home.findViewById(R.id.search_edit_text)).setText("laserjet");
		click(home, R.id.search_button);
		assertEquals("laserjet", nextIntent().getStringExtra("SearchTerm"));

		// the score item shows the server's points and opens the scoreboards
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		// The title joins the points the server holds for this user with the localized points
		// word.
		assertEquals("350 " + string(R.string.points), menu.findItem(R.id.score).getTitle().toString());
		home.onOptionsItemSelected(menu.findItem(R.id.score));
		assertEquals(ScoreboardsActivity.class.getName(), nextIntent().getComponent().getClassName());

		// settings: switching off data downloads is read by Config.canDownloadData
		assertTrue(Config.canDownloadData(home));
		home.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
		PrefsActivity prefs = next(PrefsActivity.class);
		waitFor(() -> prefs.getFragmentManager().findFragmentById(android.R.id.content) != null);
		ListView list = (ListView) ((PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content)).getView().findViewById(android.R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// Clicking the first row of the settings list switches the data-download preference off,
		// which Config.canDownloadData then reads back.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertFalse(Config.canDownloadData(home));
	}

	@Test
	public void instructorsGetCreateEvent() {
		// The controller is kept so the activity can be recreated below, as the system does on
		// rotation.
		ActivityController<HomeActivity> controller = RewardsTest.loginKeepingHome("ian@hpsmarts.example", "ian123");
		// The survey dialog appears only after Home's start-up work, so the wait comes before the
		// recreate.
		waitFor(() -> controller.get().getSupportFragmentManager().findFragmentByTag("SurveyDialog") != null);
		// the device turns: Home and its dialogs are built again by the system
		controller.recreate();
		HomeActivity home = controller.get();
		Dialog survey = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SurveyDialog")).getDialog();
		assertEquals("Your training needs", ((TextView) survey.findViewById(R.id.title)).getText().toString());
		// Ian has no Twitter handle and his prompt date has come: Home asks for one, yes opens his account at it
		android.app.AlertDialog twitter = (android.app.AlertDialog) ((DialogFragment) home.getSupportFragmentManager()
				.findFragmentByTag("twitter")).getDialog();
		assertEquals("Follow HP Smarts on Twitter and add your handle to earn bonus points.",
				((TextView) twitter.findViewById(android.R.id.message)).getText().toString());
		twitter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive answer must start a screen with the twitter extra set to true.
		assertTrue(nextIntent().getBooleanExtra("twitter", false));
		ArrayList<String> sections = new ArrayList<>();
		for (NavigationItem item : drawerItems(home)) {
			sections.add(item.getAppSection());
		}
		// Ian's profile has the specialist programme switched off
		assertFalse(sections.contains("SPECIALIST"));
		// indexOf returns -1 when the section is absent, which get rejects, so this line also
		// checks that the entry exists.
		NavigationItem event = drawerItems(home).get(sections.indexOf("CREATE_EVENT"));
		home.selectItem(event);
		assertEquals(EventActivity.class.getName(), nextIntent().getComponent().getClassName());
	}

	@Test
	public void storedNavigationWithAnItemMissingAFieldLeavesFavouritesInTheDrawer() {
		HomeActivity home = login("alice@retail.example", "alice123");
		// The stored entry lacks fields a full item has. Home rebuilt from that store must still
		// put Favourites first.
		home.getDataSource().updateNavigationItemsEntry("[{\"ID\":1,\"NavID\":\"TRAINING\",\"Title\":\"Training\"}]", home.getProfile().getID());
		// A fresh Home built with the same intent reads the navigation just written, instead of
		// the one already shown.
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class, home.getIntent()).setup().get();
		assertEquals("FAVOURITE", drawerItems(again).get(0).getAppSection());
	}

	/** Every entry the drawer offers: groups without sub-items, and the sub-items. */
	private static ArrayList<NavigationItem> drawerItems(HPActivity activity) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.drawer_list)).getExpandableListAdapter();
		ArrayList<NavigationItem> items = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// A group with children only heads them, so only childless groups count as entries;
			// children follow in group order.
			if (adapter.getChildrenCount(g) == 0) {
				items.add((NavigationItem) adapter.getGroup(g));
			}
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				items.add((NavigationItem) adapter.getChild(g, c));
			}
		}
		return items;
	}

	/** Volley's network threads: each request queue starts its own and keeps them until it is stopped. */
	private static long volleyDispatchers() {
		// Counts every live NetworkDispatcher thread in the JVM, so the test compares before and
		// after rather than expecting an absolute number.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
	}

	/** The started screen covered the activity (paused), then the user comes back to it (resumed). */
	private static void backTo(Activity activity) {
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}

	private static Intent nextIntent() {
		// A one-element array lets the lambda store the intent it found, since the locals it
		// captures must be effectively final.
		final Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so waitFor polls until a new start
		// arrives, and each call yields a different one.
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}
}
