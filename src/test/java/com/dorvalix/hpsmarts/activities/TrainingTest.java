package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HPSmarts;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.NavigationItem;
import com.google.gson.JsonObject;
import com.nhaarman.listviewanimations.BaseAdapterDecorator;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.List;

/**
 * Tests the training screens. Also holds the helpers the other screen tests import.
 */
public class TrainingTest extends AppTestBase {

	@Test
	public void modulesFilterOpenFavouriteAndQuizFailThenPass() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAINING");
		TrainingActivity training = next(TrainingActivity.class);

		// the seeded modules list, then filter Printers > OfficeJet > OfficeJet Pro 9010
		Fragment homeFrag = fragment(training, "training_home_fragment");
		ListView modules = (ListView) homeFrag.getView().findViewById(R.id.search_modules_list);
		assertTrue(titles(modules).contains("Printing basics"));
		pick((Spinner) modules.findViewById(R.id.product_area_spinner), "Printers");
		pick((Spinner) modules.findViewById(R.id.model_range_spinner), "OfficeJet");
		pick((Spinner) modules.findViewById(R.id.product_name_spinner), "OfficeJet Pro 9010");
		modules.findViewById(R.id.search_modules_button).performClick();
		ListView found = list(training, "training_home_search_fragment", R.id.search_modules_list);
		// Printers, OfficeJet and OfficeJet Pro 9010 leave only the Ink and toner module.
		assertEquals("[Ink and toner]", titles(found).toString());
		// Clearing the filter brings the full list back, so Printing basics can be found again.
		found.findViewById(R.id.clear_all_view).performClick();
		clickItem(found, "Printing basics", R.id.points_text);

		// the module: intro, video, content, quiz
		ListView sections = list(training, "module_fragment", R.id.module_items_list_view);
		View video = row(sections, 1);
		assertEquals("LaserJet in 2 minutes", text(video, R.id.video_title));
		assertTrue(text(row(sections, 2), R.id.module_content_description).contains("print fast"));
		assertEquals(View.GONE, row(sections, 2).findViewById(R.id.new_text_view).getVisibility()); // its New badge ended on 31 Oct 2026
		video.findViewById(R.id.you_tube_fragment_container).performClick();
		// The two-minute clip is embedded from 0 to 120 seconds.
		assertTrue(next(VideoPlaybackActivity.class).getIntent().getStringExtra("url").startsWith("http://www.youtube.com/embed/dQw4w9WgXcQ?start=0&end=120"));
		row(sections, 2).findViewById(R.id.content_favourite_star).performClick();
		// The favourite is stored on the user as "101:1012", joined by a colon.
		waitFor(() -> server.user("alice@retail.example").getAsJsonArray("Favourites").toString().contains("101:1012"));
		row(sections, 3).findViewById(R.id.take_quiz_button).performClick();

