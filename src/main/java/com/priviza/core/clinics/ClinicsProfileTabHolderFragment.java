/*
 * An empty support-library fragment with no behaviour of its own.
 */
package com.priviza.core.clinics;

import android.support.v4.app.Fragment;

public class ClinicsProfileTabHolderFragment extends Fragment {
}
