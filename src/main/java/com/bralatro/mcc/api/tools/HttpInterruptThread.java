package com.bralatro.mcc.api.tools;

import java.net.HttpURLConnection;

/**
 * Watchdog for an HTTP request: disconnects the connection once the timeout has passed, unless
 * cancel() is called first. interrupt() wakes it early so it can finish.
 */
public class HttpInterruptThread extends Thread {

    private final HttpURLConnection mConnection;
    private final int mTimeout;
    private volatile boolean mCancelled = false;

    public HttpInterruptThread(HttpURLConnection connection, int timeoutMs) {
        mConnection = connection;
        mTimeout = timeoutMs;
    }

    public void cancel() {
        mCancelled = true;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(mTimeout);
        } catch (InterruptedException e) {
            return;
        }
        if (!mCancelled) {
            BralatroTools.logWarning("HttpInterruptThread", "HTTP request took longer than " + mTimeout + " ms, disconnecting");
            try {
                mConnection.disconnect();
            } catch (Exception e) {
                BralatroTools.logException("HttpInterruptThread", e);
            }
        }
    }
}
