/*
 * Keeps the device's current registration and a table of earlier registrations keyed by IMSI, and
 * persists both to the private files "registration" and "registrations". getInstance builds one
 * shared instance and loads the saved state once. reset files the current details into the table,
 * keeping at most five entries, and then starts fresh details. performHeaderEnrichementCheck
 * fetches a MSISDN/IMSI string over mobile data and stores the values it parses in shared
 * preferences. performRegistrationCheck either reuses the stored registration id with a GET or
 * POSTs a body, in secured PII mode only after a separate JSON post, then parses the reply and
 * saves the new details.
 */
package com.bralatro.mcc.api.registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.FileTools;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONObject;

public class RegistrationManager {

    /**
     * Created lazily inside the synchronized getInstance, so only one instance is built even when
     * threads race.
     */
    private static RegistrationManager mInstance = null;

    /**
     * Current registration. It starts as details built from a context and is replaced by load,
     * reset, setRegistrationDetails or a successful registration check.
     */
    private RegistrationDetails mRegistrationDetails;

    /**
     * Earlier registrations keyed by IMSI. reset evicts the oldest entry before it adds a new
     * IMSI, so the table holds at most five entries.
     */
    private Hashtable<String, RegistrationDetails> mRegistrations;

    public static final int ERROR_NO_REQUIRED_HE_MSISDN = 1001;
    public static final int ERROR_REGISTRATION_ERROR = 1002;
    public static final int ERROR_REGISTRATION_NETWORK_ERROR = 1003;
    public static final int ERROR_HE_NETWORK_ERROR = 1004;
    /**
     * Compared case-insensitively with MccServiceSettings.getPiiDataSetting(); in this class only
     * PII_SECURED changes how the registration check behaves.
     */
    public static final String PII_EXCLUDED = "excluded";
    public static final String PII_SECURED = "secured";
    public static final String PII_MSISDN_ONLY = "msisdn_only";
    public static final String PII_INCLUDED = "included";

    /**
     * Starts with fresh details and an empty table, which load may then replace.
     */
    protected RegistrationManager(Context context) {
        mRegistrationDetails = new RegistrationDetails(context);
        mRegistrations = new Hashtable<String, RegistrationDetails>();
    }

    /**
     * Only the first call's context is used to build and load the instance; later calls return
     * that same object whatever context they pass.
     */
    public static synchronized RegistrationManager getInstance(Context context) {
        if(mInstance == null) {
            mInstance = new RegistrationManager(context);
            mInstance.load(context);
        }
        return mInstance;
    }

    /**
     * Each file is read only if it exists, and a null result leaves the matching field unchanged.
     * Any exception, such as a failed cast, is logged and ends loading, so a failure on
     * "registration" means "registrations" is never read.
     */
    public void load(Context context) {
        try {
            if(FileTools.privateFileExists(context, "registration")) {
                RegistrationDetails regDetails = (RegistrationDetails) FileTools.loadObjectFromPrivateFile(context, "registration");
                if(regDetails != null) {
                    mRegistrationDetails = regDetails;
                    BralatroTools.logInfo(getClass().getName(), "Loaded Registration Details: " + mRegistrationDetails.toString());
                }
            }

            if(FileTools.privateFileExists(context, "registrations")) {
                // The cast checks only that the object is a Hashtable; the types of its keys and
                // values are not checked here.
                Hashtable<String, RegistrationDetails> regDetailsList = (Hashtable<String, RegistrationDetails>) FileTools.loadObjectFromPrivateFile(context, "registrations");
                if(regDetailsList != null) {
                    mRegistrations = regDetailsList;
                }
            }
        } catch (Exception e1) {
            BralatroTools.logException(getClass().getName(), e1);
        }
    }

    /**
     * Both writes share one try, so if the first throws, the second is skipped; the error is
     * logged, not passed to the caller.
     */
    private void save(Context context) {
        try {
            FileTools.saveObjectToPrivateFile(context, "registration",  mRegistrationDetails, false);
            FileTools.saveObjectToPrivateFile(context, "registrations", mRegistrations, false);
        } catch (Exception e1) {
            BralatroTools.logException(getClass().getName(), e1);
        }
    }

