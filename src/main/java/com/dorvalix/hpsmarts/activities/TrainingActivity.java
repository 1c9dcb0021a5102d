/*
 * Runs the training section in one fragment container. The home list, module screens, search
 * screens and quizzes are swapped in by tag and kept on the back stack. A back press while a
 * module is visible waits on three checks in order: the incomplete-module prompt, the feedback
 * dialog and the module survey. It goes through only when none of them was shown. Navigation
 * choices made from a module or quiz wait on the survey alone, and a successful profile refresh
 * redraws the home list.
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
import com.dorvalix.hpsmarts.fragments.TrainingHomeSearchFragment;
import com.dorvalix.hpsmarts.fragments.TrainingModuleFragment;
import com.dorvalix.hpsmarts.fragments.TrainingQuizFragment;

/** 
 * Activity for Training Section of application
 */

public class TrainingActivity extends HPActivity {
	
	protected String TAG = "training_activity";
	
	//Preference Keys
	public static final String PREFS_COMPLETED_MODULE = "moduleCompleted";
	
	//Intents
	private String startingFrag = null;
	
	/** Class Lifecycle methods **/
	/* (non-Javadoc)
	 * @see com.dorvalix.hpsmarts.activities.HPActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    TrainingHomeFragment homeFrag = new TrainingHomeFragment();
	    
	    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	    
	    // -1 means no starting position was given; only a real value is passed on to the home
	    // fragment.
	    int startingPosition = getIntent().getIntExtra("startingPosition", -1);
	    if (startingPosition != -1) {
	    	Bundle args = new Bundle();
	    	args.putInt("startingPosition", startingPosition);
	    	homeFrag.setArguments(args);

	    }
	    
	    // after a recreation (rotation) the fragment manager has restored the screens
	    if (savedInstanceState == null) {
	    	transaction.add(R.id.fragment_container_training, homeFrag, "training_home_fragment");
	    	// The home add is itself on the back stack, so a default back on the home screen would
	    	// pop it and leave the container empty. This is why onBackPressed finishes there
	    	// instead.
	    	transaction.addToBackStack("training_home_fragment");
	    
	    	transaction.commit();
	    }
		
		int moduleID = -1;
		
		// Get the starting fragment and module ID out of the Intent that started the activity
		if(getIntent().hasExtra("starting_fragment")) {
			startingFrag = getIntent().getStringExtra("starting_fragment");
		}
		
		if(getIntent().hasExtra("ModuleID")) {
			moduleID = getIntent().getIntExtra("ModuleID", -1);
		}			

		// Opening straight into a module needs both the "module_fragment" starting name and a
		// ModuleID. On recreation the restored back stack already holds the module, so it is not
		// added a second time.
		if(savedInstanceState == null && "module_fragment".equals(startingFrag) && moduleID != -1) {
        	TrainingModuleFragment frag = new TrainingModuleFragment();
       	
        	Bundle args = new Bundle();
        	args.putInt("ModuleID", moduleID);
        	frag.setArguments(args);
        	
        	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The tag "module_fragment" is how onBackPressed, selectItem and the incomplete dialog
			// find the module screen later.
			ft.replace(R.id.fragment_container_training, frag, "module_fragment");
			ft.addToBackStack(null);
			

			ft.commit();
		}			
	    
	}//End class Lifecycle methods - onCreate(Bundle savedInstanceState)
	
	public void launchModuleFragment(int moduleID) {
		
 	    // Same transaction as the starting-module path in onCreate, so a back press pops back to
 	    // the screen it replaced.
 	    TrainingModuleFragment frag = new TrainingModuleFragment();
    	
    	Bundle args = new Bundle();
    	args.putInt("ModuleID", moduleID);
    	frag.setArguments(args);
    	
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container_training, frag, "module_fragment");
		ft.addToBackStack(null);
		

		ft.commit();
	}
	
	/**
	 * The three IDs are handed to the search fragment as arguments. It goes on the back stack so
	 * back returns to the screen it replaced.
	 */
	public void launchTrainingHomeSearchFragment(int productAreaID, int modelRangeID, int productNameID) {
		
 	    TrainingHomeSearchFragment frag = new TrainingHomeSearchFragment();
    	
    	Bundle args = new Bundle();
    	args.putInt("ProductAreaID", productAreaID);
    	args.putInt("ModelRangeID", modelRangeID);
    	args.putInt("ProductNameID", productNameID);
    	
    	frag.setArguments(args);
    	
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container_training, frag, "training_home_search_fragment");
		ft.addToBackStack(null);
		

