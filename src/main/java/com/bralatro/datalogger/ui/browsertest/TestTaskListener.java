/*
 * Callbacks through which a task reports its outcome: completion, an error with its exception, or
 * a timeout, each with a result.
 */
package com.bralatro.datalogger.ui.browsertest;

public interface TestTaskListener {
	
	void taskComplete(TestTask task, TestResult result);
	
	void taskError(TestTask task, TestResult result, Exception e);
	
	void taskTimedOut(TestTask task, TestResult result);

}
