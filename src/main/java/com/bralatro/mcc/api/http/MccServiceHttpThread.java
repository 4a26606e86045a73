/*
 * Runs one upload cycle: it checks roaming, registration and the scheduled interval, then
 * registers the device if needed and posts the queued events, data monitor reports, recorded
 * routes and self-care messages to their collection URLs, and then fetches a UTC time offset. Each
 * queue is read as a batch string together with its UIDs and posted, and only after the post
 * returns are those UIDs removed and the queue saved, so a failed post leaves the batch queued for
 * a later cycle. The time of the last scheduled send lives in default shared preferences under
 * last_http_refresh_timestamp, which performHttpSending reads and writes and
 * resetLastSendingTimestamp clears. run() guards the cycle with the static isRunning flag under
 * the class lock, so overlapping threads skip instead of sending twice.
 */
package com.bralatro.mcc.api.http;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueue;
import com.bralatro.mcc.api.datamonitor.DataMonitorQueueString;
import com.bralatro.mcc.api.queue.EventQueue;
import com.bralatro.mcc.api.queue.EventQueueString;
import com.bralatro.mcc.api.registration.RegistrationDetails;
import com.bralatro.mcc.api.registration.RegistrationManager;
import com.bralatro.mcc.api.reportedproblems.ReportedProblem;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessage;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueue;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageQueueString;
import com.bralatro.mcc.api.reportedproblems.ReportedProblemMessageXmlParser;
import com.bralatro.mcc.api.reportedproblems.ReportedProblems;
import com.bralatro.mcc.api.routetracker.RecordedRoutes;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueue;
import com.bralatro.mcc.api.routetracker.RouteTrackerQueueString;
import com.bralatro.mcc.api.tools.HttpResponseException;
import com.bralatro.mcc.api.tools.HttpTools;
import com.bralatro.mcc.api.tools.BralatroNetworkTools;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Thread wrapper that holds the arguments for performHttpSending; the public static methods can
 * also be called directly on any thread.
 */
public class MccServiceHttpThread extends Thread {
	
	private static final String TAG = "MccServiceHttpThread";
	
	/**
	 * Set and cleared only inside run() under the MccServiceHttpThread class lock; direct calls to
	 * performHttpSending do not read or change it.
	 */
	public static boolean isRunning = false;
	
	private Context mContext = null;
	
	/**
	 * When true, registration is still checked but none of the queues is flushed.
	 */
	private boolean mPerformRegistrationCheckOnly = false;
	/**
	 * When true, sending waits for the configured interval, and a run whose event flush does not
	 * fail records its send time.
	 */
	private boolean mIsScheduledHttpRefresh = false;
	
	/**
	 * Only stores the arguments; nothing is sent until start() invokes run().
	 */
	public MccServiceHttpThread(Context context, boolean performRegistrationCheckOnly, boolean isScheduledHttpRefresh) {
		mPerformRegistrationCheckOnly = performRegistrationCheckOnly;
		mIsScheduledHttpRefresh = isScheduledHttpRefresh;
		mContext = context;
	}

