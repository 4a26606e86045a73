package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * To be used by an Activity that will connect to a services
 */
public abstract class BoundActionBarActivity extends AppCompatActivity implements BoundActivityInterface {
	
    /**
     * Set only by onServiceConnected and cleared only by onServiceDisconnected; unbinding leaves
     * it as it was.
     */
    private MccService mBoundService = null;
    private ServiceConnection mServiceConnection = null;
    
    /**
     * True only after the service has arrived and before onDestroy unbinds. After unbinding this
     * is false, but getService can still return the old instance.
     */
    public final boolean isConnected() {
    	return mBoundService != null && mServiceConnection != null;
    }

    /**
     * Binds only while no connection is held, so any onStart after the first bind does
     * nothing until onDestroy unbinds.
     */
    private final void doBindService()
    {
	try
	{
	    // prevent repeats
	    if (mServiceConnection == null) {
		Intent intent = new Intent(this, MccService.class);
		// A fresh connection, held in the field until unbinding.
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
            unbindService(mServiceConnection);
            mServiceConnection = null;
        }
    }

    protected void onDestroy() 
    {
	    super.onDestroy(); 
            try {
                // Runs before the unbind so subclasses can still use the service while tearing
                // down.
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
                // The binder must be an MccService.ServiceBinder. Any other type throws, is
                // logged, and leaves the service null, so serviceConnected is not called.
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
                // The field is cleared and subclasses are told; getService returns null until
                // the service connects again.
                mBoundService = null;
                serviceDisconnected();
            }
            catch ( Exception e )
            {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

    }

    /**
     * Override so we can check to see if any fragments need to handle the back
     * key.
     */
    public void onBackPressed() {
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            
            // With an empty back stack the key goes straight to the default handling.
            if (fragmentManager.getBackStackEntryCount() > 0) {
                FragmentManager.BackStackEntry entry = fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount()-1);
                // The top entry's name is used as the fragment tag, so a fragment only gets the
                // key if it was added with the same tag as its back-stack name.
                Fragment fragment = fragmentManager.findFragmentByTag(entry.getName());
                if (fragment != null && fragment instanceof BoundFragment) {
                    // True consumes the key; false falls through to the default handling.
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
            // A failure here still lets the default back handling run.
            BralatroTools.logException(getClass().getName(), e);
        }
        
        super.onBackPressed();
    }

    /**
     * Lets code holding only the interface reach the Activity.
     */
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
