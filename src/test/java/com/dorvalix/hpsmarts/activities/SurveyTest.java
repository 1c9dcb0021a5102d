/*
 * Walks a user through surveys: the dialogs Home shows for general surveys, the question list in
 * SurveyActivity, and the feedback dialog and module survey offered after a training module.
 * surveyDialog finds a shown survey dialog by its title. questions waits for the survey's list in
 * the training container. send submits the answers and hands the activity's result back to Home by
 * hand. response reads the Nth posted survey body and checks its ID and Complete action before the
 * answers are compared.
 */
package com.dorvalix.hpsmarts.activities;

import static com.dorvalix.hpsmarts.activities.TrainingTest.answer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.clickItem;
import static com.dorvalix.hpsmarts.activities.TrainingTest.drawer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.list;
import static com.dorvalix.hpsmarts.activities.TrainingTest.modules;
import static com.dorvalix.hpsmarts.activities.TrainingTest.profile;
import static com.dorvalix.hpsmarts.activities.TrainingTest.row;
import static com.dorvalix.hpsmarts.activities.TrainingTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

public class SurveyTest extends AppTestBase {

	@Test
	public void generalSurveysAnsweredThenFeedbackAfterModule() {
		HomeActivity home = login("alice@retail.example", "alice123");

		// Home offers the first general survey of the profile
		surveyDialog("Your training needs").findViewById(R.id.complete_button).performClick();
		SurveyActivity survey = next(SurveyActivity.class);
		ListView questions = questions(survey);
		answer(questions, 0, "Laptops");
		((EditText) row(questions, 1).findViewById(R.id.answer_edit_text)).setText("Ink and toner tips");
		send(home, survey, questions);
		// Index 0 is the first survey post, and 501 is the survey ID it must carry.
		JsonArray first = response(0, 501);
		assertEquals("Laptops", first.get(0).getAsJsonObject().get("Answer").getAsString());
		assertEquals("Ink and toner tips", first.get(1).getAsJsonObject().get("Answer").getAsString());
		// Once the result reaches Home, the dialog with the same title shows again with the
		// thank-you message.
		assertEquals("Thank you for your answers.", text(surveyDialog("Your training needs").getWindow().getDecorView(), R.id.message));

		// the second: range, yes/no and multiple choice, each with comments
		surveyDialog("App satisfaction").findViewById(R.id.complete_button).performClick();
		survey = next(SurveyActivity.class);
		questions = questions(survey);
		View range = row(questions, 0);
		// the range is 0 to 10: its labels and answers too
		assertEquals("0", ((TextView) ((ViewGroup) range.findViewById(R.id.radio_group_text)).getChildAt(0)).getText().toString());
		((RadioGroup) range.findViewById(R.id.question_radio_group)).getChildAt(10).performClick();
		((EditText) range.findViewById(R.id.comment_edit_text)).setText("Great app");
		answer(questions, 1, "No");
		((EditText) row(questions, 1).findViewById(R.id.comment_edit_text)).setText("Monthly");
		answer(questions, 2, "Training", "News");
		((EditText) row(questions, 2).findViewById(R.id.comment_edit_text)).setText("Mostly training");
		send(home, survey, questions);
		JsonArray second = response(1, 502);
		// Each posted answer keeps its question ID, the chosen text and the comment typed on that
		// row.
		assertAnswer(second, 0, 5021, "10", "Great app");
		assertAnswer(second, 1, 5022, "No", "Monthly");
		// The two ticks are sent as one answer, joined by a comma and a space.
		assertAnswer(second, 2, 5023, "Training, News", "Mostly training");
		assertEquals("Thanks for the feedback!", text(surveyDialog("App satisfaction").getWindow().getDecorView(), R.id.message));

		// feedback when leaving a module, then the module's own survey
		drawer(home, "TRAINING");
		TrainingActivity training = next(TrainingActivity.class);
		clickItem(modules(training), "Printing basics", R.id.points_text);
		list(training, "module_fragment", R.id.module_items_list_view);
		// Back from the module asks whether to leave it unfinished; the dialog's positive button
		// leads on to the feedback prompt.
		training.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The prompt is confirmed through its post count before the latest dialog is taken as the
		// feedback dialog.
		waitFor(() -> server.posted("feedbackPrompt").size() == 1);
		Dialog feedback = ShadowDialog.getLatestDialog();
		assertEquals("How did you find this module?", ((TextView) feedback.findViewById(R.id.title)).getText().toString());
		feedback.findViewById(R.id.five_star).performClick();
		((EditText) feedback.findViewById(R.id.comments_edit_text)).setText("Useful");
		feedback.findViewById(R.id.submit).performClick();
		waitFor(() -> server.posted("feedback").size() == 1);
		JsonObject sent = server.posted("feedback").get(0);
		// Clicking five_star gives a rating of 5 in the post.
		assertEquals(5, sent.get("Rating").getAsInt());
		assertEquals("Useful", sent.get("Comment").getAsString());

		// the module's survey sent with its questions left alone: the select question is not answered either
		surveyDialog("Printing basics feedback").findViewById(R.id.complete_button).performClick();
		survey = next(SurveyActivity.class);
		questions = questions(survey);
		// The last row of the question list holds the submit button; nothing is answered first.
		row(questions, questions.getAdapter().getCount() - 1).findViewById(R.id.submit_answers).performClick();
		JsonObject select = response(2, 503).get(2).getAsJsonObject();
		assertEquals(5033, select.get("Qid").getAsInt());
		// Question 5033, at index 2, is still sent, with an empty answer rather than being left
		// out.
		assertEquals("", select.get("Answer").getAsString());
	}

