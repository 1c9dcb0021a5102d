/*
 * Base class for training screens. It turns JSON arrays of modules into lists of Module objects
 * and marks one module as completed. It also opens a module's content: when the profile is offline
 * it checks the local database, and when online it downloads the content, stores it, then asks
 * TrainingActivity to launch the module. Subclasses must supply the three filter methods.
 */
package com.dorvalix.hpsmarts.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.TrainingActivity;
import com.dorvalix.hpsmarts.data.DataSource;
import com.dorvalix.hpsmarts.data.Module;
import com.dorvalix.hpsmarts.threads.GetTask;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TrainingFragment extends HPFragment {
    /**
     * Three distinct type codes, 1 to 3, one for each filter kind named by the abstract filter
     * methods at the end of the class.
     */
    public static final int PRODUCT_AREA_TYPE = 1;
    public static final int MODEL_RANGE_TYPE = 2;
    public static final int PRODUCT_NAME_TYPE = 3;

    /**
     * Created in onCreate and used by the download callback, so getModuleContent expects onCreate
     * to have run first.
     */
    private DataSource dataSource;
    /**
     * Kept in a field so the asynchronous download callbacks can dismiss the same dialog that
     * getModuleContent showed.
     */
    private SpinnerDialogFragment spinnerDialog;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        dataSource = new DataSource(getActivity());
    }

    /**
     * Builds modules in array order and flags every module whose ID equals completedModuleID; if
     * no ID matches, none is flagged. For example, IDs 4, 7, 9 with completedModuleID 7 give three
     * modules with only the second completed. On a JSONException the loop stops, and the returned
     * list holds only the entries parsed before the bad one.
     */
    protected CopyOnWriteArrayList<Module> extractModulesFromJSONInCopyOnWriteArray(JSONArray modules, int completedModuleID) {
        CopyOnWriteArrayList<Module> modulesList = new CopyOnWriteArrayList<Module>();
        try {
            for (int i = 0; i < modules.length(); i++) {
                JSONObject jsonModule = modules.getJSONObject(i);
                Module module = jsonToModule(jsonModule);
                if (module.getID() == completedModuleID)
                    module.setCompleted(true);
                modulesList.add(module);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return modulesList;
    }

    /**
     * Same parsing and flagging as the copy-on-write variant, including the stop at the first
     * JSONException, but it returns a plain ArrayList.
     */
    protected ArrayList<Module> extractModulesFromJSON(JSONArray modules, int completedModuleID) {
        ArrayList<Module> modulesList = new ArrayList<>();
        try {
            for (int i = 0; i < modules.length(); i++) {
                JSONObject jsonModule = modules.getJSONObject(i);
                Module module = jsonToModule(jsonModule);
                if (module.getID() == completedModuleID)
                    module.setCompleted(true);
                modulesList.add(module);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return modulesList;
    }

    /**
     * Offline, only content already in the database can be opened. Online, content is always
     * fetched again and then written to the database before launch, so the module screen reads
     * stored content either way.
     */
    public void getModuleContent(Module module) {
        if (profile.isOffline()) {
            // A new DataSource is opened and closed around the single lookup, so no connection
            // stays open while a dialog is showing.
            dataSource = new DataSource(getActivity());
            dataSource.open();
            boolean inDB = dataSource.moduleContentIsInDatabase(module.getID());
            dataSource.close();

            // With no stored content and no network, the module cannot open, so the user is told
            // that online content is needed.
            if (inDB)
                ((TrainingActivity) getActivity()).launchModuleFragment(module.getID());
            else {
                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.error));
                args.putString("message", getResources().getString(R.string.need_online_content));
                AlertDialogFragment frag = new AlertDialogFragment();
                frag.setArguments(args);
                frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
            }
        } else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            spinnerDialog = new SpinnerDialogFragment();
            spinnerDialog.setTitle("Downloading Content");
            spinnerDialog.show(fm, "hp_fragment");
            GetTask getModuleContentTask = new GetTask(getContext(), null);
            getModuleContentTask.setDownloadListener(new GetTask.GetTaskDownloadListener() {
                @Override
                public void dataDownloadedSuccessfully(String data) {
                    // The callback can arrive after the fragment has detached. In that case there
                    // is no activity to show dialogs on, so nothing is stored and the spinner is
                    // left alone.
                    if (getActivity() == null)
                        return;
                    if (data != null && data.length() > 0) {

                        dataSource.open();
                        boolean success;
                        // Inserts the content when none is stored for this ID and overwrites it
                        // otherwise, so a re-download replaces the old content instead of adding
                        // to it.
                        if (!dataSource.moduleContentIsInDatabase(module.getID()))
                            success = dataSource.createModuleContentEntry(data, module.getID());
                        else
                            success = dataSource.updateModuleContentEntry(data, module.getID());
                        dataSource.close();
                        // The spinner is dismissed before either launching or alerting, so it
                        // never stays up after a completed download.
                        spinnerDialog.dismiss();
                        if (success) {
                            ((TrainingActivity) getActivity()).launchModuleFragment(module.getID());
                        } else {
                            Bundle args = new Bundle();
                            args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_module_content));
                            args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));
                            AlertDialogFragment frag = new AlertDialogFragment();
                            frag.setArguments(args);
                            frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
                        }

                    } else {
                        // A null or empty body is treated as a failure and shows the same error as
                        // a failed database write.
                        spinnerDialog.dismiss();
                        Bundle args = new Bundle();
                        args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_module_content));
                        args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));
                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);
                        frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
                    }
                }

                @Override
                public void dataDownloadFailed() {
                    if (getActivity() == null)
                        return;
                    spinnerDialog.dismiss();
                    Bundle args = new Bundle();
                    args.putString("title", getActivity().getResources().getString(R.string.error_retrieving_module_content));
                    args.putString("message", getActivity().getResources().getString(R.string.error_downloading_module_content));
                    AlertDialogFragment frag = new AlertDialogFragment();
                    frag.setArguments(args);
                    frag.show(getActivity().getSupportFragmentManager(), "hp_fragment");
                }
            });
            // The URL is derived from the module ID and sent with the profile's auth; the result
            // arrives only through the listener set above.
            getModuleContentTask.makeRequest(Config.getModuleContentURL(module.getID()), profile.getAuth());
        }
    }

    /**
     * Implemented by subclasses; this class performs no filtering itself.
     */
    public abstract void filterModelRange(ArrayList<Integer> ranges, boolean[] selection);

    public abstract void filterProductName(ArrayList<Integer> names, boolean[] selection);

    public abstract void filterProductArea(ArrayList<Integer> areas, boolean[] selection);
}
