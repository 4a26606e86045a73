package com.bralatro.mcc.api.http;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import com.bralatro.mcc.api.MccService;
import com.bralatro.mcc.api.MccServiceSettings;
import com.bralatro.mcc.api.tools.BralatroTools;

public class MccServiceHttpScheduler extends BroadcastReceiver
{
	public static final String SEND_DATA_ACTION = "com.bralatro.mcc.api.MccServiceScheduler.SEND_DATA";
	public static final String MANUAL_SEND_DATA_ACTION = "com.bralatro.mcc.api.MccServiceScheduler.MANUAL_SEND_DATA";
	
	private MccService mService;
		
	private PendingIntent mSendDataPendingIntent;
		
    public MccServiceHttpScheduler(MccService service)
    {
        mService = service;
        
        mService.registerReceiver(this, new IntentFilter(SEND_DATA_ACTION));
        mService.registerReceiver(this, new IntentFilter(MANUAL_SEND_DATA_ACTION));
        
        Intent sendDataIntent = new Intent(SEND_DATA_ACTION);
		sendDataIntent.putExtra("package_name", mService.getPackageName());
		mSendDataPendingIntent = PendingIntent.getBroadcast(mService, 0, sendDataIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(mSendDataPendingIntent);
    }
    
    public void scheduleSendData (long afterTime)
	{
		try
		{
			AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mSendDataPendingIntent);
			
			// Add a second to the delay
			afterTime += 1000;
			
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + afterTime, mSendDataPendingIntent);
			
            String firstTimeString = BralatroTools.utcToTimestamp(System.currentTimeMillis() + afterTime);
            long intervalSeconds = MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000;
			BralatroTools.log(getClass().getName(), "Scheduling first SEND_DATA alarm to fire @ " + firstTimeString + " (" + intervalSeconds + "s)");
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
	}
	
	public void shutdown ()
	{
		try
		{
			BralatroTools.log(getClass().getName(), "Un-scheduling all update alarms");
			AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(mSendDataPendingIntent);
		}
		catch (Exception e)
		{
			BralatroTools.logException(getClass().getName(), e);
		}
		try
		{
			mService.unregisterReceiver(this);
		}
		catch (Exception e)
		{
			// swallow
		}
	}
	
    @Override
    public void onReceive(Context context, Intent intent)
    {
        BralatroTools.log(getClass().getName(), "onReceive: " + intent.getAction());
        
        String action = intent.getAction();
        if (action.equals(SEND_DATA_ACTION))
        {
        	String packageName = intent.getStringExtra("package_name");
        	if (packageName != null && context.getPackageName().equals(packageName) == false)
        	{
        		BralatroTools.logWarning(getClass().getName(), "Received " + intent.getAction() + " from foreign package " + packageName + ", ignoring");
        		return;
        	}
        	
            long nextScheduledCheckTime = MccServiceHttpIntentService.getNextScheduledCheckTime(context);

            AlarmManager alarmManager = (AlarmManager)mService.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mSendDataPendingIntent);
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextScheduledCheckTime, mSendDataPendingIntent);
        	
            String timeString = BralatroTools.utcToTimestamp(nextScheduledCheckTime);
            
            if (MccServiceSettings.isCurrentDataConnectionValid(context))
            {
            	long intervalSeconds = MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000;
                BralatroTools.log(getClass().getName(), "Scheduling next SEND_DATA alarm to fire @ " + timeString + " (" + intervalSeconds + "s)");
                
                if(MccServiceSettings.isMonitoringDisabled(mService))
                {
                	performRegistrationCheck();
                }
                else
                {
                	performHttpRefresh();
                }                
            }
            else
            {
                BralatroTools.log(getClass().getName(), "No data connection, scheduling next SEND_DATA alarm to fire @ " + timeString + " (" + MccServiceSettings.getDataSendingIntervalDefault(mService) / 1000 + "s)");
            }
        }
        else if (action.equals(MANUAL_SEND_DATA_ACTION))
        {
    		AsyncTask.execute(new Runnable()
	        {
	        	@Override
	        	public void run()
	        	{
	        		MccServiceHttpThread.doFlushEventQueue(mService);
	        	}
	        });
        }
    }
    
    public void performRegistrationCheck ()
    {
    	mService.performScheduledRegistrationCheck();
    }
    
    public void performHttpRefresh ()
    {
        mService.performScheduledHttpRefresh();
    }
    
    public boolean isRefreshing ()
    {
        return mService.isRefreshing();
    }
}
