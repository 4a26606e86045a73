// Stand-in for the custom dialler module (com.bralatro.esnassure.core.customdialler, not in the code
// base): its in-call service, which the phone binds for each call. It tells CustomDiallerCallTestTask
// the call's states as local PRECISE_CALL_STATE broadcasts ("foreground_state" 99 dialling, else the
// call's state: 4 active, 7 disconnected with "disconnect_cause") and ends the call on a local
// customdialer.callservice.HANGUP broadcast.
package com.bralatro.esnassure.core.customdialler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telecom.Call;
import android.telecom.InCallService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CallService extends InCallService {

    private Call mCall;

    private final Call.Callback mCallback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            report(call, state);
        }
    };

    private final BroadcastReceiver mHangUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mCall.disconnect();
        }
    };

    @Override
    public void onCallAdded(Call call) {
        mCall = call;
        call.registerCallback(mCallback);
        LocalBroadcastManager.getInstance(this).registerReceiver(mHangUpReceiver, new IntentFilter("customdialer.callservice.HANGUP"));
        report(call, call.getDetails().getState());
    }

    @Override
    public void onCallRemoved(Call call) {
        call.unregisterCallback(mCallback);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHangUpReceiver);
    }

    private void report(Call call, int state) {
        Intent intent = new Intent("com.bralatro.esnassure.core.customdialler.PRECISE_CALL_STATE");
        intent.putExtra("foreground_state", state == Call.STATE_DIALING ? 99 : state);
        if (state == Call.STATE_DISCONNECTED) {
            intent.putExtra("disconnect_cause", call.getDetails().getDisconnectCause().getReason());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
