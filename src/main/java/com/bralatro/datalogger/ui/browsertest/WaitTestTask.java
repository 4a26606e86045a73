/*
 * A test task that waits for the length of its test and then reports completion to its listener,
 * unless the task has been cancelled.
 */
package com.bralatro.datalogger.ui.browsertest;

import android.util.Log;

public class WaitTestTask extends TestTask
{
    public WaitTestTask(BaseTest test, TestTaskListener listener)
    {
        super(test, listener);
    }
    /**
     * The isCancelled checks after the wait and in the catch block mean that a cancelled task
     * fires neither taskComplete nor taskError, even when cancelling ends the wait with an
     * exception.
     */
    @Override
    protected void doTask() {

        try {
            Log.d("Starting the waiting ", "starting the waiting");
            Log.d("isCancelled start", "" + isCancelled());
            sleep(getTest().getDuration());
            Log.d("isCancelled end", "" + isCancelled());
            if (!isCancelled())
            {
                getListener().taskComplete(this, null);
            }
        } catch (Exception e) {
            if (!isCancelled()) {
                Log.e("Exception on waiting", e.toString());
                getListener().taskError(this, null, e);
            }
        }
    }

    @Override
    protected void cancelTask() {
        interrupt();
    }
}
