package com.bralatro.mcc.api.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.preference.PreferenceActivity;

import androidx.fragment.app.FragmentManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * To be used by an Activity that will connect to a services
 */
public class BoundPreferenceActivity extends PreferenceActivity implements BoundActivityInterface {

    private MccService mBoundService = null;
    private ServiceConnection mServiceConnection = null;

    /**
     * True only after the service arrives and before onDestroy unbinds.
     */
    public final boolean isConnected() {
        return mBoundService != null && mServiceConnection != null;
    }

    /**
     * Skipped once a service has arrived, so repeated onStart calls bind only until the first
     * connection.
     */
    private void doBindService() {
        try {
            // prevent repeats
            if (mServiceConnection == null || mBoundService == null) {
                Intent intent = new Intent(this, MccService.class);
                // A fresh connection replaces any earlier one, which is unbound first.
                doUnbindService();
                mServiceConnection = new RemoteServiceConnection();
                bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
        }
    }

    private void doUnbindService() {
        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
            // mBoundService is kept, so getService may still return it after unbinding.
            mServiceConnection = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Called first so subclasses can still use the service before it is released.
            serviceWillDisconnect();
            doUnbindService();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            doBindService();
        } catch (Exception e) {
        }
    }

    public final MccService getService() {
        return mBoundService;
    }

    private class RemoteServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // A binder of another type throws here and is logged; the service stays null and
                // serviceConnected is not called.
                mBoundService = ((MccService.ServiceBinder) service).getService();
                serviceConnected(mBoundService);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            try {
                // getService returns null until a new connection arrives.
                mBoundService = null;
                serviceDisconnected();
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }
    }

    public Activity getActivity() {
        return this;
    }

    /**
     * A PreferenceActivity has no support fragment manager, so this returns null; callers through
     * the interface must check.
     */
    public FragmentManager getSupportFragmentManager() {
        return null;
    }

    public void serviceConnected(MccService theBoundService) {
        // Specifics for this Activity are handled by the Activity, here we just provide the method
    }

    public void serviceDisconnected() {
        // Specifics for this Activity are handled by the Activity, here we just provide the method
    }

    public void serviceWillDisconnect() {
        // Specifics for this Activity are handled by the Activity, here we just provide the method
    }
}