	/**
	 * Runs the whole cycle synchronously on the calling thread in this order: wake lock, roaming
	 * gate, registration gate, interval gate, connection check, then registration, flushes,
	 * timestamp, time sync and reinitService, releasing the wake lock on every return path.
	 */
	public static void performHttpSending(Context context, boolean performRegistrationCheckOnly, boolean isScheduledHttpRefresh) {
		
		// Get wake lock
		PowerManager.WakeLock wl = null;
		// A partial wake lock keeps the CPU running for the cycle, and acquire(60000) lets it
		// expire on its own after 60 seconds; any failure is swallowed and leaves wl null or
		// unheld, which every release below checks.
		if(BralatroTools.checkSelfPermission(context, android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED) {
			try {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MccServiceHttpThread");		
				wl.acquire(60000);
			} catch (Throwable t) { }
		}
		
		// Check if we're roaming
		if(MccServiceSettings.isUserRoaming(context) && !MccServiceSettings.getSendDataOverMobileDataWhileRoaming()) {
			// While roaming without permission to use mobile data, only Wi-Fi may carry the
			// requests; otherwise the method returns before anything is sent and before
			// reinitService is called.
			if(BralatroNetworkTools.isWifiConnected(context)) {
				BralatroTools.log(TAG, "User is roaming and on Wi-Fi, allowing HTTP connections");
			} else {
				BralatroTools.log(TAG, "User is roaming and not on Wi-Fi, aborting HTTP manager");
				// release wake lock.
				try {if(wl != null && wl.isHeld()) wl.release();} catch (Throwable e) { }
				return;
			}			
		}
		
		// Check if we're registered!
		RegistrationManager registrationManager = RegistrationManager.getInstance(context);
		RegistrationDetails details = registrationManager.getRegistrationDetails();
		// With silent registration enabled an unregistered device continues, because
		// doRegistration may register it below.
		if (!MccServiceSettings.getPerformSilentRegistration() && !details.isRegistered()) {
			BralatroTools.log(TAG, "Device is not registered, aborting HTTP manager");
			// release wake lock
			try {if (wl != null && wl.isHeld()) wl.release();} catch (Throwable e) {}
			return;
		}
		
		// check if send data is ready if scheduled refresh
		boolean sendDataIsReady = true;
		if(isScheduledHttpRefresh) {
			try {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				// A missing key reads as 0, so the first run, or the first after
				// resetLastSendingTimestamp, always counts as due.
				long lastSendingTimestamp = sp.getLong("last_http_refresh_timestamp", 0L);
				long sendingInterval = MccServiceSettings.getDataSendingIntervalDefault(context);
				// Example: with an interval of 3,600,000 ms and a last send 3,595,000 ms ago,
				// 3,595,000 > 3,590,000, so the refresh is due; a last send 3,500,000 ms ago is
				// not.
				long timeSinceLastSending = System.currentTimeMillis() - lastSendingTimestamp;
				BralatroTools.log(TAG, "Time since last HTTP refresh: " + BralatroTools.utcToTimestamp(lastSendingTimestamp) + " (" + timeSinceLastSending + " ms ago), interval: " + sendingInterval + " ms");
				
				// Send once the interval, less a 10 second margin, has passed or if the clock went backwards
				if(timeSinceLastSending > (sendingInterval - 10000L) || timeSinceLastSending < 0) {
					// ready for sending!
				} else {
					sendDataIsReady = false;
				}
			} catch(Exception e) {
				// If reading the preferences or settings throws, sendDataIsReady stays true and
				// the refresh goes ahead.
				BralatroTools.logException(TAG, e);
			}
		}
		
		if(sendDataIsReady && MccServiceSettings.isCurrentDataConnectionValid(context)) {
			
			BralatroTools.log(TAG, "Starting HTTP manager @ " + BralatroTools.utcToTimestamp(System.currentTimeMillis()));
			
			// Stays true when registration fails or only a check was requested, so in those cases
			// the timestamp below is still written.
			boolean eventFlushOk = true;
			
			// The queues are flushed in this fixed order, and only when doRegistration reports the
			// device as registered.
			if(doRegistration(context) && !performRegistrationCheckOnly) {
				eventFlushOk = doFlushEventQueue(context);		
				doFlushDataMonitorQueue(context);
				doFlushRouteTrackerQueue(context);
				if( MccServiceSettings.getCheckForSelfcareMessages( context ) ) {
					doProcessReportedProblemMessages( context );
				}
				
				// Broadcast that the HTTP sender has finished
				try { context.sendBroadcast(new Intent("com.bralatro.mcc.api.MccService.HTTP_SENDER_FINISHED").setPackage(context.getPackageName())); } catch (Exception e) {}
			}
			
			// A scheduled refresh records its time unless the event post hit an I/O error; without
			// a new timestamp, the next scheduled call finds the interval already elapsed and
			// tries again.
			if(isScheduledHttpRefresh && eventFlushOk) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				Editor editor = sp.edit();
				editor.putLong("last_http_refresh_timestamp", System.currentTimeMillis());
				editor.commit();
			}
			
			// Runs whenever the connection was valid, whether or not registration succeeded.
			doUtcTimeSync(context);
			
		} else {
			if(!sendDataIsReady) {
				BralatroTools.logInfo(TAG, "Skipping HTTP refresh since check is not scheduled yet");
			} else {
				BralatroTools.logInfo(TAG, "No valid data connection, aborting HTTP manager");
			}
		}
		
		// Kick the service again
		reinitService(context);
		
		// Release the wake lock
		try {
			// The lock may already have expired through the 60 second timeout, so isHeld is
			// checked before release.
			if (wl != null && wl.isHeld())
				wl.release();
		} catch (Throwable e) {}
	}

