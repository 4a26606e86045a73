package com.bralatro.mcc.api.ui;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import com.bralatro.mcc.api.MccService;

/**
 * The base class for ActionBar Fragments that should normally be bound to a
 * MccService
 */
public class BoundPreferenceFragment extends PreferenceFragmentCompat {
    /**
     * Gets the MccService
     * @return the bound service, or null if it is not available
     */
    public final MccService getService() {
        try {
            // Returns null when detached, because getActivity is then null, or when the host lacks
            // BoundActivityInterface. Both throw and are caught here.
            return ((BoundActivityInterface) getActivity()).getService();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Override this method if you want to be able to handle any back keypress.
     * If this returns true then the key press is assumed to have been handled
     *
     */
    public boolean onBackKeyPressed() {
        // False by default, so the key goes on to the default handling.
        return false;
    }

    /**
     * Required by PreferenceFragmentCompat. It is left empty so subclasses load their own
     * preferences.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
