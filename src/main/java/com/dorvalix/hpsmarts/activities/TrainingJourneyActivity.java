/*
 * Hosts a training journey as a stack of fragments in one container: a journey home screen, a
 * search screen, a modules list, a single module and a quiz. The home fragment is the bottom
 * back-stack entry. Each launch method replaces the container and pushes onto the back stack.
 * Leaving a module with Back runs a chain of checks: an incomplete-module prompt, then a feedback
 * dialog, then a module survey, and any check that shows something stops the chain. Choosing a
 * navigation item from a module or quiz while online only checks for the survey. The journey ID is
 * kept on the activity and saved across recreation.
 */
package com.dorvalix.hpsmarts.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dorvalix.hpsmarts.Config;
import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.Module;
import com.dorvalix.hpsmarts.data.NavigationItem;
import com.dorvalix.hpsmarts.fragments.FeedbackDialogFragment;
import com.dorvalix.hpsmarts.fragments.TrainingHomeFragment;
import com.dorvalix.hpsmarts.fragments.TrainingJourneyHomeFragment;
import com.dorvalix.hpsmarts.fragments.TrainingJourneyHomeSearchFragment;
import com.dorvalix.hpsmarts.fragments.TrainingJourneyModulesFragment;
import com.dorvalix.hpsmarts.fragments.TrainingModuleFragment;
import com.dorvalix.hpsmarts.fragments.TrainingQuizFragment;

public class TrainingJourneyActivity extends HPActivity {

	protected String TAG = "training_journey_activity";

	public static final String PREFS_COMPLETED_JOURNEY = "journeyCompleted";
	/**
	 * Set by launchTrainingJourneyModulesFragment and read through getJourneyID, because the
	 * modules fragment receives no arguments. It is saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	private int journeyID;

	/**
	 * Name of the screen to open on top of the home screen, taken from the starting_fragment
	 * extra. Only "module_fragment" is acted on.
	 */
	private String startingFrag = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TrainingJourneyHomeFragment homeFrag = new TrainingJourneyHomeFragment();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		
		// -1 means no starting position was passed, and the home fragment then gets no arguments
		// at all.
		int startingPosition = getIntent().getIntExtra("startingPosition", -1);
		
		if (startingPosition != -1){
			Bundle bundle = new Bundle();
			bundle.putInt("startingPosition", startingPosition);
			homeFrag.setArguments(bundle);
		}
		
		// after a recreation (rotation) the fragment manager has restored the screens, and the journey comes back
		if (savedInstanceState == null) {
			transaction.add(R.id.fragment_container_training, homeFrag, "training_journey_home_fragment");
			// With home on the back stack, the first Back from a pushed screen returns here.
			// onBackPressed finishes the activity rather than popping this entry.
			transaction.addToBackStack("training_journey_home_fragment");
			transaction.commit();
		} else {
			journeyID = savedInstanceState.getInt("journeyID");
		}

		int moduleID = -1;


		if (getIntent().hasExtra("starting_fragment")){
			startingFrag = getIntent().getStringExtra("starting_fragment");
		}		
		
		if (getIntent().hasExtra("ModuleID")){
			moduleID = getIntent().getIntExtra("ModuleID", -1);
		}
		
		// This runs only on first creation, and only when the starting_fragment extra names the
		// module screen and a ModuleID was given. The module fragment is pushed above home, so
		// Back from it lands on the journey home. Calling equals on the literal tolerates a null
		// startingFrag.
		if (savedInstanceState == null && "module_fragment".equals(startingFrag) && moduleID != -1){

			TrainingModuleFragment frag = new TrainingModuleFragment();
			final Bundle bundle = new Bundle();
			bundle.putInt("ModuleID", moduleID);
			frag.setArguments(bundle);

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Replace whatever is in the fragment_container view with this fragment,
			// and add the transaction to the back stack
			ft.replace(R.id.fragment_container_training, frag, "module_fragment");
			ft.addToBackStack(null);

			// Commit the transaction
			ft.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("journeyID", journeyID);
	}

	public void launchModuleFragment(int moduleID){
		TrainingModuleFragment frag = new TrainingModuleFragment();
		final Bundle bundle = new Bundle();
		bundle.putInt("ModuleID", moduleID);
		frag.setArguments(bundle);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		ft.replace(R.id.fragment_container_training, frag, "module_fragment");
		ft.addToBackStack(null);

		// Commit the transaction
		ft.commit();
	}

