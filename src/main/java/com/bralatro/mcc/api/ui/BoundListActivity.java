package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.fragment.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * To be used by an Activity that will connect to a services
 */
public abstract class BoundListActivity extends ListActivity implements BoundActivityInterface {
	
    private MccService mBoundService = null;
    private ServiceConnection mServiceConnection = null;
    
    public final boolean isConnected() {
    	// Unlike the other bound activities, only the service is checked, so this stays true after
    	// onDestroy unbinds.
    	return mBoundService != null;
    }
    
    /**
     * Binds only while no service has arrived; once connected, later onStart calls do nothing.
     */
    private final void doBindService()
    {
	try
	{
	    // prevent repeats
	    if (mServiceConnection == null || mBoundService == null) {
		Intent intent = new Intent(this, MccService.class);
		// Any earlier connection held in the field is released before a fresh one replaces it.
		doUnbindService();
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
                // Called before unbinding so subclasses can still use the service.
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
                // A binder of another type throws, is logged, and leaves the service null.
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
                // Clearing this makes isConnected false here.
                mBoundService = null;
                serviceDisconnected();
            }
            catch ( Exception e )
            {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

    }

    public Activity getActivity() { return this; }

    /**
     * A ListActivity has no support fragment manager, so this returns null; callers through the
     * interface must check.
     */
    public FragmentManager getSupportFragmentManager() {
        return null;
    }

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
