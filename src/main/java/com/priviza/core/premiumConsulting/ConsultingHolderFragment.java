/*
 * Hosts a two-page ViewPager holding the user's consultations list and the doctors list, with two
 * custom tab views used as the tab strip. onCreateView builds the adapter and sends both tab
 * clicks and page swipes through updateTabsState, so the highlighted tab follows the pager. It
 * then picks the starting page from the consulting cache file and the account type. The page order
 * flips with layout direction, so goToDoctorsListTab and goToMyConsultingListTab turn a page into
 * an index. onHiddenChanged passes visibility changes to both pages, hides the floating action
 * button when shown and expands the app bar when hidden.
 */
package com.priviza.core.premiumConsulting;

import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priviza.Config;
import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;

import java.io.File;

public class ConsultingHolderFragment extends Fragment {

    /**
     * Holds the most recently constructed instance, set by the constructor; it stays null until
     * one is built and is returned typed as a plain Fragment.
     */
    private static Fragment instance=null;
    public static Fragment getInstance(){
        return instance;
    }

    public ConsultingHolderFragment(){
        instance = this;
    }
    private ViewPager vpPager;

    MyPagerAdapter adapterViewPager;

    private View tab0,tab1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_view_pager_floating_tabs, container, false);
        // The floating action button is reached through a static field on MainActivity;
        // onHiddenChanged hides it again each time this fragment reappears.
        MainActivity.fab.hide();
        // Only the file's existence is used below, together with the account type, to choose the
        // starting page.
        File myConsultingCache = Config.myConsultingCache(getContext());
        AccountManager accountManager=new AccountManager(getContext());

        tab0 = mainView.findViewById(R.id.tab0);
        tab1 = mainView.findViewById(R.id.tab1);

        // Highlights the first tab before the pager exists; the goTo call further down sets the
        // real starting tab.
        updateTabsState(0);

        vpPager = mainView.findViewById(R.id.viewPager);
        adapterViewPager = new MyPagerAdapter(getChildFragmentManager());
        vpPager.setAdapter(adapterViewPager);
        // A limit equal to the page count (2) keeps the page not on screen attached, so neither
        // list is torn down and rebuilt on each swipe.
        vpPager.setOffscreenPageLimit(adapterViewPager.getCount());

        ((TextView)tab0.findViewById(R.id.title)).setText(adapterViewPager.getPageTitle(0));
        ((TextView)tab1.findViewById(R.id.title)).setText(adapterViewPager.getPageTitle(1));

        tab0.setOnClickListener((v)-> {
            vpPager.setCurrentItem(0);
            updateTabsState(0);
        });

        tab1.setOnClickListener((v)-> {
            vpPager.setCurrentItem(1);
            updateTabsState(1);
        });

        // Moves to the last index for right-to-left layouts, but the goTo call just after this
        // block sets the page again.
        if (AppConfiguration.isAppRTL()) {
            vpPager.setCurrentItem(adapterViewPager.getCount()-1);
            updateTabsState(adapterViewPager.getCount()-1);
        }

        // account type 2 is a doctor account
        if (!myConsultingCache.exists() && accountManager.getAccountType()!=Codes.ACCOUNT_TYPE_DOCTOR) {
            // For example, a patient with no cache file lands on the doctors page, which is index
            // 1 left-to-right and index 0 otherwise.
            goToDoctorsListTab();
        }else {
            goToMyConsultingListTab();
        }

        vpPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the tab backgrounds matched when the user swipes instead of tapping a tab.
                updateTabsState(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return mainView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // When hidden, the activity's app bar is expanded again with animation.
        if (hidden && getActivity()!=null)
            ((AppBarLayout)getActivity().findViewById(R.id.appbar)).setExpanded(true,true);
        if(!hidden){
            MainActivity.fab.hide();
        }
        // Passes the same hidden flag to both held pages, which getItem returns without creating
        // anything new.
        for (int i=0;i<adapterViewPager.getCount();i++){
            adapterViewPager.getItem(i).onHiddenChanged(hidden);
        }
    }

    /**
     * Only indexes 0 and 1 change backgrounds; any other value leaves both tabs as they were. Tabs
     * map to pager indexes, not to content, so in right-to-left layouts tab0 shows the doctors
     * page.
     */
    private void updateTabsState(int currentTab){
        switch (currentTab) {
            case 0: {
                tab0.setBackgroundResource(R.drawable.button_round_pressed);
                tab1.setBackgroundResource(R.drawable.button_round);
                break;
            }
            case 1: {
                tab0.setBackgroundResource(R.drawable.button_round);
                tab1.setBackgroundResource(R.drawable.button_round_pressed);
                break;
            }
        }
    }


    /**
     * Each page is created once per adapter, or taken back from the fragment manager when it was
     * restored from saved state, and returned on every getItem call. In left-to-right layouts, 0
     * is my consults and 1 is doctors; otherwise the order is reversed.
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {
        MyPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            for (Fragment page : fragmentManager.getFragments()) {
                if (page instanceof MyPremiumConsultsListFragment) premiumConsultsList = (MyPremiumConsultsListFragment) page;
                if (page instanceof DoctorsListFragment) ourDoctorsList = (DoctorsListFragment) page;
            }
        }

        /**
         * Field initializers run right after super(), before the loop in the constructor body, so
         * any pages restored in the fragment manager replace these fresh ones.
         */
        MyPremiumConsultsListFragment premiumConsultsList = new MyPremiumConsultsListFragment();
        DoctorsListFragment ourDoctorsList = new DoctorsListFragment();

        @Override
        public int getCount() {
            return 2;
        }
        @Override
        public Fragment getItem(int position) {
            if(AppConfiguration.isAppLTR()) {
                switch (position) {
                    case 0:
                        return premiumConsultsList;
                    case 1:
                        return ourDoctorsList;
                }
            }else {
                switch (position) {
                    case 0:
                        return ourDoctorsList;
                    case 1:
                        return premiumConsultsList;
                }

            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            if(AppConfiguration.isAppLTR()) {
                if(position == 0)return getString(R.string.my_consults);
                else if (position == 1) return getString(R.string.our_specialists);
            }else {
                if(position == 0)return getString(R.string.our_specialists);
                else if (position == 1) return getString(R.string.my_consults);
            }
                // Reached only for positions other than 0 and 1.
                return "";


        }

    }


    /**
     * Doctors are index 0 unless the layout is left-to-right, where they are the last page (count
     * 2 - 1 = 1), matching getItem.
     */
    void goToDoctorsListTab(){
        if (!AppConfiguration.isAppLTR()) {
            vpPager.setCurrentItem(0);
            updateTabsState(0);
        }else {
            vpPager.setCurrentItem(adapterViewPager.getCount()-1);
            updateTabsState(adapterViewPager.getCount()-1);
        }
    }

    /**
     * Mirrors goToDoctorsListTab: my consults are index 0 left-to-right and the last index
     * otherwise.
     */
    void goToMyConsultingListTab(){
        if (!AppConfiguration.isAppLTR()) {
            vpPager.setCurrentItem(adapterViewPager.getCount()-1);
            updateTabsState(adapterViewPager.getCount()-1);
        }else {
            vpPager.setCurrentItem(0);
            updateTabsState(0);
        }
    }
}
