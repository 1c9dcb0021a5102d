/*
 * Shows the games search screen and, when started with a GameID extra, opens that game directly.
 * Games come from JSON stored in the database and are parsed once into gamesList. selectGame
 * records a choice that getSelectedGame returns, and launchGameFragment puts GameFragment over the
 * search screen on the back stack. getScoreboard fetches one page of scores for the caller's
 * listener.
 */
package com.dorvalix.hpsmarts.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.Game;
import com.dorvalix.hpsmarts.fragments.GameFragment;
import com.dorvalix.hpsmarts.fragments.GamesSearchFragment;
import com.dorvalix.hpsmarts.threads.GetTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamesActivity extends HPActivity {

	protected String TAG = "games_activity";
	private ArrayList<Game> gamesList;
	private Game selectedGame;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no profile nothing is built. On recreation the fragment manager restores the
		// fragments itself, so they are not added twice.
		if (profile == null || savedInstanceState != null) {
			return;
		}

		getSupportFragmentManager().beginTransaction()
				.add(R.id.fragment_container_news, new GamesSearchFragment(), "games_search_fragment")
				.commit();

		int gameID = getIntent().getIntExtra("GameID", -1);
		// -1 means no game was requested; an id missing from the stored list opens only the search
		// screen.
		if (gameID != -1) {
			for (Game game : getGamesList()) {
				if (game.getID() == gameID) {
					selectGame(game);
					launchGameFragment();
					break;
				}
			}
		}
	}

	/**
	 * The games stored by HPActivity.getGames ({"data":[games]}).
	 */
	public ArrayList<Game> getGamesList() {
		// Built on first use; later calls return the same list even if the database has changed
		// since.
		if (gamesList == null) {
			gamesList = new ArrayList<Game>();
			if (dataSource.gamesAreInDatabase(profile.getID())) {
				try {
					JSONArray jsonGames = new JSONObject(dataSource.getGames(profile.getID())).getJSONArray("data");
					for (int i = 0; i < jsonGames.length(); i++) {
						JSONObject json = jsonGames.getJSONObject(i);
						// The ID is read as a string and parsed; missing optional fields become
						// null.
						gamesList.add(new Game(Integer.valueOf(json.getString("ID")),
								json.optString("Type", null),
								json.optString("Title", null),
								json.optString("Description", null),
								json.optString("ReleaseDate", null),
								json.optString("DateStr", null),
								json.toString(),
								json.optString("Url", null),
								json.optString("Image", null)));
					}
				} catch (JSONException e) {
					// A parse error leaves the games read before it in the list.
					e.printStackTrace();
				}
			}
		}
		return gamesList;
	}

	public void selectGame(Game game) {
		selectedGame = game;
	}

	public Game getSelectedGame() {
		return selectedGame;
	}

	public void launchGameFragment() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container_news, new GameFragment(), "game_fragment");
		// Putting the transaction on the back stack makes Back return to the search screen.
		ft.addToBackStack(null);
		ft.commit();
	}

	/**
	 * Downloads a page of a game's scoreboard, starting at offset.
	 */
	public void getScoreboard(int gameID, int offset, GetTask.GetTaskDownloadListener listener) {
		GetTask getScoreboardTask = new GetTask(this, null);
		getScoreboardTask.setDownloadListener(listener);
		getScoreboardTask.makeRequest(Config.getGameScoreboardURL(gameID, offset), profile.getAuth());
	}

	@Override
	void onProfileRefreshedSuccessfully() {
	}
}
