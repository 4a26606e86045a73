package com.bralatro.mcc.api.remotesettings;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.tools.HttpResponseException;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroLocationManager;
import com.bralatro.mcc.api.tools.BralatroLogger;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.net.URLEncoder;

/**
 * Performs the remote settings check over HTTP, either on its own thread or
 * called directly.
 */
public class MccServiceRemoteSettingsHttpThread extends Thread {
	

	private static final String TAG = "MccServiceRemoteSettingsHttpThread";
	private Context mContext = null;
	private boolean mIsScheduledSettingsCheck = false;

    /**
     * Set by both the static entry point and run(), and cleared by both when they finish.
     */
    public static boolean isRunning = false;

	public MccServiceRemoteSettingsHttpThread(Context context) {
		mContext = context;
		mIsScheduledSettingsCheck = false;
    }

	public MccServiceRemoteSettingsHttpThread(Context context, boolean isScheduledSettingsCheck) {
		mContext = context;
		mIsScheduledSettingsCheck = isScheduledSettingsCheck;
    }

    /**
     * Runs the production check, then, in debug builds using the dev server, a second check
     * against the dev URL. The re-initialise broadcast is sent at most once, if either check asks
     * for it.
     */
    public static void performSettingsCheck(Context context, boolean isScheduledSettingsCheck) {

        boolean reinitialiseService = false;

        isRunning = true;

        reinitialiseService = performSettingsCheck(context, isScheduledSettingsCheck, false);

        if (MccServiceSettings.DEBUG_MODE_ENABLED && MccServiceSettings.USE_MCCCOLLECTDEV) {
            if (performSettingsCheck(context, isScheduledSettingsCheck, true)) {
                reinitialiseService = true;
            }
        }

        if (reinitialiseService) {
            reinitService(context);
        }

        isRunning = false;

    }

