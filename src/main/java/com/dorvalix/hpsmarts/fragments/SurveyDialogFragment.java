/*
 * Shows a full-screen survey prompt the user cannot cancel, with its HTML message cleaned and
 * rendered, and buttons to take, postpone or decline the survey. newInstance builds the prompt for
 * one survey ID and decides whether decline is offered. newInstanceComplete builds a variant that
 * shows only one button, labelled okay. Button clicks call back into the hosting HPActivity to
 * launch the survey, show the remind-later dialog, delete the stored survey or send a response,
 * and they pop the back stack when the host is a TrainingActivity.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dorvalix.hpsmarts.HtmlTagHandler;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.HPActivity;
import com.dorvalix.hpsmarts.activities.TrainingActivity;

public class SurveyDialogFragment extends DialogFragment implements View.OnClickListener {
	private String title;
	private String message;
	private Dialog dialog;
	private Integer surveyID;
	/**
	 * Shows the decline button when true. It is false by default, so the complete variant hides
	 * that button.
	 */
	private boolean canCancel = false;
	/**
	 * Complete mode hides the take-survey button and turns remind into an okay button that only
	 * closes the prompt.
	 */
	private boolean complete = false;
	private Button completeButton;
	private Button remindButton;
	private Button declineButton;
	
	public static SurveyDialogFragment newInstance(String title, String message, boolean cancelable, Integer surveyID) {
		SurveyDialogFragment dialog = new SurveyDialogFragment();
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCancelButtonEnabled(cancelable);
		dialog.setSurveyID(surveyID);
		return dialog;
	}
	
	public static SurveyDialogFragment newInstanceComplete(String title, String message) {
		SurveyDialogFragment dialog = new SurveyDialogFragment();
		dialog.complete = true;
		dialog.setTitle(title);
		dialog.setMessage(message);
		return dialog;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setMessage(String message) {
		this.message = message;
	}
	
	public void setCancelButtonEnabled(boolean canCancel) {
		this.canCancel = canCancel;
	}
	
	public void setSurveyID(Integer surveyID) {
		this.surveyID = surveyID;
	}
	
	// the system rebuilds the dialog with the empty constructor: what the setters gave is kept here
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("title", title);
		outState.putString("message", message);
		outState.putBoolean("canCancel", canCancel);
		outState.putBoolean("complete", complete);
		outState.putSerializable("surveyID", surveyID);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// On first creation the bundle is null and the values from the setters stand.
		if (savedInstanceState != null) {
			title = savedInstanceState.getString("title");
			message = savedInstanceState.getString("message");
			canCancel = savedInstanceState.getBoolean("canCancel");
			complete = savedInstanceState.getBoolean("complete");
			surveyID = (Integer) savedInstanceState.getSerializable("surveyID");
		}
		dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, because the window rejects feature
        // requests once content has been added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.setContentView(R.layout.dialog_survey);
        // With the fragment set as not cancelable, the back key and taps outside do nothing, so
        // only the buttons close the prompt.
        this.setCancelable(false);
        TextView title = (TextView)dialog.findViewById(R.id.title);
        TextView message = (TextView)dialog.findViewById(R.id.message);
        completeButton = (Button)dialog.findViewById(R.id.complete_button);
        remindButton = (Button)dialog.findViewById(R.id.remind_button);
        declineButton = (Button)dialog.findViewById(R.id.decline_button);
        title.setText(this.title);
        
        // message must be non-null here. Each list is followed by an empty paragraph, span tags
        // are removed, and a disclaimer paragraph with no nested tags, such as <p
        // class="disclaimer">Terms apply</p>, becomes <small>Terms apply</small>.
        this.message = this.message.replaceAll("</ol>", "</ol><p></p>");
        this.message = this.message.replaceAll("</ul>", "</ul><p></p>");
        this.message = this.message.replaceAll("<span>", "");
        this.message = this.message.replaceAll("<span([^<]+)>", "");
        this.message = this.message.replaceAll("</span>", "");
        this.message = this.message.replaceAll("<p class=\\\"disclaimer\\\">([^<]+)</p>", "<small>$1</small>");
        this.message = this.message.replaceAll("<p class=\"disclaimer\">([^<]+)</p>", "<small>$1</small>");
        
        // Renders with HtmlTagHandler for tags that Html does not handle itself. If that throws,
        // the plain Html.fromHtml rendering is used.
        try {
        	Spanned text = Html.fromHtml(this.message, null, new HtmlTagHandler());
        	message.setText(text);
        } catch (Exception e) {
        	Spanned text = Html.fromHtml(this.message);
        	message.setText(text);
        }
        
        // Remind is wired up in both modes, and in complete mode it is relabelled okay.
        remindButton.setOnClickListener(this);
        
        if (complete) {
        	this.completeButton.setVisibility(View.GONE);
        	remindButton.setText(R.string.okay);
        } else {
        	this.completeButton.setOnClickListener(this);
        }
        
        if (!canCancel)
        	this.declineButton.setVisibility(View.GONE);
        else
        	this.declineButton.setOnClickListener(this);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by identity against the fields set in onCreateDialog.
		if (v == this.completeButton) {
			if (getActivity() instanceof HPActivity)
				((HPActivity)getActivity()).launchSurveyActivity(surveyID);
			this.dialog.dismiss();
			if (getActivity() instanceof TrainingActivity)
				getActivity().getSupportFragmentManager().popBackStack();
		} else if (v == this.remindButton) {
			// Outside complete mode, remind shows the remind-later dialog, deletes the stored
			// survey and sends "Remind". In complete mode it only pops the back stack of a
			// TrainingActivity host.
			if (!complete) {
				((HPActivity)getActivity()).showRemindMeLaterDialog(surveyID);
				((HPActivity)this.getActivity()).deleteSurveyFromDatabase(surveyID);
				((HPActivity)this.getActivity()).sendSurveyResponse(surveyID, "Remind");
			} else if (getActivity() instanceof TrainingActivity)
					 getActivity().getSupportFragmentManager().popBackStack();
			this.dialog.dismiss();
		} else if (v == this.declineButton) {
			((HPActivity)this.getActivity()).deleteSurveyFromDatabase(surveyID);
			((HPActivity)this.getActivity()).sendSurveyResponse(surveyID, "Decline");
			this.dialog.dismiss();
			// Decline also pops the back stack, but only for a TrainingActivity host and only
			// after the dialog is dismissed.
			if (getActivity() instanceof TrainingActivity)
				getActivity().getSupportFragmentManager().popBackStack();
		}
	}
}
