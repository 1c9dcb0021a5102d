/*
 * Hosts the rewards screens in a ViewPager and mirrors its pages as action-bar tabs. onCreateView
 * uses a two-page adapter (status, history) when rewards are off or there is no voucher
 * description, and a three-page adapter (status, history, redeem) otherwise. It adds one tab per
 * page, then moves to the page named by the fragment argument. Swiping selects the matching tab
 * through the page-change listener, and tapping a tab sets the pager item through onTabSelected,
 * which keeps the two in step. getCurrentFragment finds the shown page by the tag
 * FragmentPagerAdapter gives it.
 */
package com.dorvalix.hpsmarts.fragments;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvalix.hpsmarts.R;
import com.dorvalix.hpsmarts.activities.RewardsActivity;

public class RewardsViewPagerFragment extends HPFragment implements ActionBar.TabListener{
	private RewardsSectionsPagerAdapter mRewardsSectionsPagerAdapter;
	private NoRewardsSectionsPagerAdapter mNoRewardsSectionsPagerAdapter;
	private ViewPager mViewPager;
	private RewardsActivity activity;
	private String fragmentTag;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_view_pager, container, false);

		activity = (RewardsActivity) getActivity();

		// create the adapters for the view pager 
		mRewardsSectionsPagerAdapter = new RewardsSectionsPagerAdapter(activity, getChildFragmentManager());
		// Both adapters use the child fragment manager, so the pages live inside this fragment and
		// getCurrentFragment has to search that manager.
		mNoRewardsSectionsPagerAdapter = new NoRewardsSectionsPagerAdapter(activity, getChildFragmentManager());

		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) v.findViewById(R.id.account_pager);
		
		// If profile doesn't have any rewards show a different set of tabs
		if(!profile.rewardsAreEnabled() || profile.getVoucherDescription() == null){
			mViewPager.setAdapter(mNoRewardsSectionsPagerAdapter);
		} else{
			mViewPager.setAdapter(mRewardsSectionsPagerAdapter);
		}

		mViewPager
			.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
		            public void onPageSelected(int position) {
		                // select the corresponding action bar tab
		                actionBar.setSelectedNavigationItem(position);
		            }
		        });
		
		// the tabs of a view created before (the user comes back to it) go first
		actionBar.removeAllTabs();
		// Tabs are added in page order, so a tab's position equals its page index; onTabSelected
		// and onPageSelected rely on this.
		if(!profile.rewardsAreEnabled() || profile.getVoucherDescription() == null){

			// add tabs to tell you what page you're on
			for (int i = 0; i < mNoRewardsSectionsPagerAdapter.getCount(); i++) {
				actionBar.addTab(actionBar.newTab()
						.setText(mNoRewardsSectionsPagerAdapter.getPageTitle(i))
						.setTabListener(this));
			}

		} else{
			// add tabs to tell you what page you're on
			for (int i = 0; i < mRewardsSectionsPagerAdapter.getCount(); i++) {
				actionBar.addTab(actionBar.newTab()
						.setText(mRewardsSectionsPagerAdapter.getPageTitle(i))
						.setTabListener(this));
			}
		}

		// set current item to the tab that was selected in menu (once the tabs are added: the first one added selects page 0)
		fragmentTag = getArguments().getString("fragment");
		
		if (fragmentTag!= null){
			// Page 2 exists only in the three-page adapter; with the two-page one, ViewPager
			// clamps the request to the last page, which is history.
			if(fragmentTag.equals("rewards_redeem_fragment")){
				mViewPager.setCurrentItem(2);
			} else if (fragmentTag.equals("rewards_status_fragment")){
				mViewPager.setCurrentItem(0);
			} else if (fragmentTag.equals("rewards_history_fragment")){
				mViewPager.setCurrentItem(1);
			}
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
    	actionBar.setHomeButtonEnabled(true);

		return v;
	}

	/**
	 * Maps page 0 to status, page 1 to history and page 2 to redeem. FragmentPagerAdapter calls
	 * getItem only when no fragment with that page's tag exists yet in the manager.
	 */
	public static class RewardsSectionsPagerAdapter extends FragmentPagerAdapter {
		RewardsActivity activity;

		public RewardsSectionsPagerAdapter(RewardsActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int i) {

			Fragment fragment;

			switch (i) {
			case 0:
				fragment = new RewardsStatusFragment();

				break;

			case 1:
				fragment = new RewardsHistoryFragment();

				break;

			case 2:
				fragment = new RewardsRedeemFragment();

				break;

			default:
				fragment = new RewardsStatusFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;

			switch (position) {
			case 0:
				title = activity.getResources().getString(R.string.status);
				break;

			case 1:
				title = activity.getResources().getString(R.string.history);
				break;

			case 2:
				title = activity.getResources().getString(R.string.redeem);
				break;

			default:
				title = activity.getResources().getString(R.string.error);
				break;
			}

			return title;
		}
	}

	/**
	 * Two-page variant without redeem; status and history keep indices 0 and 1, so the argument
	 * mapping and tab order work the same way.
	 */
	public static class NoRewardsSectionsPagerAdapter extends FragmentPagerAdapter {
		RewardsActivity activity;

		public NoRewardsSectionsPagerAdapter(RewardsActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int i) {

			Fragment fragment;

			switch (i) {
			case 0:
				fragment = new RewardsStatusFragment();

				break;

			case 1:
				fragment = new RewardsHistoryFragment();

				break;


			default:
				fragment = new RewardsStatusFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;

			switch (position) {
			case 0:
				title = activity.getResources().getString(R.string.status);
				break;

			case 1:
				title = activity.getResources().getString(R.string.history);
				break;

			default:
				title = activity.getResources().getString(R.string.error);
				break;
			}

			return title;
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	/**
	 * A tab's position is used directly as the page index, because the tabs were added in adapter
	 * order.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	@Override
	public String getFragmentType() {
		return "rewards_view_pager_fragment";
	}
	
	public HPFragment getCurrentFragment(){
		// Builds FragmentPagerAdapter's default tag, android:switcher:<pager id>:<item id>.
		// getItemId is not overridden, so the item id is the position. The lookup returns null
		// when that page has not been created yet.
		String name = "android:switcher:" + R.id.account_pager + ":" + mViewPager.getCurrentItem();
		// The cast holds because every page either adapter creates is an HPFragment subclass.
		HPFragment page = (HPFragment) getChildFragmentManager().findFragmentByTag(name);
		
		return page;
	}
}
