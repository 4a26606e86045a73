/*
 * Runs one SMTP exchange on its own thread to time a mail server. It opens a plain or TLS socket
 * and sends HELO, taking the time to the first line the server sends as the ping. It then
 * optionally logs in with AUTH LOGIN and writes the envelope, headers, random Base64 payload and
 * QUIT in one go, without reading the replies in between. Afterwards it reads lines until one
 * contains "Ok" or the stream ends. The streams and socket are closed on every path, and the
 * result goes to EmailTestTask.emailThreadComplete unless cancel() was called.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.emailtest;

import android.os.Build;

import com.bralatro.mcc.api.scriptprocessor.parser.EmailTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.tools.Base64;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class EmailThread extends Thread
{
	/**
	 * Bytes of random data per payload chunk; Base64 makes each one about 1368 characters on the
	 * wire, plus line breaks.
	 */
	public static final int CHUNK_SIZE = 1024;
	
	private Socket mSocket = null;
	private EmailTestTask mTestTask;
	/**
	 * volatile because cancel() is called from another thread while run() polls the flag.
	 */
	private volatile boolean mIsCancelled = false;
	/**
	 * Stays 0 until run() starts, and is -1 from then until the first reply is timed.
	 */
	private long mPingTime = 0L;
	private long mTotalTime = 0L;
	private DataOutputStream mOutputStream;
	private DataInputStream mInputStream;

	public EmailThread(EmailTestTask task)
	{
		mTestTask = task;
	}
	
	public void run()
	{
		boolean isSendMail = true;
		// 1 = unknown host, 2 = I/O error, 3 = other error, 4 = not connected
		int errorCode = 0;
		
		String hostName = ((EmailTest)mTestTask.getTest()).getHostName();
		int port = ((EmailTest)mTestTask.getTest()).getPort();
		int emailSize = ((EmailTest)mTestTask.getTest()).getEmailSize();
		String emailFrom = ((EmailTest)mTestTask.getTest()).getEmailAddressFrom();
		String emailTo = ((EmailTest)mTestTask.getTest()).getEmailAddressTo();			
		boolean isSecure = ((EmailTest)mTestTask.getTest()).isSecure();
		String username;
		
		try
		{
			if (mIsCancelled) return;
			// -1 marks that no ping was measured, so a failure while connecting reports -1 rather
			// than 0.
			mPingTime = -1L;
			// One random chunk is made once and sent repeatedly for the whole payload.
			byte data[] = new byte[CHUNK_SIZE];
			Random generator = new Random();
			generator.nextBytes(data);
			
			if (isSecure)
			{
				// A secure test sends its login, so it talks SMTP over TLS, to a server whose
				// certificate is trusted and names the host
				SSLSocket sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(hostName, port);
				// Host name checking through SSLParameters is switched on from Android N; below
				// that, the socket keeps the default factory's settings.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					SSLParameters sslParameters = sslSocket.getSSLParameters();
					sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
					sslSocket.setSSLParameters(sslParameters);
				}
				mSocket = sslSocket;
			}
			else
			{
				mSocket = new Socket(hostName, port);
			}
			// Starts after the socket is created, so TCP connect time is in neither the ping nor
			// the total time.
			long pingStart = BralatroTools.currentTimeMillis();
			//Open our connection
			
			mOutputStream = new DataOutputStream(mSocket.getOutputStream());
			mInputStream = new DataInputStream(mSocket.getInputStream());
		
			if (mSocket != null && mSocket.isConnected())
			{
				mOutputStream.writeBytes("HELO "+hostName+"\r\n");
				mOutputStream.flush();
				
	            BufferedReader in = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));
	            String heloReply = in.readLine();
	            long pingEnd = 0L;
	            if (heloReply != null)
	            {
	            	pingEnd = BralatroTools.currentTimeMillis();
	            }
	            // If the server closes the stream without a line, the ping still ends here and
	            // measures the wait for end of stream.
	            if (pingEnd == 0L) pingEnd = BralatroTools.currentTimeMillis();
	            
	            mPingTime = pingEnd - pingStart;
	            BralatroTools.log(this.getClass().getName(), "Email ping time "+mPingTime+"ms");
				
				// Replies to AUTH LOGIN and to the Base64 user name and password are not read
				// here; every command up to QUIT is sent before any reply is read.
				if (isSecure)
				{
					mOutputStream.writeBytes("AUTH LOGIN\r\n");
					
					username = ((EmailTest)mTestTask.getTest()).getUsername();
					mOutputStream.writeBytes(BralatroTools.stringToBase64(username) + "\r\n");
						
					String password = ((EmailTest)mTestTask.getTest()).getPassword();				
					mOutputStream.writeBytes(BralatroTools.stringToBase64(password) + "\r\n");
				}
				
				mOutputStream.writeBytes("MAIL FROM:<"+emailFrom+">\r\n");
				mOutputStream.writeBytes("RCPT TO:<"+emailTo+">\r\n");
			
			
				mOutputStream.writeBytes("DATA\r\n");
			
				mOutputStream.writeBytes("From: Sender <"+emailFrom+">\r\n");
			
				mOutputStream.writeBytes("To:  Receiver <"+emailTo+">\r\n");
			
				//Write the payload
				int written = 0;
				// Sends ceil(emailSize / 1024) chunks. For example, emailSize 2500 loops at
				// written 0, 1024 and 2048, giving three chunks and 3072 random bytes. A size of 0
				// or less sends none.
				while(written < emailSize && !mIsCancelled)
				{
					// android.util.Base64 exists only from API 8, so up to ECLAIR_MR1 the bundled
					// Base64 class is used with the same CRLF flag.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1)
					{
						mOutputStream.writeBytes("\r\n" + Base64.encodeToString(data,android.util.Base64.CRLF));
					}
					else
					{
						mOutputStream.writeBytes("\r\n" + android.util.Base64.encodeToString(data,android.util.Base64.CRLF));
					}
					written = written + CHUNK_SIZE;
				}
			
				// A line holding only a dot ends the DATA section.
				mOutputStream.writeBytes("\r\n.\r\n");
			
				mOutputStream.writeBytes("QUIT\r\n");
				mOutputStream.flush();
			
			
	            in = new BufferedReader(new InputStreamReader(mInputStream, "UTF-8"));
	            
	            // Lines are read until one contains "Ok" (case-sensitive) or the server closes the
	            // stream after QUIT; the total time is taken at that point.
	            String inputLine = in.readLine();
	            while (inputLine!=null)
				{
					if (inputLine.indexOf("Ok") != -1)
					{
						break;
					}
					inputLine = in.readLine();
				}
	              
				// Measured from the same start as the ping, so it includes the ping.
				mTotalTime = BralatroTools.currentTimeMillis() - pingStart;
				
				if (!mIsCancelled)
				{
					EmailTestResult testResult = new EmailTestResult();
					testResult.setHostName(hostName);
					testResult.setPort(port);
					testResult.setEmailSize(emailSize);
					testResult.setIsSecure(isSecure);
					testResult.setEmailAddressFrom(emailFrom);
					testResult.setEmailAddressTo(emailTo);
					testResult.setPingTime(mPingTime);
					testResult.setTotalTime(mTotalTime);
					testResult.setErrorCode(TestTask.ERROR_NO_ERROR);
					
					mTestTask.emailThreadComplete(this, testResult);
				}
			}
			else
			{
				isSendMail = false;
				errorCode = 4;
			}
		}
		catch (UnknownHostException ex)
		{
			// UnknownHostException extends IOException, so this catch must stay ahead of the
			// IOException one for code 1 to be reached.
			isSendMail = false;
			BralatroTools.logException(getClass().getName(), ex);
			errorCode = 1;
		}
		catch (IOException ex)
		{
			isSendMail = false;
			BralatroTools.logException(getClass().getName(), ex);
			errorCode = 2;
		}
		catch (Exception e)
		{
			isSendMail = false;
			BralatroTools.logException(getClass().getName(), e);
			errorCode = 3;
		}
		finally
		{
			//close our connections
			try
			{
				// Each close has its own try, so one failing close does not skip the rest.
				if (mOutputStream != null) mOutputStream.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
			try
			{
				if (mInputStream != null) mInputStream.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
			try
			{
				if (mSocket != null) mSocket.close();
			}
			catch (Exception e)
			{
				//do nothing
			}
		}
		
		
		// A failure is reported only after everything is closed. mTotalTime is still 0 here, and
		// mPingTime stays -1 if the failure came before the first reply.
		if (!isSendMail && !mIsCancelled)
		{
			EmailTestResult testResult = new EmailTestResult();
			testResult.setHostName(hostName);
			testResult.setPort(port);
			testResult.setEmailSize(emailSize);
			testResult.setIsSecure(isSecure);
			testResult.setEmailAddressFrom(emailFrom);
			testResult.setEmailAddressTo(emailTo);
			testResult.setPingTime(mPingTime);
			testResult.setTotalTime(mTotalTime);
			testResult.setErrorCode(errorCode);
			
			mTestTask.emailThreadComplete(this, testResult);
		}
		
	}
	
	public long getPingTime() 
	{
		
		// Called by taskTimedOut on the main looper while run() may still be writing the value.
		return mPingTime;
	}
	
	public void cancel()
	{
		// run() checks the flag before connecting, between payload chunks and before each report;
		// blocking socket calls are not interrupted.
		mIsCancelled = true;
	}

}
