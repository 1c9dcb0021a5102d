/*
 * Fills a grid with the topics in the list it is given. Each cell shows the topic title, an
 * optional image loaded with Glide and an optional "new" badge. Tapping a cell asks the owning
 * DownloadsFragment to filter by that one topic. The list is held by reference, so the count and
 * the items follow whatever the caller's list holds.
 */
package com.dorvalix.hpsmarts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.data.Topic;
import com.dorvalix.hpsmarts.fragments.DownloadsFragment;

import java.util.ArrayList;
import java.util.List;

public class TopicsGridViewAdapter extends BaseAdapter {

	private DownloadsFragment fragment;
	private List<Topic> topicsList = null;
	private LayoutInflater inflater;

	public TopicsGridViewAdapter(DownloadsFragment fragment, List<Topic> topicsListIn) {
		this.fragment = fragment;
		topicsList = topicsListIn;
		inflater = LayoutInflater.from(fragment.getActivity());
	}

	@Override
	public int getCount() {
		return topicsList.size();
	}

	@Override
	public Topic getItem(int i) {
		return topicsList.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position doubles as the item id, so an id stays tied to a topic only while the list
		// order is unchanged.
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final Topic thisTopic = getItem(i);
		View layout = inflater.inflate(R.layout.topic_grid_item, null);

		TextView title = (TextView) layout.findViewById(R.id.topic_title);
		ImageView image = (ImageView) layout.findViewById(R.id.topic_image);

		title.setText(thisTopic.getTitle());

		// A null or empty image string skips Glide, so the cell keeps the image the layout gives
		// it.
		if (thisTopic.getListingImage() != null && thisTopic.getListingImage().length() > 0) {
			Glide.with(fragment.getActivity()).load(thisTopic.getListingImage()).into(image);
		}

		if (thisTopic.canShowNewImage()) {
			TextView newTextView = (TextView) layout.findViewById(R.id.new_text_view);
			newTextView.setVisibility(View.VISIBLE);

			// A null or empty label leaves the badge showing the text from the layout.
			if (thisTopic.getNewLabel() != null && thisTopic.getNewLabel().length() > 0) {
				newTextView.setText(thisTopic.getNewLabel());
			}
		}

		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The fragment gets a one-element list holding this topic's ID, together with its
				// own currently checked items.
				ArrayList<Integer> topicIDs = new ArrayList<>();
				topicIDs.add(thisTopic.getID());

				fragment.filterTopics(topicIDs, fragment.getCheckedTopicItems());
			}
		});

		return layout;
	}
}
