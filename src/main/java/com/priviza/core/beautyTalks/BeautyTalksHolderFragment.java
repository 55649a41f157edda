/*
 * Hosts three BeautyTalkSessionsFragment pages in a ViewPager, switched by three custom tab views.
 * Which pages are built depends on login state and account type, and each page is configured only
 * through its argument bundle. In right-to-left mode TalksAdapter serves pages and titles in
 * reverse order and the pager starts on its last index, so the first page added still comes first
 * in reading order. checkPageState and openDialog convert the pager index back to that logical
 * order. Changing pages restyles the tabs and updates MainActivity's floating action button to
 * suit the page.
 */
package com.priviza.core.beautyTalks;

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

import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.AppConfiguration;
import com.priviza.core.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class BeautyTalksHolderFragment extends Fragment {

    ViewPager viewPager;
    TalksAdapter talksAdapter;
    /**
     * Set by the constructor, so getInstance returns the most recently constructed holder, or null
     * before any exists.
     */
    private static Fragment instance = null;

    private View tab0;
    private View tab1;
    private View tab2;
    private AccountManager accountManager;


    public static Fragment getInstance() {
        return instance;
    }

    public BeautyTalksHolderFragment() {
        instance = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.fragment_view_pager_no_tabs_3, container, false);

        accountManager = AccountManager.getInstance(getContext());
        // Gives the tabs row 65 dp of top padding, converted to pixels.
        mainView.findViewById(R.id.tabs_holder).setPadding(0, Utilities.GetPx(getContext(), 65), 0, 0);

        tab0 = mainView.findViewById(R.id.tab0);
        tab1 = mainView.findViewById(R.id.tab1);
        tab2 = mainView.findViewById(R.id.tab2);
        // Highlights the first tab before the pager is built; the RTL branch below may move the
        // highlight to the last tab.
        updateTabsState(0);

        viewPager = mainView.findViewById(R.id.viewPager);
        talksAdapter = new TalksAdapter(getChildFragmentManager());



        // Logged-out users and patients get new, trending and my-conversations pages; doctors get
        // unanswered, new and my-conversations pages. Pages that need the user's identity use
        // REQUEST_AUTHENTICATE_SESSION, with the real request in SubRequestCode and
        // ShouldLoadCredentials set to true.
        if(accountManager.isUserLoggedIn() ){
            if(accountManager.getAccountType()==Codes.ACCOUNT_TYPE_PATIENT) {
                Bundle bundle0 = new Bundle();
                bundle0.putInt("RequestCode", Codes.REQUEST_GET_NEW_BEAUTY_TALKS);
                Fragment fragmentA0 = new BeautyTalkSessionsFragment();
                fragmentA0.setArguments(bundle0);
                talksAdapter.addFragment(fragmentA0, getString(R.string.new_questions));

                Bundle bundle1 = new Bundle();
                bundle1.putInt("RequestCode", Codes.REQUEST_GET_TRENDING_BEAUTY_TALKS);
                Fragment fragmentA1 = new BeautyTalkSessionsFragment();
                fragmentA1.setArguments(bundle1);
                talksAdapter.addFragment(fragmentA1, getString(R.string.trending_questions));

                Bundle bundle2 = new Bundle();
                bundle2.putInt("RequestCode", Codes.REQUEST_AUTHENTICATE_SESSION);
                bundle2.putInt("SubRequestCode", Codes.REQUEST_GET_MY_BEAUTY_TALKS);
                bundle2.putBoolean("ShouldLoadCredentials", true);
                Fragment fragmentA2 = new BeautyTalkSessionsFragment();
                fragmentA2.setArguments(bundle2);
                talksAdapter.addFragment(fragmentA2, getString(R.string.my_conversations));
            }
            if(accountManager.getAccountType()==Codes.ACCOUNT_TYPE_DOCTOR) {

                Bundle bundle0 = new Bundle();
                bundle0.putInt("RequestCode", Codes.REQUEST_AUTHENTICATE_SESSION);
                bundle0.putInt("SubRequestCode",  Codes.REQUEST_GET_UNANSWERED_BEAUTY_TALKS);
                bundle0.putBoolean("ShouldLoadCredentials", true);
                Fragment fragmentA0 = new BeautyTalkSessionsFragment();
                fragmentA0.setArguments(bundle0);
                talksAdapter.addFragment(fragmentA0, getString(R.string.unanswered_questions));

                Bundle bundle1 = new Bundle();
                bundle1.putInt("RequestCode", Codes.REQUEST_GET_NEW_BEAUTY_TALKS);
                Fragment fragmentA1 = new BeautyTalkSessionsFragment();
                fragmentA1.setArguments(bundle1);
                talksAdapter.addFragment(fragmentA1, getString(R.string.new_questions));

                Bundle bundle2 = new Bundle();
                bundle2.putInt("RequestCode", Codes.REQUEST_AUTHENTICATE_SESSION);
                bundle2.putInt("SubRequestCode", Codes.REQUEST_GET_MY_BEAUTY_TALKS);
                bundle2.putBoolean("ShouldLoadCredentials", true);
                Fragment fragmentA2 = new BeautyTalkSessionsFragment();
                fragmentA2.setArguments(bundle2);
                talksAdapter.addFragment(fragmentA2, getString(R.string.my_conversations));

            }
        }else{
            Bundle bundle0 = new Bundle();
            bundle0.putInt("RequestCode", Codes.REQUEST_GET_NEW_BEAUTY_TALKS);
            Fragment fragmentA0 = new BeautyTalkSessionsFragment();
            fragmentA0.setArguments(bundle0);
            talksAdapter.addFragment(fragmentA0, getString(R.string.new_questions));

            Bundle bundle1 = new Bundle();
            bundle1.putInt("RequestCode", Codes.REQUEST_GET_TRENDING_BEAUTY_TALKS);
            Fragment fragmentA1 = new BeautyTalkSessionsFragment();
            fragmentA1.setArguments(bundle1);
            talksAdapter.addFragment(fragmentA1, getString(R.string.trending_questions));

            Bundle bundle2 = new Bundle();
            bundle2.putInt("RequestCode", Codes.REQUEST_AUTHENTICATE_SESSION);
            bundle2.putInt("SubRequestCode", Codes.REQUEST_GET_MY_BEAUTY_TALKS);
            bundle2.putBoolean("ShouldLoadCredentials", true);
            Fragment fragmentA2 = new BeautyTalkSessionsFragment();
            fragmentA2.setArguments(bundle2);
            talksAdapter.addFragment(fragmentA2, getString(R.string.my_conversations));

        }



        viewPager.setAdapter(talksAdapter);
        // Keeps every page alive, so switching tabs does not recreate the session lists or drop
        // what they have loaded.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());

        ((TextView)tab0.findViewById(R.id.title)).setText(talksAdapter.getPageTitle(0));
        ((TextView)tab1.findViewById(R.id.title)).setText(talksAdapter.getPageTitle(1));
        ((TextView)tab2.findViewById(R.id.title)).setText(talksAdapter.getPageTitle(2));

        // Tab clicks pass the raw pager index, which matches the visual tab; under RTL tab0 shows
        // the title of the last page added, because getPageTitle is reversed.
        tab0.setOnClickListener(v -> {
            viewPager.setCurrentItem(0);
            updateTabsState(0);
        });

        tab1.setOnClickListener(v -> {
            viewPager.setCurrentItem(1);
            updateTabsState(1);
        });

        tab2.setOnClickListener(v -> {
            viewPager.setCurrentItem(2);
            updateTabsState(2);
        });

        //This is for RTL directions
        if (AppConfiguration.isAppRTL()){
            // With three pages this selects index 2, which the reversed adapter maps to the first
            // page added.
            viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
            updateTabsState(talksAdapter.getCount() - 1);
        }


        //This will update the fab button when the user swipes between tabs
        checkPageState();
        // onPageSelected gets the raw pager index: updateTabsState uses it directly, while
        // checkPageState derives the logical position again.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                checkPageState();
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
        // When hidden, the activity's app bar, if present, is expanded with animation.
        if(hidden && getActivity()!=null && getActivity().findViewById(R.id.appbar)!=null )
            ((AppBarLayout)getActivity().findViewById(R.id.appbar)).setExpanded(true, true);

        // The fab is a static field of MainActivity rather than part of this fragment, so its icon
        // and visibility are set again whenever this fragment becomes visible.
        if(!hidden)
            checkPageState();
    }


    /**
     * Opens the dialog that belongs to the current tab
     */
    public void openDialog(){
        // Example under RTL with three pages: pager index 0 gives logical position 2.
        int position = viewPager.getCurrentItem();
        if (AppConfiguration.isAppRTL())
            position = (talksAdapter.getCount() - 1 - viewPager.getCurrentItem());
        // The raw index is passed here because getItem already reverses it, so the fragment and
        // the logical position refer to the same page.
        Fragment fragment = talksAdapter.getItem(viewPager.getCurrentItem());

        // The first two logical pages open the search filter form; the third opens the new-session
        // form only for patients and does nothing for other account types.
        if(position == 0 || position == 1 )
            ((BeautyTalkSessionsFragment)fragment).openUpSearchFilterForm();
        if(position == 2 && accountManager.getAccountType()==Codes.ACCOUNT_TYPE_PATIENT)
            ((BeautyTalkSessionsFragment)fragment).openUpNewSessionForm();
    }


    void checkPageState(){
        // Logical position 0 or 1 shows the fab with a list icon. Position 2 shows a create icon
        // for patients and hides the fab for doctors; for any other account type the fab is left
        // as it was.
        int position = viewPager.getCurrentItem();
        if (AppConfiguration.isAppRTL())
            position = (talksAdapter.getCount() - 1 - viewPager.getCurrentItem());

        if(position == 0 || position == 1 ){
            MainActivity.fab.show();
            MainActivity.fab.setImageResource(R.drawable.ic_list_white_24dp);
        }
        if(position == 2) {
            if(accountManager.getAccountType()==Codes.ACCOUNT_TYPE_PATIENT) {
                MainActivity.fab.show();
                MainActivity.fab.setImageResource(R.drawable.ic_create_white_24px);
            }
            if(accountManager.getAccountType()==Codes.ACCOUNT_TYPE_DOCTOR) {
                MainActivity.fab.hide();
            }
        }
    }


    private void updateTabsState(int position){
        // Takes the raw pager index, not the logical position; any value outside 0 to 2 leaves
        // every background unchanged.
        switch (position){
            case 0:
                tab0.setBackgroundResource(R.drawable.button_round_pressed);
                tab1.setBackgroundResource(R.drawable.button_round);
                tab2.setBackgroundResource(R.drawable.button_round);
                break;
            case 1:
                tab0.setBackgroundResource(R.drawable.button_round);
                tab1.setBackgroundResource(R.drawable.button_round_pressed);
                tab2.setBackgroundResource(R.drawable.button_round);
                break;
            case 2:
                tab0.setBackgroundResource(R.drawable.button_round);
                tab1.setBackgroundResource(R.drawable.button_round);
                tab2.setBackgroundResource(R.drawable.button_round_pressed);
                break;
        }
    }



    /**
     * Keeps fragments and titles in two parallel lists filled in logical order by addFragment.
     * getItem and getPageTitle read them back reversed unless the app is LTR; for example, with
     * three pages index 0 maps to element 2.
     */
    private class TalksAdapter extends FragmentStatePagerAdapter {
        List<Fragment> fragments = new ArrayList<>();
        List<String> names = new ArrayList<>();

        TalksAdapter(FragmentManager fm) {
            super(fm);
        }

        void addFragment(Fragment fragment, String tabName) {
            fragments.add(fragment);
            names.add(tabName);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }


        @Override
        public Fragment getItem(int position) {
            if (AppConfiguration.isAppLTR())
                return fragments.get(position);

            else
                return fragments.get(getCount() - 1 - position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (AppConfiguration.isAppLTR())
                return names.get(position);

            else
                return names.get(getCount() - 1 - position);
        }
    }



}
