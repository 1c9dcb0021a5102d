/*
 * Shows one game taken from the host GamesActivity, with its image, a start button and a paged
 * scoreboard, and reports view and start events. onCreateView requests the first page of scores
 * and parses it into the scores list. It then adds a description header and attaches
 * ScoresArrayAdapter and EndlessScrollListener. Near the bottom of the list, the listener asks the
 * activity for more rows at an offset equal to the rows already held. Those rows are appended to
 * the same list the adapter reads, until the list's count reaches the server total.
 */
package com.dorvalix.hpsmarts.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.FullscreenGameActivity;
import com.dorvalix.hpsmarts.activities.GamesActivity;
import com.dorvalix.hpsmarts.data.Game;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.data.Score;
import com.dorvalix.hpsmarts.threads.GetTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFragment
    extends HPFragment {

    private Game game;

    private ScoresArrayAdapter adapter;

    private ListView scoresListView;
    private ProgressBar loading;

    private TextView noScoresTextView;

    /**
     * The list is created in the first download callback and afterwards only appended to. The
     * adapter holds this same instance, so later pages appear after notifyDataSetChanged.
     */
    private ArrayList<Score> scores;

    private EndlessScrollListener scrollListener;

    private ScrollView scrollView;

    /**
     * This is the server-side total from the first response. While it is 0, onScroll never
     * requests another page.
     */
    private int totalScoresAmount = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_game, container, false);

        TextView titleTextView = (TextView) v.findViewById(R.id.title);

        ImageView imageView = (ImageView) v.findViewById(R.id.image);

        scoresListView = (ListView) v.findViewById(R.id.scoreboard_list_view);

        loading = (ProgressBar) v.findViewById(R.id.loading);

        noScoresTextView = (TextView) v.findViewById(R.id.no_scores);

        // The host must be a GamesActivity that already has a selected game; any other host fails
        // the cast.
        game = ((GamesActivity)getActivity()).getSelectedGame();

        titleTextView.setText(game.getTitle());

        // The image load is skipped when the URL is missing, empty or just the portal root, so the
        // view keeps whatever image the layout gives it.
        if(game.getImageUrl() != null && game.getImageUrl().length() > 0 && !game.getImageUrl().equals("https://www.portal.example/")) {
            Glide.with(getActivity()).load(game.getImageUrl()).into(imageView);
        }

        v.findViewById(R.id.start_game).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The game runs in its own activity and receives only its URL; the start event is
                // reported after the launch is requested.
                startActivity(new Intent(getActivity(), FullscreenGameActivity.class).putExtra("url", game.getUrl()));

                HashMap<String, Object> data = new HashMap<>();

                data.put("ObjectID", game.getID());

                getReporter().createEvent(profile, ReportingEvent.Event.GAMESTART, data);

            }
        });

        ((GamesActivity) getActivity()).getScoreboard(game.getID(), 0, new GetTask.GetTaskDownloadListener() {
            // This callback handles the first page, requested at offset 0. It builds the header,
            // adapter, scroll listener and visibility state once that page arrives.
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public void dataDownloadedSuccessfully(String data) {

                Log.d("hp_fragment", "SCOREBOARD DATA: " + data);

                // A JSON error partway through keeps the entries parsed before it and drops the
                // rest of the page.
                scores = new ArrayList<>();

                try {

                    JSONObject json = new JSONObject(data).getJSONObject("data");

                    // TotalItems is the full count across all pages, and it caps how far the
                    // endless loader goes.
                    totalScoresAmount = json.getJSONObject("Pagination").getInt("TotalItems");

                    final JSONArray jsonScores = json.getJSONArray("Scores");

                    for (int i = 0; i < jsonScores.length(); i++) {

                        JSONObject scoreJSON = jsonScores.getJSONObject(i);

                        scores.add(new Score(scoreJSON.getString("Score"),
                                scoreJSON.getString("Name"),
                                scoreJSON.getString("Store"),
                                scoreJSON.getString("Date")
                        ));

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                LayoutInflater inflater = getLayoutInflater();
                final ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.game_score_header_view, scoresListView, false);

                TextView descriptionTextView = (TextView) headerView.findViewById(R.id.description);
                TextView dateTextView = (TextView) headerView.findViewById(R.id.date);

                descriptionTextView.setText(Html.fromHtml(game.getDescription()));
                dateTextView.setText(game.getDateStr());

                // Passing false makes the header unselectable. It still counts as one item in the
                // list's positions and in the totalItemCount that onScroll receives.
                scoresListView.addHeaderView(headerView, null, false);

                adapter = new ScoresArrayAdapter(getActivity(), scores);

                scoresListView.setAdapter(adapter);

                adapter.notifyDataSetInvalidated();

                loading.setVisibility(View.GONE);

                // With a threshold of 5, the next page is requested once no more than five rows
                // remain below the visible ones.
                scrollListener = new EndlessScrollListener(5);

                scoresListView.setOnScrollListener(scrollListener);

                // Only one of the list and the empty-state text is revealed, decided by the first
                // page alone.
                if(scores.size() > 0) {
                    scoresListView.setVisibility(View.VISIBLE);
                } else {
                    noScoresTextView.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void dataDownloadFailed() {
                Log.d("hp_fragment", "Could not download scores");
            }
        });

        // This event is reported on every view creation, whether or not the scoreboard download
        // succeeds.
        HashMap<String, Object> data = new HashMap<>();

        data.put("ObjectID", game.getID());

        getReporter().createEvent(profile, ReportingEvent.Event.GAMEVIEW, data);

        return v;

    }

    @Override
    public String getFragmentType() {
        return "game_fragment";
    }

    /**
     * The listener tracks the list's item count across onScroll calls. The loading flag acts as a
     * latch between sending a request and its rows arriving.
     */
    public class EndlessScrollListener
        implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;
        /**
         * This counter only feeds the page number that onLoadMore logs; the request offset comes
         * from scores.size().
         */
        private int currentPage = 0;
        private int previousTotalItemCount = 0;
        /**
         * It starts true, so the first onScroll with rows present is treated as the initial page
         * arriving.
         */
        private boolean loading = true;
        private int startingPageIndex = 0;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        public EndlessScrollListener(int visibleThreshold, int startPage) {
            this.visibleThreshold = visibleThreshold;
            this.startingPageIndex = startPage;
            this.currentPage = startPage;
        }

        public boolean isLoading() {
            return loading;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // A shrinking count means the list was reset, so paging restarts from
            // startingPageIndex. An empty list goes back to waiting for rows.
            if (totalItemCount < previousTotalItemCount) {

                this.currentPage = this.startingPageIndex;
                this.previousTotalItemCount = totalItemCount;

                if (totalItemCount == 0) {
                    this.loading = true;
                }

            }

            // Growth while loading means the requested rows arrived, so the latch opens and the
            // page counter advances.
            if (loading && (totalItemCount > previousTotalItemCount)) {
                loading = false;
                previousTotalItemCount = totalItemCount;
                currentPage++;
            }

            // Example: with 20 items, 10 visible and the first visible at 6, 20 - 10 = 10 <= 6 + 5
            // = 11. If the server total exceeds 20, the next page is requested, and loading then
            // blocks repeats until the count grows.
            if (!loading && (totalItemCount - visibleItemCount)<=(firstVisibleItem + visibleThreshold) && totalItemCount < totalScoresAmount) {
                onLoadMore(currentPage + 1, totalItemCount);
                loading = true;
            }

        }

        /**
         * The page argument is only logged. The server offset is scores.size(), so the request
         * starts right after the rows already held. On failure only a log line is written and
         * loading stays true, so onScroll asks again only after the item count grows.
         */
        public void onLoadMore(int page, int totalItemsCount) {

            Log.d("LOAD MORE!!!", "PAGE IS " + page + ", AND TOTAL ITEMS COUNT IS " + totalItemsCount);

            ((GamesActivity) getActivity()).getScoreboard(game.getID(), scores.size(), new GetTask.GetTaskDownloadListener() {
                @Override
                public void dataDownloadedSuccessfully(String data) {

                    Log.d("hp_fragment", "SCOREBOARD DATA: " + data);

                    try {

                        JSONObject json = new JSONObject(data).getJSONObject("data");

                        final JSONArray jsonScores = json.getJSONArray("Scores");

                        for (int i = 0; i < jsonScores.length(); i++) {

                            JSONObject scoreJSON = jsonScores.getJSONObject(i);

                            scores.add(new Score(scoreJSON.getString("Score"),
                                    scoreJSON.getString("Name"),
                                    scoreJSON.getString("Store"),
                                    scoreJSON.getString("Date")
                            ));

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The adapter reads this same scores list, so notifying it is enough to render
                    // the appended rows.
                    adapter.notifyDataSetChanged();

                }

                @Override
                public void dataDownloadFailed() {
                    Log.d("hp_fragment", "Could not download scores");
                }
            });

        }

    }

    /**
     * The adapter reads from the list it is given, which it does not copy, instead of
     * ArrayAdapter's own storage. That is why getCount and getItem are overridden.
     */
    public class ScoresArrayAdapter extends ArrayAdapter<Score> {

        private Context context;

        private ArrayList <Score> scores;

        ScoresArrayAdapter(Context context, ArrayList <Score> scores) {

            super(context, R.layout.game_score_list_item);

            this.context = context;
            this.scores = scores;

        }

        @Override
        public int getCount() {
            return scores.size();
        }

        @Override
        public Score getItem(int position) {
            return scores.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // A fresh row is inflated on every call. It shows score, name and store; the parsed
            // date is not displayed.
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(R.layout.game_score_list_item, null);

            Score score = getItem(position);

            TextView scoreTextView = (TextView) view.findViewById(R.id.score);
            TextView nameTextView = (TextView) view.findViewById(R.id.name);
            TextView storeTextView = (TextView) view.findViewById(R.id.store);

            scoreTextView.setText(score.getScore());
            nameTextView.setText(score.getName());
            storeTextView.setText(score.getStore());

            return view;

        }

    }

    /**
     * Sets a ListView's height to the sum of all its row heights plus one divider between each
     * pair of rows. Each row is measured with the list's width as an unconstrained hint. Example:
     * three rows of 50px with a 2px divider give 150 + 2 * 2 = 154. Nothing changes when no
     * adapter is set.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;

        for (int i = 0; i < listAdapter.getCount(); i++) {

            // The previous row is passed back as convertView, so an adapter that reuses views need
            // not inflate one per row.
            view = listAdapter.getView(i, view, listView);

            if (i == 0) {
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

            totalHeight += view.getMeasuredHeight();

        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();

        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));

        listView.setLayoutParams(params);

    }

}
