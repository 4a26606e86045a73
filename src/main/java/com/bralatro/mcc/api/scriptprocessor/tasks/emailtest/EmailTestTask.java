/*
 * Runs one email test as a TestTask. doTask arms a timeout on the main looper and starts an
 * EmailThread that does the SMTP exchange. The outcome comes either from the thread through
 * emailThreadComplete or from the timeout runnable through taskTimedOut. Both are synchronized,
 * act only while isCancelled() is false, and call cancel() before reporting to the listener.
 * cancelTask removes the pending timeout and flags the thread to stop.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import android.os.Handler;
import android.os.Looper;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

public class EmailTestTask extends TestTask {

	private EmailThread mEmailThread;
	
	public EmailTestTask(BaseTest test, TestTaskListener listener) {
		super(test, listener);
	}
	
	public Handler mTimeoutHandler;
	/**
	 * Runs on the main looper once the test's timeout has passed without the task being cancelled.
	 */
	public Runnable mTimeoutRunnable = new Runnable()
	{
	    @Override
	    public void run()
	    {
	    	taskTimedOut();
	    }
	};
	
	public void killTimeout()
	{
		// Catches everything, so a cancel that comes before doTask, while mTimeoutHandler is still
		// null, does nothing instead of throwing.
		try
		{
			mTimeoutHandler.removeCallbacks(mTimeoutRunnable);
		}
		catch(Exception e)
		{
			//ignore
		}
	}
	
	public synchronized void taskTimedOut()
	{
		if (!isCancelled())
		{			
			cancel();
			// Create an empty result to represent the timeout
			String hostName = ((EmailTest)getTest()).getHostName();
			// The timeout result copies the test's settings and keeps whatever ping the thread has
			// measured: 0 if run() has not started, and -1 while connecting. It sets total time to
			// 0 and error code 5, which lies outside the thread's own codes 0 to 4.
			int port = ((EmailTest)getTest()).getPort();
			int emailSize = ((EmailTest)getTest()).getEmailSize();
			String emailFrom = ((EmailTest)getTest()).getEmailAddressFrom();
			String emailTo = ((EmailTest)getTest()).getEmailAddressTo();			
			boolean isSecure = ((EmailTest)getTest()).isSecure();
			
			EmailTestResult result = new EmailTestResult();
			result.setHostName(hostName);
			result.setPort(port);
			result.setEmailSize(emailSize);
			result.setIsSecure(isSecure);
			result.setEmailAddressFrom(emailFrom);
			result.setEmailAddressTo(emailTo);
			result.setPingTime(mEmailThread.getPingTime());
			result.setTotalTime(0L);
			result.setErrorCode(5);
			
			getListener().taskTimedOut(this, result);
		}
	}
	
	@Override
	protected void doTask() {
		
		// Initialise and start the timeout handler
		mTimeoutHandler = new Handler(Looper.getMainLooper());
        // postDelayed takes the test's timeout as milliseconds. The timer is armed before the
        // thread starts, so the connect time counts against it.
        mTimeoutHandler.postDelayed(mTimeoutRunnable, getTest().getTimeout());
        
		try 
		{
    		if (getListener() != null) getListener().taskStarted(this);

			mEmailThread = new EmailThread(this);
			mEmailThread.start();
			
		}
		catch (Exception e)
		{
			// A failure here is only logged; the pending timeout then ends the task with error
			// code 5.
			BralatroTools.logException(this.getClass().getName(), e);
		}		
	}

	@Override
	protected void cancelTask() 
	{
		killTimeout();
		
		// This only sets the thread's flag. The thread checks it between steps and payload chunks,
		// so a blocking socket call still runs until it returns.
		if (mEmailThread != null) mEmailThread.cancel();
	}
	
	/**
	 * Called from the email thread, not the main looper; the synchronized lock orders it against
	 * taskTimedOut.
	 */
	public synchronized void emailThreadComplete(EmailThread thread, EmailTestResult result)
	{
		try
		{
			if (!isCancelled()) 
			{
				cancel();
				getListener().taskComplete(this, result);
			}
		}
		catch (Exception e)
		{
			BralatroTools.logException(this.getClass().getName(), e);
		}
		
	}

}
