package com.bralatro.mcc.api.scriptprocessor;

import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;

import java.util.ArrayList;

/**
 * Progress of a script run. The manager posts these on the main looper. The index is the
 * zero-based position of the task's test in the script.
 */
public interface ScriptProcessorManagerListener {

    void onScriptStarted(ArrayList<BaseTest> tests);

    void onTaskStarted(int index, TestTask task);

    void onTaskProgressUpdated(int index, TestTask task, TestResult result);

    void onTaskComplete(int index, TestTask task, TestResult result);

    void onTaskError(int index, TestTask task, Exception error, TestResult result);

    void onTaskTimedOut(int index, TestTask task, TestResult result);

    void onScriptComplete(ArrayList<TestResult> results);
}
