/*
 * Shows the store scoreboard of User entries from the hosting ScoreboardsActivity, with tabs that
 * switch between all users and specialists only. The adapter holds both lists, a reference to the
 * one shown, and a flag that chooses which rank each row displays. Tab clicks flip these and
 * restyle the tabs, the skip button scrolls by each user's overall rank, and a tooltip button
 * opens a dialog. When the profile has specialists disabled, the tabs are removed and the tooltip
 * is hidden.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.ScoreboardsActivity;
import com.dorvalix.hpsmarts.data.User;

import java.util.ArrayList;

public class ScoreboardsStoreFragment extends HPFragment implements View.OnClickListener{

    private StoreScoreArrayAdapter adapter;
    private ListView scoresListView;
    private Button skipToMe;
    private ArrayList<User> usersScores;
    private LinearLayout allUsersTab, specialistUsersTab;
    private ImageButton tooltipButton;
    private TextView specialistTextView, allTextView;

    public ScoreboardsStoreFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scoreboard, container, false);

        // The adapter constructor below iterates this field, so it is assigned first; the host
        // must be a ScoreboardsActivity or the cast throws.
        usersScores = ((ScoreboardsActivity)getActivity()).getStoreScores();
        scoresListView = (ListView) v.findViewById(R.id.scoreboard_list_view);
        adapter = new StoreScoreArrayAdapter(getActivity(), R.layout.points_history_list_item, usersScores);
        scoresListView.setAdapter(adapter);
        skipToMe = (Button) v.findViewById(R.id.skip_to_me_button);
        allUsersTab = (LinearLayout) v.findViewById(R.id.all_users_tab);
        specialistUsersTab = (LinearLayout) v.findViewById(R.id.specialist_users_tab);
        tooltipButton = (ImageButton) v.findViewById(R.id.tooltip_button);
        specialistTextView = (TextView) v.findViewById(R.id.specialist_users_title_textview);
        allTextView = (TextView) v.findViewById(R.id.all_users_title_textview);

        skipToMe.setOnClickListener(this);
        allUsersTab.setOnClickListener(this);
        specialistUsersTab.setOnClickListener(this);
        // With specialists disabled the tooltip gets no handler and turns INVISIBLE, still taking
        // up its space.
        if(profile.isSpecialistEnabled())
            tooltipButton.setOnClickListener(this);
        else
            tooltipButton.setVisibility(View.INVISIBLE);

        ((TextView)v.findViewById(R.id.scoreboard_textview)).setText(R.string.score_store);

        // GONE drops the tab strip and its space, so only the full list can be shown.
        if(!profile.isSpecialistEnabled())
            v.findViewById(R.id.tabs).setVisibility(View.GONE);

        return v;
    }

    /**
     * One users reference points at either the full list or the specialist sublist, and getCount
     * and getItem read only that reference.
     */
    public class StoreScoreArrayAdapter extends ArrayAdapter<User> {

        private Context context;
        private ArrayList<User> users;
        private ArrayList<User> allUsers;
        private ArrayList<User> specialistUsers;
        private boolean isSpecialistData = false;

        /**
         * Picks out specialists in list order and stores a 1-based specialist rank on each User
         * object. For B, D (specialist), E (specialist), D gets 1 and E gets 2. The loop reads the
         * outer usersScores, which is the same list passed in here.
         */
        public StoreScoreArrayAdapter(Context context, int resource, ArrayList<User> users) {
            super(context, resource);
            this.context = context;
            this.users = users;
            allUsers = users;
            specialistUsers = new ArrayList<User>();

            for(User user : usersScores)
                if(user.isSpecialist())
                    specialistUsers.add(user);

            for(int i=0;i<specialistUsers.size();i++){
                User user = specialistUsers.get(i);
                user.setSpecialistPosition(i+1);
            }
        }

        /**
         * The list, the flag and the redraw go together: notifyDataSetChanged makes the ListView
         * fetch the count and rows of the newly chosen list.
         */
        private void switchToAllUsers(){
            isSpecialistData = false;
            users = allUsers;
            notifyDataSetChanged();
        }

        private void switchToSpecialistUsers(){
            isSpecialistData = true;
            users = specialistUsers;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public User getItem(int position) {
            return users.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {

            LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.scoreboard_list_item, null);

            User u = getItem(position);
            TextView positionTextView = ((TextView)view.findViewById(R.id.scoreboard_rank));
            TextView nameTextView = ((TextView)view.findViewById(R.id.scoreboard_name));
            TextView pointsTextView = ((TextView)view.findViewById(R.id.scoreboard_points));
            // In the specialist view the rank is the one numbered in the constructor; otherwise it
            // is the user's overall rank.
            if(isSpecialistData)
                positionTextView.setText(u.getSpecialistPosition().toString());
            else
                positionTextView.setText(u.getPosition().toString());
            pointsTextView.setText(u.getPoints().toString());
            nameTextView.setText(u.getName());

            if(u.isCurrentUser())
                nameTextView.setTypeface(null, Typeface.BOLD);
            // Only specialist rows make the logo visible; all others keep its default visibility
            // from the layout.
            if(u.isSpecialist())
                view.findViewById(R.id.scoreboard_specialist_logo).setVisibility(View.VISIBLE);

            return view;
        }
    }

    @Override
    public String getFragmentType() {
        return null;
    }

    @Override
    public void onClick(View v) {
        // Scans the full list and uses the current user's overall rank minus one as the row, so
        // rank 3 selects row 2. With no current user the top row is selected, and with several the
        // last one wins.
        if(v == skipToMe){
            Integer position = 0;
            for(User u : usersScores){
                if(u.isCurrentUser())
                    position = u.getPosition()-1;
            }
            scoresListView.setSelection(position);
        }else if(v == allUsersTab){
            // The chosen tab gets the selected background and a black title, and the other gets
            // the plain background and a blue title; the next branch does the reverse.
            adapter.switchToAllUsers();
            allUsersTab.setBackgroundResource(R.drawable.selected_tab_bg);
            specialistUsersTab.setBackgroundResource(R.drawable.not_selected_tab_bg);
            allTextView.setTextColor(getResources().getColor(R.color.black));
            specialistTextView.setTextColor(getResources().getColor(R.color.blue));
        }else if(v == specialistUsersTab){
            adapter.switchToSpecialistUsers();
            specialistUsersTab.setBackgroundResource(R.drawable.selected_tab_bg);
            allUsersTab.setBackgroundResource(R.drawable.not_selected_tab_bg);
            specialistTextView.setTextColor(getResources().getColor(R.color.black));
            allTextView.setTextColor(getResources().getColor(R.color.blue));
        }else if(v == tooltipButton){
            // The profile's specialist tooltip goes in as the dialog's message, and the dialog is
            // shown on the activity's support FragmentManager.
            Bundle args = new Bundle();
            args.putString("title", "");
            args.putString("message", profile.getSpecialistTooltip());

            ScoreboardsActivity.SpecialistAlertDialogFragment frag = new ScoreboardsActivity.SpecialistAlertDialogFragment();
            frag.setArguments(args);
            frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
        }
    }
}
