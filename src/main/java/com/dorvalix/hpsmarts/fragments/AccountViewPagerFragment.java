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
import com.dorvalix.hpsmarts.activities.AccountActivity;

/**
 * Manages the pages for account activities with a ViewPager
 */
public class AccountViewPagerFragment extends HPFragment implements ActionBar.TabListener {
    private static final String TAG = "AccountActivity";
    private AccountActivity activity;
    /**
     * Only one of the two adapters is attached to the pager, chosen by the store test in
     * onCreateView.
     */
    private AppSectionsPagerAdapter mAppSectionsPagerAdapter; // visual implementations (adapters) of the tabs
    private AppSectionsPagerAdapterRetail mAppSectionsPagerAdapterRetail;

    private ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_view_pager, container, false); // Inflate view pager fragment
        activity = (AccountActivity)getActivity();

        // Create the adapters that return a fragment for each of the sections.
        // The pages are this fragment's own: they go and come back with its view
        mAppSectionsPagerAdapter = new AppSectionsPagerAdapter(activity, getChildFragmentManager());
        mAppSectionsPagerAdapterRetail = new AppSectionsPagerAdapterRetail(getChildFragmentManager());

        // Set up the action bar.
        final ActionBar actionBar = getActivity().getActionBar();

        // Specify that tabs should be displayed in the action bar.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        profile.getUserType();

        // Set up the ViewPager, attaching the adapter and setting up a listener for when the user swipes between sections.
        mViewPager = (ViewPager) v.findViewById(R.id.account_pager);

        // A store ID of 1 or more selects the three-page store adapter. A null ID or one below 1
        // gets the two-page retail adapter. The tab loop below repeats the same test, so the tab
        // count always matches the page count.
        if(profile.getStoreID() != null && profile.getStoreID() >= 1) {
            mViewPager.setAdapter(mAppSectionsPagerAdapter);
        }
        else {
            mViewPager.setAdapter(mAppSectionsPagerAdapterRetail);
        }

        // Swipes move the tab selection, and onTabSelected moves the pager back. This works
        // because tab position and page index are the same number.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between various sections of the app, select the corresponding tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });

        // The tabs of a view created before (the user comes back to it) go first
        actionBar.removeAllTabs();
        if(profile.getStoreID() != null && profile.getStoreID() >= 1) {
            // For each of the sections in the app, add a tab to the action bar.
            for (int i = 0; i < mAppSectionsPagerAdapter.getCount(); i++) {
                // Tabs are added in page order, with titles from the same adapter, so tab i is
                // page i.
                actionBar.addTab(
                        actionBar.newTab()
                                .setText(mAppSectionsPagerAdapter.getPageTitle(i))
                                .setTabListener(this));
            }
        }
        else {
            for (int i = 0; i < mAppSectionsPagerAdapterRetail.getCount(); i++) {
                actionBar.addTab(
                        actionBar.newTab()
                                .setText(mAppSectionsPagerAdapterRetail.getPageTitle(i))
                                .setTabListener(this));
            }
        }

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Destroy the tab pages when the fragment is paused
        for(int i = 0; i<mViewPager.getChildCount(); i++) {
            if(mAppSectionsPagerAdapter != null) {
                mAppSectionsPagerAdapter.destroyItem(mViewPager, i, mAppSectionsPagerAdapter.getItem(i));
            }
        }
    }

    /**
     * Tab position doubles as the page index because tabs were added in page order.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public String getFragmentType() {
        return null;
    }

    /**
     * View Pager adapter for users without a store
     */
    public static class AppSectionsPagerAdapterRetail extends FragmentPagerAdapter {

        public AppSectionsPagerAdapterRetail(FragmentManager fm) {
            super(fm);
        }

        /**
         * Index 0 is personal details and 1 is the QR code. Any other index falls back to personal
         * details.
         */
        @Override
        public Fragment getItem(int i) {
            HPFragment fragment;
            switch (i) {
                case 0:
                    fragment = new AccountPersonalDetailsFragment();
                    break;
                case 1:
                    fragment = new AccountQRCodeFragment();
                    break;
                default:
                    fragment = new AccountPersonalDetailsFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // The retail titles are literal strings, unlike the store adapter, which reads them
            // from resources.
            String s;
            switch (position) {
                case 0:
                    s = "Personal Details";
                    break;
                case 1:
                    s = "My QR Code";
                    break;
                default:
                    s = "error";
                    break;
            }
            return s;
        }
    }

    /**
     * View Pager adapter for users with a store
     */
    public static class AppSectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Used only to read the page titles from resources.
         */
        AccountActivity activity;

        public AppSectionsPagerAdapter(AccountActivity activity, FragmentManager fm)
        {
            super(fm);
            this.activity = activity;
        }

        @Override
        public Fragment getItem(int i) {
            HPFragment fragment;
            // Index 0 is personal details, 1 is store details and 2 is the QR code. Any other
            // index falls back to personal details.
            switch (i) {
                case 0:
                    fragment = new AccountPersonalDetailsFragment();
                    break;
                case 1:
                    fragment = new AccountStoreDetailsFragment();
                    break;
                case 2:
                    fragment = new AccountQRCodeFragment();
                    break;
                default:
                    fragment = new AccountPersonalDetailsFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String s;
            switch (position) {
                case 0:
                    s = activity.getResources().getString(R.string.personal_details);
                    break;
                case 1:
                    s = activity.getResources().getString(R.string.store_details);
                    break;
                case 2:
                    s = activity.getResources().getString(R.string.my_qr_code);
                    break;
                default:
                    s = activity.getResources().getString(R.string.error);
                    break;
            }
            return s;
        }
    }
}
