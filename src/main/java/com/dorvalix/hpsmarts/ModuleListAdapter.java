/*
 * Lists training modules and narrows them by product area, model range and product name. The
 * constructor keeps the caller's list as the live list and copies it into a snapshot. Each filter
 * setter rebuilds the live list from that snapshot and drops modules that fail any active filter.
 * Each row shows completion or points, a new badge, text and an image, and its button asks the
 * owning fragment for that module's content. Only a TrainingHomeSearchFragment owner is told when
 * no modules remain.
 */
package com.dorvalix.hpsmarts;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.data.Module;
import com.dorvalix.hpsmarts.fragments.TrainingFragment;
import com.dorvalix.hpsmarts.fragments.TrainingHomeSearchFragment;

import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * This is the caller's own list object; doFilter and clearFilter clear and refill it in place.
     */
    private ArrayList<Module> moduleList = null;
    /**
     * Full copy made at construction that filters restore from, so later additions to the caller's
     * list are not included.
     */
    private CopyOnWriteArrayList<Module> arraylist;

    private ArrayList<Integer> productAreaIDs;
    private ArrayList<Integer> modelRangeIDs;
    private ArrayList<Integer> productNameIDs;

    private TrainingFragment fragment;

    /**
     * When false, points are never shown and the module's button text is used instead.
     */
    private boolean canUsePoints;

    public ModuleListAdapter(TrainingFragment fragment, ArrayList<Module> moduleList, boolean canUsePoints) {
        this.fragment = fragment;
        this.moduleList = moduleList;
        this.canUsePoints = canUsePoints;
        inflater = LayoutInflater.from(fragment.getActivity());
        this.arraylist = new CopyOnWriteArrayList<Module>();
        this.arraylist.addAll(moduleList);
        this.productAreaIDs = new ArrayList<Integer>();
        this.modelRangeIDs = new ArrayList<Integer>();
        this.productNameIDs = new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        return moduleList.size();
    }

    @Override
    public Module getItem(int position) {
        return moduleList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final Module module = moduleList.get(position);

        view = inflater.inflate(R.layout.module_list_item, null);
        // Locate the TextViews in module_list_item.xml
        TextView moduleDetailsTextView = (TextView) view.findViewById(R.id.module_details);
        TextView moduleTitleTextView = (TextView) view.findViewById(R.id.module_title);
        ImageView moduleImageView = (ImageView) view.findViewById(R.id.module_image);
        TextView moduleReleaseDateTextView = (TextView) view.findViewById(R.id.module_date);
        TextView points = (TextView)view.findViewById(R.id.points_text);

        // Check completion status and set button text
        if (module.isCompleted() || ((HPActivity)fragment.getActivity()).getPrefs().getBoolean("MODULE" + module.getID(),false)) {
            points.setText(fragment.getResources().getString(R.string.completed));
            points.setBackgroundResource(R.drawable.custom_long_red_button);

        } else {
            // For example, 50 points with canUsePoints shows "50 " followed by the points string.
            // Zero points, or points disabled, shows the button text upper-cased.
            if (module.getPoints() != 0 && canUsePoints) {
                points.setText(module.getPoints() + " " + fragment.getResources().getString(R.string.points));
            } else {
                points.setText(module.getButtonText().toUpperCase());
            }
        }

        // Show new module label
        if (module.canShowNewImage()) {
            view.findViewById(R.id.new_text_view).setVisibility(View.VISIBLE);

            // The badge keeps the layout's default text unless a non-empty label is given.
            if (module.getNewLabel() != null && module.getNewLabel().length() > 0) {
                TextView newLabel = (TextView) view.findViewById(R.id.new_text_view);
                newLabel.setText(module.getNewLabel());
            }
        }

        // Set the results into TextViews
        if (module.getStrapline() != null) {
            moduleDetailsTextView.setText(module.getStrapline());
        }
        if (module.getDateStr() != null) {
            moduleReleaseDateTextView.setText(module.getDateStr());
        }
        moduleTitleTextView.setText(module.getTitle());
        // The string "false" in place of a URL means there is no image, so the bundled no_image
        // drawable is shown.
        if (!module.getModuleImageURL().equals("false")) {
            Glide.with(fragment.getActivity())
                    .load(module.getModuleImageURL())
                    .into(moduleImageView);
        } else {
            moduleImageView.setImageDrawable(fragment.getResources().getDrawable(R.drawable.no_image));
        }

        // Listen for points button click
        points.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.getModuleContent(module);
            }
        });

        return view;
    }

    public void filterProductArea(ArrayList<Integer> filterProductAreaList) {
        productAreaIDs = filterProductAreaList;
        doFilter();
    }

    public void filterModelRange(ArrayList<Integer> filterModelRangeList) {
        modelRangeIDs = filterModelRangeList;
        doFilter();
    }

    public void filterProductNames(ArrayList<Integer> filterProductNameList) {
        productNameIDs = filterProductNameList;
        doFilter();
    }

    /**
     * Active filters combine with AND, and an empty ID list disables its filter. For example, with
     * areas [2] and ranges [7, 9], a module stays only if both matchesCategoryFilter and
     * matchesRangeFilter return true.
     */
    private void doFilter() {
        moduleList.clear();
        moduleList.addAll(arraylist);

        boolean productAreaFilter = productAreaIDs.size() > 0;
        boolean modelRangeFilter = modelRangeIDs.size() > 0;
        boolean productNameFilter = productNameIDs.size() > 0;
        if (productAreaFilter || modelRangeFilter || productNameFilter) {
            ListIterator<Module> ls = moduleList.listIterator();
            while(ls.hasNext()) {
                Module item = ls.next();
                if ((productAreaFilter && !item.matchesCategoryFilter(productAreaIDs))
                        || (modelRangeFilter && !item.matchesRangeFilter(modelRangeIDs))
                        || (productNameFilter && !item.matchesProductFilter(productNameIDs))) {

                    ls.remove();
                }
            }
        }
        notifyDataSetChanged();

        // Other TrainingFragment types get no no-results feedback.
        if (moduleList.size() < 1) {
            if (fragment instanceof TrainingHomeSearchFragment) {
                ((TrainingHomeSearchFragment)fragment).showNoResultsText();
            }
        } else {
            if (fragment instanceof TrainingHomeSearchFragment) {
                ((TrainingHomeSearchFragment)fragment).hideNoResultsText();
            }
        }
    }

    /**
     * Returns the live filter list, so changes made through it affect the next doFilter.
     */
    public ArrayList<Integer> getModelRangeIDs() {
        return modelRangeIDs;
    }
    /**
     * Replaces the model range filter without re-filtering; the change takes effect on the next
     * filter call.
     */
    public void setModelRangeIDs(ArrayList<Integer> modelRangeIDs) {
        this.modelRangeIDs = modelRangeIDs;
    }

    /**
     * Restores the full snapshot and empties the three filter lists in place. Because the setters
     * keep lists by reference, this also empties the lists callers passed in.
     */
    public void clearFilter() {
        moduleList.clear();
        moduleList.addAll(arraylist);

        productAreaIDs.clear();
        modelRangeIDs.clear();
        productNameIDs.clear();
        notifyDataSetChanged();
    }
}
