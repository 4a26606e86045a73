package com.bralatro.mcc.api.speedtest;

import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;

/**
 * A SpeedTestManagerListener that is also given the failed stage's result with a stage error.
 * The manager then calls testError(TestResult, String) instead of testError(String).
 */
public interface SpeedTestManagerListerner2 extends SpeedTestManagerListener {

    void testError(TestResult result, String error);
}
