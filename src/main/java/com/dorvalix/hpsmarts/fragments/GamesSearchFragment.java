/*
 * Lists the host GamesActivity's games in a header grid. A tap selects the matching game on the
 * activity and opens the game detail fragment.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorvalix.hpsmarts.GamesGridViewAdapter;
import com.dorvalix.hpsmarts.HeaderGridView;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.GamesActivity;
import com.dorvalix.hpsmarts.data.Game;

import java.util.ArrayList;

public class GamesSearchFragment extends HPFragment {

    private ArrayList<Game> gamesList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_games_search, container, false);

        setupData();

        HeaderGridView gamesListView = (HeaderGridView) v.findViewById(R.id.search_games_list);

        gamesListView.addHeaderView(inflater.inflate(R.layout.games_search_list_view_header, null));

        GamesGridViewAdapter adapter = new GamesGridViewAdapter(GamesSearchFragment.this, gamesList);

        gamesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // selectGame must run before launchGameFragment, because GameFragment reads the
                // selected game while building its view.
                Game game = gamesList.get(position - 2);

                ((GamesActivity)getActivity()).selectGame(game);

                ((GamesActivity)getActivity()).launchGameFragment();
            }
        });

        gamesListView.setAdapter(adapter);

        return v;

    }

    public void setupData() {

        // The activity's list is taken by reference, so the grid adapter and the click handler
        // index the same games. The host must be a GamesActivity.
        gamesList = ((GamesActivity)getActivity()).getGamesList();

    }

    @Override
    public String getFragmentType() {
        return "training_home_fragment";
    }

}
