/*
 * Shows a full-screen, non-cancelable dialog that collects a one-to-five star rating and free-text
 * comments for a module, then hands them to the host activity. newInstance fills the display
 * strings and module details through the setters. onSaveInstanceState and onCreateDialog carry
 * those values across re-creation. onCreateDialog builds the views and routes every click to
 * onClick. Star taps go through toggleStarSelection, which keeps the rating field and the star
 * images in step; submit and close both dismiss, then let the host choose between a module survey
 * and superBackPressed.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.TrainingActivity;

public class FeedbackDialogFragment
    extends DialogFragment
    implements View.OnClickListener {

    private Dialog dialog;

    private ImageView close;

    private ImageView oneStar;
    private ImageView twoStar;
    private ImageView threeStar;
    private ImageView fourStar;
    private ImageView fiveStar;

    private EditText commentsEditText;

    private Button submitButton;

    private String title;
    private String buttonText;
    private String smallPrint;

    private Integer moduleID;
    private boolean moduleCompleted;

    /**
     * The array follows the rating scale: index 0 is the one-star view, so index plus one is the
     * rating that star stands for.
     */
    private ImageView[] stars;

    /**
     * Zero means no star is chosen, and submit refuses to send while it stays zero.
     */
    private Integer rating = 0;

    private boolean complete = false;

    /**
     * Use this instead of the constructor: the values it sets are the ones onSaveInstanceState
     * persists and onCreateDialog restores.
     */
    public static FeedbackDialogFragment newInstance(String title, String buttonText, String smallPrint, Integer moduleID, boolean completed) {

        FeedbackDialogFragment fragment = new FeedbackDialogFragment();

        fragment.setTitle(title);
        fragment.setButtonText(buttonText);
        fragment.setSmallPrint(smallPrint);
        fragment.setModuleID(moduleID);
        fragment.setModuleCompleted(completed);

        return fragment;

    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setSmallPrint(String smallPrint) {
        this.smallPrint = smallPrint;
    }

    public void setModuleID(Integer moduleID) {
        this.moduleID = moduleID;
    }

    public void setModuleCompleted(boolean completed) {
        this.moduleCompleted = completed;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // the system rebuilds the dialog with an empty constructor: keep what newInstance gave it
        outState.putString("title", title);
        outState.putString("buttonText", buttonText);
        outState.putString("smallPrint", smallPrint);
        outState.putInt("moduleID", moduleID);
        outState.putBoolean("moduleCompleted", moduleCompleted);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState) {

        // On re-creation the setters are refilled from the bundle, replacing the empty fields the
        // rebuilt fragment starts with.
        if(savedState != null) {
            setTitle(savedState.getString("title"));
            setButtonText(savedState.getString("buttonText"));
            setSmallPrint(savedState.getString("smallPrint"));
            setModuleID(savedState.getInt("moduleID"));
            setModuleCompleted(savedState.getBoolean("moduleCompleted"));
        }

        // This runs each time the dialog is built, including re-creation after a configuration
        // change, so the prompt can be reported more than once while the dialog is showing.
        if(getActivity() instanceof HPActivity) {
            ((HPActivity)getActivity()).sendFeedbackPrompt(moduleID);
        }

        dialog = new Dialog(getActivity());

        // requestFeature has to come before setContentView, because the window rejects feature
        // requests once content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_feedback);
        // With cancel disabled, back presses and outside taps don't close the dialog; only the
        // close icon and an accepted submit dismiss it.
        dialog.setCancelable(false);

        // Grab all the layout fields from the xml file.
        TextView titleTextView = (TextView) dialog.findViewById(R.id.title);
        TextView smallPrintTextView = (TextView) dialog.findViewById(R.id.small_print_text_view);

        close = (ImageView) dialog.findViewById(R.id.close);

        oneStar = (ImageView) dialog.findViewById(R.id.one_star);
        twoStar = (ImageView) dialog.findViewById(R.id.two_star);
        threeStar = (ImageView) dialog.findViewById(R.id.three_star);
        fourStar = (ImageView) dialog.findViewById(R.id.four_star);
        fiveStar = (ImageView) dialog.findViewById(R.id.five_star);
        stars = new ImageView[] { oneStar, twoStar, threeStar, fourStar, fiveStar };

        commentsEditText = (EditText) dialog.findViewById(R.id.comments_edit_text);

        submitButton = (Button) dialog.findViewById(R.id.submit);

        titleTextView.setText(title);
        smallPrintTextView.setText(smallPrint);
        submitButton.setText(buttonText);

        // Set OnClickListeners for the close button, all the stars and the submit button.
        close.setOnClickListener(this);
        oneStar.setOnClickListener(this);
        twoStar.setOnClickListener(this);
        threeStar.setOnClickListener(this);
        fourStar.setOnClickListener(this);
        fiveStar.setOnClickListener(this);

        submitButton.setOnClickListener(this);

        return dialog;

    }

    @Override
    public void onClick(View v) {

        if(v == submitButton) {

            // A submission without a rating only shows a toast and leaves the dialog open.
            if(rating != null && rating > 0) {

                // Outside an HPActivity the tap does nothing: no response is sent and the dialog
                // stays up.
                if (getActivity() instanceof HPActivity) {

                    String comments = commentsEditText.getText().toString();

                    ((HPActivity) getActivity()).sendFeedbackResponse(moduleID, moduleCompleted, rating, comments);
                    dialog.dismiss();

                    // The host leaves through superBackPressed only when checkForModuleSurvey
                    // returns false; a true result leaves navigation to the host.
                    if(!((HPActivity)getActivity()).checkForModuleSurvey(moduleID)) {
                        ((HPActivity)getActivity()).superBackPressed();
                    }

                }

            } else {
                Toast.makeText(getActivity(), "Please select a rating before submitting your response", Toast.LENGTH_SHORT).show();
            }

        } else if(v == oneStar) {
            // Positions are zero-based indices into stars, one less than the rating each one sets.
            toggleStarSelection(0);
        } else if(v == twoStar) {
            toggleStarSelection(1);
        } else if(v == threeStar) {
            toggleStarSelection(2);
        } else if(v == fourStar) {
            toggleStarSelection(3);
        } else if(v == fiveStar) {
            toggleStarSelection(4);
        } else if(v == close) {
            Log.d("what!?","huh!?");
            dialog.dismiss();
            // Close sends no response, but it follows the same survey-or-back step as submit.
            if(getActivity() instanceof HPActivity) {
                if(!((HPActivity) getActivity()).checkForModuleSurvey(moduleID)) {
                    ((HPActivity) getActivity()).superBackPressed();
                }
            }
        }

    }

    /**
     * Stars below the tapped one always end up lit, stars above it always grey, and only the
     * tapped star flips. Example: with three stars lit, tapping the third (position 2) greys it
     * and sets rating to 2. With nothing lit, tapping the fifth lights all five and sets rating to
     * 5.
     */
    private void toggleStarSelection(int position) {

        for(int i = 0; i < stars.length; i++) {

            ImageView star = stars[i];

            if(i == position) {
                star.setSelected(!star.isSelected());
                star.setImageResource(
                    star.isSelected() ?
                        R.drawable.rating_blue_star :
                        R.drawable.rating_grey_star
                );
                // A lit tapped star counts itself (position + 1), while an unlit one counts only
                // the stars below it; tapping a lone lit first star therefore returns rating to 0.
                rating = star.isSelected() ? (position + 1) : position;
            } else if(i < position) {
                star.setSelected(true);
                star.setImageResource(R.drawable.rating_blue_star);
            } else {
                star.setSelected(false);
                star.setImageResource(R.drawable.rating_grey_star);
            }

        }

    }

}
