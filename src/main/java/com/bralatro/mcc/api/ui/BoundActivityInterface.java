/*
 * Contract shared by the bound activity base classes, so bound fragments can reach the host's
 * service, lifecycle hooks and support fragment manager without knowing its concrete class.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

import com.bralatro.mcc.api.MccService;

public interface BoundActivityInterface {
	public void serviceConnected(MccService theBoundService);
	public void serviceDisconnected();
	public void serviceWillDisconnect();
	public boolean isConnected();
	public MccService getService();
	
	public Activity getActivity();
        
        public FragmentManager getSupportFragmentManager();
}
