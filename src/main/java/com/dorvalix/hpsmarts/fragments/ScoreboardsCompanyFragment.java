/*
 * Shows the company scoreboard: a list of Store entries from the hosting ScoreboardsActivity, with
 * rank, title and points on each row and the current store in bold. onCreateView builds the
 * adapter over that list. The skip button's handler reads the same list to scroll to the current
 * store, and the layout's tab strip is hidden.
 */
package com.dorvalix.hpsmarts.fragments;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.ScoreboardsActivity;
import com.dorvalix.hpsmarts.data.Store;

import java.util.ArrayList;

public class ScoreboardsCompanyFragment extends HPFragment implements View.OnClickListener{

    private StoreCompanyArrayAdapter adapter;
    private ListView scoresListView;
    private Button skipToMyStore;
    private ArrayList<Store> storeScores;

    public ScoreboardsCompanyFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scoreboard, container, false);

        // The host must be a ScoreboardsActivity or the cast throws; the adapter and onClick both
        // use this same list.
        storeScores = ((ScoreboardsActivity)getActivity()).getCompanyScores();
        scoresListView = (ListView) v.findViewById(R.id.scoreboard_list_view);
        adapter = new StoreCompanyArrayAdapter(getActivity(), R.layout.points_history_list_item, storeScores);
        scoresListView.setAdapter(adapter);
        skipToMyStore = (Button) v.findViewById(R.id.skip_to_me_button);
        skipToMyStore.setOnClickListener(this);

        ((TextView)v.findViewById(R.id.scoreboard_textview)).setText(R.string.score_company);
        // GONE removes the shared layout's tab strip and the space it takes, leaving a single
        // list.
        v.findViewById(R.id.tabs).setVisibility(View.GONE);

        return v;
    }

    @Override
    public String getFragmentType() {
        return null;
    }

    /**
     * Count and items come straight from the stores list given to the constructor, not from
     * ArrayAdapter's own storage.
     */
    public class StoreCompanyArrayAdapter extends ArrayAdapter<Store> {

        private Context context;
        private ArrayList<Store> stores;

        public StoreCompanyArrayAdapter(Context context, int resource, ArrayList<Store> stores) {
            super(context, resource);
            this.context = context;
            this.stores = stores;
        }

        @Override
        public int getCount() {
            return stores.size();
        }

        @Override
        public Store getItem(int position) {
            return stores.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call, so the bold face set below never carries over
            // from another store's row.
            View view = inflater.inflate(R.layout.scoreboard_list_item, null);

            Store s = getItem(position);
            TextView positionTextView = ((TextView)view.findViewById(R.id.scoreboard_rank));
            TextView nameTextView = ((TextView)view.findViewById(R.id.scoreboard_name));
            TextView pointsTextView = ((TextView)view.findViewById(R.id.scoreboard_points));
            positionTextView.setText(s.getPosition().toString());
            nameTextView.setText(s.getTitle());
            pointsTextView.setText(s.getStorePoints().toString());

            if(s.isCurrentStore())
                nameTextView.setTypeface(null, Typeface.BOLD);

            return view;
        }
    }

    @Override
    public void onClick(View v) {
        // The row index is the rank minus one, so ranks are taken as 1-based and in list order: a
        // current store ranked 5 selects row 4. With no current store the top row is selected;
        // with several, the last one wins.
        if(v == skipToMyStore){
            Integer position = 0;
            for(Store s : storeScores){
                if(s.isCurrentStore())
                    position = s.getPosition()-1;
            }
            scoresListView.setSelection(position);
        }
    }
}
