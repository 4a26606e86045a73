package com.bralatro.datalogger.ui.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.bralatro.datalogger.R;
import com.bralatro.datalogger.ui.MainActivity;

import host.AppRun;
import host.Phone;
import host.ServerRule;
import host.server.StandInServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CallBackRequestFragmentTest {
    @Rule
    public final ServerRule mServer = new ServerRule();

    @Test
    public void aRequestIsQueuedSentOverTlsAndShownAsSentAnEmptyNameIsRefused() throws Exception {
        Activity home = AppRun.passPermissionGate(AppRun.register("07700900123"));
        AppRun.serviceAfterSettingsCheck(mServer.get());
        mServer.get().offerVersion("1.0.0");

        // the operator grid: Get in touch, Call back; the user picks the first issue
        Activity grid = Phone.openActivity(MainActivity.class);
        Phone.tap(grid, R.id.section2);
        Phone.tapAdapterText(grid, grid.getString(R.string.icon_call_back));
        assertTrue(Phone.shownFragment(grid) instanceof CallBackRequestFragment);
        String issue = grid.getResources().getStringArray(R.array.values_call_back_issue_type)[0];
        Phone.tapAdapterEntry(grid.findViewById(R.id.call_back_issue_list), 0);

        // no name: refused
        ((EditText) grid.findViewById(R.id.call_back_name_field)).setText("");
        Phone.tap(grid, R.id.call_back_submit_request);
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(grid.getString(R.string.callback_request_name_undefined_title), shadowOf(refused).getTitle().toString());
        refused.dismiss();
        assertTrue(CallbackRequestQueue.getInstance(grid).isEmpty());

        ((EditText) grid.findViewById(R.id.call_back_name_field)).setText("Alex Smith");
        Phone.tap(grid, R.id.call_back_submit_request);
        assertEquals(1, CallbackRequestQueue.getInstance(grid).size());
        String uid = CallbackRequests.getInstance(grid).getSortedUids(true).get(0);
        assertEquals(CallbackRequest.CALLBACK_QUEUED, CallbackRequests.getInstance(grid).get(uid).getState());

        // OK, then back to the grid, which has the service send its data; the requests follow, over TLS
        Phone.tap(grid, R.id.generic_ok_button);
        Phone.back(grid);
        Phone.until(() -> mServer.get().getUploads("RequestCallbackFromCsa.ashx").size() > 0, 20_000);
        StandInServer.Upload upload = mServer.get().getUploads("RequestCallbackFromCsa.ashx").get(0);
        assertTrue(mServer.get().getTlsConnections() > 0);
        assertEquals("operatorid=1&registrationid=" + mServer.get().getRegistrations().values().iterator().next(), upload.query);
        assertTrue(upload.body, upload.body.contains("<name>Alex Smith</name><issue_type>" + issue + "</issue_type>"));

        // the screen's list shows the request as sent
        Phone.until(() -> CallbackRequestQueue.getInstance(grid).isEmpty(), 10_000);
        Phone.tapAdapterText(grid, grid.getString(R.string.icon_call_back));
        ListView history = grid.findViewById(R.id.call_back_history_list);
        assertEquals(1, history.getAdapter().getCount());
        assertEquals(CallbackRequest.CALLBACK_SENT, ((CallbackRequest) history.getAdapter().getItem(0)).getState());
        assertEquals(uid, history.getAdapter().getView(0, null, history).getTag());
    }
}
