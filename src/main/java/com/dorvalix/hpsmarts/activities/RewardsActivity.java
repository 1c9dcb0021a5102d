/*
 * Hosts the rewards screens in one container. onCreate puts a view pager fragment there under the
 * tag "rewards_view_pager_fragment", and every later lookup finds the pager by that tag. Back
 * presses and profile refreshes reported by the base activity go to whichever redeem page the
 * pager currently shows. The change-email screen is swapped in over the pager and kept on the back
 * stack.
 */
package com.dorvalix.hpsmarts.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.data.ReportingEvent;
import com.dorvalix.hpsmarts.fragments.RewardsChangeEmailFragment;
import com.dorvalix.hpsmarts.fragments.RewardsRedeemFragment;
import com.dorvalix.hpsmarts.fragments.RewardsViewPagerFragment;

public class RewardsActivity extends HPActivity {
	protected String TAG = "rewards_activity";

	/** Class Lifecycle methods **/
	/* (non-Javadoc)
	 * @see com.dorvalix.hpsmarts.activities.HPActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    RewardsViewPagerFragment fragment = new RewardsViewPagerFragment();    	
    	Bundle args = new Bundle();
    	args.putString("fragment", "rewards_status_fragment");
    	fragment.setArguments(args);
    	FragmentManager fragmentManager = getSupportFragmentManager();
        // This tag is the only handle onBackPressed and emailChanged have on the pager. If it is
        // changed here alone, both quietly fall back to their default paths.
        fragmentManager.beginTransaction().add(R.id.fragment_container_rewards, fragment, "rewards_view_pager_fragment").commit();
	}//End class Lifecycle methods - onCreate(Bundle savedInstanceState)
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Records a rewards-view event on every resume, so coming back from another screen counts
		// again.
		getReporter().createEvent(profile, ReportingEvent.Event.REWARDVIEW, null);
	}
	
	
	@Override
	public void onBackPressed() {
		RewardsViewPagerFragment vpFragment = ( RewardsViewPagerFragment ) getSupportFragmentManager().findFragmentByTag("rewards_view_pager_fragment");
		RewardsRedeemFragment rrFragment = null;

		if ( vpFragment != null ) {
			if ( vpFragment.getCurrentFragment() instanceof RewardsRedeemFragment) {
				rrFragment = (RewardsRedeemFragment) vpFragment.getCurrentFragment();
			}
		}
		
		// Back is held only when the pager's current page is a redeem page whose
		// allowBackPressed() returns false. A missing pager, or any other page, gets the default
		// back.
		if ( rrFragment == null ) {
			super.onBackPressed();
		}
		else if ( rrFragment.allowBackPressed() ) {
			super.onBackPressed();
		}
	}
	

    public void launchChangeEmailFragment() {

        // Create new fragment and transaction
        RewardsChangeEmailFragment newFragment = new RewardsChangeEmailFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        
        transaction.replace(R.id.fragment_container_rewards, newFragment);
        // With the replace on the back stack, a back press pops it and brings the pager back
        // instead of leaving the activity.
        transaction.addToBackStack(null);
        transaction.commit();
	}
	

	public void emailChanged() {
		RewardsViewPagerFragment frag = ( RewardsViewPagerFragment ) getSupportFragmentManager().findFragmentByTag("rewards_view_pager_fragment");
		RewardsRedeemFragment currentFragment;

		
		if ( frag != null ) {
			// Only a redeem page that is the pager's current page is refreshed; other pages are
			// left as they are.
			if ( frag.getCurrentFragment() instanceof RewardsRedeemFragment ) {
				currentFragment = ( RewardsRedeemFragment ) frag.getCurrentFragment();
				
				currentFragment.refreshView();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dorvalix.hpsmarts.activities.HPActivity#onProfileRefreshedSuccessfully()
	 */
	@Override
	public void onProfileRefreshedSuccessfully() {
		// A successful profile refresh is treated like a changed e-mail: the current redeem page,
		// if any, is redrawn.
		emailChanged();
	}

}
