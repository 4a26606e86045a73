/*
 * Keeps a FragmentActivity bound to MccService and lets the fragment on top of the back stack take
 * the back key first. onStart binds, the inner connection stores the service and calls
 * serviceConnected, and onDestroy calls serviceWillDisconnect and then unbinds; subclasses
 * override those hooks. Fragments read the service through getService, which is null until the
 * connection callback has run.
 */
package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * To be used by a FragmentActivity that will connect to a services
 */
public abstract class BoundFragmentActivity extends FragmentActivity implements BoundActivityInterface {
	
    private MccService mBoundService = null;
    private ServiceConnection mServiceConnection = null;
    
    public final boolean isConnected() {
    	return mBoundService != null && mServiceConnection != null;
    }
    
    /**
     * Runs on every onStart: if the service has not connected yet, the earlier connection is
     * unbound and a new one bound, and once both fields are set the call does nothing.
     */
    private final void doBindService()
    {
	try
	{
	    // prevent repeats
	    if (mServiceConnection == null || mBoundService == null) {
		doUnbindService();
		Intent intent = new Intent(this, MccService.class);
		mServiceConnection = new RemoteServiceConnection();
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	    }
	}
	catch (Exception e)
	{
	}
    }

    private final void doUnbindService()
    {
        if (mServiceConnection != null)
        {
            // Unbinding leaves the service field set, but clearing the connection field makes
            // isConnected return false from here on.
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    protected void onDestroy() 
    {
	    super.onDestroy(); 
            try {
                serviceWillDisconnect();
                doUnbindService();
            } catch (Exception e) {
            }
    }

    protected void onStart() 
    {
	    super.onStart(); 
	    try
	    {
		doBindService();
	    }
	catch (Exception e)
	    {
	    }
    }

    public final MccService getService() {
    	return mBoundService;
    }
    
    private class RemoteServiceConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            try
            {
                // The cast expects the binder MccService hands out; a different binder is caught
                // and logged, leaving the service field unchanged.
                mBoundService = ((MccService.ServiceBinder)service).getService();
                serviceConnected(mBoundService);
            }
            catch ( Exception e )
            {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

        public void onServiceDisconnected(ComponentName className)
        {
            try
            {
                // Cleared first so getService returns null while serviceDisconnected runs and
                // until the system reconnects.
                mBoundService = null;
                serviceDisconnected();
            }
            catch ( Exception e )
            {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

    }

    @Override
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            
            if (fragmentManager.getBackStackEntryCount() > 0) {
                // The last index is the top entry; with 3 entries, index 2 is read.
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1);
                // The entry name is used as a fragment tag, so a fragment is found only when it
                // was added with the same string as both tag and back stack name; otherwise
                // fragment is null and the default handling follows.
                Fragment fragment = fragmentManager.findFragmentByTag(entry.getName());
                if (fragment != null && fragment instanceof BoundFragment) {
                    if (((BoundFragment)fragment).onBackKeyPressed()) {
                        return;
                    }
                } else if (fragment != null && fragment instanceof BoundListFragment) {
                    if (((BoundListFragment)fragment).onBackKeyPressed()) {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }
        
        // Reached when the back stack is empty, no matching fragment is found, the fragment
        // returned false, or the lookup threw; the default then pops the back stack or finishes
        // the activity.
        super.onBackPressed();
    }

    public Activity getActivity() { return this; }

    public void serviceConnected( MccService theBoundService )
    {
        // Specifics for this Activity are handled by the Activity, here we just provide the method
    }

    public void serviceDisconnected()
    {
        // Specifics for this Activity are handled by the Activity, here we just provide the method
    }

    public void serviceWillDisconnect()
    {
        // Specifics for this Activity are handled by the Activity, here we just provide the method
    }
}
