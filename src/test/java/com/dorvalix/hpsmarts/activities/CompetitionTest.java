/*
 * Tests the competitions screen reached from the drawer. The list holds two competitions. Tapping
 * one moves the pager to its question page, where an option is chosen and entered. The first
 * answer is right. The second is first sent with the server stopped, which must show an error
 * dialog, and then sent again after the server restarts. The server's posted answers must hold
 * both answers, each with its Correct flag.
 */
package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.CustomPager;
import com.dorvalix.hpsmarts.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.List;

public class CompetitionTest extends AppTestBase {

	@Test
	public void rightAndWrongAnswersAreJudgedAndAnOfflineAnswerFails() throws Exception {
		HomeActivity home = login("alice@retail.example", "alice123");
		home.selectItem(drawerItem(home, "COMPETITIONS"));
		CompetitionActivity activity = next(CompetitionActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.search_competitions_list);
		CustomPager pager = (CustomPager) activity.findViewById(R.id.compFlipper);
		TextView intro = (TextView) activity.findViewById(R.id.competition_intro);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Win a LaserJet Pro", list.getAdapter().getItem(0));
		assertEquals("EliteBook giveaway", list.getAdapter().getItem(1)); // listed without an announce date

		// Tapping the first row must show page 1 of the pager, with 40 as the first option.
		list.performItemClick(null, 0, 0);
		assertEquals(1, pager.getCurrentItem());
		assertEquals("40", text(activity, R.id.btn_option_1));
		click(activity, R.id.btn_option_1);
		click(activity, R.id.btn_enter_competition);
		// startsWith allows more text after the thanks for a right answer.
		waitFor(() -> intro.getText().toString().startsWith(string(R.string.thanks_for_entering_correct)));
		// The list row of an entered competition shows the entered label on its button.
		assertEquals(string(R.string.entered), text(list.getAdapter().getView(0, null, list), R.id.btn_show_competition));

		// Moving back to page 0 is needed before the second row can be tapped.
		pager.setCurrentItem(0);
		list.performItemClick(null, 1, 1);
		assertEquals("Sure View", text(activity, R.id.btn_option_1));
		click(activity, R.id.btn_option_1);
		// With the server stopped, the entry must fail with a dialog. The finally block restarts
		// the server even if that check fails, so the rest of the test still has one.
		server.stop();
		try {
			click(activity, R.id.btn_enter_competition);
			assertDialog(R.string.error_sending_answer);
		} finally {
			startStub();
		}
		// The same option is still selected, so tapping enter again sends the wrong answer once
		// the server is back.
		click(activity, R.id.btn_enter_competition);
		waitFor(() -> intro.getText().toString().equals(string(R.string.thanks_for_entering_wrong)));
		assertEquals(string(R.string.entered), text(list.getAdapter().getView(1, null, list), R.id.btn_show_competition));

		List<JsonObject> answers = server.posted("competition");
		// The failed attempt reached no server, so only two answers are recorded, in the order
		// they were sent.
		assertEquals(2, answers.size());
		assertEquals("40", answers.get(0).get("Answer").getAsString());
		assertTrue(answers.get(0).get("Correct").getAsBoolean());
		assertEquals("Sure View", answers.get(1).get("Answer").getAsString());
		assertFalse(answers.get(1).get("Correct").getAsBoolean());
	}

	/**
	 * Reads a TextView's text by id from the whole activity. The overload below reads it from one
	 * view, such as a list row.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(android.view.View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