		// a question left unanswered: the quiz's CompleteAllMsg
		ListView quiz = list(training, "quiz_fragment", R.id.quiz_items_list_view);
		answer(quiz, 1, "Yes");
		answer(quiz, 2, "40 ppm");
		submit(quiz);
		assertEquals("Please answer every question.", dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();

		// one right of three (PassRate 2): failed, reported to the stand-in
		answer(quiz, 0, "DeskJet");
		answer(quiz, 2, "20 ppm");
		submit(quiz);
		assertEquals(string(R.string.failed_text), text(row(quiz, 3), R.id.failed_score_description));
		waitFor(() -> server.posted("answers").size() == 1);
		// QuizID is posted as a string.
		assertEquals("1013", server.posted("answers").get(0).get("QuizID").getAsString());

		// retake, all right: passed, module complete on the server, points rise in the menu
		row(quiz, 3).findViewById(R.id.retake_quiz_button).performClick();
		answer(quiz, 0, "LaserJet");
		answer(quiz, 2, "40 ppm");
		submit(quiz);
		assertEquals(View.VISIBLE, row(quiz, 3).findViewById(R.id.passed_view).getVisibility());
		assertEquals("3/3", text(row(quiz, 3), R.id.passed_score));
		waitFor(() -> profile().isTainted());
		assertEquals(400, server.user("alice@retail.example").get("Points").getAsInt());
		row(quiz, 3).findViewById(R.id.success_more_modules_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The menu shows the new total only after the profile has been refreshed.
		waitFor(() -> points(training).equals("400 " + string(R.string.points)));
	}

	@Test
	public void quizPassRateMultiCheckAndFailReport() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAINING");
		TrainingActivity training = next(TrainingActivity.class);
		clickItem(modules(training), "Business laptops", R.id.points_text);
		row(list(training, "module_fragment", R.id.module_items_list_view), 2).findViewById(R.id.take_quiz_button).performClick();
		ListView quiz = list(training, "quiz_fragment", R.id.quiz_items_list_view);

		// multi_check with one tick of the two right ones: asked to give the right number of answers
		answer(quiz, 0, "Sure Start");
		answer(quiz, 1, "Yes");
		answer(quiz, 2, "Sure Start");
		answer(quiz, 3, "Gamers");
		submit(quiz);
		// The number after the message is the question's 1-based number: index 2 is question 3.
		assertEquals(string(R.string.correct_number_of_answers_singular) + " 3", dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		// A quiz that fails this check is not posted.
		assertTrue(server.posted("answers").isEmpty());

		// both ticks but one wrong, and a wrong select: 2 right of PassRate 3 fails
		answer(quiz, 2, "Sure Start", "Turbo Boost");
		submit(quiz);
		assertEquals(string(R.string.failed_text), text(row(quiz, 4), R.id.failed_score_description));
		waitFor(() -> server.posted("answers").size() == 1);
		JsonObject failed = server.posted("answers").get(0);
		// Only questions 0 and 1 are right, so Score is 2.
		assertEquals(2, failed.get("Score").getAsInt());
		assertEquals(false, failed.get("Passed").getAsBoolean());

		// exactly PassRate right (3 of 4, the ticks in another order) passes
		row(quiz, 4).findViewById(R.id.retake_quiz_button).performClick();
		// Ticks are matched whatever order they are given in.
		answer(quiz, 2, "Sure View", "Sure Start");
		submit(quiz);
		// Exactly PassRate right answers, 3 of 4, counts as a pass.
		assertEquals("3/4", text(row(quiz, 4), R.id.passed_score));
		waitFor(() -> server.posted("answers").size() == 2);
		JsonObject passed = server.posted("answers").get(1);
		assertEquals(true, passed.get("Passed").getAsBoolean());
		assertTrue(server.user("alice@retail.example").getAsJsonArray("Completed").toString().contains("103"));
	}

	@Test
	public void emptyTabStaysOnResumeAndModuleArrivingAfterLeavingIsDropped() throws IOException {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAINING");
		ActivityController<TrainingActivity> training = nextController(TrainingActivity.class);

		// Alice has completed nothing: the screen stays on the empty Complete tab when it comes back
		ListView modules = list(training.get(), "training_home_fragment", R.id.search_modules_list);
		// Two steps right from the first tab reach the Complete tab.
		modules.findViewById(R.id.right_button).performClick();
		modules.findViewById(R.id.right_button).performClick();
		assertEquals(0, items(modules).getCount());
		// An empty tab must not make the screen finish when it resumes.
		training.pause().resume();
		assertFalse(training.get().isFinishing());

		// a module asked for, the screen left before it arrives or fails
		modules.findViewById(R.id.left_button).performClick();
		// The answer arrives after the screen is gone. The second run, with the server stopped,
		// does the same with a failure.
		leaveWhileDownloading(training, modules);
		drawer(home, "TRAINING");
		training = nextController(TrainingActivity.class);
		server.stop();
		try {
			leaveWhileDownloading(training, list(training.get(), "training_home_fragment", R.id.search_modules_list));
		} finally {
			startStub();
		}
	}

	@Test
	public void completedModuleQuizMessageAndDialogsRebuiltAfterRotation() {
		// Carol has already completed Printing basics.
		HomeActivity home = login("carol@retail.example", "carol123");
		drawer(home, "TRAINING");
		ActivityController<TrainingActivity> training = nextController(TrainingActivity.class);
		clickItem(modules(training.get()), "Printing basics", R.id.points_text);

		// the feedback asked for on leaving the module, rebuilt after a rotation, is sent for the module
		training.get().onBackPressed();
		training.recreate();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.five_star) != null);
		Dialog feedback = ShadowDialog.getLatestDialog();
		assertEquals("How did you find this module?", text(feedback.getWindow().getDecorView(), R.id.title));
		feedback.findViewById(R.id.five_star).performClick();
		feedback.findViewById(R.id.submit).performClick();
		waitFor(() -> server.posted("feedback").size() == 1);
		assertEquals(101, server.posted("feedback").get(0).get("ModuleID").getAsInt());

