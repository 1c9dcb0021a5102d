/*
 * Checks the scoreboards screen against the server's seeded scores. tab reads the list rows of one
 * pager page into "rank name points" strings and adds " *" to bold rows. The first test passes a
 * quiz using helpers from TrainingTest, then reads the tabs again to see the totals and ranks
 * change. The second test writes scores answers straight into the data source and recreates the
 * activity, so the screen is built from that stored entry.
 */
package com.dorvalix.hpsmarts.activities;

import static com.dorvalix.hpsmarts.activities.RewardsTest.page;
import static com.dorvalix.hpsmarts.activities.TrainingTest.answer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.clickItem;
import static com.dorvalix.hpsmarts.activities.TrainingTest.drawer;
import static com.dorvalix.hpsmarts.activities.TrainingTest.list;
import static com.dorvalix.hpsmarts.activities.TrainingTest.modules;
import static com.dorvalix.hpsmarts.activities.TrainingTest.row;
import static com.dorvalix.hpsmarts.activities.TrainingTest.submit;
import static com.dorvalix.hpsmarts.activities.TrainingTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ScoreboardsTest extends AppTestBase {

	@Test
	public void tabsRankByPointsMarkTheUserAndFollowACompletedModule() {
		HomeActivity home = login("bob@retail.example", "bob123");
		drawer(home, "SCOREBOARDS");
		ScoreboardsActivity scores = next(ScoreboardsActivity.class);
		// In each of the three tabs only the signed-in user's row ends in " *", so the bold check
		// is what tells the user's row apart.
		assertEquals("[1 Alice Archer 350, 2 Bob Baker 200 *]", tab(scores, 0).toString());
		assertEquals("[1 PC World Arndale 600, 2 PC World Oxford Street 550 *]", tab(scores, 1).toString());
		assertEquals("[1 Carol Clarke 600, 2 Alice Archer 350, 3 Bob Baker 200 *, 4 Ian Instructor 100]", tab(scores, 2).toString());

		// Ink and toner passed first time: 75 + 25 extra + 100 for the Print specialist journey
		drawer(scores, "TRAINING");
		TrainingActivity training = next(TrainingActivity.class);
		clickItem(modules(training), "Ink and toner", R.id.points_text);
		// Row 3 of this module's list holds the quiz button; the dialog shown before the quiz
		// names the first-time bonus.
		row(list(training, "module_fragment", R.id.module_items_list_view), 3).findViewById(R.id.take_quiz_button).performClick();
		assertEquals("Pass first time for 25 extra points!", dialogMessage());
		ShadowDialog.getLatestDialog().dismiss();
		ListView quiz = list(training, "quiz_fragment", R.id.quiz_items_list_view);
		answer(quiz, 0, "More pages", "Fewer reprints");
		answer(quiz, 1, "OfficeJet");
		submit(quiz);
		// Exactly one answers post is expected; a second one would mean the quiz had been sent
		// twice.
		waitFor(() -> server.posted("answers").size() == 1);
		waitFor(() -> "You earned 25 extra points.".equals(dialogMessage()));
		ShadowDialog.getLatestDialog().dismiss();
		// Idles the main looper so work queued by the dismissed dialog runs before the drawer is
		// used again.
		shadowOf(Looper.getMainLooper()).idle();

		drawer(training, "SCOREBOARDS");
		scores = next(ScoreboardsActivity.class);
		// Worked numbers: the user goes from 200 to 400 and passes 350, so ranks 1 and 2 swap. The
		// user's store goes from 550 to 750, the same gain of 200, and moves above 600. In tab 2
		// the user moves from third to second.
		assertEquals("[1 Bob Baker 400 *, 2 Alice Archer 350]", tab(scores, 0).toString());
		assertEquals("[1 PC World Oxford Street 750 *, 2 PC World Arndale 600]", tab(scores, 1).toString());
		assertEquals("[1 Carol Clarke 600, 2 Bob Baker 400 *, 3 Alice Archer 350, 4 Ian Instructor 100]", tab(scores, 2).toString());
	}

	@Test
	public void rotatedScoresAnswerWithoutSomeParts() {
		drawer(login("bob@retail.example", "bob123"), "SCOREBOARDS");
		ActivityController<ScoreboardsActivity> controller = nextController(ScoreboardsActivity.class);
		// no store part, and a user entry without its Specialist field
		setScores(controller.get(), "{\"data\":{\"Country\":{\"Users\":[{\"Position\":1,\"Name\":\"Carol Clarke\",\"Points\":600,"
				+ "\"CurrentUser\":false,\"Specialist\":false},{\"Position\":2,\"Name\":\"Bob Baker\",\"Points\":200,\"CurrentUser\":true}]}}}");
		// recreate builds a new activity, which shows the entry written just above rather than the
		// server's seeded scores.
		ScoreboardsActivity scores = controller.recreate().get();
		assertEquals(1, shown(scores, R.id.fragment_container_scores));
		assertEquals("[]", tab(scores, 0).toString());
		// The second user row has no Specialist field and is not listed, so only the complete
		// entry is left.
		assertEquals("[1 Carol Clarke 600]", tab(scores, 2).toString());
		// no country part
		setScores(scores, "{\"data\":{\"Brand\":{\"MyStore\":[],\"Stores\":[]}}}");
		// With no Country part at all, tab 2 comes out empty.
		assertEquals("[]", tab(controller.recreate().get(), 2).toString());
	}

	private static void setScores(ScoreboardsActivity scores, String answer) {
		// Stores the raw JSON answer under the signed-in profile's ID, so a rebuilt screen for
		// that user finds it.
		scores.getDataSource().updateScoresEntry(answer, scores.getProfile().getID());
	}

	/** The rows of the pager's tab as "rank name points", with " *" where the name is in bold. */
	static List<String> tab(HPActivity activity, int position) {
		// page comes from RewardsTest and gives the view of the pager's tab at that position.
		ListView listView = (ListView) page(activity, position).findViewById(R.id.scoreboard_list_view);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			// getView with a null convertView builds a fresh row, so each row is read as the
			// adapter would draw it.
			View row = listView.getAdapter().getView(i, null, listView);
			TextView name = (TextView) row.findViewById(R.id.scoreboard_name);
			// A row counts as bold either from the typeface's style bit or from the paint's
			// fake-bold flag. A null typeface on its own means not bold.
			boolean bold = (name.getTypeface() != null && (name.getTypeface().getStyle() & Typeface.BOLD) != 0) || name.getPaint().isFakeBoldText();
			rows.add(text(row, R.id.scoreboard_rank) + " " + name.getText() + " " + text(row, R.id.scoreboard_points) + (bold ? " *" : ""));
		}
		return rows;
	}
}