    /**
     * Null, empty and "0" all count as unregistered; for example an id of "0" returns false.
     */
    public boolean isRegistered() {
        String id = mRegistrationDetails.getRegistrationId();
        return !(id == null || id.length() == 0 || id.equals("0"));
    }

    public boolean hasRegisteredBefore(String imsi) {
        return mRegistrations.containsKey(imsi);
    }

    public RegistrationDetails getRegistrationDetails() {
        return mRegistrationDetails;
    }

    /**
     * Does not save; the new details reach disk only when a later call such as reset or
     * popupDisplayed runs save.
     */
    public void setRegistrationDetails(RegistrationDetails registrationDetails) {
        mRegistrationDetails = registrationDetails;
    }

    public RegistrationDetails getRegistrationDetails(String imsi) {
        return mRegistrations.get(imsi);
    }

    public void reset(Context context) {
        try {
            if(mRegistrationDetails != null) {
                // Keep at most 5 registrations, dropping the oldest one
                if(mRegistrations.size() >= 5 && !mRegistrations.containsKey(mRegistrationDetails.getImsi())) {
                    // Starting from the current time means only entries dated earlier than now can
                    // be chosen. For example, with dates 100, 50 and 300 and now at 1000, the
                    // entry dated 50 is removed.
                    long oldest = BralatroTools.currentTimeMillis();
                    String imsiToRemove = null;
                    Enumeration<String> e = mRegistrations.keys();
                    while(e.hasMoreElements()) {
                        String imsi = e.nextElement();
                        RegistrationDetails details = mRegistrations.get(imsi);
                        if(oldest > details.getRegistrationDate()) {
                            oldest = details.getRegistrationDate();
                            imsiToRemove = details.getImsi();
                        }
                    }
                    if(imsiToRemove != null) mRegistrations.remove(imsiToRemove);
                }
                // Add current registration to Hashtable if we have a valid IMSI
                if(mRegistrationDetails.getImsi() != null) {
                    mRegistrations.put(mRegistrationDetails.getImsi(), new RegistrationDetails(mRegistrationDetails));
                    BralatroTools.log(getClass().getName(), "RegistrationDetails added to the list");
                }
            }
        } catch(Exception e) {
            BralatroTools.logException(getClass().getName(), e);
        }

        // Runs even if filing failed, so reset always attempts fresh details and a save;
        // exceptions here are discarded without logging.
        try {
            mRegistrationDetails = new RegistrationDetails(context);
            save(context);
        } catch(Exception e) {

        }
    }

    /**
     * Marks the popup as shown and writes it to disk at once.
     */
    public void popupDisplayed(Context context) {
        mRegistrationDetails.setRegistrationPopupDisplayed(true);
        save(context);
    }

    /**
     * this returns true if it worked, false if it did no work, and throws on error
     */
    public boolean performHeaderEnrichementCheck(Context context) throws IOException {
        //If a WiFi connection, return
        if( BralatroNetworkTools.isWifiConnected(context)) {
            // On Wi-Fi no request is made and nothing is logged.
            return false;
        }

        String response = "";
        String url = "";

        Boolean heWorked = false;

        try {
            // expected format: MSISDN=<msisdn>;IMSI=<imsi>
            url = MccServiceSettings.headerEnrichmentCheckUrl();
            response = HttpTools.getData(context, url);
            BralatroTools.log(getClass().getName(), "HE data: " + response);

            // True only when the reply holds a usable MSISDN. If an exception occurs before this
            // line, heWorked stays false.
            heWorked = parseHeaderEnrichment(context, response) ;
        } catch(IOException thrown) {
            // add the URL to the error
            MccServiceSettings.logRequest(context, "he_GET_request.txt", url, "", thrown.toString());
            // The URL is logged with the error before the exception is rethrown, so the closing
            // log call below is skipped.
            throw thrown;
        } catch(Exception e) {
            BralatroTools.logException(getClass().getName(), e);
            // The exception text takes the place of the response, so the log below records the
            // failure.
            response = e.toString();
        }
        MccServiceSettings.logRequest(context, "he_GET_request.txt", url, "", response);
        return heWorked;
    }

