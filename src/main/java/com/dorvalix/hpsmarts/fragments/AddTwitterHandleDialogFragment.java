/*
 * Asks the user, in a dialog they cannot cancel, whether to add Twitter details to their profile.
 * Yes opens the account screen at the Twitter entry through the hosting HPActivity. No closes this
 * dialog and shows a second alert with the other prompt. The prompts come from newInstance and are
 * kept across recreation through the saved state.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;

/**
 * Dialog for asking user to add their Twitter details to Smarts profile
 */
public class AddTwitterHandleDialogFragment extends DialogFragment {
    private String firstDialogPrompt;
    private String secondDialogPrompt;
    private HPActivity activity;

    /**
     * Factory for a new dialog. The activity given here is replaced in onCreateDialog by the one
     * the fragment is attached to.
     */
    public static AddTwitterHandleDialogFragment newInstance(String firstDialogPrompt, String secondDialogPrompt, HPActivity activity) {
        AddTwitterHandleDialogFragment f = new AddTwitterHandleDialogFragment();
        f.setFirstDialogPrompt(firstDialogPrompt);
        f.setSecondDialogPrompt(secondDialogPrompt);
        f.setActivity(activity);

        return f;
    }

    public void setFirstDialogPrompt(String firstDialogPrompt) {
        this.firstDialogPrompt = firstDialogPrompt;
    }

    public void setSecondDialogPrompt(String secondDialogPrompt) {
        this.secondDialogPrompt = secondDialogPrompt;
    }

    public void setActivity(HPActivity activity) {
        this.activity = activity;
    }

    // the system rebuilds the dialog with the empty constructor: the prompts are kept here
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("firstDialogPrompt", firstDialogPrompt);
        outState.putString("secondDialogPrompt", secondDialogPrompt);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state is non-null only when the system recreates the dialog, and then it holds the
        // prompts written by onSaveInstanceState.
        if (savedInstanceState != null) {
            firstDialogPrompt = savedInstanceState.getString("firstDialogPrompt");
            secondDialogPrompt = savedInstanceState.getString("secondDialogPrompt");
        }
        // Taking the activity from getActivity rather than from the setter also covers a recreated
        // dialog, where no setter ran.
        activity = (HPActivity) getActivity();
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getActivity().getString(R.string.update_your_profile));
        builder.setMessage(firstDialogPrompt);

        // First dialog: Take User To Update Their Profile
        builder.setPositiveButton(Config.capitalizeFirstLetter(activity.getResources().getString(R.string.yes)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The activity switches screens first; the dialog is dismissed after that.
                        activity.launchAccountActivityToTwitter();
                        AddTwitterHandleDialogFragment.this.dismiss();
                    }
                }
        );

        // First dialog: do NOT take User To Update Their Profile, and show the second prompt instead
        builder.setNegativeButton(Config.capitalizeFirstLetter(activity.getResources().getString(R.string.no)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This dialog is dismissed first; a follow-up alert then shows the second
                        // prompt under the same title.
                        AddTwitterHandleDialogFragment.this.dismiss();
                        Bundle args = new Bundle();
                        args.putString("title", getResources().getString(R.string.update_your_profile));
                        args.putString("message", secondDialogPrompt);
                        AlertDialogFragment frag = new AlertDialogFragment();
                        frag.setArguments(args);
                        // The follow-up alert is shown through the activity's fragment manager
                        // with an empty tag.
                        frag.show(activity.getSupportFragmentManager(), "");
                    }
                }
        );

        // Not cancelable: back or a tap outside does not close it, so the user has to answer Yes
        // or No.
        setCancelable(false);
        return builder.create();
    }
}
