/*
 * Builds a multi-choice filter dialog over a list of labels and, when the user presses OK, passes
 * the ticked choices back to whichever of four screens opened it. Each newInstance overload stores
 * the initial ticks in the arguments, the labels (and, for id-keyed maps, their ids) through
 * setItems, and the calling fragment both as a field and as the target fragment. In id mode OK
 * reports the ids of ticked rows; in name mode it reports their labels. The first row acts as
 * 'select all' and toggles the rest.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.widget.ListView;

import com.dorvalix.hpsmarts.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * CheckBoxAlertDialogFragment:
 * used in various places to generate a dialog that allows the user to filter
 * content from the Downloads, News or Training sections of Smarts.
 */
public class CheckBoxAlertDialogFragment extends DialogFragment {

    /**
     * Only the field set by the chosen newInstance overload is non-null; the OK handler picks the
     * screen to call from these.
     */
    private DownloadsFragment downloadsFragment;
    private NewsSearchArticlesFragment newsFragment;
    private TrainingFragment trainingFragment;
    private TrainingJourneyFragment trainingJourneyFragment;
    /**
     * True when rows map to integer ids through ids[]; false when the labels themselves are
     * reported.
     */
    private boolean useInts = true;
    private String[] items;
    /**
     * Parallel to items in id mode: ids[i] is the id of the label at row i, with -1 at row 0. It
     * is left null in name mode.
     */
    private int[] ids;
    /**
     * One of the training screens' filter constants, choosing which of their filter methods OK
     * calls; -1 means none was given and no training filter is called.
     */
    private int filterType = -1;

    /**
     * Empty constructor, which the system uses when it recreates the dialog.
     */
    public CheckBoxAlertDialogFragment() {

    }

    public static CheckBoxAlertDialogFragment newInstance(DownloadsFragment downloadsFragment, HashMap<Integer, String> items, boolean[] checked) {
        CheckBoxAlertDialogFragment f = new CheckBoxAlertDialogFragment();
        Bundle args = new Bundle();
        args.putBooleanArray("checkedItems", checked);
        f.setArguments(args);
        f.setItems(items);
        f.setDownloadsFragment(downloadsFragment);
        f.setUseInts(true);

        return f;
    }

    public static CheckBoxAlertDialogFragment newInstance(DownloadsFragment downloadsFragment, ArrayList<String> items, boolean[] checked) {
        CheckBoxAlertDialogFragment f = new CheckBoxAlertDialogFragment();
        Bundle args = new Bundle();
        args.putBooleanArray("checkedItems", checked);
        f.setArguments(args);
        f.setItems(items);
        f.setDownloadsFragment(downloadsFragment);
        f.setUseInts(false);

        return f;
    }

    public static CheckBoxAlertDialogFragment newInstance(NewsSearchArticlesFragment newsFragment, HashMap<Integer, String> items, boolean[] checked) {
        CheckBoxAlertDialogFragment f = new CheckBoxAlertDialogFragment();
        Bundle args = new Bundle();
        args.putBooleanArray("checkedItems", checked);
        f.setArguments(args);
        f.setItems(items);
        f.setNewsFragment(newsFragment);
        f.setUseInts(true);

        return f;
    }

    public static CheckBoxAlertDialogFragment newInstance(NewsSearchArticlesFragment newsFragment, ArrayList<String> items, boolean[] checked) {
        CheckBoxAlertDialogFragment f = new CheckBoxAlertDialogFragment();
        Bundle args = new Bundle();
        args.putBooleanArray("checkedItems", checked);
        f.setArguments(args);
        f.setItems(items);
        f.setNewsFragment(newsFragment);
        f.setUseInts(false);

        return f;
    }

    /**
     * Both training overloads take filterType, which picks product area, model range or product
     * name on OK.
     */
    public static CheckBoxAlertDialogFragment newInstance(TrainingFragment trainingFragment, HashMap<Integer, String> items, boolean[] checked, int filterType) {
        CheckBoxAlertDialogFragment f = new CheckBoxAlertDialogFragment();
        Bundle args = new Bundle();
        args.putBooleanArray("checkedItems", checked);
        f.setArguments(args);
        f.setItems(items);
        f.setTrainingFragment(trainingFragment);
        f.setFilterType(filterType);
        f.setUseInts(true);

        return f;
    }

