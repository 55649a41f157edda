/*
 * Shows a fixed about-us layout as a page of MainActivity. It keeps the shared floating button
 * hidden both when the page's view is built and each time the page is shown again after being
 * hidden.
 */
package com.priviza.beauty;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priviza.R;
import com.priviza.core.MainActivity;

/**
 * The about-us page of MainActivity. Like the other pages it keeps the last created instance for
 * getInstance and hides the shared floating button whenever it is shown.
 */
public class AboutUsFragment extends Fragment {

    /**
     * Set by every constructor call, so it holds the newest instance, including one the system
     * recreates. It is null until the first one is made.
     */
    private static Fragment instance;

    public AboutUsFragment() {
        instance = this;
    }

    public static Fragment getInstance() {
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.fab.hide();
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // onHiddenChanged fires only on hide and show transactions, not on first creation, so
        // onCreateView hides the button as well.
        if (!hidden)
            MainActivity.fab.hide();
    }
}
