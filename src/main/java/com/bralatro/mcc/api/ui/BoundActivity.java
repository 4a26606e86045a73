/*
 * Keeps an AppCompatActivity bound to MccService for its lifetime. onStart asks for a bind, the
 * private connection class stores the service and passes it to serviceConnected, and onDestroy
 * calls serviceWillDisconnect before unbinding. The service and connection fields are the shared
 * state: getService returns null until the connection callback has run, and isConnected needs both
 * fields set. Subclasses override the three empty hooks to react.
 */
package com.bralatro.mcc.api.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.tools.BralatroTools;

public abstract class BoundActivity extends AppCompatActivity implements BoundActivityInterface {

    private MccService mBoundService = null;
    private ServiceConnection mServiceConnection = null;

    /**
     * After onDestroy unbinds, the connection field is null, so this reports false even though the
     * service field still holds the last reference.
     */
    public final boolean isConnected() {
        return mBoundService != null && mServiceConnection != null;
    }

    /**
     * Rebinds on each onStart while the service has not connected yet, unbinding the earlier
     * connection first so the field holds a single registered connection; once both fields are
     * set, later calls do nothing.
     */
    private void doBindService() {
        try {
            // prevent repeats
            if (mServiceConnection == null || mBoundService == null) {
                Intent intent = new Intent(this, MccService.class);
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
            mServiceConnection = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The hook runs before unbinding so a subclass can still use getService while it
            // cleans up.
            serviceWillDisconnect();
            doUnbindService();
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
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
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // A binder that is not a MccService.ServiceBinder throws here; the exception is
                // logged, serviceConnected is skipped and the service field keeps its earlier
                // value.
                mBoundService = ((MccService.ServiceBinder) service).getService();
                serviceConnected(mBoundService);
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            try {
                mBoundService = null;
                serviceDisconnected();
            } catch (Exception e) {
                BralatroTools.logException(getClass().getName(), e);
            }
        }

    }

    public BoundActivity getActivity() {
        return this;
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
