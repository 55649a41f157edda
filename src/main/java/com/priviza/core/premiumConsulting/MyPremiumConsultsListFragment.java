/*
 * Shows the logged-in user's premium consulting sessions in a RecyclerView and keeps them current
 * from the server. onCreateView wires the views and starts a background poller that calls
 * refreshConsultingSessionsList every 10 s while canRefresh is set. That method fetches on its own
 * thread with stored credentials and drives the sync indicator through setState. It then hands the
 * result to the main thread, which refills the shared sessionsList and runs postAdvisories to
 * attach the adapter and toggle the empty view. Lifecycle callbacks flip canRefresh and re-run
 * checkState, which shows the no-account panel whenever no user is logged in. A marker file
 * records whether the user has any sessions, and creating it switches the holder to the doctors
 * list tab.
 */
package com.priviza.core.premiumConsulting;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.priviza.Config;
import com.priviza.R;
import com.priviza.core.Codes;
import com.priviza.core.MainActivity;
import com.priviza.core.accounting.LoginActivity;
import com.priviza.core.dataClasses.Data;
import com.priviza.core.dataClasses.DoctorClass;
import com.priviza.core.utilities.AccountManager;
import com.priviza.core.utilities.Crypt;
import com.priviza.core.utilities.Toaster;
import com.priviza.core.utilities.TransportDriver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyPremiumConsultsListFragment extends Fragment {

    View mainView;

    MyPremiumConsultsAdapter adapter;

    /**
     * Codes for the sync indicator; setState switches on them, and LAST_STATE holds the last one
     * other than STATE_CLEAR, which is never stored.
     */
    private final int STATE_CLEAR = 0;
    private final int STATE_SYNCING__ = 1;
    private final int STATE_SYNC_OK = 2;
    private final int STATE_SYNC_NOK = 3;
    private final int STATE_LOGIN__ = 4;

    /**
     * Starts at STATE_CLEAR and afterwards keeps the last non-clear state, so after a good sync it
     * stays STATE_SYNC_OK and a further STATE_SYNC_OK call changes nothing until a different state
     * is set.
     */
    private int LAST_STATE;

    private View syncingView;
    private View noAccountView;

    /**
     * The adapter holds this same instance, so it is only cleared and refilled, never reassigned,
     * and only on the main thread.
     */
    private List<Data> sessionsList = new ArrayList<>();

    /**
     * Latest server response, or null when the fetch failed; postAdvisories treats null as no
     * data.
     */
    Data adapterData;

    AccountManager accountManager;

    SharedPreferences preferences;

    /**
     * Set in onCreateView and onResume, cleared in onPause; the poller thread checks it before
     * each fetch.
     */
    boolean canRefresh;

    private Thread sessionsListUpdater = null;
    private Thread sessionsListPoller = null;

    /**
     * Loop condition for the 5 s updater thread; setUserVisibleHint sets it to the page's
     * visibility once a context exists.
     */
    private boolean isAlive = false;

    private boolean STATE_LOGIN = false;
    private boolean STATE_SYNCING = false;
    private boolean STATE_NO_DATA = false;

    private ImageView stateIndicatorCloud;
    private ImageView stateIndicatorRefresher;
    private ImageView stateIndicatorCheck;

    RecyclerView sessionsRecycler;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isAlive = true;
        mainView = inflater.inflate(R.layout.fragment_my_premium_consults_list, container, false);
        syncingView = mainView.findViewById(R.id.sync_state_holder);
        noAccountView = mainView.findViewById(R.id.no_account_holder);

        stateIndicatorCloud = mainView.findViewById(R.id.sync_state_indicator_cloud);
        stateIndicatorRefresher = mainView.findViewById(R.id.sync_state_indicator_refresher);
        stateIndicatorCheck = mainView.findViewById(R.id.sync_state_indicator_check);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        accountManager = AccountManager.getInstance(getContext());

        sessionsRecycler = mainView.findViewById(R.id.sessions_list);
        sessionsRecycler.setHasFixedSize(true);
        sessionsRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Returning from LoginActivity triggers onResume, whose checkState hides the no-account
        // panel once a user is logged in.
        mainView.findViewById(R.id.login_button).setOnClickListener(view -> startActivity(new Intent(getContext(), LoginActivity.class)));

        // Empty-list taps go to the doctors tab for account type 1 and to the talking rooms for
        // type 2. Other types get no click action.
        if (accountManager.getAccountType() == Codes.ACCOUNT_TYPE_PATIENT)
            mainView.findViewById(R.id.empty_consults).setOnClickListener(view -> goToDoctorsListTab());

        if (accountManager.getAccountType() == Codes.ACCOUNT_TYPE_DOCTOR)
            mainView.findViewById(R.id.empty_consults).setOnClickListener(view -> ((MainActivity)getActivity()).onPageSelected("talking_rooms"));

        canRefresh = true;

        LAST_STATE = STATE_CLEAR;
        setState(LAST_STATE, null);

        // Polls every 10 s until the fragment loses its activity, but fetches only while
        // canRefresh is set, which is between onResume and onPause. A later onCreateView keeps
        // the loop that still runs.
        if (sessionsListPoller == null || !sessionsListPoller.isAlive()) {
            // getActivity() turns null once the fragment is detached, which is what ends the loop;
            // an interrupt only cuts one sleep short.
            sessionsListPoller = new Thread(() -> {
                while (getActivity() != null) {
                    // refreshConsultingSessionsList starts its own thread, so the 10 s period does
                    // not wait for the network request.
                    if (canRefresh)
                        refreshConsultingSessionsList();

                    try { Thread.sleep(10000); }
                    catch (InterruptedException e) { }
                }
            });
            sessionsListPoller.start();
        }

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        canRefresh = true;
        checkState();
    }

    @Override
    public void onPause() {
        super.onPause();
        canRefresh = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Fragments shown or hidden by a transaction get no onResume, so the login panel is
        // refreshed here.
        if (!hidden) checkState();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs only once the fragment has a context; then isAlive follows the visibility and a
        // visible page re-checks login.
        if (getContext() != null) isAlive = isVisibleToUser;

        if (getContext() != null && isVisibleToUser)
            checkState();
    }

    private boolean getLoginState() { return STATE_LOGIN; }
    private void setLoginState(boolean STATE_LOGIN) { this.STATE_LOGIN = STATE_LOGIN; }

    private boolean getSyncingState() { return STATE_SYNCING; }
    private void setSyncingState(boolean STATE_SYNCING) { this.STATE_SYNCING = STATE_SYNCING; }

    private boolean getNoDataState() { return STATE_NO_DATA; }
    private void setNoDataState(boolean STATE_NO_DATA) { this.STATE_NO_DATA = STATE_NO_DATA; }

    private void checkState() {
        // Visibility is set only when it differs from the wanted one; a null accountManager counts
        // as logged out.
        if (accountManager != null && accountManager.isUserLoggedIn()) {
            if (noAccountView.getVisibility() == View.VISIBLE)
                noAccountView.setVisibility(View.GONE);
        }
        else if (noAccountView.getVisibility() != View.VISIBLE)
            noAccountView.setVisibility(View.VISIBLE);
    }

    private void setSessionsListUpdater() {
        // At most one updater runs: a new thread starts only when none exists or the previous one
        // has ended.
        if (sessionsListUpdater == null || !sessionsListUpdater.isAlive()) {
            sessionsListUpdater = new Thread(() -> {
                try {
                    // Any exception, including an interrupt during the 5 s sleep, ends the loop
                    // silently; clearing isAlive ends it at the next check.
                    while (isAlive) {
                        getSessionsList();
                        Thread.sleep(5000);
                    }
                } catch (Exception e) { }
            });

            sessionsListUpdater.start();
        }
    }

    void getSessionsList() { }
    private void setDoctorsList(List<DoctorClass> receivedList) { }

    private int getState() { return LAST_STATE; }

    void setState(int state, final List<DoctorClass> receivedList) {
        // Calls with the state already recorded return early, so the indicator animations are not
        // restarted.
        if (LAST_STATE != state) {
            final int NORMAL_COLOR = Color.parseColor("#848484");
            final int FAILED_COLOR = Color.parseColor("#D17373");
            final int SUCCESS_COLOR = Color.parseColor("#77beb1");

            // All view work happens on the main thread, so this can be called from the fetch
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                switch (state) {
                    case STATE_CLEAR:
                        syncingView.setVisibility(View.GONE);
                        // The no-account panel is hidden here only when leaving STATE_LOGIN__;
                        // clearing from other states leaves it alone.
                        if (LAST_STATE == STATE_LOGIN__) noAccountView.setVisibility(View.GONE);
                        break;
                    case STATE_SYNCING__:
                        stateIndicatorCloud.setColorFilter(NORMAL_COLOR);
                        syncingView.setVisibility(View.VISIBLE);
                        break;
                    case STATE_SYNC_OK:
                        syncingView.setVisibility(View.VISIBLE);

                        // The start color follows the previous state: from STATE_SYNC_NOK the
                        // cloud fades from FAILED_COLOR to SUCCESS_COLOR over 2000 ms, from
                        // STATE_SYNCING__ it fades from NORMAL_COLOR, otherwise it stays at
                        // SUCCESS_COLOR.
                        int colorFrom = SUCCESS_COLOR;
                        if (LAST_STATE == STATE_SYNCING__) colorFrom = NORMAL_COLOR;
                        if (LAST_STATE == STATE_SYNC_NOK) colorFrom = FAILED_COLOR;

                        // ValueAnimator.ofArgb needs API 21; older devices jump straight to the
                        // final color.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ValueAnimator colorAnimation = ValueAnimator.ofArgb(colorFrom, SUCCESS_COLOR).setDuration(2000);

                            colorAnimation.addUpdateListener(animator -> stateIndicatorCloud.setColorFilter((Integer) animator.getAnimatedValue()));

                            colorAnimation.start();
                        } else {
                            stateIndicatorCloud.setColorFilter(SUCCESS_COLOR);
                        }

                        // The refresher icon turns half a turn counter-clockwise in 1000 ms after
                        // a 500 ms delay, speeding up as it goes.
                        ObjectAnimator animation = ObjectAnimator.ofFloat(stateIndicatorRefresher, "rotation", 0f, -180f);
                        animation.setInterpolator(new AccelerateInterpolator());
                        animation.setStartDelay(500);
                        animation.setDuration(1000);
                        animation.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) { }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // This runs about 1.5 s after the post; a second later STATE_CLEAR
                                // hides the indicator, about 2.5 s in all, while LAST_STATE
                                // remains STATE_SYNC_OK.
                                setDoctorsList(receivedList);

                                // The one-second wait runs on a plain thread so the main thread is
                                // not blocked, then STATE_CLEAR is posted back to it.
                                new Thread(() -> {
                                    try { Thread.sleep(1000); }
                                    catch (Exception e) {}

                                    new Handler(Looper.getMainLooper()).post(() -> setState(STATE_CLEAR, null));
                                }).start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) { }

                            @Override
                            public void onAnimationRepeat(Animator animation) { }
                        });

                        animation.start();
                        break;
                    case STATE_SYNC_NOK:
                        syncingView.setVisibility(View.VISIBLE);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ValueAnimator colorAnimation = ValueAnimator.ofArgb(NORMAL_COLOR, FAILED_COLOR).setDuration(2000);

                            colorAnimation.addUpdateListener(animator -> stateIndicatorCloud.setColorFilter((Integer)animator.getAnimatedValue()));

                            colorAnimation.start();
                        } else {
                            stateIndicatorCloud.setColorFilter(FAILED_COLOR);
                        }
                        break;
                    case STATE_LOGIN__:
                        noAccountView.setVisibility(View.VISIBLE);
                        break;
                }

                // STATE_CLEAR is never stored, so the next color animation still knows which state
                // was shown before the indicator was hidden.
                if (state != STATE_CLEAR)
                    LAST_STATE = state;
            });
        }
    }

    void setAdapter() {
        // Taps tagged "Layout" open that row's session; any other tag is ignored.
        adapter = new MyPremiumConsultsAdapter(getContext(), sessionsList, (data, tag, view) -> {
            switch (tag) {
                case "Layout":
                    openConsultingSession(data.sessionID);
                    break;
            }
        });

        sessionsRecycler.setAdapter(adapter);
    }

    void postAdvisories() {
        new Handler(Looper.getMainLooper()).post(() -> {
            // The adapter is made lazily on the first post, by which time the list already holds
            // the first fetched rows.
            if (sessionsRecycler.getAdapter() == null) setAdapter();

            // This runs after the list refill that refreshConsultingSessionsList posts first,
            // since both go through the main looper in order, so the empty check sees the new
            // size.
            if (adapterData == null || sessionsList == null || sessionsList.size() == 0) {
                mainView.findViewById(R.id.no_list_data_holder).setVisibility(View.VISIBLE);
            }
            else mainView.findViewById(R.id.no_list_data_holder).setVisibility(View.GONE);

            adapter.notifyDataSetChanged();
        });
    }

    public void openConsultingSession(long sessionID) {
        // Does nothing once detached; the session is passed as the long extra "SessionID".
        if (getContext() != null) {
            Intent intent = new Intent(getContext(), ConsultingSessionActivity.class);
            intent.putExtra("SessionID", sessionID);
            startActivity(intent);
        }
    }

    public void refreshConsultingSessionsList() {
        if (accountManager.isUserLoggedIn() && getContext() != null) {
            new Thread(() -> {
                Handler handler = new Handler(Looper.getMainLooper());

                // Each fetch reloads the stored credentials and asks, under the
                // authenticate-session request, for this user's consulting sessions; a null
                // response means the transport failed.
                Data data = Crypt.loadCredentials(getContext());
                data.requestCode = Codes.REQUEST_AUTHENTICATE_SESSION;
                data.subRequestCode = Codes.REQUEST_GET_MY_BEAUTY_CONSULTING_SESSIONS;

                adapterData = TransportDriver.getData(data);

                if (adapterData == null) {
                    // A failed fetch turns the cloud to FAILED_COLOR; the list and empty view are
                    // left as they were.
                    setState(STATE_SYNC_NOK, null);
                }
                else {
                    setState(STATE_SYNC_OK, null);

                    // Another device logged in to this account
                    if (adapterData.responseCode == Codes.RESPONSE_CREDENTIAL_EXPIRED) {
                        handler.post(() -> {
                            Toaster.makeToast(getContext(), R.string.YouHaveLoggedOut, Toaster.ORANGE_STATE, Toast.LENGTH_LONG);
                            Toaster.makeToast(getContext(), R.string.AnotherDeviceLoggedInToYourAccount, Toaster.ORANGE_STATE, Toast.LENGTH_LONG);
                            // Clearing data and restarting runs after both toasts are queued on
                            // the main thread.
                            Crypt.clearAllDataAndRestartApp(getActivity());
                        });
                    }
                    else {
                        if (adapterData.sessionsList != null) {
                            // The list the adapter shows changes on the main thread only, and the
                            // adapter hears of it in the same step.
                            List<Data> receivedList = adapterData.sessionsList;
                            handler.post(() -> {
                                sessionsList.clear();
                                sessionsList.addAll(receivedList);
                                if (adapter != null) adapter.notifyDataSetChanged();
                            });

                            // Called from the fetch thread; only the size is needed, to keep the
                            // marker file in step.
                            cacheMyConsulting(receivedList.size());
                        }

                        // Runs even when the response carried no list, so the adapter gets
                        // attached and the empty view reflects the current list.
                        if (adapterData != null) postAdvisories();
                    }
                }
            }).start();
        }
    }

    /**
     * Keeps a marker file that is created when the count is above zero and deleted at zero.
     * Example: counts 0, 2, 3 delete the file, then create it and switch to the doctors tab, then
     * do nothing, so the switch happens only when the count goes from none to some.
     */
    private void cacheMyConsulting(int count) {
        Context context = getContext();

        if (context != null) {
            File cacheFile = Config.myConsultingCache(context);

            if (count > 0) {
                if (!cacheFile.exists()) {
                    // A failed create is ignored and the tab switch still happens; the next
                    // positive count finds no file and tries again.
                    try { cacheFile.createNewFile(); }
                    catch (Exception e) { }

                    goToDoctorsListTab();
                }
            }
            else cacheFile.delete();
        }
    }

    /**
     * Posts to the main thread and does nothing unless the activity is still attached and the
     * fragment returned by MainActivity.getFragment is a ConsultingHolderFragment.
     */
    private void goToDoctorsListTab() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getActivity() != null) {
                Fragment fragment = ((MainActivity)getActivity()).getFragment();

                if (fragment instanceof ConsultingHolderFragment) {
                    ((ConsultingHolderFragment)fragment).goToDoctorsListTab();
                }
            }
        });
    }
}