	@Test
	public void rotationKeepsOneSurveyScreenAndAnswersNotSentAreSaid() throws IOException {
		login("alice@retail.example", "alice123");
		surveyDialog("Your training needs").findViewById(R.id.complete_button).performClick();
		// The survey is recreated at once; afterwards the container must hold one fragment, not
		// one per create.
		SurveyActivity survey = nextController(SurveyActivity.class).recreate().get();
		ListView questions = questions(survey);
		assertEquals(1, shown(survey, R.id.fragment_container_training));
		answer(questions, 0, "Laptops");
		((EditText) row(questions, 1).findViewById(R.id.answer_edit_text)).setText("Ink and toner tips");
		server.stop();
		try {
			row(questions, questions.getAdapter().getCount() - 1).findViewById(R.id.submit_answers).performClick();
			// With the server stopped the send fails, and the test waits for the error toast.
			waitFor(() -> string(R.string.error_sending_answer).equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// startStub in finally restarts the server even if the toast never comes.
			startStub();
		}
	}

	/** The survey dialog with the given title, once it shows. */
	private static Dialog surveyDialog(String title) {
		// A one-element array lets the lambda hand back the dialog it found.
		final Dialog[] found = new Dialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				View t = d.findViewById(R.id.title);
				// remind_button marks a survey dialog, so other dialogs that have a title view are
				// passed over.
				if (d.isShowing() && d.findViewById(R.id.remind_button) != null && title.equals(((TextView) t).getText().toString())) {
					found[0] = d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Submits the survey and brings its result back to Home, as the system does when it finishes. */
	private static void send(HomeActivity home, SurveyActivity survey, ListView questions) {
		row(questions, questions.getAdapter().getCount() - 1).findViewById(R.id.submit_answers).performClick();
		// Waits for both the survey screen finishing and the profile being marked tainted.
		waitFor(() -> survey.isFinishing() && profile().isTainted());
		ShadowActivity result = shadowOf(survey);
		// The result is handed over by hand: Home is paused, given the result for the last intent
		// it started for a result, then resumed. This is the same order as returning from another
		// screen.
		home.onPause();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, result.getResultCode(), result.getResultIntent());
		home.onResume();
		home.onPostResume();
		// Idling lets Home act on the result, such as showing the next survey dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView questions(SurveyActivity survey) {
		// Both the fragment and its view must exist, because the list is looked up inside that
		// view.
		waitFor(() -> survey.getSupportFragmentManager().findFragmentById(R.id.fragment_container_training) != null
				&& survey.getSupportFragmentManager().findFragmentById(R.id.fragment_container_training).getView() != null);
		return (ListView) survey.getSupportFragmentManager().findFragmentById(R.id.fragment_container_training).getView().findViewById(R.id.quiz_items_list_view);
	}

	private static void assertAnswer(JsonArray response, int index, int qid, String answer, String comment) {
		JsonObject given = response.get(index).getAsJsonObject();
		assertEquals(qid, given.get("Qid").getAsInt());
		assertEquals(answer, given.get("Answer").getAsString());
		assertEquals(comment, given.get("Comment").getAsString());
	}

	private static JsonArray response(int index, int surveyId) {
		// Waits until more than index posts exist, so get(index) cannot run past the end; for
		// example, index 2 needs three posts.
		waitFor(() -> server.posted("survey").size() > index);
		JsonObject posted = server.posted("survey").get(index);
		assertEquals(surveyId, posted.get("SurveyID").getAsInt());
		assertEquals("Complete", posted.get("Action").getAsString());
		return posted.getAsJsonArray("Response");
	}
}