	public void launchTrainingJourneyHomeSearchFragment(int productAreaID, int modelRangeID, int productNameID){
		TrainingJourneyHomeSearchFragment frag = new TrainingJourneyHomeSearchFragment();
		final Bundle bundle = new Bundle();
		bundle.putInt("ProductAreaID", productAreaID);
		bundle.putInt("ModelRangeID", modelRangeID);
		bundle.putInt("ProductNameID", productNameID);
		frag.setArguments(bundle);

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		ft.replace(R.id.fragment_container_training, frag, "training_journey_home_search_fragment");
		ft.addToBackStack(null);

		// Commit the transaction
		ft.commit();
	}

	/**
	 * The modules fragment gets no arguments. The journey ID is stored on the activity first so
	 * the new screen can read it through getJourneyID.
	 */
	public void launchTrainingJourneyModulesFragment(int journeyID){
		TrainingJourneyModulesFragment frag = new TrainingJourneyModulesFragment();

		this.journeyID = journeyID;

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Replace whatever is in the fragment_container view with this fragment,
		// and add the transaction to the back stack
		ft.replace(R.id.fragment_container_training, frag, "training_journey_modules_fragment");
		ft.addToBackStack(null);

		// Commit the transaction
		ft.commit();
	}

	@Override
	void onProfileRefreshedSuccessfully() {
		FragmentManager fm = getSupportFragmentManager();
		try{
			// The cast throws if the tag holds a fragment of another type. That case is swallowed
			// and nothing is refreshed.
			TrainingHomeFragment frag = (TrainingHomeFragment) fm.findFragmentByTag("training_home_fragment");
			if (frag != null) frag.refreshListView();
		} catch (ClassCastException ex){}
	}

	public int getJourneyID(){
		return journeyID;
	}
	
	@Override
	protected void selectItem(NavigationItem navItem){
		FragmentManager fm = getSupportFragmentManager();
		TrainingModuleFragment moduleFrag = (TrainingModuleFragment) fm.findFragmentByTag("module_fragment");
		TrainingQuizFragment quizFrag = (TrainingQuizFragment) fm.findFragmentByTag("quiz_fragment");

		// On a module or quiz screen, navigation goes ahead only when online and no module survey
		// was shown; offline, the selection is dropped. Any other screen uses the default
		// handling.
		if (moduleFrag != null && moduleFrag.isVisible()){

			if (Config.canDownloadData(this)){
				if (checkForModuleSurvey(moduleFrag.getModuleID())){
					// We've been thrown a survey so do nowt.
				} else {
					super.selectItem(navItem);			
				}
			}
			
		} else if (quizFrag != null && quizFrag.isVisible()){
			// on quiz page
			if (Config.canDownloadData(this)){				
				if (checkForModuleSurvey(quizFrag.getModuleID())){
					// We've been thrown a survey so do nowt.
				} else {
					super.selectItem(navItem);			
				}
			}
			
		} else {
			// on anything else
			super.selectItem(navItem);
		}

	}