    /**
     * Sends the device's registration and returns the new details. A reply that parses to null, or
     * any non-IO failure, ends in a RegistrationException; IO failures are rethrown as they are.
     */
    public RegistrationDetails performRegistrationCheck(Context context)
            throws IOException, RegistrationException {
        // Becomes "POST" once a body is built, and it also names the log file, such as
        // registration_POST_request.txt.
        String method = "GET";
        // Stays empty until the request stage, so a failure while building the body is logged with
        // an empty URL.
        String loggedUrl = "";
        String postData = "";
        try {
            String url = MccServiceSettings.registrationUrl();
            url += "?operatorid=" + MccServiceSettings.getAppOperator();
            url += "&language=" + BralatroTools.getDeviceLanguage();
            url += "&platform=" + "android";

            Location location = null;
            // A location failure is logged and ignored, and lat and lon are then left out of the
            // URL.
            try{
                location = BralatroLocationManager.getLastKnownLocation(context);
            }catch(Exception e){
                BralatroLogger.e(getClass().getSimpleName(), "Exception e " + e);
            }

            if (location != null){

                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                url += "&lat=" + latitude;
                url += "&lon=" + longitude;
            }
            BralatroLogger.d(getClass().getSimpleName(), "performRegistrationCheck: url " + url);


            // Fresh details from the context, compared with the stored ones to decide whether the
            // stored registration id can be reused.
            RegistrationDetails reg = new RegistrationDetails(context);

            byte[] requestBodyBytes = null;

            // Reuse path: a GET carrying the stored id and no body, leaving requestBodyBytes null.
            if (mRegistrationDetails.isRegistered() && mRegistrationDetails.equalsRegistrationDetails(reg)) {
                url += "&registrationid=" + mRegistrationDetails.getRegistrationId();
            }
            else {
                // Secured mode sends the identifiers as JSON to a separate URL first, then uses
                // the PII XML form as the registration body.
                if (MccServiceSettings.getPiiDataSetting().equalsIgnoreCase(PII_SECURED)){
                    String piiUrl = MccServiceSettings.getPiiRegistrationUrl();
                    if (piiUrl == null){
                        throw new RegistrationException("PII secure mode is enabled but the piiUrl is not configured, aborting registration.");
                    }

                    JSONObject jsonPii = new JSONObject();
                    jsonPii.put("installationid", reg.getInstallationId());
                    jsonPii.put("msisdn", reg.getMsisdn());
                    jsonPii.put("imei", reg.getImei());
                    jsonPii.put("imsi", reg.getImsi());
                    jsonPii.put("simserialnumber", reg.getSimSerial());
                    jsonPii.put("apptype", MccServiceSettings.getAppType());

                    BralatroTools.log(getClass().getSimpleName(), "Submitting PII DATA to " + piiUrl);
                    String data = HttpTools.postData(context, MccServiceSettings.getPiiRegistrationUrl(), jsonPii.toString().getBytes(), "application/json; charset=utf-8", false);
                    // will return an empty string if it worked
                    if (!data.isEmpty()){
                        BralatroTools.log(getClass().getSimpleName(), "error performing PII registration: " + data);
                        throw new RegistrationException("Network error performing registration");
                    }

                    BralatroTools.log(getClass().getSimpleName(), "Successfully completed  PII registration");
                    postData = reg.toPiiXmlString();
                }  else {
                    postData = reg.toXmlString();
                }
                // Uses the platform's default charset.
                requestBodyBytes = postData.getBytes();
                BralatroTools.log(getClass().getName(), postData);
                method = "POST";
            }

            // the URL is only reported in the error log once the request stage is reached
            loggedUrl = url;

            String data;
            // A null body means the reuse path was taken, so a plain GET is sent.
            if (requestBodyBytes == null) {
                data = HttpTools.getData(context, url);
            } else {
                data = HttpTools.postData(context, url, requestBodyBytes, "multipart/form-data", false);
            }

            BralatroTools.log(getClass().getName(), "Registration data: " + data);
            // Parse registration data
            RegistrationXmlParser regParser = new RegistrationXmlParser();
            // A null result fails the check. A non-null result is stored even if its id is "0",
            // and isRegistered then reports false.
            RegistrationResult result = regParser.parse(data);
            if(result != null) {
                reg.setRegistrationId(result.getRegistrationId());
                // This date is what reset later compares when it evicts the oldest entry.
                reg.setRegistrationDate(BralatroTools.currentTimeMillis());
                reg.setRegistrationMessage(result.getRegistrationMessage());
                reg.setRegistrationPopupDisplayed(false);

                // set the member and save it
                mRegistrationDetails = reg;
                BralatroTools.log( getClass().getName() , mRegistrationDetails.toString() ) ;
                save(context);
            } else {
                throw new RegistrationException("Error in received registration data");
            }

            // On success the log records the full URL, the body and the reply.
            MccServiceSettings.logRequest(context, "registration_" + method + "_request.txt",
                    url, postData, data);

        } catch (IOException thrown) {
            BralatroTools.logException(getClass().getName(), thrown);
            // add the URL to the error
            MccServiceSettings.logRequest(context, "registration_" + method + "_request.txt",
                    loggedUrl, postData, thrown.toString());
            throw thrown;
        } catch (Exception e) {
            BralatroTools.logException(getClass().getName(), e);

            MccServiceSettings.logRequest(context, "registration_" + method + "_request.txt",
                    loggedUrl, postData, e.toString());
            // Non-IO failures are rethrown with one generic message; the details survive only in
            // the log.
            throw new RegistrationException("Network error performing registration");
        }

        return mRegistrationDetails;

    }

