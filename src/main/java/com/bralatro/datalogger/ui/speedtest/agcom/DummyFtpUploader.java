/*
 * Uploads a chosen number of random bytes to a fixed FTP server on its own thread, times the
 * transfer and reports the result to an optional listener. The caller builds it with a size,
 * starts the thread, and may call cancel from another thread to stop the write loop early. run
 * connects, logs in, opens a binary store stream under a random remote name, writes chunks of one
 * random buffer until the size is reached or cancel is seen, then completes the transfer, deletes
 * the remote file and disconnects. The listener hears ftpUploaderStarted first, then
 * ftpUploaderFinished or ftpUploaderFinishedWithError, except when the post-login reply code is
 * not a positive completion: that path closes the session and returns with no further callback.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.OutputStream;
import java.util.Random;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

public class DummyFtpUploader extends Thread
{	
	private long mUploadSize = 0;
	
	private DummyFtpUploaderListener mListener = null;
	
	/**
	 * Written by cancel on another thread and read by the write loop in run, so volatile makes the
	 * loop see the change on its next pass.
	 */
	private volatile boolean mIsCancelled = false;
	
	public DummyFtpUploader(long uploadSize, DummyFtpUploaderListener listener)
	{
		mUploadSize = uploadSize;
		mListener = listener;
	}
	
	public final void cancel()
	{
		mIsCancelled = true;
	}
	
	@Override
	public void run()
	{
		Random random = new Random();
		long startTime = 0;
		long endTime = 0;
		long duration = 0;
		long numBytesUploaded = 0;
		long dataTransferred = 0;
		// A random suffix makes it unlikely that two runs write to the same remote file.
		String filename = "testfile_" + random.nextLong() + ".tmp";
		FTPClient ftpClient = null;
		OutputStream output = null;
				
		try
		{
			if (mListener != null)
			{
				mListener.ftpUploaderStarted(this, "ftp.speedtest.example");
			}
			
			ftpClient = new FTPClient();

			ftpClient.setBufferSize(8096);	
			
			ftpClient.connect("ftp.speedtest.example");

			if (!ftpClient.isConnected())
			{
				if (mListener != null)
				{
					mListener.ftpUploaderFinishedWithError(this, "ftp.speedtest.example", (new Exception("FTP ERROR!")));
				}
				
				return;
			}
			
			BralatroTools.log(getClass().getName(), "FTP connect OK");

			if (!ftpClient.login("YOUR_FTP_USER", "YOUR_FTP_PASSWORD"))
			{
				ftpClient.disconnect();
				
				BralatroTools.log(getClass().getName(), "FTP disconnect OK");
				
				if (mListener != null)
				{
					mListener.ftpUploaderFinishedWithError(this, "ftp.speedtest.example", (new Exception("FTP ERROR!")));
				}
				
				return;
			}
			
			BralatroTools.log(getClass().getName(), "FTP login OK");

			int reply = ftpClient.getReplyCode();

			if(!FTPReply.isPositiveCompletion(reply))
			{
				ftpClient.logout();
				ftpClient.disconnect();
				
				return;
			}

			ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

			// Get output stream for storing the file
			BralatroTools.log(getClass().getName(), "FTP storing " + mUploadSize + " bytes ...");

			// Commons Net returns null here when the server will not open the data transfer; the
			// stream must be closed before completePendingCommand is called.
			output = ftpClient.storeFileStream(filename);
			
			if (output == null)
			{
				ftpClient.logout();
				
				BralatroTools.log(getClass().getName(), "FTP logout OK");
				
				ftpClient.disconnect();
				
				BralatroTools.log(getClass().getName(), "FTP disconnect OK");
				
				if (mListener != null)
				{
					mListener.ftpUploaderFinishedWithError(this, "ftp.speedtest.example", (new Exception("FTP ERROR!")));
				}
				
				return;
			}

			int localChunkSize = 8096;
			
			// Write random bytes until the upload size is reached
			byte[] bytes = new byte[localChunkSize];
			// One buffer is filled once and reused for every chunk, so generating random data
			// costs nothing inside the timed loop.
			random.nextBytes(bytes);

			startTime = System.currentTimeMillis();

			dataTransferred = 0;
			
			// After a cancel the loop stops early, and dataTransferred then holds the smaller
			// amount actually written, which is what the listener receives.
			while (!mIsCancelled && dataTransferred < mUploadSize)
			{
				// Only the final chunk can be short; for example a 20000-byte upload writes 8096,
				// then 8096, then the remaining 3808.
				if ((mUploadSize-dataTransferred) < bytes.length)
				{
					numBytesUploaded = mUploadSize-dataTransferred;
					output.write(bytes, 0, (int)numBytesUploaded);
				}
				else
				{
					numBytesUploaded = bytes.length;
					output.write(bytes);
				}
				dataTransferred += numBytesUploaded;
			}

			output.close();
			
			// Reads the server's final reply for the store command; without it the next command on
			// the control connection would read that reply instead of its own.
			ftpClient.completePendingCommand();
			
			endTime = System.currentTimeMillis();
			duration = endTime-startTime;
			
			// Bytes times 8 divided by milliseconds gives kilobits per second, for example
			// 1,000,000 bytes in 2000 ms gives 4000 Kbps; the value is only logged.
			int uploadKbps = (int)((1000d*8*(double)mUploadSize/duration)/1000d);
			
			BralatroTools.log(this.getClass().getName(), "FTP store finished - " + dataTransferred + " bytes (" + duration + " ms, " + uploadKbps + " Kbps)");
			
			if (ftpClient.deleteFile(filename))
			{
				BralatroTools.log(getClass().getName(), "FTP delete OK");
			}
			
			ftpClient.logout();
			
			BralatroTools.log(getClass().getName(), "FTP logout OK");
			
			ftpClient.disconnect();
			
			BralatroTools.log(getClass().getName(), "FTP disconnect OK");
			
			if (mListener != null)
			{
				// A zero duration or no bytes written is reported as an error rather than as a
				// result.
				if (dataTransferred > 0 && duration > 0)
				{
					mListener.ftpUploaderFinished(this, "ftp.speedtest.example", dataTransferred, duration);
				}
				else
				{
					mListener.ftpUploaderFinishedWithError(this, "ftp.speedtest.example", (new Exception("FTP ERROR!")));
				}
			}
		}
		catch (Exception e)
		{
			// Any failure closes the stream and the connection and ignores errors from that
			// cleanup, so the listener still gets its error callback.
			BralatroTools.logException(getClass().getName(), e);

			try
			{
				if (output != null)
				{
					output.close();
				}
			}
			catch (Exception ignored)
			{
			}

			try
			{
				if (ftpClient != null && ftpClient.isConnected())
				{
					ftpClient.disconnect();
				}
			}
			catch (Exception ignored)
			{
			}

			if (mListener != null)
			{
				mListener.ftpUploaderFinishedWithError(this, "ftp.speedtest.example", (new Exception("FTP ERROR!")));
			}
		}
	}
}