		ft.commit();
	}
	
	/**
	 * Creates Dialog to indicate to user they have not completed the module
	 * basically a prompt that says are you sure you want to exit until you 
	 * complete the module?
	 * Note: incomplete is different from rated
	 */
	public boolean checkForIncompleteModuleDialog( Module module) {
		boolean createdDialog = false;

		// Shown only while the module is not completed and the stored flag is false or absent. A
		// true return tells the caller a dialog is up and the back action must wait.
		if ( module.isCompleted() == false && getPrefs().getBoolean(PREFS_COMPLETED_MODULE, false) == false) {
			createdDialog = true;

			showIncompleteModuleDialog(module);
		}
		
		return createdDialog;
	}
	
	public boolean checkForFeedbackDialog( Module module) {
		boolean createdDialog = false;
		
		// Feedback is asked for only when it is enabled for the module and the module is not yet
		// rated.
		if ( module.feedbackIsEnabled() &&
			 module.isRated() == false ) {
			
			createdDialog = true;
			showFeedbackDialog(module);
		}
		
		return createdDialog;
	}
	
	/**
	 * newInstance sets the fields only on that instance. A copy recreated by the system has them
	 * empty, which the Yes handler recovers from.
	 */
	public static class IncompleteDialogFragment extends DialogFragment {

		private TrainingActivity mActivity;
		private Module mModule;
	
		public static IncompleteDialogFragment newInstance(TrainingActivity activity, Module module ) {

	        IncompleteDialogFragment frag = new IncompleteDialogFragment();
	        frag.setActivity(activity);		
	        frag.setModule(module);
	        return frag;
	    }
		
		public void setActivity(TrainingActivity activity) {
			mActivity = activity;
		}
		
		public void setModule(Module module) {
			mModule = module;
		}
		
	    private String mTitle;
	    private String mMessage;

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        mTitle = getArguments().getString("title");
	        mMessage = getArguments().getString("message");

	        // Use the Builder class for convenient dialog construction
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setTitle(mTitle);
	        builder.setMessage(mMessage);
	        builder.setPositiveButton(getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	            	
	                dialog.dismiss();
	                
	                if ( mActivity == null ) {
	                	// rebuilt by the system (rotation) without its fields: the activity and its module screen
	                	mActivity = (TrainingActivity) getActivity();
	                	// This recovery depends on the module screen still being registered under
	                	// "module_fragment".
	                	mModule = ((TrainingModuleFragment) getFragmentManager().findFragmentByTag("module_fragment")).getModule();
	                }
	                // Yes moves on to the remaining checks: the feedback dialog, then the module
	                // survey. The && stops at the first one that is shown, and superBackPressed is
	                // called only when neither appears.
	                if ( mActivity.checkForFeedbackDialog(mModule) == false &&
	                	 mActivity.checkForModuleSurvey(mModule.getID()) == false ) {
	                	mActivity.superBackPressed();
	                }	   
	                
	            }
	        });
	        builder.setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {

	                // No just closes the prompt and leaves the user on the module.
	                dialog.dismiss();

	            }
	        });

	        // Create the AlertDialog object and return it
	        return builder.create();
	    }
	}
	
	
	private void showIncompleteModuleDialog(Module module) {
		Bundle args = new Bundle();
        args.putString("title", "Attention");
        args.putString("message", module.getCompletionPrompt());

        IncompleteDialogFragment frag = IncompleteDialogFragment.newInstance(this, module);
        frag.setArguments(args);
        // The title is fixed, and the message is the module's own completion prompt.
        frag.show(getSupportFragmentManager(), TAG);
	}
	
	private void showFeedbackDialog(Module module) {

		// Builds the feedback dialog from the module's prompt texts, its ID and whether it is
		// completed.
		FeedbackDialogFragment dialog = FeedbackDialogFragment.newInstance(module.getFeedbackPrompt(), 
																		   module.getSubmitFeedbackText(), 
																		   module.getInternalUseText(), 
																		   module.getID(), 
																		   module.isCompleted());

		dialog.show(getSupportFragmentManager(), "FeedbackDialog");		
	}	
	
	/* (non-Javadoc)
	 * @see com.dorvalix.hpsmarts.activities.HPActivity#onProfileRefreshedSuccessfully()
	 */
	@Override
	void onProfileRefreshedSuccessfully() {
		FragmentManager fm = getSupportFragmentManager();

		try {
			// The cast sits inside the try because this tag could hold another fragment type. In
			// that case the refresh is skipped.
			TrainingHomeFragment frag = (TrainingHomeFragment) fm.findFragmentByTag("training_home_fragment");
			
			if ( frag != null ) 
				frag.refreshListView();
		} catch (ClassCastException e) {
			// No-op
		}
	}	
	
	@Override
	public void onBackPressed() {

		FragmentManager fm = getSupportFragmentManager();
		TrainingHomeFragment homeFrag = (TrainingHomeFragment) fm.findFragmentByTag("training_home_fragment");
		TrainingModuleFragment moduleFrag = (TrainingModuleFragment) fm.findFragmentByTag("module_fragment");
		TrainingQuizFragment quizFrag = (TrainingQuizFragment) fm.findFragmentByTag("quiz_fragment");
		

		
		// A module screen counts here only when it is visible and holds a module. Otherwise the
		// press falls through to the home, pop and default branches.
		if( moduleFrag != null && 
			moduleFrag.isVisible() && 
			moduleFrag.getModule() != null ) { 
			

			
            if(Config.canDownloadData(this))
            {
                Module module = moduleFrag.getModule();
                // The && stops at the first dialog shown, so at most one of the incomplete prompt,
                // feedback and survey appears per press. The module is left only when all three
                // return false. Example: an incomplete, unrated module shows only the incomplete
                // prompt, and that prompt's Yes button then runs the feedback check.
                if((checkForIncompleteModuleDialog(module) == false) && 
                  (checkForFeedbackDialog(module) == false) &&
                  (checkForModuleSurvey(module.getID()) == false)) {
                	superBackPressed();
                }
            }
            else {
            	// offline: no feedback or survey to send, the user just leaves the module
            	superBackPressed();
            }
		} else {
			// Let the back key go to the base activity
			if ( homeFrag != null && 
				 homeFrag.isVisible() ) {
				// finish() is used rather than the default back, which would pop the home screen's
				// own back-stack entry into an empty container.
				finish();
			} else 
				if ( moduleFrag != null ) {
				
					// When a module screen exists but is not the visible one, a single back-stack
					// entry is popped directly.
					fm.popBackStack();
				}
			else {
				super.onBackPressed();
			}
		}
	}
	
	// Pops the visible quiz fragment, then runs the normal back handling.
	public void onBackPressedFromQuiz() {
		
		// Only a visible quiz triggers this. The default back first removes the top entry, then
		// onBackPressed runs the module checks against whatever is shown next.
		TrainingQuizFragment quizFrag = (TrainingQuizFragment)getSupportFragmentManager().findFragmentByTag("quiz_fragment");
		if ( quizFrag != null ) {
			if ( quizFrag.isVisible()) {
				super.onBackPressed();
				onBackPressed();
			}
		}
	}
	
	@Override
	protected void selectItem(NavigationItem item) {
		FragmentManager fm = getSupportFragmentManager();
		TrainingModuleFragment moduleFrag = (TrainingModuleFragment) fm.findFragmentByTag("module_fragment");
		TrainingQuizFragment quizFrag = (TrainingQuizFragment) fm.findFragmentByTag("quiz_fragment");
		
		if ( moduleFrag != null && 
			 moduleFrag.isVisible() ){
			
            // Online, the choice goes through only when no module survey was started. Offline it
            // is dropped and the user stays on the module.
            if(Config.canDownloadData(this) && checkForModuleSurvey(moduleFrag.getModuleID()) == false)
                {
            	super.selectItem(item);
            	}
		}
		else 
			if ( quizFrag != null &&
				 quizFrag.isVisible() ) {

                    // Same rule for a visible quiz, checked against the quiz's module ID.
                    if(Config.canDownloadData(this) && checkForModuleSurvey(quizFrag.getModuleID()) == false)
                        {
                    	super.selectItem(item);
                    	}
		}
		else {
			// On any other screen, the choice is passed straight on.
			super.selectItem(item);
		}
	}		

	
}