    public static CheckBoxAlertDialogFragment newInstance(TrainingJourneyFragment trainingJourneyFragment, HashMap<Integer, String> items, boolean[] checked, int filterType) {
        CheckBoxAlertDialogFragment f = new CheckBoxAlertDialogFragment();
        Bundle args = new Bundle();
        args.putBooleanArray("checkedItems", checked);
        f.setArguments(args);
        f.setItems(items);
        f.setTrainingJourneyFragment(trainingJourneyFragment);
        f.setFilterType(filterType);
        f.setUseInts(true);

        return f;
    }

    /**
     * Puts the label under key -1 at row 0 with id -1, then every other entry after it in the
     * map's iteration order. The map must hold key -1, since the arrays are sized to the map and
     * row 0 is reserved for it. Example: {-1:'All', 4:'Ink', 9:'Laser'} gives items
     * ['All','Ink','Laser'] and ids [-1,4,9] when the map iterates 4 before 9.
     */
    public void setItems(HashMap<Integer, String> items) {
        Log.d("Setting", "Setting Items");
        this.items = new String[items.size()];
        this.ids = new int[items.size()];

        this.items[0] = items.get(-1);
        this.ids[0] = -1;
        Log.d("Setting", "Setting Item: " + items.get(-1));

        int i = 1;
        for(Integer id : items.keySet()) {
            if(id != -1) {
                this.items[i] = items.get(id);
                this.ids[i] = id;
                Log.d("Setting", "Setting Item: " + items.get(id));
                i++;
            }
        }
    }

    /**
     * The ticks for the new items of a filter whose items changed, kept for the IDs ticked among the items it had.
     * Both maps have 'select all' (-1) first, in the order the dialog shows them.
     */
    public static boolean[] keepCheckedItems(HashMap<Integer, String> before, boolean[] checkedBefore, HashMap<Integer, String> items) {
        // Ids of the old items in the old map's iteration order, so indexOf gives the row each id
        // had before.
        ArrayList<Integer> idsBefore = new ArrayList<>(before.keySet());
        boolean[] checkedItems = new boolean[items.size()];
        int i = 0;
        for (Integer id : items.keySet()) {
            // A new row is ticked only when its id was in the old map and ticked there. Example:
            // before [-1,3,5] with ticks [F,T,F], new items [-1,3,7] give [F,T,F]: 3 keeps its
            // tick and 7, being new, starts unticked.
            checkedItems[i++] = idsBefore.contains(id) && checkedBefore[idsBefore.indexOf(id)];
        }
        return checkedItems;
    }

    /**
     * Name mode: rows are the strings in list order and ids stays unset.
     */
    public void setItems(ArrayList<String> items) {
        this.items = new String[items.size()];
        for(int i = 0; i<items.size(); i++) {
            this.items[i] = items.get(i);
        }
    }

    public void setDownloadsFragment(DownloadsFragment downloadsFragment) {
        this.downloadsFragment = downloadsFragment;
        // Registering the target lets getTargetFragment hand the fragment back after the system
        // recreates the dialog.
        setTargetFragment(downloadsFragment, 0);
    }

    public void setNewsFragment(NewsSearchArticlesFragment newsFragment) {
        this.newsFragment = newsFragment;
        setTargetFragment(newsFragment, 0);
    }

    public void setTrainingFragment(TrainingFragment trainingFragment) {
        this.trainingFragment = trainingFragment;
        setTargetFragment(trainingFragment, 0);
    }

    public void setTrainingJourneyFragment(TrainingJourneyFragment trainingJourneyFragment) {
        this.trainingJourneyFragment = trainingJourneyFragment;
        setTargetFragment(trainingJourneyFragment, 0);
    }