	/**
	 * Returns true whenever the body finishes without an exception, including when the check is
	 * skipped as not yet due or for lack of a valid connection. Returns false on roaming without
	 * Wi-Fi, on no data connection, or on any caught exception.
	 */
	private static boolean performSettingsCheck(Context context, boolean isScheduledSettingsCheck, boolean isDevMode) {
		boolean reinitialise = false;
		PowerManager.WakeLock wakeLock = null;
		

		String url = "";
		String requestXml = "";
		boolean sent = false;
		// Set once the request is about to be posted; the request is only logged from then on
		boolean posting = false;
		String responseString = "";				

		try {
			
			// Request WAKE LOCK and hold it for 1 min
			if (BralatroTools.checkSelfPermission(context, Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
				try {
					PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aptus:MccServiceRemoteSettingsHttpThread");
					// The timed acquire lets the lock lapse after 60 s on its own. Every exit path
					// also releases it.
					wakeLock.acquire(60000);
				} catch (Throwable t) {
					// Something went wrong requesting the wake-lock, just continue
				}				
			}
			
			// Check roaming
			if(MccServiceSettings.isUserRoaming(context)) {
				// Roaming users proceed only on Wi-Fi, while others need any data connection. Both
				// early returns skip the timestamp write and the request log.
				if(!BralatroNetworkTools.isWifiConnected(context)) {
					BralatroTools.log(TAG, "User is roaming and not on Wi-Fi, aborting settings HTTP manager");
					try {
						if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
					} catch (Throwable t) {
						// Ignore
					}
					return false;
				}
			} else if(!BralatroNetworkTools.hasDataConnection(context)) {
				BralatroTools.logWarning(TAG, "No data connection, aborting settings HTTP manager");
				try {
					if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
				} catch (Throwable t) {
					// Ignore
				}
				return false;				
			}

			boolean isCheckDue = true;

			// Only scheduled production checks are held back. Manual and dev checks always go
			// ahead.
			if(isScheduledSettingsCheck && !isDevMode) {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    long lastSettingsUpdateTimestamp = prefs.getLong("last_settings_check_timestamp", 0L);
                    long settingsCheckInterval = MccServiceSettings.getSettingsCheckDefault(context);
                    long elapsedTime = System.currentTimeMillis() - lastSettingsUpdateTimestamp;
                    BralatroTools.log(TAG, "Time since last settings refresh: " + BralatroTools.utcToTimestamp(lastSettingsUpdateTimestamp) + " (" + elapsedTime + " ms ago), interval: " + settingsCheckInterval + " ms");
                    // Run the scheduled check even if the scheduled task is a few seconds early!
                    if (elapsedTime > settingsCheckInterval - 10000 || elapsedTime < 0L) {
                        isCheckDue = true;
                    } else {
                        isCheckDue = false;
                    }
                } catch (Exception e) {
                    BralatroTools.logException(TAG, e);
                    // If the stored time cannot be read, the check goes ahead.
                    isCheckDue = true;
                }
            }
			
			if(isCheckDue && MccServiceSettings.isCurrentDataConnectionValid(context))
			{
                BralatroTools.log(TAG, "Starting " + TAG + " (dev=" + isDevMode + ") ...");

				RegistrationManager registrationManager = RegistrationManager.getInstance(context);
				RegistrationDetails registrationDetails = registrationManager.getRegistrationDetails();

                MccServiceRemoteSettings settings = MccServiceRemoteSettings.getInstance(context);
				settings.setExternalSettingsKeys(MccServiceSettings.getExternalSettingsKeys());

                requestXml = settings.xmlRequestString();

                BralatroTools.logLonger(TAG, "Settings XML Request: " + requestXml);

				url = isDevMode ? MccServiceSettings.getRemoteSettingsDevUrl() : MccServiceSettings.getRemoteSettingsUrl();

				url += "?operatorid="+MccServiceSettings.getAppOperator();

				// With the "secured" setting, the msisdn parameter carries the installation id
				// instead of the number. Unregistered devices send registrationid=0 and no msisdn.
				if(registrationDetails.isRegistered()) {
					url +="&registrationid="+registrationDetails.getRegistrationId();
					if(MccServiceSettings.getPiiDataSetting().equalsIgnoreCase("secured")) {
						url +="&msisdn="+URLEncoder.encode(registrationDetails.getInstallationId(), "UTF-8");
                    } else if(registrationDetails.getMsisdn()!=null) {
						url +="&msisdn="+URLEncoder.encode(registrationDetails.getMsisdn(), "UTF-8");
					}
				}
				else {
					url +="&registrationid=0";
				}

				url += "&apptype="+URLEncoder.encode(MccServiceSettings.getAppType(), "UTF-8");
				// A location failure is only logged, and the request is still sent without lat and
				// lon.
				try {
					Location location = BralatroLocationManager.getLastKnownLocation(context);
					if(location!=null){
						double latitude = location.getLatitude();
						double longitude = location.getLongitude();
						url += "&lat=" + latitude;
						url += "&lon=" + longitude;
					}
				} catch (Exception e) {
					BralatroLogger.e(TAG,"Exception e "+e);
				}

				BralatroLogger.d(TAG,"performSettingsCheck: " + "url " + url);

				// From here on, a caught exception keeps url and requestXml for the request log.
				// Before this point, both are blanked.
				posting = true;
				responseString = HttpTools.postData(context, url, requestXml.getBytes(), "multipart/form-data", true);
				
				BralatroTools.logLonger(TAG, "Settings XML="+responseString);
				
				if(settings.parseSettingsXml(context, responseString)) {
					BralatroTools.logLonger(TAG, "Settings updated:" + settings.toString());
				}

				// Counted as sent even when the response fails to parse.
				sent = true;

            } else {
                if (!isCheckDue) {
                    BralatroTools.logInfo(TAG, "Skipping settings check since check is not scheduled yet");
                } else {
                    BralatroTools.logInfo(TAG, "No valid data connection, aborting settings HTTP manager");
                }
            }

			// Any check that completes without an exception triggers a service re-initialisation
			reinitialise = true;

		} catch (HttpResponseException h) {
			// An HTTP response error still counts as sent, so a scheduled check is stamped and not
			// retried until the next interval.
			if (!posting) {
				url = "";
				requestXml = "";
			}
			sent = true;
			responseString = h.toString();
			BralatroTools.logException(TAG, h);
		} catch (IOException e) {
			if (!posting) {
				url = "";
				requestXml = "";
			}
			// sent stays false, so a network failure leaves a scheduled check unstamped and still
			// due.
			responseString = e.toString();
			BralatroTools.logException(TAG, e);
		} catch (Exception e) {
			if (!posting) {
				url = "";
				requestXml = "";
			}
			sent = true;
			responseString = e.toString();
			BralatroTools.logException(TAG, e);
		}

		// If scheduled and successful settings update, store current timestamp
		if (isScheduledSettingsCheck && sent && !isDevMode) {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Editor prefsEditor = prefs.edit();

			prefsEditor.putLong("last_settings_check_timestamp", System.currentTimeMillis());
			prefsEditor.commit();

		}

        String requestFilename = isDevMode ? "settings_dev_POST_request.txt" : "settings_POST_request.txt";
        // Written for every outcome that gets past the early returns.
        MccServiceSettings.logRequest(context, requestFilename, url, requestXml, responseString);

		try {
			if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		} catch (Throwable t) {
			// Ignore
		}
		
		return reinitialise;
	}

    private static void reinitService(Context context) {
        Intent intent = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
        // This is the same extra the scheduler checks on its own refresh actions.
        intent.putExtra("package_name", context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Without the stored timestamp, getLong returns 0, so the next scheduled check is treated as
     * due immediately.
     */
    public static void resetLastSendingTimestamp(Context context) {

        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Editor editor = prefs.edit();

            editor.remove("last_settings_check_timestamp");

            editor.commit();

        } catch (Exception e) {
            // Ignore
        }


    }

	@Override
	public void run() {

		// Skips if a check is already flagged as running. The flag is cleared after the catch even
		// if the check threw.
		try {
			// Return if already running
			if (isRunning) return;
			isRunning = true;

            performSettingsCheck(mContext, mIsScheduledSettingsCheck);

		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}

        isRunning = false;

    }

}