	/**
	 * When the quiz is showing, the default Back pops the quiz entry first. Then this class's
	 * onBackPressed runs on the screen below, so a module underneath goes through the incomplete,
	 * feedback and survey checks. Nothing happens if the quiz is absent or hidden.
	 */
	public void onBackPressedFromQuiz(){
		FragmentManager fm = getSupportFragmentManager();
		TrainingQuizFragment quizFrag = (TrainingQuizFragment) fm.findFragmentByTag("quiz_fragment");
		if (quizFrag != null && quizFrag.isVisible()){
			super.onBackPressed();
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {

		FragmentManager fm = getSupportFragmentManager();
		TrainingJourneyHomeFragment homeFrag = (TrainingJourneyHomeFragment) fm.findFragmentByTag("training_journey_home_fragment");
		TrainingModuleFragment moduleFrag = (TrainingModuleFragment) fm.findFragmentByTag("module_fragment");
		TrainingJourneyModulesFragment modulesFrag = (TrainingJourneyModulesFragment) fm.findFragmentByTag("training_journey_modules_fragment");
		TrainingQuizFragment quizFrag = (TrainingQuizFragment) fm.findFragmentByTag("quiz_fragment");

		// The module must be loaded for the checks. A visible module screen whose getModule is
		// null falls through to the popBackStack branch below.
		if (moduleFrag != null && moduleFrag.isVisible() && moduleFrag.getModule() != null){ // on module page

			if (Config.canDownloadData(this)){

				Module module = moduleFrag.getModule();
				boolean isIncompleteModule = false;

				// Each check returns true when it has shown a dialog, and the chain stops there;
				// the shown dialog then takes over.
				isIncompleteModule = checkForIncompleteModuleDialog(module);

				if (isIncompleteModule){

				} else { // COMPLETE

					boolean isFeedbackScreen = false;

					if (checkForFeedbackDialog(module)){
						isFeedbackScreen = true;
					}

					if (isFeedbackScreen){
						// Do nowt
					} else {	

						boolean isSurvey = checkForModuleSurvey(module.getID());
	
						if (isSurvey){
	
						} else { // NO INCOMPLETE Q BOX, NO SURVEY BOX
							superBackPressed();
						}
	
					}
				}
			} else { // offline: no feedback or survey to send, the user just leaves the module
				superBackPressed();
			}

		} else if (homeFrag != null && homeFrag.isVisible()){ // on home page
			// Finishing instead of popping avoids removing the home entry and leaving the
			// container empty.
			finish();
		} else if (moduleFrag != null) {
			// A module fragment exists but is not the visible screen, or has no module loaded. One
			// entry is popped directly instead of using the default handling.
			fm.popBackStack();
		} else {
			super.onBackPressed();		
		}
	}

	public boolean checkForIncompleteModuleDialog(Module module){
		boolean isIncompleteModule = false;
		// Either the module's own completed flag or the shared moduleCompleted preference
		// suppresses the prompt. Only when both are false is the dialog shown and true returned.
		boolean didComplete = getPrefs().getBoolean("moduleCompleted", false);

		if (!module.isCompleted() && !didComplete){
			showIncompleteModuleDialog(module);
			isIncompleteModule = true;
		}
		return isIncompleteModule;
	}

	public boolean checkForFeedbackDialog(Module module){
		boolean isFeedbackScreen = false;

		// Feedback is asked for only when it is enabled for the module and not yet rated. For
		// example, an enabled but already rated module returns false and shows nothing.
		if (module.feedbackIsEnabled() && !module.isRated()){

			isFeedbackScreen = true;
			// show feedback box

			showFeedbackDialog(module);
		} 
		return isFeedbackScreen;
	}

	private void showIncompleteModuleDialog(Module module){
		// Title and message go in the arguments, which survive recreation. The activity and module
		// are set by plain setters, which do not survive it, hence the fallback in the Yes
		// handler.
		Bundle args = new Bundle();
		args.putString("title", "Attention");
		args.putString("message", module.getCompletionPrompt());
		
		IncompleteDialogFragment frag = IncompleteDialogFragment.newInstance(this, module);
		frag.setArguments(args);
		frag.show(getSupportFragmentManager(), TAG);
	}

	private void showFeedbackDialog(Module module){
		FeedbackDialogFragment dialog = FeedbackDialogFragment.newInstance(
				module.getFeedbackPrompt(), 
				module.getSubmitFeedbackText(),
				module.getInternalUseText(),
				module.getID(),
				module.isCompleted());
		dialog.show(getSupportFragmentManager(), "FeedbackDialog");
	}

	/**
	 * Confirmation shown when leaving an unfinished module. Yes resumes the leave chain from the
	 * feedback step onward; No only dismisses, so the user stays on the module.
	 */
	public static class IncompleteDialogFragment extends DialogFragment {
		private TrainingJourneyActivity mActivity;
		private Module mModule;
		private String mTitle;
		private String mMessage;

		public static IncompleteDialogFragment newInstance(TrainingJourneyActivity activity, Module module){
			IncompleteDialogFragment frag = new IncompleteDialogFragment();
			frag.setActivity(activity);
			frag.setModule(module);
			return frag;
		}

		public void setActivity(TrainingJourneyActivity activity){
			this.mActivity = activity;	
		}
		
		public void setModule(Module module){
			this.mModule = module;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			mTitle = getArguments().getString("title");
			mMessage = getArguments().getString("message");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			builder.setTitle(mTitle);
			builder.setMessage(mMessage);

			builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					if (mActivity == null){ // rebuilt by the system (rotation) without its fields
						mActivity = (TrainingJourneyActivity) getActivity();
						// Fetches the module again from the module fragment, which must still be
						// present under its tag.
						mModule = ((TrainingModuleFragment) getFragmentManager().findFragmentByTag("module_fragment")).getModule();
					}
					// Same order as onBackPressed after the incomplete step: feedback, then
					// survey, then leaving through superBackPressed.
					if (!mActivity.checkForFeedbackDialog(mModule)){
						boolean isSurvey = mActivity.checkForModuleSurvey(mModule.getID());
					
						if (isSurvey){
	
						} else { // NO INCOMPLETE Q BOX, NO SURVEY BOX
							mActivity.superBackPressed();
						}
					}
				}

			});

			builder.setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			return builder.create();
		}
	}
}
