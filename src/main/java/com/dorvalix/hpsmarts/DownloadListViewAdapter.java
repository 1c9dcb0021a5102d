/*
 * Feeds a GridView with Download cells that can be shown as a two-column grid or a one-column
 * list, and narrows them by topic and file type. The constructor keeps the caller's list as the
 * live list that the view reads, and copies it once into a full snapshot. Each filter call
 * rebuilds the live list from that snapshot, drops items that do not match, and notifies the view.
 * Each cell's download button checks storage permission before passing the item's ID and file name
 * to a DownloadManager.
 */
package com.dorvalix.hpsmarts;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.data.Download;
import com.dorvalix.hpsmarts.fragments.DownloadsFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class DownloadListViewAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * This is the caller's own list object, so filtering clears and refills that same list.
     */
    private List<Download> downloadList = null;
    /**
     * Full copy taken at construction that every filter pass and clearFilter restore from, so
     * items added to the caller's list later are not included.
     */
    private ArrayList<Download> arraylist;
    private ArrayList<Integer> filterTopicIDs;
    private ArrayList<String> filterfileTypes;
    private GridView listView;
    private DownloadsFragment fragment;
    private boolean listMode = false;

    private static final int REQUEST_WRITE_PERMISSION = 786;

    public DownloadListViewAdapter(DownloadsFragment fragment, List<Download> downloadList, GridView listView) {
        this.fragment = fragment;
        this.downloadList = downloadList;
        this.listView = listView;
        inflater = LayoutInflater.from(fragment.getActivity());
        this.arraylist = new ArrayList<Download>();
        this.arraylist.addAll(downloadList);
        this.filterfileTypes = new ArrayList<String>();
        this.filterTopicIDs = new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        return downloadList.size();
    }

    @Override
    public Download getItem(int position) {
        return downloadList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Download download = downloadList.get(position);

        // A new layout is inflated on every call, so each cell matches the current mode. Items
        // with ID -1 are placeholders, returned before any text, image or button is bound.
        if (listMode == true){
            if (download.getID() == -1) {
                return inflater.inflate(R.layout.resource_list_item_fake, null);
            } else {
                view = inflater.inflate(R.layout.download_list_item, null);
            }
        } else {
            if (download.getID() == -1) {
                return inflater.inflate(R.layout.resource_grid_item_fake, null);
            } else {
                view = inflater.inflate(R.layout.download_grid_item, null);
            }
        }

        // Locate the TextViews in the item layout
        TextView title = (TextView) view.findViewById(R.id.download_title);
        TextView date = (TextView) view.findViewById(R.id.download_date);
        TextView size = (TextView) view.findViewById(R.id.download_size);
        TextView type = (TextView) view.findViewById(R.id.download_type);

        // Locate the ImageView in the item layout
        ImageView imageView = (ImageView) view.findViewById(R.id.file_image_view);

        // Set the results into TextViews
        title.setText(download.getFileName());
        date.setText(download.getDateStr());
        size.setText(download.getFileSize());
        type.setText(download.getType());

        // List mode loads the thumbnail URL and grid mode the full image URL. A null or empty URL
        // falls back to a file-type icon.
        if (listMode == true) {
            // Set the results into ImageView
            if (download.getThumbImageURL() != null && download.getThumbImageURL().length() > 0) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(fragment.getActivity())
                        .load(download.getThumbImageURL())
                        .into(imageView);
            } else {
                setFallbackImage(download, imageView);
            }
        } else {
            // Set the results into ImageView
            if (download.getImageURL() != null && download.getImageURL().length() > 0) {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Glide.with(fragment.getActivity())
                        .load(download.getImageURL())
                        .into(imageView);
            } else {
                setFallbackImage(download, imageView);
            }
        }

        View downloadBtn = view.findViewById(R.id.download_button);
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runtime permissions apply from API 23 (M), so older versions start the download
                // directly. If the permission is missing, this click only sends the request and
                // starts no download.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (fragment.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Log.v(getClass().getName(),"Permission is granted");
                        download(position);
                    } else {
                        fragment.getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
                    }
                } else {
                    download(position);
                }
            }
        });

        // When the badge is shown with a null or empty label, the layout's own text is kept.
        if (download.canShowNewImage()) {
            // Show new label
            TextView newTextView = view.findViewById(R.id.new_text_view);
            newTextView.setVisibility(View.VISIBLE);
            if (download.getNewLabel() != null && download.getNewLabel().length() > 0) {
                newTextView.setText(download.getNewLabel());
            }
        }
        return view;
    }

    /**
     * Looks the item up by position in the live list. The fragment's activity must be an
     * HPActivity, or the cast throws ClassCastException.
     */
    void download(int position){
        Download download = downloadList.get(position);
        DownloadManager downloadManager = new DownloadManager((HPActivity)fragment.getActivity());
        downloadManager.downloadItem(download.getID(),download.getFileName());
    }

    /**
     * The extension is compared case-insensitively, so "ZIP" and "zip" both get the generic file
     * icon. Every other extension gets the PDF icon.
     */
    public void setFallbackImage(Download download, ImageView imageView) {

        if (download.getExtension().toLowerCase().equals("zip")) {
            imageView.setImageResource(R.drawable.file);
        } else {
            imageView.setImageResource(R.drawable.pdf_file);
        }
    }

    /**
     * The list is kept by reference, so clearFilter later empties the caller's list as well.
     */
    public void filterTopics(ArrayList<Integer> filterTopics) {
        filterTopicIDs = filterTopics;
        doFilter();
    }

    public void filterFileTypes(ArrayList<String> filterFileTypesList) {
        filterfileTypes = filterFileTypesList;
        doFilter();
    }

    /**
     * Filters combine with AND, and an empty list disables its filter. For example, topics [4]
     * with no file types keeps only items matching topic 4, whatever their type.
     */
    private void doFilter() {
        downloadList.clear();
        downloadList.addAll(arraylist);

        boolean topicFilter = filterTopicIDs.size() > 0;
        boolean fileTypeFilter = filterfileTypes.size() > 0;
        if (topicFilter || fileTypeFilter) {
            ListIterator<Download> ls = downloadList.listIterator();
            while(ls.hasNext()) {
                Download item = ls.next();
                if ((topicFilter && !item.matchesTopicFilter(filterTopicIDs))
                        || (fileTypeFilter && !item.matchesFileTypeFilter(filterfileTypes))) {
                    ls.remove();
                }
            }
        }

        // Pad a single result with a placeholder item
        if (downloadList.size() == 1) {
            // If one real item remains, an ID -1 item is appended and getCount returns 2. Because
            // of this, the no-results text appears only when nothing matched.
            Download fakeItem = new Download();
            fakeItem.setID(-1);
            downloadList.add(fakeItem);
        }
        notifyDataSetChanged();

        if (downloadList.size() < 1) {
            fragment.showNoResultsText();
        } else {
            fragment.hideNoResultsText();
        }
    }

    /**
     * Grid mode uses two columns and list mode one. Both notifications are sent so the GridView
     * rebuilds its cells in the new layout.
     */
    public void switchMode() {
        if (listMode == true) {
            listMode = false;
            listView.setNumColumns(2);
        } else {
            listMode = true;
            listView.setNumColumns(1);
        }
        notifyDataSetChanged();
        notifyDataSetInvalidated();
    }

    /**
     * Restores the snapshot without placeholder padding and empties both filter lists in place.
     * The no-results text keeps whatever state doFilter last set.
     */
    public void clearFilter() {
        downloadList.clear();
        downloadList.addAll(arraylist);

        filterfileTypes.clear();
        filterTopicIDs.clear();
        notifyDataSetChanged();
    }

    public boolean isListMode() {
        return listMode;
    }
}