    /**
     * Reads "MSISDN=<value>;IMSI=<value>" and stores each value in shared preferences. For example
     * "MSISDN=123;IMSI=456" stores "123" and "456" and returns true, while "IMSI=456;MSISDN=123"
     * returns false because the string must begin with "MSISDN".
     */
    private boolean parseHeaderEnrichment(Context context, String data) {
        boolean foundMsisdn = false;
        try {
            if(data == null) return false;
            // The prefix check is case-sensitive, while the field names below are compared
            // ignoring case.
            if(!data.startsWith("MSISDN")) {
                return false;
            }

            final String FIELD_SEPARATOR = ";";
            final String CONTENT_SEPARATOR = "=";

            String[] fields = data.split(FIELD_SEPARATOR);
            if(fields == null) return false;

            for(String field: fields) {
                String[] content = field.split(CONTENT_SEPARATOR);
                if(content != null && content.length >= 2) {
                    // Empty values and "0" are skipped. The length check runs before trimming, so
                    // a value of only spaces is stored as an empty string.
                    if(content[0].equalsIgnoreCase("MSISDN") && content[1].length() > 0 && !content[1].equals("0")) {
                        SharedPreferences sharedPref = context.getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("msisdn", content[1].trim());
                        // commit writes synchronously, before the next field is parsed.
                        editor.commit();

                        foundMsisdn = true;
                    } else if(content[0].equalsIgnoreCase("IMSI") && content[1].length() > 0 && !content[1].equals("0")) {
                        SharedPreferences sharedPref = context.getSharedPreferences("com.bralatro.mcc.sdk.SHARED_PREFERNCES", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("imsi", content[1].trim());
                        editor.commit();
                    }
                }
            }
        } catch(Exception e) {
        }
        // An exception while parsing is swallowed, and the flag keeps whatever it had reached by
        // then.
        return foundMsisdn;
    }
}
