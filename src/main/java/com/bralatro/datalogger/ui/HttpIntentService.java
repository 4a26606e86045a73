package com.bralatro.datalogger.ui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.datalogger.ui.callback.CallbackRequest;
import com.bralatro.datalogger.ui.callback.CallbackRequestQueue;
import com.bralatro.datalogger.ui.callback.CallbackRequestQueueString;
import com.bralatro.datalogger.ui.callback.CallbackRequests;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Sends all queued callback requests to the server in one post. Nothing is read from the starting
 * intent.
 */
public class HttpIntentService extends IntentService {

	private Context mContext;
	
    public HttpIntentService() {
        super("HttpIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
        	mContext = this;
        	// Start a new thread to perform network operation.
            Thread thread = new Thread() {
            	public void run() {
            		doFlushCallbackRequestsQueue(mContext);
				}
            };
            
            // Start our networking thread
            thread.start();
            thread.join();
        }
        catch (Exception e) {}
    }
    
    /**
	 * Collects all queued up callback requests and sends them in a single request.
	 */
	private void doFlushCallbackRequestsQueue(Context context) {
		// Every failure is logged and swallowed. The queue is trimmed only after postData returns,
		// so if the post throws, the queued requests stay for the next flush.
		try {
			// Get current callback request queue
			CallbackRequestQueue requestQueue = CallbackRequestQueue.getInstance(context);

			// If there are callback requests in the queue to be sent
			if (!requestQueue.isEmpty()) {
				// Get a string containing all pending callback requests
				CallbackRequestQueueString requestQueueString = requestQueue.getCallbackRequestsXml();

				BralatroTools.log(getClass().getName(), "Sending " + requestQueueString.size() + " queued callback requests.");

				// The URL to send the request to
				String sendUrl = MccServiceSettings.getBaseUrl(true) + "/MCCCollect/RequestCallbackFromCsa.ashx";

				// Append the operator id
				sendUrl = sendUrl + "?operatorid=" + MccServiceSettings.getAppOperator();

				// Get the registration id
				
				try {
					// The registration id is optional. A null id or a lookup failure leaves it out
					// of the URL, and the request is still sent.
					String registrationId = RegistrationManager.getInstance(context).getRegistrationDetails().getRegistrationId();
					if (registrationId != null) {
						sendUrl += "&registrationid=" + registrationId;	
					}					
				}
				catch (Exception e) {}

				// Send the request
				byte[] data = requestQueueString.getString().getBytes();
				// Only the uids in this snapshot are removed and marked with status 1. Requests
				// queued after the snapshot was taken stay in the queue.
				HttpTools.postData(context, sendUrl, data, "multipart/form-data", true);

				// Remove callback requests from queue
				requestQueue.removeUids(requestQueueString.getUids());

				// Save the callback request queue
				requestQueue.save(context);
	
				// Update the sent status of each callback request
				CallbackRequests callbackRequests = CallbackRequests.getInstance(context);
				if (callbackRequests.setStatus(CallbackRequest.CALLBACK_SENT, requestQueueString.getUids())) {
					// Save the callback requests
					callbackRequests.saveCallbackRequests(context);

					// A failed broadcast is only logged. The saved queue and statuses are not
					// rolled back.
					try {
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bralatro.datalogger.callback.CALLBACK_REQUESTS_UPDATED_ACTION"));
					}
					catch (Exception e) {
						BralatroTools.logException(getClass().getName(), e);
					}
				}
			}
			else {
				BralatroTools.log(getClass().getName(), "Callback requests queue empty.");
			}

		} catch (Exception e) {
			BralatroTools.logException(getClass().getName(), e);
		}
	}
}
