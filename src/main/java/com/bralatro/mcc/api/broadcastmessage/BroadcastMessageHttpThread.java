/*
 * Performs one broadcast message refresh on its own thread. Only when the device is registered, it
 * builds a request URL carrying the registration id, the device language and the highest message
 * id already stored. It then gathers location and serving cell data and reads a JSON document
 * whose "messages" array is parsed into BroadcastMessage objects. Messages with an id above the
 * stored highest are added to the shared BroadcastMessages store, which is then saved. A broadcast
 * limited to this app's package then announces that new messages arrived.
 */
package com.bralatro.mcc.api.broadcastmessage;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTelephonyManager;
import com.bralatro.mcc.api.tools.BralatroTools;
import com.bralatro.mcc.api.tools.SdCardTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class BroadcastMessageHttpThread extends Thread {

    private Context mContext = null;
    /**
     * Read by the scheduler from another thread to decide whether to start a new refresh.
     */
    private boolean mIsRunning = false;

    public BroadcastMessageHttpThread(Context context) {
        mContext = context;
    }

    @Override
    public void run() {
        try {
            // Set
            mIsRunning = true;

            // Registration
            RegistrationManager registrationManager = RegistrationManager.getInstance(mContext);
            RegistrationDetails registrationDetails = registrationManager.getRegistrationDetails();

            // When the device is not registered, nothing is read and no broadcast is sent; the
            // thread just ends.
            if(registrationDetails.isRegistered()) {
                BroadcastMessages broadcastMessages = BroadcastMessages.getInstance(mContext);

                // Build the request URL
                String postUrl = MccServiceSettings.getBroadcastMessageUrl();

                // Append registration
                postUrl += "?registrationID=" + registrationDetails.getRegistrationId();

                // Append language
                String language = BralatroTools.getDeviceLanguage();
                postUrl += "&language=" + language;

                // Last message ID
                long lastMessageId = broadcastMessages.getHighestMessageId();
                // This value is also the cut-off applied below. If the highest-id file was never
                // written, the store reports -1, so a message with id 0, or with no "id" key at
                // all, still counts as new.
                postUrl += "&lastMessageID=" + lastMessageId;

                // Generate post data
                generatePostData();

                // Messages are read from a file on the SD card
                boolean rxMessages = false;
                String broadcastJson = SdCardTools.loadStringFromSdCard(mContext, "/MCC/broadcast_messages.json.txt");
                try {
                    BralatroTools.log(getClass().getName(), "Broadcast JSON:" + broadcastJson);

                    // Parse broadcast messages
                    JSONObject jsonObject = new JSONObject(broadcastJson);
                    // A missing "messages" key, or text that is not JSON, throws here. The
                    // exception is logged and rxMessages stays false.
                    JSONArray messages = jsonObject.getJSONArray("messages");

                    // Worked example: with a stored highest of 5 and file ids 3, 6 and 7, two
                    // messages are added, the store's highest becomes 7 and a broadcast goes out.
                    // File ids 3 and 5 alone still cause a save but no broadcast.
                    if(messages.length() > 0) {
                        for(int i = 0; i < messages.length(); i++) {
                            JSONObject item = messages.getJSONObject(i);
                            BroadcastMessage broadcastMessage = new BroadcastMessage(item);
                            // The file is read again at every check: only messages above the
                            // highest id already seen (the lastMessageID asked for) are new.
                            if(broadcastMessage.getId() > lastMessageId) {
                                // add stores a copy and raises the store's highest id, so the next
                                // refresh uses the new value as its cut-off.
                                broadcastMessages.add(broadcastMessage);
                                rxMessages = true;
                            }
                        }

                        // Save messages
                        broadcastMessages.save(mContext);
                    } else {
                        rxMessages = false;
                    }
                } catch (Exception e) {
                    BralatroTools.logException(getClass().getName(), e);
                }

                // Send broadcast message if there is a message to display
                if(rxMessages) {
                    Intent intent = new Intent("com.bralatro.mcc.api.MccService.BROADCAST_MESSAGES_RECEIVED");
                    // setPackage keeps the broadcast inside this app, so only the app's own
                    // receivers get it.
                    intent.setPackage(mContext.getPackageName());
                    mContext.sendBroadcast(intent);
                }
            }
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        // This line is reached after the outer catch too, so an exception does not leave the flag
        // set and block every later refresh.
        mIsRunning = false;
    }

    /**
     * Builds a JSON object with an optional "location" entry and an optional "serving_cell" entry.
     * An exception part way through is swallowed and whatever was added so far is returned, for
     * example only the location if the telephony lookup fails.
     */
    private JSONObject generatePostData() {
        JSONObject jsonPostData = new JSONObject();

        try {
            // Get last known location
            Location location = BralatroLocationManager.getLastKnownLocation(mContext);
            if (location != null) {
                JSONObject locationData = new JSONObject();
                locationData.put("latitude", location.getLatitude());
                locationData.put("longitude", location.getLongitude());
                locationData.put("accuracy", location.getAccuracy());
                locationData.put("utc_timestamp", location.getTime());

                // Add to post JSON
                jsonPostData.put("location", locationData);
            }

            // Get serving cell location
            BralatroTelephonyManager telMan = BralatroNetworkTools.getTelephonyManager(mContext);
            CellLocation cellLocation = telMan.getCellLocation();
            if(cellLocation != null) {
                // Only GSM-family cell locations are described; any other CellLocation type leaves
                // "serving_cell" out.
                if (cellLocation instanceof GsmCellLocation) {
                    JSONObject servingCellData = new JSONObject();

                    // Get properties
                    int[] mccMncInt = BralatroTools.getNetworkMccMncInt(mContext);
                    int networkType = BralatroNetworkTools.getNetworkType(mContext, telMan);

                    // Append serving cell info
                    servingCellData.put("cid", ((GsmCellLocation) cellLocation).getCid());
                    servingCellData.put("mcc", mccMncInt[0]);
                    servingCellData.put("mnc", mccMncInt[1]);
                    // The network type picks the key and the label. GPRS or EDGE give "lac" with
                    // "gsm", LTE puts the same getLac value under "tac" with "lte", and any other
                    // type falls back to "lac" with "umts".
                    if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE) {
                        servingCellData.put("lac", ((GsmCellLocation) cellLocation).getLac());
                        servingCellData.put("technology", "gsm");
                    } else if (networkType == TelephonyManager.NETWORK_TYPE_LTE) {
                        servingCellData.put("tac", ((GsmCellLocation) cellLocation).getLac());
                        servingCellData.put("technology", "lte");
                    } else {
                        servingCellData.put("lac", ((GsmCellLocation) cellLocation).getLac());
                        servingCellData.put("technology", "umts");
                    }

                    // Add to post JSON
                    jsonPostData.put("serving_cell", servingCellData);
                }
            }
        } catch (Exception e) {
        }

        return jsonPostData;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

}
