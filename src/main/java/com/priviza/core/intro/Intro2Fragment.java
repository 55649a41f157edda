/*
 * Inflates the second intro page's fixed layout, with no logic. Passing false leaves attaching the
 * view to the pager.
 */
package com.priviza.core.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priviza.R;

/**
 * Page 2 of the intro pager.
 */
public class Intro2Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_intro_2, container, false);
    }
}
