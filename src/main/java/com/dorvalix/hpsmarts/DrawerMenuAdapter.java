/*
 * Supplies an expandable drawer from a list of NavigationItems: each item is a group and its
 * sub-items are the children. Negative group positions return null, zero children or ID -1 instead
 * of indexing the list. shouldStopItemExpanding lets the caller refuse expansion for such
 * positions and for items without sub-items. Each row view is inflated fresh, with its layout
 * chosen from the item's section, its sub-item count and its expanded state.
 */
package com.dorvalix.hpsmarts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.data.NavigationItem;

import java.util.ArrayList;

public class DrawerMenuAdapter extends BaseExpandableListAdapter {
    private HPActivity activity;
    private ArrayList<NavigationItem> items;

    public DrawerMenuAdapter(HPActivity activity, ArrayList<NavigationItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A negative position yields no group and so zero children. Otherwise the item's own
        // sub-item count is used.
        return (getGroup(groupPosition) == null) ? 0 : getGroup(groupPosition).getSubItemsCount();
    }

    @Override
    public NavigationItem getGroup(int groupPosition) {
        return (groupPosition >= 0) ? items.get(groupPosition) : null;
    }

    @Override
    public NavigationItem getChild(int groupPosition, int childPosition) {
        // childPosition indexes the group's sub-item list directly, so it must be below
        // getChildrenCount for that group.
        return (getGroup(groupPosition) == null) ? null : getGroup(groupPosition).getSubItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return (groupPosition >= 0) ? items.get(groupPosition).getId() : -1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return (getChild(groupPosition, childPosition) == null) ? -1 : getChild(groupPosition, childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        NavigationItem navItem = items.get(groupPosition);
        // The favourite check runs first, so a FAVOURITE item gets the favourite layout even if it
        // has sub-items or is expanded. Items without sub-items get the clickable layout, and the
        // rest switch between the expanded and collapsed layouts on isExpanded.
        if (navItem.getAppSection().equals("FAVOURITE")) {
            convertView = inflater.inflate(R.layout.drawer_favourite_list_item, null);

            TextView textView = (TextView) convertView.findViewById(R.id.drawer_item_name);
            textView.setText(navItem.getTitle());
        } else if (navItem.getSubItemsCount() < 1) {
            convertView = inflater.inflate(R.layout.drawer_list_item_clickable, null);

            TextView textView = (TextView) convertView.findViewById(R.id.drawer_item_name);
            textView.setText(navItem.getTitle());

        } else if (isExpanded) {
            convertView = inflater.inflate(R.layout.drawer_list_item_expanded, null);

            TextView textView = (TextView) convertView.findViewById(R.id.drawer_item_name);
            textView.setText(navItem.getTitle());
        } else {
            convertView = inflater.inflate(R.layout.drawer_list_item, null);

            TextView textView = (TextView) convertView.findViewById(R.id.drawer_item_name);
            textView.setText(navItem.getTitle());
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        NavigationItem navItem = getChild(groupPosition, childPosition);
        // When no child is found, the passed convertView is returned unchanged.
        if (navItem != null) {
            convertView = inflater.inflate(R.layout.drawer_list_sub_item, null);

            TextView textView = (TextView) convertView.findViewById(R.id.drawer_item_name);
            textView.setText(navItem.getTitle());
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Returns true for negative positions and for leaf items. For example, an item with 0
     * sub-items returns true and one with 3 returns false.
     */
    public boolean shouldStopItemExpanding(int groupPosition) {
        return ((groupPosition < 0) || (items.get(groupPosition).getSubItemsCount() < 1));
    }
}