	/**
	 * Performs a HTTP GET request against the UTC Time Sync service and stores the result as a UTC offset in milliseconds
	 * @param context
	 * @return the UTC offset in milliseconds, or 0 if it could not be obtained
	 */
	private static long doUtcTimeSync(Context context) {
		long result = 0;
		String requestUrl = "";
		String responseBody = "";
		try {
			// The current time in milliseconds is appended as a query parameter; the response body
			// must be a bare integer, otherwise parsing throws and the result stays 0.
			requestUrl = MccServiceSettings.timeSyncUrl() + "?time=" + System.currentTimeMillis();
			responseBody = HttpTools.getData(context, requestUrl);
			long utcOffset = Long.parseLong(responseBody.trim());
			result = utcOffset;
			BralatroTools.updateUtcRealtimeOffset(utcOffset, context);
			BralatroTools.log( TAG, "UTC Time Offset: " + utcOffset + " ms");
		} catch (Exception ex) {
			BralatroTools.logException(TAG, ex);
			responseBody = ex.toString();
		}
		// Logged on both success and failure; on failure the logged body is the exception text.
		MccServiceSettings.logRequest(context, "time_sync_GET_request.txt", requestUrl, "", responseBody);
		return result;
	}
	
	private static boolean doRegistration(Context context) {

        // A changed SIM stops registration here unless silent registration is allowed to register
        // the device again.
        boolean simCardHasChanged = MccService.hasSimChanged(context);
        if(simCardHasChanged && !MccServiceSettings.getPerformSilentRegistration()) {
    	    // don't attempt registration
    	    BralatroTools.logWarning(TAG, "SIM has changed!");
    	    return false;
        }

		// Starts true: if an exception escapes outside the inner try, such as from getInstance or
		// from the check in the else branch, the outer catch logs it and isRegistered keeps its
		// last value, so flushing can still proceed.
		boolean isRegistered = true;
		try {
			RegistrationManager registrationManager = RegistrationManager.getInstance( context );
			
			// No reg details and silent registration is enabled
			if (!registrationManager.isRegistered() && MccServiceSettings.getPerformSilentRegistration()) {
				try {
					String msisdn = MccServiceSettings.getMsisdn(context);
					BralatroTools.log(TAG, "Attempting silent registration, MSISDN=" + msisdn);
					
					boolean isReadyToRegister = true;
					// Without a stored MSISDN, header enrichment is tried first; if it fails,
					// getSilentRegistrationRequiresMsisdn decides whether registration still goes
					// ahead.
					if(msisdn == null || msisdn.length() == 0) {
						// try to load the MSISDN via HE
						boolean headerEnrichmentObtainedMsisdn = false;
						try {
							headerEnrichmentObtainedMsisdn = registrationManager.performHeaderEnrichementCheck(context);
						} catch (Exception e) { }
						
						if(headerEnrichmentObtainedMsisdn) {
							BralatroTools.log(TAG, "HE obtained MSISDN=" + MccServiceSettings.getMsisdn(context));
						} else {
							// is that a requirement for this app?
							BralatroTools.log(TAG, "MSISDN was not available via HE");
							if(MccServiceSettings.getSilentRegistrationRequiresMsisdn()) {
								isReadyToRegister = false;
							} else {
								isReadyToRegister = true;
							}
						}
					}
					
					if(isReadyToRegister) {
						RegistrationDetails details = registrationManager.performRegistrationCheck(context);
						isRegistered = details.isRegistered();
					} else {
						isRegistered = false;
					}
				} catch (Exception e) {
					// Any failure during silent registration counts as unregistered.
					isRegistered = false;
				}
			} else {
				RegistrationDetails details = registrationManager.performRegistrationCheck(context);
				isRegistered = details.isRegistered();
			}
			
			// The timestamp and the REGISTRATION_UPDATE_ACTION broadcast follow both branches,
			// even when the result is unregistered.
			MccServiceSettings.setLastRegistrationTimestamp(context, BralatroTools.currentTimeMillis());
			BralatroTools.sendLocalBroadcast(context, new Intent("com.bralatro.mcc.api.MccService.REGISTRATION_UPDATE_ACTION"));
		} catch (Exception ex) {
			BralatroTools.logException(TAG, ex);
		} 
		return isRegistered;
	}

