/*
 * Inflates the fragment_account_balance_info layout without attaching it to the container and
 * returns it; the fragment keeps no state and binds no views or data.
 */
package com.priviza.beauty.dashboard;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priviza.R;

public class AccountBalanceInfoFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_balance_info, container, false);
    }
}
