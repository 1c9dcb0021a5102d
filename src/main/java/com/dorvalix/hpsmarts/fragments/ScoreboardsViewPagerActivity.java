/*
 * Hosts the store, company and country scoreboards in a view pager, and mirrors it with action bar
 * tabs. Swiping to a page selects the matching tab, and selecting a tab moves the pager there. Tab
 * position and page index are therefore the same number. The pager's adapter creates one fresh
 * fragment per position and supplies the tab titles.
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
import com.dorvalix.hpsmarts.activities.ScoreboardsActivity;

/**
 * The scoreboards screen (a fragment despite its name): a view pager with the
 * store, company and country scoreboards, one action bar tab each.
 */
public class ScoreboardsViewPagerActivity extends HPFragment implements ActionBar.TabListener {
	private ScoreboardsSectionsPagerAdapter mScoreboardsSectionsPagerAdapter;
	private ViewPager mViewPager;
	private ScoreboardsActivity activity;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_view_pager, container, false);

		activity = (ScoreboardsActivity) getActivity();

		// create the adapter for the view pager
		// the pages are this fragment's own: they go and come back with its view
		mScoreboardsSectionsPagerAdapter = new ScoreboardsSectionsPagerAdapter(activity, getChildFragmentManager());

		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mViewPager = (ViewPager) v.findViewById(R.id.account_pager);
		mViewPager.setAdapter(mScoreboardsSectionsPagerAdapter);

		mViewPager
			.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// select the corresponding action bar tab
					actionBar.setSelectedNavigationItem(position);
				}
			});

		// add tabs to tell you what page you're on
		actionBar.removeAllTabs();
		// One tab is added per page, with the same index, which both listeners rely on.
		for (int i = 0; i < mScoreboardsSectionsPagerAdapter.getCount(); i++) {
			actionBar.addTab(actionBar.newTab()
					.setText(mScoreboardsSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		return v;
	}

	public static class ScoreboardsSectionsPagerAdapter extends FragmentPagerAdapter {
		/**
		 * This is used only to look up the page titles.
		 */
		ScoreboardsActivity activity;

		public ScoreboardsSectionsPagerAdapter(ScoreboardsActivity activity, FragmentManager fm) {
			super(fm);
			this.activity = activity;
		}

		@Override
		public Fragment getItem(int i) {

			Fragment fragment;

			switch (i) {
			case 0:
				fragment = new ScoreboardsStoreFragment();
				break;

			case 1:
				fragment = new ScoreboardsCompanyFragment();
				break;

			case 2:
				fragment = new ScoreboardsCountryFragment();
				break;

			// Any index beyond 2 falls back to the store page.
			default:
				fragment = new ScoreboardsStoreFragment();
				break;
			}

			return fragment;
		}

		@Override
		public int getCount() {
			// This must match the cases in getItem and getPageTitle.
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String title;

			switch (position) {
			case 0:
				title = activity.getResources().getString(R.string.score_store);
				break;

			case 1:
				title = activity.getResources().getString(R.string.score_company);
				break;

			case 2:
				title = activity.getResources().getString(R.string.score_country);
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

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// When the given tab is selected, switch to the corresponding page in
		// the ViewPager.
		if (mViewPager != null) {
			mViewPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	@Override
	public String getFragmentType() {
		return "scoreboards_view_pager_fragment";
	}
}
