/*
 * Hosts a swipeable pager of profile pages under two clickable tab views and saves the profile on
 * request. onCreateView builds the pager over ViewPagerAdapter, whose single page is a
 * GeneralProfileInfoFragment, and routes tab clicks and page swipes through updateTabsState to
 * highlight the active tab. saveProfile reaches that page through the adapter, writes its form,
 * shows a Snackbar and starts SyncProfileDataService. onCreateView must run before saveProfile,
 * since both use the pager and adapter it creates.
 */
package com.priviza.beauty.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priviza.R;
import com.priviza.core.services.SyncProfileDataService;
import com.priviza.core.utilities.AppConfiguration;

public class PatientDashboardHolderFragment extends Fragment {

    View mainView;
    /**
     * Tab views from the layout, each holding a title TextView; updateTabsState swaps their
     * backgrounds.
     */
    private View tab0, tab1;
    /**
     * Set in onCreateView, so saveProfile reaches the pager and adapter of this fragment's view.
     * They are not static, so they keep no earlier activity or fragment.
     */
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainView = inflater.inflate(R.layout.fragment_view_pager_floating_tabs, container, false);
        tab0 = mainView.findViewById(R.id.tab0);
        tab1 = mainView.findViewById(R.id.tab1);

        // Only touches the tab views, so it can run before the pager exists; the form opens with
        // page 0 highlighted.
        updateTabsState(0);

        viewPager = mainView.findViewById(R.id.viewPager);


        // The child manager makes the page fragments children of this fragment, so they are saved
        // and restored with it.
        viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // A limit equal to the page count keeps every page's fragment alive, so saveProfile
        // reaches one with its views. Both title lookups that follow get the General string, since
        // getPageTitle ignores its position.
        viewPager.setOffscreenPageLimit(viewPagerAdapter.getCount());

        ((TextView) tab0.findViewById(R.id.title)).setText(viewPagerAdapter.getPageTitle(0));
        ((TextView) tab1.findViewById(R.id.title)).setText(viewPagerAdapter.getPageTitle(1));

        tab0.setOnClickListener(v -> {
            viewPager.setCurrentItem(0);
            updateTabsState(0);
        });

        tab1.setOnClickListener(v -> {
            viewPager.setCurrentItem(1);
            // With a single page the pager stays on page 0, and so does the highlight.
            updateTabsState(viewPager.getCurrentItem());
        });

        // In right-to-left layouts the last page is selected; with one page that index is 0, so
        // nothing moves. The page listener is added only after this, so the highlight is set
        // directly here.
        if (AppConfiguration.isAppRTL()) {
            viewPager.setCurrentItem(viewPagerAdapter.getCount() - 1);
            updateTabsState(viewPagerAdapter.getCount() - 1);
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Fires for swipes and also for setCurrentItem from the tab clicks when the page
                // changes, so the highlight may be set twice with the same value.
                updateTabsState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return mainView;
    }

    /**
     * Positions other than 0 and 1 leave both backgrounds as they are.
     */
    private void updateTabsState(int position) {
        switch (position) {
            case 0:
                tab0.setBackgroundResource(R.drawable.button_round_pressed);
                tab1.setBackgroundResource(R.drawable.button_round);
                break;
            case 1:
                tab0.setBackgroundResource(R.drawable.button_round);
                tab1.setBackgroundResource(R.drawable.button_round_pressed);
                break;

            default:
                break;
        }
    }

    /**
     * Needs this fragment attached and an activity view with ID Fab, since Snackbar.make throws
     * IllegalArgumentException when given no view. The form is saved first, and apply has already
     * updated the in-memory preferences when the service is started.
     */
    public void saveProfile(){
        viewPagerAdapter.generalProfileInfoFragment.saveProfile();

        // An action with an empty listener still shows the Close button, and tapping it dismisses
        // the Snackbar.
        Snackbar.make(getActivity().findViewById(R.id.Fab), getString(R.string.SavedChangesSuccessfully), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.Close), v -> {

                }).show();

        Context c = getContext();
        c.startService(new Intent(c, SyncProfileDataService.class));
    }

    private class ViewPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * A single kept instance, which getItem returns. instantiateItem replaces it with the fragment
         * the pager shows, also one restored from saved state, so saveProfile calls that fragment.
         */
        GeneralProfileInfoFragment generalProfileInfoFragment = new GeneralProfileInfoFragment();

        ViewPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cast holds because getItem returns only a GeneralProfileInfoFragment.
            generalProfileInfoFragment = (GeneralProfileInfoFragment) super.instantiateItem(container, position);
            return generalProfileInfoFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Fragment getItem(int position) {
            return generalProfileInfoFragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(R.string.General);
        }

    }
}
