/*
 * Drives the games screen end to end against the stub server. After a login, the drawer opens the
 * games grid, and a tap on a game shows its fragment with a paged scoreboard. Scrolling that
 * scoreboard to its end loads a further page of scores. The start button opens the full-screen
 * player, whose web view must load the game's play address, and the last step checks that the
 * server actually serves that page.
 */
package com.dorvalix.hpsmarts.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.AppTestBase;
import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.HeaderGridView;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.Score;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class GamesTest extends AppTestBase {

	@Test
	public void gameOpensWithPagedScoreboardAndPlaysFullScreen() throws Exception {
		HomeActivity home = login("alice@retail.example", "alice123");
		home.selectItem(drawerItem(home, "GAMES"));
		GamesActivity activity = next(GamesActivity.class);
		HeaderGridView grid = (HeaderGridView) activity.findViewById(R.id.search_games_list);
		// Waits for the grid to lay out its two columns before the adapter is counted, so the
		// count includes the header entries.
		waitFor(() -> grid.getNumColumns() == 2);
		assertEquals(2 + 2, grid.getAdapter().getCount()); // a header row, then the games

		// Position and id 2 pick the first entry after the two header entries counted above.
		grid.performItemClick(null, 2, 2); // Ink Invaders
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("game_fragment") != null);
		View page = activity.getSupportFragmentManager().findFragmentByTag("game_fragment").getView();
		assertEquals("Ink Invaders", ((TextView) page.findViewById(R.id.title)).getText().toString());
		ListView scores = (ListView) page.findViewById(R.id.scoreboard_list_view);
		waitFor(() -> scores.getAdapter() != null);
		assertEquals(1 + 10, scores.getAdapter().getCount()); // the description header, then the first page
		// Item 0 is the description header, so item 1 holds the top score.
		assertEquals("1,500", ((Score) scores.getAdapter().getItem(1)).getScore());

		// Selecting the last row reaches the end of the list, which makes the scoreboard ask for
		// the next page. The wait then expects two more rows, 1 + 12 in all, with the last score
		// at index 12.
		scores.setSelection(scores.getAdapter().getCount() - 1);
		waitFor(() -> scores.getAdapter().getCount() == 1 + 12);
		assertEquals("50", ((Score) scores.getAdapter().getItem(12)).getScore());

		page.findViewById(R.id.start_game).performClick();
		FullscreenGameActivity game = next(FullscreenGameActivity.class);
		String url = shadowOf((WebView) game.findViewById(R.id.video_web_view)).getLastLoadedUrl();
		assertEquals(Config.BASE_URL + "game/701/play", url);
		// Opening the URL checks that the server behind Config.BASE_URL serves the game page, not
		// only that the address was built correctly.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h1>Ink Invaders</h1>"));
		}
	}
}
