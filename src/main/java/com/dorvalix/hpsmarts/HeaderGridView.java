/*
 * Lets a grid show full-row headers by wrapping the caller's adapter. Each header sits in a
 * FullWidthLayout and takes the first cell of its row; the other cells of that row are invisible
 * Placeholders as tall as the header. HeaderViewGridAdapter shifts every item position by the
 * number of headers times the number of columns. onMeasure keeps that column count in step with
 * the grid, because the shift changes whenever the column count does.
 */
package com.dorvalix.hpsmarts;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView whose header views each take a full row above the items (after AOSP's HeaderGridView).
 * Item positions passed to listeners count the header rows: numColumns positions per header.
 */
public class HeaderGridView extends GridView {

    /**
     * The wrapped header views in the order they were added; header i fills row i.
     */
    private ArrayList<FrameLayout> headers = new ArrayList<FrameLayout>();
    private HeaderViewGridAdapter headerAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A header added after setAdapter triggers a refresh so its row appears at once; headers added
     * before are picked up when setAdapter runs.
     */
    public void addHeaderView(View v) {
        FrameLayout container = new FullWidthLayout(getContext());
        container.addView(v);
        headers.add(container);
        if (headerAdapter != null) {
            headerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Each call wraps the adapter in a new HeaderViewGridAdapter, which counts one column
        // until the next measure.
        headerAdapter = new HeaderViewGridAdapter(adapter);
        super.setAdapter(headerAdapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // getNumColumns is known only after measuring, so the count is passed on here. If it
        // changed, the data refreshes and the grid lays out again.
        if (headerAdapter != null) {
            headerAdapter.setNumColumns(getNumColumns());
        }
    }

    // Measures its header at the width of the whole grid instead of one column
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is the grid's inner width. Before the grid has been measured it is 0, and
            // the spec given by the grid is kept.
            int width = HeaderGridView.this.getMeasuredWidth() - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    // Fills the other columns of a header row, as tall as its header (GridView places the next row under the last cell)
    private static class Placeholder extends View {
        private View header;

        Placeholder(Context context) {
            super(context);
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Uses the header's current measured height; a header not yet measured gives 0.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), header.getMeasuredHeight());
        }
    }

    private class HeaderViewGridAdapter extends BaseAdapter {
        private ListAdapter adapter;
        /**
         * Starts at 1 so that positions can be computed before the first measure.
         */
        private int numColumns = 1;

        HeaderViewGridAdapter(ListAdapter adapter) {
            this.adapter = adapter;
            if (adapter != null) {
                // Changes in the wrapped adapter are forwarded, so the grid refreshes for them as
                // well.
                adapter.registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        notifyDataSetChanged();
                    }

                    @Override
                    public void onInvalidated() {
                        notifyDataSetInvalidated();
                    }
                });
            }
        }

        void setNumColumns(int columns) {
            // Values of 0 or less, such as AUTO_FIT before layout, are ignored. An unchanged count
            // skips a needless refresh.
            if (columns > 0 && columns != numColumns) {
                numColumns = columns;
                notifyDataSetChanged();
            }
        }

        /**
         * The number of positions the header rows occupy. With 2 headers and 3 columns it is 6:
         * positions 0 and 3 are headers, and 1, 2, 4 and 5 are placeholders.
         */
        private int headerCells() {
            return headers.size() * numColumns;
        }

        @Override
        public int getCount() {
            return headerCells() + (adapter == null ? 0 : adapter.getCount());
        }

        @Override
        public boolean areAllItemsEnabled() {
            return headers.isEmpty() && (adapter == null || adapter.areAllItemsEnabled());
        }

        @Override
        public boolean isEnabled(int position) {
            // Header and placeholder cells are never enabled. In the example above, position 7
            // maps to item 1 of the wrapped adapter.
            return position >= headerCells() && adapter.isEnabled(position - headerCells());
        }

        @Override
        public Object getItem(int position) {
            // Header and placeholder cells have no item, and getItemId gives them -1.
            return position < headerCells() ? null : adapter.getItem(position - headerCells());
        }

        @Override
        public long getItemId(int position) {
            return position < headerCells() ? -1 : adapter.getItemId(position - headerCells());
        }

        @Override
        public boolean hasStableIds() {
            return adapter != null && adapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // One type more than the wrapped adapter has, kept for placeholders.
            return (adapter == null ? 1 : adapter.getViewTypeCount()) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 wrapped types, placeholders get type 3 and header cells the header-or-footer
            // type.
            if (position < headerCells()) {
                // placeholders take the extra (last) type, headers are never recycled
                return position % numColumns == 0 ? AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER : getViewTypeCount() - 1;
            }
            return adapter.getItemViewType(position - headerCells());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < headerCells()) {
                // Row index of the header: position 4 with 3 columns belongs to header 1.
                FrameLayout header = headers.get(position / numColumns);
                if (position % numColumns == 0) {
                    return header;
                }
                // A recycled view of the placeholder type is reused and pointed at this row's
                // header.
                Placeholder placeholder = convertView instanceof Placeholder ? (Placeholder) convertView
                        : new Placeholder(parent.getContext());
                placeholder.header = header;
                return placeholder;
            }
            return adapter.getView(position - headerCells(), convertView, parent);
        }
    }
}