		// the module's first quiz, done, shows its own message; rebuilt after a rotation, continue opens it
		drawer(home, "TRAINING");
		training = nextController(TrainingActivity.class);
		clickItem(modules(training.get()), "Printing basics", R.id.points_text);
		row(list(training.get(), "module_fragment", R.id.module_items_list_view), 3).findViewById(R.id.take_quiz_button).performClick();
		// A quiz already done shows this message instead of opening.
		assertEquals("You have already completed this quiz.", dialogMessage());
		training.recreate();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Three questions and the submit row make 4 rows.
		assertEquals(4, items(list(training.get(), "quiz_fragment", R.id.quiz_items_list_view)).getCount());
	}

	@Test
	public void searchFilterDialogsTickTheChoiceAndFilterAfterRotation() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAINING");
		ActivityController<TrainingActivity> training = nextController(TrainingActivity.class);
		ListView modules = list(training.get(), "training_home_fragment", R.id.search_modules_list);
		pick((Spinner) modules.findViewById(R.id.product_area_spinner), "PCs");
		pick((Spinner) modules.findViewById(R.id.model_range_spinner), "EliteBook");
		pick((Spinner) modules.findViewById(R.id.product_name_spinner), "EliteBook 840");
		modules.findViewById(R.id.search_modules_button).performClick();
		ListView found = list(training.get(), "training_home_search_fragment", R.id.search_modules_list);

		// the range and product dialogs tick what was chosen
		found.findViewById(R.id.model_range_button).performClick();
		assertEquals("[Select all, x EliteBook]", choices().toString());
		found.findViewById(R.id.product_name_button).performClick();
		assertEquals("[Select all, x EliteBook 840]", choices().toString());

		// the product dialog, rebuilt after a rotation, still filters the list
		found.findViewById(R.id.product_name_button).performClick();
		training.recreate();
		choose(string(R.string.select_all));
		// Of the PCs modules, only Business laptops remains.
		assertEquals("[Business laptops]", titles(list(training.get(), "training_home_search_fragment", R.id.search_modules_list)).toString());
	}

	@Test
	public void pictureQuestionReviewedAndModuleWithFillerScrolls() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAINING");
		TrainingActivity training = next(TrainingActivity.class);

		// the picture question, answered and submitted, is shown again with its pictures
		clickItem(modules(training), "Printing basics", R.id.points_text);
		// Row 4 of Printing basics holds its second quiz, the picture question.
		row(list(training, "module_fragment", R.id.module_items_list_view), 4).findViewById(R.id.take_quiz_button).performClick();
		ListView quiz = list(training, "quiz_fragment", R.id.quiz_items_list_view);
		((ViewGroup) row(quiz, 0).findViewById(R.id.image_placeholder)).getChildAt(0).performClick();
		submit(quiz);
		// The review shows both pictures again, not just the one chosen.
		assertEquals(2, ((ViewGroup) row(quiz, 0).findViewById(R.id.image_placeholder)).getChildCount());

		// the laptops module ends with a filler row: its list scrolls down and back up
		drawer(home, "TRAINING");
		training = next(TrainingActivity.class);
		clickItem(modules(training), "Business laptops", R.id.points_text);
		ListView sections = list(training, "module_fragment", R.id.module_items_list_view);
		// 3000 is more than the list holds, so it scrolls to the end and then back to the top.
		sections.scrollListBy(3000);
		shadowOf(Looper.getMainLooper()).idle();
		sections.scrollListBy(-3000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, sections.getFirstVisiblePosition());
	}

	@Test
	public void offlineBackLeavesTheModuleAndTheRotatedIncompleteDialogAnswers() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAINING");
		ActivityController<TrainingActivity> controller = nextController(TrainingActivity.class);
		TrainingActivity training = controller.get();
		clickItem(modules(training), "Printing basics", R.id.points_text);
		list(training, "module_fragment", R.id.module_items_list_view);
		downloadData(false);
		training.onBackPressed();
		// Offline, back returns straight to the module list with no incomplete-module dialog.
		assertTrue(fragment(training, "training_home_fragment").isVisible());
		downloadData(true);

		// a rotation while the incomplete-module dialog shows: one screen, and its yes goes on to the feedback
		clickItem(modules(training), "Printing basics", R.id.points_text);
		list(training, "module_fragment", R.id.module_items_list_view);
		training.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		training = controller.recreate().get();
		// The rebuild must not stack a second screen.
		assertEquals(1, shown(training, R.id.fragment_container_training));
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.posted("feedbackPrompt").size() == 1);
	}

	/* Helpers: drive the screens as a user does */

	/** Asks for the first module of the list, then leaves the screen before the answer arrives; the answer then comes. */
	static void leaveWhileDownloading(ActivityController<? extends HPActivity> activity, ListView modules) {
		// The screen is destroyed before the answer arrives. The test then only needs that nothing
		// fails when the answer comes in.
		row(modules, 0).findViewById(R.id.points_text).performClick();
		activity.pause().stop().destroy();
		idleFor(2000);
	}

	/** Runs the main looper for the given time, as answers from the network come in. */
	static void idleFor(long millis) {
		// Uses the wall clock, so a late network answer has real time to arrive.
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** The entries of the filter dialog on screen, "x " before each ticked one; closes it. */
	static List<String> choices() {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		List<String> entries = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			list.getAdapter().getView(i, null, list); // ticks the entry as the list's drawing does
			entries.add((list.isItemChecked(i) ? "x " : "") + list.getAdapter().getItem(i));
		}
		// The dialog is closed with the negative button, so no choice is applied.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !dialog.isShowing());
		return entries;
	}

	/** The "download data" setting; off, the app acts as offline. */
	static void downloadData(boolean on) {
		// commit writes at once, so the setting is in place for the very next step.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(Config.PREF_DOWNLOAD_DATA, on).commit();
	}

	static HPSmarts app() {
		return (HPSmarts) RuntimeEnvironment.getApplication();
	}

	static com.dorvalix.hpsmarts.data.Profile profile() {
		return app().getProfile();
	}

	/** Picks the drawer entry of the given app section (group or sub item). */
	static void drawer(HPActivity activity, String section) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.drawer_list)).getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// c starts at -1 so that each group is checked before its children.
			for (int c = -1; c < adapter.getChildrenCount(g); c++) {
				NavigationItem item = (NavigationItem) (c < 0 ? adapter.getGroup(g) : adapter.getChild(g, c));
				if (section.equals(item.getAppSection())) {
					activity.selectItem(item);
					shadowOf(Looper.getMainLooper()).idle();
					return;
				}
			}
		}
		// Fails rather than clicking nothing, so a renamed section shows up.
		fail("no drawer entry " + section);
	}

	/** The resumed fragment with the given tag that shows a view (the app tags some dialogs with its screens' tags). */
	static Fragment fragment(HPActivity activity, String tag) {
		final Fragment[] frag = new Fragment[1];
		waitFor(() -> {
			// Entries of the fragment list can be null and are skipped.
			for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
				if (f != null && tag.equals(f.getTag()) && f.isResumed() && f.getView() != null) {
					frag[0] = f;
					return true;
				}
			}
			return false;
		});
		return frag[0];
	}

	static ListView list(HPActivity activity, String tag, int id) {
		return (ListView) fragment(activity, tag).getView().findViewById(id);
	}

	/** The module list on screen: the search list if it shows, else the home list. */
	static ListView modules(TrainingActivity training) {
		Fragment search = training.getSupportFragmentManager().findFragmentByTag("training_home_search_fragment");
		// The search fragment may still exist while hidden, so its visibility decides which list
		// is used.
		return list(training, search != null && search.isVisible() ? "training_home_search_fragment" : "training_home_fragment", R.id.search_modules_list);
	}

	static Adapter items(ListView list) {
		ListAdapter adapter = list.getAdapter();
		// Strips the header wrapper, then the animation decorator, so that positions count only
		// the items.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof BaseAdapterDecorator) {
			return ((BaseAdapterDecorator) adapter).getDecoratedBaseAdapter();
		}
		return adapter;
	}

	static View row(ListView list, int position) {
		return items(list).getView(position, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static List<String> titles(ListView list) {
		List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < items(list).getCount(); i++) {
			titles.add(text(row(list, i), R.id.module_title));
		}
		return titles;
	}

	/** Clicks the given button of the list row whose title is the given one. */
	static void clickItem(ListView list, String title, int button) {
		for (int i = 0; i < items(list).getCount(); i++) {
			View row = row(list, i);
			if (title.equals(text(row, R.id.module_title))) {
				row.findViewById(button).performClick();
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no row " + title + " in " + titles(list));
	}

	/** Selects the entry with the given text, as the user's pick does. */
	static void pick(Spinner spinner, String entry) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
			if (entry.equals(spinner.getAdapter().getItem(i))) {
				spinner.setSelection(i);
				// setSelection alone reports the change only on a later layout. The listener is
				// called directly so the app reacts now.
				spinner.getOnItemSelectedListener().onItemSelected(spinner, null, i, i);
				return;
			}
		}
		fail("no entry " + entry);
	}

	/** Answers the question of the row: radio, yes/no toggle, select or the given ticks (only those). */
	static void answer(ListView list, int position, String... answers) {
		View v = row(list, position);
		RadioGroup radios = (RadioGroup) v.findViewById(R.id.question_radio_group);
		ToggleButton yes = (ToggleButton) v.findViewById(R.id.yes_toggle_button);
		Spinner select = (Spinner) v.findViewById(R.id.question_spinner_select);
		ViewGroup ticks = (ViewGroup) v.findViewById(R.id.checkbox_options);
		// Each row holds one kind of question, and the checks run in this order.
		if (radios != null) {
			for (int i = 0; i < radios.getChildCount(); i++) {
				TextView radio = (TextView) radios.getChildAt(i);
				// Only the first answer is used for a radio, toggle or select question.
				if (radio.getText().toString().equals(answers[0])) {
					radio.performClick();
					return;
				}
			}
			fail("no option " + answers[0]);
		} else if (yes != null) {
			ToggleButton toggle = answers[0].equals("Yes") ? yes : (ToggleButton) v.findViewById(R.id.no_toggle_button);
			// Only the chosen toggle is set; the other is left as it is.
			toggle.setChecked(true);
		} else if (select != null) {
			pick(select, answers[0]);
		} else if (ticks != null) {
			List<String> wanted = java.util.Arrays.asList(answers);
			for (int i = 0; i < ticks.getChildCount(); i++) {
				View option = ticks.getChildAt(i);
				CheckBox box = (CheckBox) ((ViewGroup) option).getChildAt(0);
				// Every box is set or cleared, so ticks left from an earlier try are removed.
				box.setChecked(wanted.contains(text(option, R.id.multi_check_answer)));
			}
		} else {
			fail("unknown question row " + position);
		}
	}

	static void submit(ListView list) {
		// The submit button sits in the last row.
		row(list, items(list).getCount() - 1).findViewById(R.id.submit_answers).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String points(HPActivity activity) {
		// A new menu is built on every call, so the title reflects the profile at this moment.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.score).getTitle().toString();
	}
}