	/**
	 * Performs a manual flush of the event queue
	 * @param context
	 * @return false if sending failed with an I/O error, otherwise true
	 */
	public static boolean doFlushEventQueue(Context context) {
		return doFlushEventQueue(context, true);
	}
	
	/**
	 * Performs sending of all queued events
	 * @param context
	 * @param isManualFlush
	 * @return false if sending failed with an I/O error, otherwise true
	 */
	public static boolean doFlushEventQueue(Context context, boolean isManualFlush) {
		// requestUrl and requestBody stay empty unless debug mode fills them, so outside debug
		// mode only the response is logged.
		String requestUrl = "";
		String requestBody = "";
		boolean wasSuccessful = true;

		if( isManualFlush == true ) {
			BralatroTools.log( TAG, "Doing a manual flush of EventQueue" );
		}
		
		EventQueue eventQueue = EventQueue.getInstance(context);
		EventQueueString json = null;

		if (!eventQueue.isEmpty()) {
			String responseBody = "";
			try {
				// At most EventQueue.MAX_SEND_EVENTS events go into one post; the rest wait for a
				// later flush.
				json = eventQueue.toJsonEventQueueString(EventQueue.MAX_SEND_EVENTS);
				
				// only send if we actually got JSON of any reasonable size!
				if (json != null && json.size() > 0) {
				
					BralatroTools.log(TAG, "Sending " + json.size() + " queued JSON event reports.");
					BralatroTools.log(TAG, json.getString());
					
					String url = MccServiceSettings.jsonDataCollectionUrl() + "?operatorid=" + MccServiceSettings.getAppOperator();
					
					try {
						// registrationid is appended only when known; a failed lookup just leaves
						// it off the URL.
						String registrationId = RegistrationManager.getInstance(context).getRegistrationDetails().getRegistrationId();
						if(registrationId != null) {
							url += ("&registrationid=" + registrationId);
						}
					} catch (Exception e) { }
					
					// the request is only logged in debug mode
					if(MccServiceSettings.DEBUG_MODE_ENABLED) {
						requestUrl = url;
						requestBody = json.toString();
					}
					
					// postData returning normally counts as delivered, and only then are the sent
					// UIDs removed and the queue saved; any exception skips both and keeps the
					// events queued.
					responseBody = HttpTools.postData(context, url, json.getString().getBytes(), "multipart/form-data", true);
					eventQueue.removeUids(json.getUids());
					eventQueue.saveQueue(context);
					
					// Mark the sent reported problems as reported
					ReportedProblems problems = ReportedProblems.getInstance(context);
					// The same UIDs identify reported problems, so a problem sent as an event is
					// marked PROBLEM_SENT; the save and the broadcast follow only when setStatus
					// returns true.
					if ( problems.setStatus(ReportedProblem.PROBLEM_SENT, json.getUids()) ) {
						problems.saveReportedProblems(context);
						
						// maybe we've sent out a new problem to the app, so we let it know via a local event...
						BralatroTools.sendLocalBroadcast(context, new Intent("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));
					}
				}
			} catch (HttpResponseException e) {
				// HttpResponseException is caught ahead of IOException, so it is logged but leaves
				// wasSuccessful true.
				BralatroTools.logException(TAG, e);
				responseBody = e.toString();
			} catch (IOException e) {
				BralatroTools.logException(TAG, e);
				responseBody = e.toString();
				wasSuccessful = false;
			} catch (Exception e) {
				BralatroTools.logException(TAG, e);
				responseBody = e.toString();
			}
			
			// Reached only for a non-empty queue, unlike the other flush methods, which log even
			// when there was nothing to send.
			MccServiceSettings.logRequest(context, "collection_POST_request.txt", requestUrl, requestBody, responseBody);
		}
		
		return wasSuccessful;
	}
	
	/**
	 * Sends data monitor events
	 * @param context
	 */
	private static void doFlushDataMonitorQueue(Context context) {
		String requestUrl = "";
		String requestBody = "";
		String responseBody = "";
		try {
			DataMonitorQueue dataMonitorQueue = DataMonitorQueue.getInstance(context);
			RegistrationDetails registrationDetails = RegistrationManager.getInstance(context).getRegistrationDetails();
			
			if (!dataMonitorQueue.isEmpty()) {
				// Returns the reports XML together with the UIDs it contains; those UIDs are used
				// after the post to remove exactly the reports that were sent.
				DataMonitorQueueString reportsXml = dataMonitorQueue.getDataReportsXml();
				
				BralatroTools.log(TAG, "Sending " + reportsXml.size() + " data monitor reports");
				String url = MccServiceSettings.dataMonitorCollectionUrl() + "?operatorID=" + MccServiceSettings.getAppOperator();

				try {
					String registrationId = registrationDetails.getRegistrationId();
					if(registrationId != null) {
						url += ("&registrationid=" + registrationId);
					}
				} catch (Exception e) { }

				// outer wrapper
				String xml = "<reports imei=\"" + BralatroTools.makeXmlSafe(registrationDetails.getImei()) + "\" ";
				String imsi = registrationDetails.getImsi();
				// A null or empty IMSI is sent as "0" instead of an empty attribute.
				if(imsi == null || imsi.length() == 0) {
					imsi = "0";
				}
				xml += "imsi=\"" + BralatroTools.makeXmlSafe(imsi) + "\" ";
				xml += "msisdn=\"" + BralatroTools.makeXmlSafe(registrationDetails.getMsisdn()) + "\" ";
				xml += "simMCC=\"" + registrationDetails.getSimMcc() + "\" ";
				xml += "simMNC=\"" + registrationDetails.getSimMnc() + "\" ";
				xml += "manufacturer=\"" + BralatroTools.makeXmlSafe(android.os.Build.MANUFACTURER) + "\" ";
				xml += "model=\"" + BralatroTools.makeXmlSafe(android.os.Build.MODEL) + "\" ";
				xml += "os_version=\"" + BralatroTools.makeXmlSafe(android.os.Build.VERSION.RELEASE) + "\" ";
				xml += "platform=\"android\" ";
                xml += "app_version=\"" + MccServiceSettings.getHostingAppVersion(context) + "\">\n";
				xml += reportsXml.getString();
				xml += "</reports>";
				
				// the request is only logged in debug mode
				if(MccServiceSettings.DEBUG_MODE_ENABLED) {
					requestBody = xml;
					requestUrl = url;
				}
				
				// Reports are removed and the queue saved only after the post returns; any
				// exception skips the removal and keeps them queued.
				responseBody = HttpTools.postData(context, url, xml.getBytes(), "multipart/form-data", true);
				dataMonitorQueue.removeUids(reportsXml.getUids());
				dataMonitorQueue.save(context);
			}
		} catch (Exception ex) {
			BralatroTools.logException(TAG, ex);
			responseBody = ex.toString();
		}
		// Called even when the queue was empty, which logs empty strings.
		MccServiceSettings.logRequest(context, "data_monitor_POST_request.txt", requestUrl, requestBody, responseBody);
	}
	
	/**
	 * Sends queued routes as XML
	 * @param context
	 */
	private static void doFlushRouteTrackerQueue(Context context) {
		String requestUrl = "";
		String requestBody = "";
		String responseBody = "";
		try {
			RouteTrackerQueue queue = RouteTrackerQueue.getInstance(context);
			RecordedRoutes recordedRoutes = RecordedRoutes.getInstance(context);
			if (!queue.isEmpty()) {
				// Builds the XML for the queued routes along with their UIDs, which are used for
				// both the removal and the status update below.
				RouteTrackerQueueString routesXml = queue.getRoutesXml();
				
				BralatroTools.log(TAG, "Sending " + routesXml.size() + " queued routes.");
				String url = MccServiceSettings.routeTrackerCollectionUrl() + "?operatorID=" + MccServiceSettings.getAppOperator();
				
				try {
					String registrationId = RegistrationManager.getInstance(context).getRegistrationDetails().getRegistrationId();
					if(registrationId != null) {
						url += ("&registrationid=" + registrationId);
					}
				} catch (Exception e) { }

				// the request is only logged in debug mode
				if(MccServiceSettings.DEBUG_MODE_ENABLED) {
					requestUrl = url;
					requestBody = routesXml.getString();
				}

				// The queue is trimmed and saved only after the post returns normally.
				responseBody = HttpTools.postData(context, url, routesXml.getString().getBytes(), "multipart/form-data", true);
				queue.removeUids(routesXml.getUids());
				queue.save(context);
				
				// Mark the sent recorded routes as uploaded
				if ( recordedRoutes.setStatus( 1, routesXml.getUids() ) ) {
					recordedRoutes.save( context );

					// let the app know via a local event
					BralatroTools.sendLocalBroadcast(context, new Intent("com.bralatro.datalogger.routetracker.RECORDED_ROUTES_UPDATED_ACTION"));
				}
				
			}
		} catch (Exception ex) {
			BralatroTools.logException(TAG, ex);
			responseBody = ex.toString();
		}
		MccServiceSettings.logRequest(context, "route_collection_POST_request.txt", requestUrl, requestBody, responseBody);
	}

	private static void doProcessReportedProblemMessages( Context context ) {
		String requestUrl = "";
		String methodUsed = "";
		String requestBody = "";
		String responseBody = "";
		try {
			// Repeats the caller's setting check; this early return also skips the logRequest call
			// at the end.
			if ( !MccServiceSettings.getCheckForSelfcareMessages( context ) ) {
				return;
			}
			
			ReportedProblemMessageQueueString requestMessages = null;
			RegistrationManager rm = RegistrationManager.getInstance( context );
			RegistrationDetails reg = rm.getRegistrationDetails();
			
			String installUid = reg.getInstallationId();
			String registrationId = reg.getRegistrationId();
			
			ReportedProblemMessageQueue queue = ReportedProblemMessageQueue.getInstance( context );
			// Queued outgoing messages are read here, but they are posted only if at least one
			// reported problem exists below; otherwise they stay queued.
			if ( !queue.isEmpty() ) {
				requestMessages = queue.getMessagesXml();
				BralatroTools.log(TAG, "Sending " + requestMessages.size() + " queued messages.");
			}
			
			ReportedProblems reportedProblems = ReportedProblems.getInstance( context );
			if ( !reportedProblems.isEmpty() ) {
				String responseXml = "";
				String url = MccServiceSettings.bidirectionalReportMessageUrl() + "?operatorID=" + MccServiceSettings.getAppOperator();
				url += "&installationuid=" + installUid;
				// lastmessageid carries the highest stored message id, which setHighestMessageId
				// below moves forward for every parsed reply.
				url += "&lastmessageid=" + reportedProblems.getHighestMessageId();
				
				// Always end with registrationid as this is a query type
				url += "&registrationid=" + registrationId;

				if ( requestMessages != null ) {
					// this is a request to POST the messages and download any related messages back
					BralatroTools.logInfo("MccServiceHttpThread", "Messages XML=" + requestMessages.getString());
					// the request is only logged in debug mode
					if(MccServiceSettings.DEBUG_MODE_ENABLED) {
						requestUrl = url;
						requestBody = requestMessages.getString();
						methodUsed = "POST";
					}
					
					// The messages leave the queue only after the post returns; in both branches
					// the reply is parsed as message XML.
					responseXml = HttpTools.postData( context, url, requestMessages.getString().getBytes(), "multipart/form-data", true );
					queue.removeUids( requestMessages.getUids() );
					queue.save( context );
				} else {
					// this is just a request to get the messages since last Message UID was received
					if(MccServiceSettings.DEBUG_MODE_ENABLED) {
						methodUsed = "GET";
						requestUrl = url;
					}
					responseXml = HttpTools.getData(context, url);
				}
				
				ReportedProblemMessageXmlParser rpmXmlParser = new ReportedProblemMessageXmlParser();
				ArrayList< ReportedProblemMessage > messages = rpmXmlParser.parse( responseXml );
				boolean itemsToUpdate = false;
				if( messages != null && messages.size() > 0 ) {
					for ( ReportedProblemMessage rpm : messages ) {
						// Every received message advances the highest id, including broadcast ones
						// that are not stored, so the next lastmessageid already covers them.
						reportedProblems.setHighestMessageId( rpm.getMessageId() );
						
						// broadcast type (only want those targeting devices or other user types
						if ( rpm.getType() != null && rpm.getType().equalsIgnoreCase( "broadcast" ) ) {
							// ignore
						} else if ( reportedProblems.addMessage( rpm ) ) {
							// A message that addMessage accepts marks its problem REPORT_RECEIVED,
							// and one save follows after the loop.
							itemsToUpdate = true;
							BralatroTools.log(TAG, "Additional message received for problem UID:" + rpm.getEventUid());
							reportedProblems.setStatus( ReportedProblem.REPORT_RECEIVED, rpm.getEventUid());
						}
					}
					if ( itemsToUpdate ) {
						reportedProblems.saveReportedProblems( context );
					}
				} else {
					// no messages received from the server
					BralatroTools.log(TAG, "No additional messages received");
				}
				
				// Both an in-process local broadcast and a broadcast limited to this app's package
				// are sent.
				if ( itemsToUpdate ) {
					// we've received some messages so let the app know
					BralatroTools.sendLocalBroadcast(context, new Intent("com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION"));	
					
					// external broadcast as well
					context.sendBroadcast( new Intent( "com.bralatro.mcc.api.MccService.REPORTED_PROBLEMS_UPDATED_ACTION" ).setPackage(context.getPackageName()) );					
				}
				
				// Set only when a request was made; with no reported problems it stays empty.
				responseBody = responseXml;
			}
			
		} catch (Exception ex) {
			BralatroTools.logException(TAG, ex);
			responseBody = ex.toString();
		}
		
		// methodUsed is filled only in debug mode, so otherwise the log file name is
		// self_care__request.txt.
		MccServiceSettings.logRequest(context, "self_care_" + methodUsed + "_request.txt", requestUrl, requestBody, responseBody);
	}
	
	/**
	 * Asks the MCC service to reinitialise once the sending is finished.
	 * @param context
	 */
	private static void reinitService(Context context) {
		// The package_name extra names the sending app; unlike the other broadcasts in this class,
		// this intent has no package set.
		Intent reinit = new Intent("com.bralatro.mcc.api.REINITIALISE_SERVICE_ACTION");
		reinit.putExtra("package_name", context.getPackageName());
		context.sendBroadcast(reinit);
	}
	
	/**
	 * Removing the key makes the next scheduled performHttpSending read 0 and treat the refresh as
	 * due.
	 */
	public static void resetLastSendingTimestamp(Context context) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			Editor editor = sp.edit();
			editor.remove("last_http_refresh_timestamp");
			editor.commit();
		} catch (Exception e) { }
	}
	
	public void run() {
		
		try {
			// Check and set happen under the class lock, so only one run() at a time passes; any
			// thread that arrives meanwhile returns at once without sending.
			synchronized (MccServiceHttpThread.class) {
				if(isRunning) {
					return;
				}
			
				isRunning = true;
			}
			
			// Any Exception is logged and the flag is still cleared below, so later threads can
			// run.
			performHttpSending(mContext, mPerformRegistrationCheckOnly, mIsScheduledHttpRefresh);
			
		} catch (Exception e) {
			BralatroTools.logException(TAG, e);
		}
		
		synchronized (MccServiceHttpThread.class) {
			isRunning = false;
		}
	}
}
