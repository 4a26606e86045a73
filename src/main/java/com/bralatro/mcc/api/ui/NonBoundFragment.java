package com.bralatro.mcc.api.ui;

import androidx.fragment.app.Fragment;

/**
 * The base class for ActionBar Fragments that should NOT normally be bound to
 * an MccService
 */
public class NonBoundFragment extends Fragment {

}
