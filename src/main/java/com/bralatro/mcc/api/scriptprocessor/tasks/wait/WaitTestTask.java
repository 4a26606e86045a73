package com.bralatro.mcc.api.scriptprocessor.tasks.wait;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.tools.BralatroTools;

/**
 * Sleeps for the test's duration, then reports completion with no result.
 */
public class WaitTestTask extends TestTask {

    public WaitTestTask(BaseTest test, TestTaskListener listener) {
        super(test, listener);
    }

    /**
     * Completion or error is reported only when the task is not cancelled, so a cancelled wait
     * reports nothing.
     */
    @Override
    protected void doTask() {
        try {
            getListener().taskStarted(this);
            BralatroTools.log(getClass().getName(), "Waiting for " + getTest().getDuration() + " ms");
            sleep(getTest().getDuration());
            if (!isCancelled()) {
                getListener().taskComplete(this, null);
            }
        } catch (Exception e) {
            if (!isCancelled()) {
                BralatroTools.logException(getClass().getName(), e);
                getListener().taskError(this, e, null);
            }
        }
    }

    @Override
    protected void cancelTask() {
        // Interrupting wakes the sleep in doTask with an exception, which is reported only if the
        // task is not marked cancelled.
        interrupt();
    }
}
