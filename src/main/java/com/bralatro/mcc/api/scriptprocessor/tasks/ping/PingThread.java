/*
 * Performs one ping by sending a raw HTTP/1.0 GET over a plain TCP socket to the test's URL and
 * timing how long the first response bytes take. The owning PingTestTask hears exactly one
 * outcome, pingThreadError after an exception or pingThreadComplete otherwise, and then starts the
 * next thread. cancel can be called from the task's side; it marks the thread cancelled and closes
 * the socket, so a blocking read ends without any report.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.ping;

import android.os.SystemClock;

import com.bralatro.mcc.api.scriptprocessor.parser.PingTest;
import com.bralatro.mcc.api.tools.BralatroTools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class PingThread extends Thread
{
    private Socket mSocket = null;
    private PingTestTask mTestTask;
    private boolean mIsCancelled = false;
    private long mPingTime = 0;
    private OutputStream mOutputStream;
    private InputStream mInputStream;

    public PingThread(PingTestTask task)
    {
        mTestTask = task;
    }

    @Override
    public void run() {
        String host = "",path = "";
        int port = 80;

        try
        {
            PingTest pingTest = (PingTest)mTestTask.getTest();

            URL ping = new URL(pingTest.getUrl());
            host = ping.getHost();
            path = ping.getPath();
            port = ping.getPort();

            // getPort returns -1 when the URL names no port.
            if(port == -1)
            {
                // If no port specified try port 80
                port = 80;
            }
        }
        catch (Exception e) {
            // nothing to do here
        }

        try
        {
            mPingTime = -1;

            byte[] data = new byte[128];
            // HTTP/1.0 makes the server close the connection after replying, which lets the read
            // loop below end at end of stream.
            String urlString = "GET " + path + " HTTP/1.0\r\n\r\n";
            byte[] urlBytes = urlString.getBytes();

            mSocket = new Socket(host, port);
            // Each blocking read gives up after 5 seconds with an exception, which counts as a
            // failed ping.
            mSocket.setSoTimeout(5000);

            // Timing starts after the Socket constructor has connected, so connection setup is not
            // part of the ping time.
            long systemTimeStart = SystemClock.elapsedRealtime();

            mOutputStream = mSocket.getOutputStream();
            mInputStream = mSocket.getInputStream();

            if(mSocket.isConnected())
            {
                mOutputStream.write(urlBytes);
                mOutputStream.flush();
                long systemTimeFirstResponse = 0;
                // The whole response is drained, but only the moment the first read returns is
                // kept; if the stream ends without data, the end-of-stream time is used instead.
                while ((mInputStream.read(data)) != -1) {
                    if(systemTimeFirstResponse == 0)
                    {
                        systemTimeFirstResponse = SystemClock.elapsedRealtime();
                    }
                }

                if(systemTimeFirstResponse == 0)
                {
                    systemTimeFirstResponse = SystemClock.elapsedRealtime();
                }

                mPingTime = systemTimeFirstResponse - systemTimeStart;
            }

            // Pauses between pings, because the next thread is started only after this one reports
            // back.
            sleep(250);
        }
        catch (Exception e) {
            if(!isCancelled())
            {
                BralatroTools.logException(this.getClass().getName(), e);
                cancel();
                mTestTask.pingThreadError(this);
            }
            // The finally block still runs before this return, closing the streams and the socket.
            return;
        }
        finally
        {
            // Need to close Socket explicitly.
            try
            {
                if (mOutputStream != null) mOutputStream.close();
            }
            catch (Exception e) {
                // nothing to do here
            }
            try {
                if (mInputStream != null) mInputStream.close();
            }
            catch (Exception e)
            {
                // nothing to do here
            }
            try {
                if (mSocket != null) mSocket.close();
            }
            catch (Exception e)
            {
                // nothing to do here
            }
        }

        if(!isCancelled())
        {
            // Marking the thread cancelled before reporting makes any later cancel call from the
            // task return early.
            cancel();
            mTestTask.pingThreadComplete(this);
        }
    }

    public boolean isCancelled()
    {
        return mIsCancelled;
    }

    public void cancel()
    {
        if(isCancelled()) return;

        mIsCancelled = true;

        try
        {
            if (mOutputStream != null) mOutputStream.close();
        }
        catch (Exception e) {
            // nothing to do here
        }
        try {
            if (mInputStream != null) mInputStream.close();
        }
        catch (Exception e)
        {
            // nothing to do here
        }
        try {
            if (mSocket != null) mSocket.close();
        }
        catch (Exception e)
        {
            // nothing to do here
        }
    }

    /** @return The ping time, -1 if no response could be timed **/
    public long getPingTime()
    {
        return mPingTime;
    }
}
