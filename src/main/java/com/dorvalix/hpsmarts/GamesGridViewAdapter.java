/*
 * Feeds a grid of Game cards from a list held by reference, filling in title, date, HTML
 * description and a remotely loaded image. Items with ID -1 are drawn with a placeholder layout
 * and nothing is bound to them.
 */
package com.dorvalix.hpsmarts;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.data.Game;
import com.dorvalix.hpsmarts.fragments.GamesSearchFragment;

import java.util.List;

public class GamesGridViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Game> gamesList = null;
    private GamesSearchFragment fragment;

    public GamesGridViewAdapter(GamesSearchFragment fragment, List<Game> gamesList) {
        this.fragment = fragment;
        this.gamesList = gamesList;
        inflater = LayoutInflater.from(fragment.getActivity());
    }

    @Override
    public int getCount() {
        return gamesList.size();
    }

    @Override
    public Game getItem(int position) {
        return gamesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Game game = gamesList.get(position);

        // A fresh layout is inflated on every call. Placeholders return at once, so no views
        // inside them are looked up.
        if (game.getID() == -1) {
            return inflater.inflate(R.layout.resource_grid_item_fake, null);
        } else {
            view = inflater.inflate(R.layout.game_grid_item, null);
        }

        // Locate the TextViews in game_grid_item.xml
        TextView title = (TextView) view.findViewById(R.id.title);
        TextView date = (TextView) view.findViewById(R.id.date);
        TextView description = (TextView) view.findViewById(R.id.description);

        // Locate the ImageView in game_grid_item.xml
        ImageView imageView = (ImageView) view.findViewById(R.id.image);

        String imageUrl = game.getImageUrl();

        // Set the results into TextViews
        title.setText(game.getTitle());
        date.setText(game.getDateStr());
        // Html.fromHtml turns the description's markup into styled text, so tags are rendered
        // instead of shown literally.
        description.setText(Html.fromHtml(game.getDescription()));

        // Set the results into ImageView
        if (imageUrl != null && imageUrl.length() > 0 && !imageUrl.equals("https://www.partnerportal.example/")) {
            Glide.with(fragment.getActivity())
                    .load(imageUrl)
                    .into(imageView);
        }

        return view;
    }

}