    public void setUseInts(boolean useInts) {
        this.useInts = useInts;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the system rebuilds the dialog with the empty constructor: keep what the setters gave it
        outState.putStringArray("items", items);
        outState.putIntArray("ids", ids);
        outState.putBoolean("useInts", useInts);
        outState.putInt("filterType", filterType);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            items = savedInstanceState.getStringArray("items");
            ids = savedInstanceState.getIntArray("ids");
            useInts = savedInstanceState.getBoolean("useInts");
            filterType = savedInstanceState.getInt("filterType");
            // the fragment to filter is the target fragment, which the system gives back too
            Fragment target = getTargetFragment();
            // The target's class decides which of the four fields is refilled, and so where OK
            // sends the result.
            if (target instanceof DownloadsFragment) {
                downloadsFragment = (DownloadsFragment) target;
            } else if (target instanceof NewsSearchArticlesFragment) {
                newsFragment = (NewsSearchArticlesFragment) target;
            } else if (target instanceof TrainingFragment) {
                trainingFragment = (TrainingFragment) target;
            } else if (target instanceof TrainingJourneyFragment) {
                trainingJourneyFragment = (TrainingJourneyFragment) target;
            }
        }
        // Use the Builder class for convenient dialog construction
        final boolean[] checkedItems = getArguments().getBooleanArray("checkedItems");
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert));

        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // The first item toggles all the others
                if (which == 0) {
                    ListView list = ((AlertDialog) dialog).getListView();
                    // Starts at 1, because row 0 is set by the assignment after the loop. Example:
                    // ticking row 0 in a four-row list ticks rows 1 to 3 in both the list view and
                    // checkedItems, and unticking it clears them. Changing any other row changes
                    // only that row.
                    for (int i = 1; i < list.getCount(); i++) {
                        list.setItemChecked(i, isChecked);
                        checkedItems[i] = isChecked;
                    }
                }
                checkedItems[which] = isChecked;
            }
        })
                // Set the action buttons
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Row 0 counts like any other row, so in id mode a ticked 'select all'
                        // adds -1 to the list.
                        ArrayList<Integer> filterItemIDs = new ArrayList<>();
                        ArrayList<String> filterItemsNames = new ArrayList<>();
                        for (int i = 0; i < items.length; i++) {
                            if (checkedItems[i]) {
                                if(useInts) {
                                    filterItemIDs.add(ids[i]);
                                }
                                else {
                                    filterItemsNames.add(items[i]);
                                }
                            }
                        }

                        // The checks run in the order downloads, news, training, training journey,
                        // and only the first non-null screen is called, together with the full
                        // tick array.
                        if (useInts) {
                            if (downloadsFragment != null) {
                                downloadsFragment.filterTopics(filterItemIDs, checkedItems);
                            } else if (newsFragment != null) {
                                newsFragment.filterTopics(filterItemIDs, checkedItems);
                            } else if (trainingFragment != null && filterType != -1) {
                                switch(filterType) {
                                    case TrainingFragment.PRODUCT_AREA_TYPE:
                                        trainingFragment.filterProductArea(filterItemIDs, checkedItems);
                                        break;
                                    case TrainingFragment.MODEL_RANGE_TYPE:
                                        trainingFragment.filterModelRange(filterItemIDs, checkedItems);
                                        break;
                                    case TrainingFragment.PRODUCT_NAME_TYPE:
                                        trainingFragment.filterProductName(filterItemIDs, checkedItems);
                                        break;
                                    default:
                                        break;
                                }
                            } else if (trainingJourneyFragment != null && filterType != -1) {
                                switch(filterType) {
                                    case TrainingJourneyFragment.PRODUCT_AREA_TYPE:
                                        trainingJourneyFragment.filterProductArea(filterItemIDs, checkedItems);
                                        break;
                                    case TrainingJourneyFragment.MODEL_RANGE_TYPE:
                                        trainingJourneyFragment.filterModelRange(filterItemIDs, checkedItems);
                                        break;
                                    case TrainingJourneyFragment.PRODUCT_NAME_TYPE:
                                        trainingJourneyFragment.filterProductName(filterItemIDs, checkedItems);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        } else {
                            // In name mode only downloads, with file types, and news, with years,
                            // can receive the result.
                            if (downloadsFragment != null) {
                                downloadsFragment.filterFileTypes(filterItemsNames, checkedItems);
                            } else if (newsFragment != null) {
                                newsFragment.filterYears(filterItemsNames, checkedItems);
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog without calling back any screen.
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
