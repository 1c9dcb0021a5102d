/*
 * Tests favourites across the Training and Favourites screens. The first test finds a module by
 * search and stars its content and its quiz, waiting until the server's favourites list holds
 * both. Favourites then groups both items under that module. The quiz is taken from there and the
 * module is recorded as completed. Removing the content favourite leaves only the quiz after a
 * refresh. The test ends by asking for the quiz and destroying the screen before the answer
 * arrives. The second test recreates the Favourites screen and expects a single screen.
 */
package com.dorvalix.hpsmarts.activities;

import static com.dorvalix.hpsmarts.activities.TrainingTest.answer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.clickItem;
import static com.dorvalix.hpsmarts.activities.TrainingTest.drawer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.idleFor;
import static com.dorvalix.hpsmarts.activities.TrainingTest.list;
import static com.dorvalix.hpsmarts.activities.TrainingTest.row;
import static com.dorvalix.hpsmarts.activities.TrainingTest.submit;
import static com.dorvalix.hpsmarts.activities.TrainingTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class FavouritesTest extends AppTestBase {

	@Test
	public void favouritesFromTrainingQuizCompletesAndRemovedOneIsGone() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAINING");
		TrainingActivity training = next(TrainingActivity.class);
		// The search button sits in the home fragment's list. The module row is then found in the
		// search fragment's list by its title.
		list(training, "training_home_fragment", R.id.search_modules_list).findViewById(R.id.search_modules_button).performClick();
		clickItem(list(training, "training_home_search_fragment", R.id.search_modules_list), "Selling services", R.id.points_text);

		// favourite the content and the quiz of the module in Training
		ListView sections = list(training, "module_fragment", R.id.module_items_list_view);
		assertEquals(View.VISIBLE, row(sections, 2).findViewById(R.id.html_image_view).getVisibility()); // its picture has no alt text
		// Row 2 of the module holds the content and row 3 the quiz, each with its own star.
		row(sections, 2).findViewById(R.id.content_favourite_star).performClick();
		row(sections, 3).findViewById(R.id.quiz_favourite_star).performClick();
		// The server's list is compared as JSON text, so the wait holds whichever save arrives
		// first.
		waitFor(() -> favourites().contains("104:1042") && favourites().contains("104:1043"));

		// Favourites shows them under their module
		drawer(training, "FAVOURITE");
		FavouritesActivity favs = next(FavouritesActivity.class);
		ExpandableListView modules = favourites(favs);
		assertEquals("Selling services", modules.getExpandableListAdapter().getGroup(0));
		// Both favourites sit under group 0, the module's title.
		assertEquals(2, modules.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("When to offer services", text(child(modules, 0), R.id.module_content_title));
		assertEquals(View.VISIBLE, child(modules, 0).findViewById(R.id.html_image_view).getVisibility());

		// the favourite quiz opens from the stand-in and completes
		child(modules, 1).findViewById(R.id.take_quiz_button).performClick();
		ListView quiz = list(favs, "quiz_fragment", R.id.quiz_items_list_view);
		answer(quiz, 0, "3 years");
		answer(quiz, 1, "Yes");
		submit(quiz);
		// Two right answers give 2/2 on the row after the two questions. The server must then
		// record the module as completed.
		assertEquals("2/2", text(row(quiz, 2), R.id.passed_score));
		waitFor(() -> server.user("alice@retail.example").getAsJsonArray("Completed").toString().contains("104"));

		// a favourite removed is gone after a refresh
		favs.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		child(favourites(favs), 0).findViewById(R.id.content_favourite_star).performClick();
		waitFor(() -> !favourites().contains("104:1042"));
		// A new Favourites screen reads the list again. Only the quiz must remain.
		drawer(favs, "FAVOURITE");
		ActivityController<FavouritesActivity> last = nextController(FavouritesActivity.class);
		ExpandableListView again = favourites(last.get());
		assertEquals(1, again.getExpandableListAdapter().getChildrenCount(0));
		assertEquals("Services quiz", text(child(again, 0), R.id.module_quiz_title));

		// the quiz asked for, the screen left before it arrives
		child(again, 0).findViewById(R.id.take_quiz_button).performClick();
		// The screen is destroyed while the quiz request is pending. Idling for 2000 lets the
		// answer arrive afterwards, and the test passes if nothing throws.
		last.pause().stop().destroy();
		idleFor(2000);
	}

	@Test
	public void rotationKeepsOneFavouritesScreen() {
		drawer(login("alice@retail.example", "alice123"), "FAVOURITE");
		// The screen is recreated, as a rotation would, before the count of shown containers is
		// checked.
		FavouritesActivity favs = nextController(FavouritesActivity.class).recreate().get();
		favourites(favs);
		assertEquals(1, shown(favs, R.id.fragment_container_favourites));
	}

	private static String favourites() {
		// Returns the user's favourites as JSON text, which the waits above search.
		return server.user("alice@retail.example").getAsJsonArray("Favourites").toString();
	}

	private static ExpandableListView favourites(FavouritesActivity favs) {
		final Fragment[] frag = new Fragment[1];
		// Waits until the fragment in the container exists, is resumed, and its view holds the
		// modules list. The array carries the fragment out of the lambda.
		waitFor(() -> (frag[0] = favs.getSupportFragmentManager().findFragmentById(R.id.fragment_container_favourites)) != null
				&& frag[0].isResumed() && frag[0].getView() != null && frag[0].getView().findViewById(R.id.favourite_modules_list) != null);
		return (ExpandableListView) frag[0].getView().findViewById(R.id.favourite_modules_list);
	}

	private static View child(ExpandableListView list, int position) {
		// Builds the child view of group 0 with no view to reuse, so each call returns a new view
		// whose clicks act on that item.
		return list.getExpandableListAdapter().getChildView(0, position, false, null, list);
	}
}
