package com.bralatro.datalogger.ui.speedtest.agcom;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.Random;

/**
 * This class can be used to upload a dummy file to a server using an HTTP POST request
 * Simply create the object, and start it.
 * A byte array will automatically be created with random data for the size specified in the
 * constructor.
 */
public class DummyFileUploader extends Thread {
	
	private String mUrl;
	private long mUploadSize;
	private volatile boolean mIsCancelled = false;
	private DummyFileUploaderListener mListener;
	private Socket mSocket = null;
	private OutputStream mOutputStream = null;
	
	public DummyFileUploader(String url, long uploadSize, DummyFileUploaderListener listener) {
		mUrl = url;
		mUploadSize = uploadSize;
		mListener = listener;
		mIsCancelled = false;
	}
	
	// Cancel upload
	
	public final void cancel() {
		mIsCancelled = true;
	}
	
	public final boolean isCancelled() {
		return mIsCancelled;
	}
	
	// Main processing method
	
	public void run() {
		try {

			if (mListener != null) mListener.fileUploaderStarted(this, mUrl);
			
			// This sets a process-wide system property, affecting every HTTP connection in the
			// app, not just this upload.
			System.setProperty("http.keepAlive", "false");
			
			// Generate random data for upload
			byte[] buffer = new byte[8096];
			// The same random 8096-byte block is resent for every write.
			Random random = new Random();
			random.nextBytes(buffer);
			
			// Connect to server
			URL u = new URL(mUrl);
			String host = u.getHost();
			String location = u.getPath();
			
			long totalTime = 0;
			long connectTimeStartTime = System.currentTimeMillis();
			
			// This always uses port 80, whatever port or scheme the URL names.
			mSocket = new Socket(host, 80);
			
			int currentBufferSize = mSocket.getSendBufferSize();
			int newBufferSize = currentBufferSize * 2;
			// The send buffer is doubled, capped at 400 KiB (409,600 bytes); e.g. 64 KiB becomes
			// 128 KiB.
			if (newBufferSize < (1024*400)) {
				mSocket.setSendBufferSize(newBufferSize);
			} else {
				mSocket.setSendBufferSize(1024*400);
			}
			mOutputStream = mSocket.getOutputStream();
			
			// Setup the http post message
			StringBuilder sb = new StringBuilder();
			sb.append("POST " + location + " HTTP/1.1\r\n");
			sb.append("Host: " + host + ":80\r\n");
			sb.append("User-Agent: MyCoverageChecker\r\n");
			sb.append("Content-Length: " + mUploadSize + "\r\n");
			sb.append("Content-Type: application/x-www-form-urlencoded\r\n\r\n");
			sb.append("data=");
			
			byte[] postData = sb.toString().getBytes();
			
			if (mSocket.isConnected()) {
				
				// Connection established, record the connect time
				long connectTime = System.currentTimeMillis() - connectTimeStartTime;
				
				// Writing out post data
				mOutputStream.write(postData);
				mOutputStream.flush();
				
				// The "data=" prefix already counts towards the content length
				mUploadSize -= 5;
				
				long uploadAmount = 0;
				
				// Cancel is checked only between writes. For 1,048,576 bytes, 1,048,571 remain
				// after "data=": 129 full blocks plus 4,187 bytes.
				while (!isCancelled() && uploadAmount < mUploadSize && mSocket.isConnected()) {
					
					long used = 0;
					
					if ((mUploadSize - uploadAmount) < buffer.length) {
					
						mOutputStream.write(buffer, 0, (int) (mUploadSize - uploadAmount));
						used = (mUploadSize - uploadAmount);
						
					} else {
						
						mOutputStream.write(buffer);
						
						used = buffer.length;
						
					}
					
					uploadAmount += used;
					
					mOutputStream.flush();
					
					totalTime = System.currentTimeMillis() - connectTimeStartTime;
					
				}
				
				// uploadAmount excludes the 5 prefix bytes. No response is read, so totalTime ends
				// at the last flush.
				if (mListener != null) mListener.fileUploaderFinished(this, mUrl, uploadAmount, connectTime, totalTime);
				
			}
			
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
			if (mListener != null) mListener.fileUploaderFinishedWithError(this, mUrl, e);
		} finally {
			if (mSocket != null) {
				try {
					mSocket.close();
				} catch (Exception e) {
					BralatroTools.logException(this.getClass().getName(), e);
				}
			}
		}
	}

}
