package com.bralatro.mcc.api.scriptprocessor.tasks.wait;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;

/**
 * Stands for a WaitUntil step while its alarm is pending. The ScriptProcessorManager sets an
 * AlarmManager alarm for the wait and completes the step from the alarm broadcast, so this task
 * has no listener and does no work of its own; it is never started.
 */
public class WaitUntilTask extends TestTask {

    public WaitUntilTask(BaseTest test) {
        super(test, null);
    }

    @Override
    protected void doTask() {
        // The wait is carried by the manager's alarm, not by this thread.
    }

    @Override
    protected void cancelTask() {
        // Nothing runs here; the manager cancels its own alarm.
    }
}
