/*
 * Exercises the training journey screen with helpers from TrainingTest: the journey list and its
 * product filters, a journey's modules with their percentage progress, a module quiz and the
 * feedback dialog after leaving the module. Each step finds its list through the tag of the
 * resumed fragment, so the assertions follow whichever fragment is on screen. The last test
 * recreates the activity to check that one screen survives. It also checks that back returns
 * straight to the modules while downloading is turned off.
 */
package com.dorvalix.hpsmarts.activities;

import static com.dorvalix.hpsmarts.activities.TrainingTest.answer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.choices;
import static com.dorvalix.hpsmarts.activities.TrainingTest.downloadData;
import static com.dorvalix.hpsmarts.activities.TrainingTest.drawer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.items;
import static com.dorvalix.hpsmarts.activities.TrainingTest.list;
import static com.dorvalix.hpsmarts.activities.TrainingTest.pick;
import static com.dorvalix.hpsmarts.activities.TrainingTest.row;
import static com.dorvalix.hpsmarts.activities.TrainingTest.submit;
import static com.dorvalix.hpsmarts.activities.TrainingTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class TrainingJourneyTest extends AppTestBase {

	@Test
	public void journeyFilterOpenCompleteModuleWithFeedbackShowsProgress() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAININGJOURNEY");
		TrainingJourneyActivity journeys = next(TrainingJourneyActivity.class);

		// the seeded journeys, filtered to PCs
		ListView all = list(journeys, "training_journey_home_fragment", R.id.search_modules_list);
		// Two journeys are seeded, and the product-area filter keeps one of them.
		assertEquals(2, items(all).getCount());
		pick((Spinner) all.findViewById(R.id.product_area_spinner), "PCs");
		all.findViewById(R.id.search_modules_button).performClick();
		ListView found = list(journeys, "training_journey_home_search_fragment", R.id.search_modules_list);
		assertEquals(1, items(found).getCount());
		assertEquals("PC and services pro", text(row(found, 0), R.id.journey_title));
		found.findViewById(R.id.model_range_button).performClick();
		// choices closes the dialog it reads, so each later button click opens a new one.
		assertEquals("[Select all, EliteBook]", choices().toString()); // no range chosen, none ticked
		row(found, 0).findViewById(R.id.points_text).performClick();

		// the journey on its modules, nothing done yet
		ListView modules = list(journeys, "training_journey_modules_fragment", R.id.search_modules_list);
		// The journey starts at 0% in the right-hand percentage view; later it shows 50% in the
		// left-hand one.
		assertEquals("0%", text(modules, R.id.percentage_text_view_right));
		assertEquals("Business laptops", text(row(modules, 0), R.id.module_title));
		row(modules, 0).findViewById(R.id.button_text).performClick();

		// its quiz passed inside the journey
		row(list(journeys, "module_fragment", R.id.module_items_list_view), 2).findViewById(R.id.take_quiz_button).performClick();
		ListView quiz = list(journeys, "quiz_fragment", R.id.quiz_items_list_view);
		answer(quiz, 0, "Sure Start");
		answer(quiz, 1, "Yes");
		answer(quiz, 2, "Sure Start", "Sure View");
		answer(quiz, 3, "Business");
		submit(quiz);
		// Row 4 follows the four questions and shows 4/4 once all are right.
		assertEquals("4/4", text(row(quiz, 4), R.id.passed_score));
		// Module 103 appearing in the user's Completed array on the server shows that the pass was
		// recorded there.
		waitFor(() -> server.user("alice@retail.example").getAsJsonArray("Completed").toString().contains("103"));

		// leaving the module asks for feedback, recorded by the stand-in
		journeys.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		journeys.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// A dialog that has a five_star view is taken as the feedback dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.five_star) != null);
		Dialog feedback = ShadowDialog.getLatestDialog();
		feedback.findViewById(R.id.four_star).performClick();
		((EditText) feedback.findViewById(R.id.comments_edit_text)).setText("Clear and short");
		feedback.findViewById(R.id.submit).performClick();
		waitFor(() -> server.posted("feedback").size() == 1);
		JsonObject sent = server.posted("feedback").get(0);
		// The post carries module 103 and the clicked star count, 4.
		assertEquals(103, sent.get("ModuleID").getAsInt());
		assertEquals(4, sent.get("Rating").getAsInt());
		assertEquals("Clear and short", sent.get("Comment").getAsString());

		// back on the journey: half done, the module shown completed
		modules = list(journeys, "training_journey_modules_fragment", R.id.search_modules_list);
		// One completed module brings the journey to 50%, and that module's button now shows the
		// completed text.
		assertEquals("50%", text(modules, R.id.percentage_text_view_left));
		assertEquals(string(R.string.completed), text(row(modules, 0), R.id.button_text));
	}

	@Test
	public void searchFilterDialogsTickTheChoiceAndOfferTheirEntries() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAININGJOURNEY");
		TrainingJourneyActivity journeys = next(TrainingJourneyActivity.class);
		ListView all = list(journeys, "training_journey_home_fragment", R.id.search_modules_list);
		pick((Spinner) all.findViewById(R.id.product_area_spinner), "PCs");
		pick((Spinner) all.findViewById(R.id.model_range_spinner), "EliteBook");
		pick((Spinner) all.findViewById(R.id.product_name_spinner), "EliteBook 840");
		all.findViewById(R.id.search_modules_button).performClick();
		ListView found = list(journeys, "training_journey_home_search_fragment", R.id.search_modules_list);

		// the range dialog ticks the chosen range; with no range ticked, the product names of every range are offered
		found.findViewById(R.id.model_range_button).performClick();
		// Here the chosen range is ticked with "x ", unlike the first test, where no range was
		// chosen.
		assertEquals("[Select all, x EliteBook]", choices().toString());
		found.findViewById(R.id.model_range_button).performClick();
		choose("EliteBook");
		// With the range ticked, the product dialog lists only that range's product, already
		// ticked.
		found.findViewById(R.id.product_name_button).performClick();
		assertEquals("[Select all, x EliteBook 840]", choices().toString());

		// cleared, the range dialog offers every range again
		found.findViewById(R.id.clear_all_view).performClick();
		found.findViewById(R.id.model_range_button).performClick();
		assertEquals("[Select all, LaserJet, OfficeJet, EliteBook]", choices().toString());
	}

	@Test
	public void rotationsKeepTheJourneyAndItsIncompleteDialogAndOfflineBackLeavesTheModule() {
		HomeActivity home = login("alice@retail.example", "alice123");
		drawer(home, "TRAININGJOURNEY");
		ActivityController<TrainingJourneyActivity> controller = nextController(TrainingJourneyActivity.class);
		// Opens the first journey on the original activity and idles, so the modules fragment is
		// in place before the recreate.
		row(list(controller.get(), "training_journey_home_fragment", R.id.search_modules_list), 0).findViewById(R.id.points_text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		TrainingJourneyActivity journeys = controller.recreate().get();
		ListView modules = list(journeys, "training_journey_modules_fragment", R.id.search_modules_list);
		assertEquals("Printing basics", text(row(modules, 0), R.id.module_title));
		// After the recreate only one fragment shows in the container, not one copy per create.
		assertEquals(1, shown(journeys, R.id.fragment_container_training));

		row(modules, 0).findViewById(R.id.button_text).performClick();
		list(journeys, "module_fragment", R.id.module_items_list_view);
		// With downloading off, back leaves the module; the setting is turned back on before the
		// module is opened again.
		downloadData(false);
		journeys.onBackPressed();
		modules = list(journeys, "training_journey_modules_fragment", R.id.search_modules_list);
		downloadData(true);

		// rotated while the incomplete-module dialog shows: its yes goes on to the feedback
		row(modules, 0).findViewById(R.id.button_text).performClick();
		list(journeys, "module_fragment", R.id.module_items_list_view);
		journeys.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// The recreate happens while the incomplete-module dialog shows; the rebuilt dialog's
		// positive button still goes on to the feedback prompt, seen through its post.
		controller.recreate();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> server.posted("feedbackPrompt").size() == 1);
	}
}
