/*
 * Runs one combined network test as three sub-tasks (download, ping and upload), with this task
 * acting as the listener for all three. doTask creates a fresh result holder and calls
 * startNextTest. startNextTest uses mCurrentTestTask and mDoPingFirst to choose the next phase,
 * giving either ping, download, upload or download, ping, upload. Each sub-task's completion,
 * error or timeout is stored in the shared SpeedTestResult and relayed on the main thread to the
 * optional SpeedTestTaskListener. It then triggers the next phase, possibly after a delay. After
 * upload, finishSpeedTest hands the collected results to the parent listener. The setters are best
 * called before the test starts, because the order and delay flags are read at every transition.
 */
package com.bralatro.mcc.api.scriptprocessor.tasks.speedtest;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bralatro.mcc.api.minitracker.MiniTrackerPoint;
import com.bralatro.mcc.api.scriptprocessor.parser.BaseTest;
import com.bralatro.mcc.api.scriptprocessor.parser.SpeedTest;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.TestTaskListener;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.download.DownloadTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.ping.PingTestTask;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestResult;
import com.bralatro.mcc.api.scriptprocessor.tasks.upload.UploadTestTask;
import com.bralatro.mcc.api.tools.BralatroTools;

public class SpeedTestTask extends TestTask implements TestTaskListener {

    /**
     * Values for the "result" extra of the local broadcast sent when each phase starts, so
     * receivers can tell which phase began.
     */
    private final String OPERATOR_TEST_SPEEDTEST_DOWNLOAD = "operator_test_speedtest_download";
    private final String OPERATOR_TEST_SPEEDTEST_UPLOAD = "operator_test_speedtest_upload";
    private final String OPERATOR_TEST_SPEEDTEST_PING = "operator_test_speedtest_ping";

    /**
     * Replaced at the start of each run by doTask, then filled in phase by phase from whatever
     * result each sub-task reports, including partial results from errors and timeouts.
     */
    private SpeedTestResult mResults;
    private DownloadTestTask mDownloadTestTask;
    private UploadTestTask mUploadTestTask;
    private PingTestTask mPingTestTask;
    /**
     * Null means no phase has started yet or the run was finished or cancelled. Otherwise it holds
     * the sub-task now running, which is compared by identity in startNextTest, in every callback
     * and in getElapsedProgress.
     */
    private TestTask mCurrentTestTask = null;
    /**
     * When true, the first error or timeout reports the whole speed test as failed to the parent
     * listener, and no further phases are started.
     */
    private boolean mStopOnErrors = false;
    private boolean mDoPingFirst = false;
    /**
     * Pause in milliseconds before the next phase starts. It is only used when strictly between 0
     * and 10000; for example 500 waits half a second, while 0, negative values or 10000 start the
     * next phase immediately.
     */
    private long mTaskDelay = 0;
    /**
     * Optional listener for phase events. Every call to it is posted to the main looper, so it
     * runs on the UI thread whichever thread the sub-task reported from.
     */
    private SpeedTestTaskListener mTaskListener = null;
    private Context mContext;    Resources res;

    private SpeedTest mSpeedTest;

    /**
     * The test is cast to SpeedTest, so passing any other BaseTest type throws ClassCastException.
     * The three sub-tasks are built from the tests it contains and are given this object as their
     * listener, so their callbacks come here rather than to taskListener.
     */
    public SpeedTestTask(BaseTest test, TestTaskListener taskListener, Context context) {
        super(test, taskListener);

        this.mContext = context;

        res = mContext.getResources();

        mSpeedTest = (SpeedTest) test;

        mDownloadTestTask = new DownloadTestTask(mSpeedTest.getDownloadTest(),this, mContext);
        mUploadTestTask = new UploadTestTask(mSpeedTest.getUploadTest(),this, mContext);
        mPingTestTask = new PingTestTask(mSpeedTest.getPingTest(),this);
    }

    public void setTaskListener(SpeedTestTaskListener taskListener) {
        mTaskListener = taskListener;
    }

    public void setStopOnErrors(boolean stopOnErrors) {
        mStopOnErrors = stopOnErrors;
    }

    public void setDoPingFirst(boolean doPingFirst) {
        mDoPingFirst = doPingFirst;
    }

    public void setTaskDelay(long taskDelay) {
        mTaskDelay = taskDelay;
    }

    /**
     * Sub-tasks always get true here, whatever the argument, because this task relays their
     * progress through taskProgressUpdated. The argument only affects this task's own setting in
     * the superclass.
     */
    public void setPostProgressUpdates(boolean bPostProgressUpdates) {
        super.setPostProgressUpdates(bPostProgressUpdates);

        mDownloadTestTask.setPostProgressUpdates(true);
        mUploadTestTask.setPostProgressUpdates(true);
        mPingTestTask.setPostProgressUpdates(true);
    }

    /**
     * Announces the start to the parent listener before the first phase begins, so the parent sees
     * taskStarted ahead of any sub-task callbacks.
     */
    protected void doTask() {
        mResults = new SpeedTestResult();

        if (getListener() != null) {
            getListener().taskStarted(this);
        }

        startNextTest();
    }

    /**
     * The next phase depends on the phase that just ran. For example, with mDoPingFirst false,
     * when download ends startPingTest runs, and when upload ends finishSpeedTest runs. A null
     * current task means starting from the first phase of the chosen order.
     */
    private void startNextTest() {
        if (mCurrentTestTask == null) {
            if (mDoPingFirst) {
                startPingTest();
            } else {
                startDownloadTest();
            }
        } else {
            if (mDoPingFirst) {
                if (mCurrentTestTask == mPingTestTask) {
                    startDownloadTest();
                } else if (mCurrentTestTask == mDownloadTestTask) {
                    startUploadTest();
                } else if (mCurrentTestTask == mUploadTestTask) {
                    finishSpeedTest();
                }
            } else {
                if (mCurrentTestTask == mDownloadTestTask) {
                    startPingTest();
                } else if (mCurrentTestTask == mPingTestTask) {
                    startUploadTest();
                } else if (mCurrentTestTask == mUploadTestTask) {
                    finishSpeedTest();
                }
            }
        }
    }

    /**
     * mCurrentTestTask is set before start so that a sub-task that reports back at once still
     * passes the identity check in taskComplete, taskError and taskTimedOut.
     */
    private void startDownloadTest() {
        mCurrentTestTask = mDownloadTestTask;

        mCurrentTestTask.start();

        // The broadcast and the listener notification follow start, so both announce a phase that
        // has already been started.
        sendSpeedTestBroadcast(OPERATOR_TEST_SPEEDTEST_DOWNLOAD);

        if (mTaskListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mTaskListener.downloadTaskStarted();
                }
            });
        }
    }

    /**
     * Upload is the last phase in either order, so its completion or failure leads to
     * finishSpeedTest or to stopping.
     */
    private void startUploadTest() {
        mCurrentTestTask = mUploadTestTask;

        mCurrentTestTask.start();

        sendSpeedTestBroadcast(OPERATOR_TEST_SPEEDTEST_UPLOAD);

        if (mTaskListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mTaskListener.uploadTaskStarted();
                }
            });
        }
    }

    /**
     * Ping runs first or second depending on mDoPingFirst, and getElapsedProgress reads the same
     * flag to know which durations have already passed.
     */
    private void startPingTest() {
        mCurrentTestTask = mPingTestTask;

        mCurrentTestTask.start();

        sendSpeedTestBroadcast(OPERATOR_TEST_SPEEDTEST_PING);

        if (mTaskListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mTaskListener.pingTaskStarted();
                }
            });
        }
    }

    /**
     * Clearing mCurrentTestTask first means a later doTask starts again from the first phase, and
     * late callbacks from sub-tasks fail the identity checks. The parent listener is called
     * directly, while the speed-test listener is called later on the main thread.
     */
    private void finishSpeedTest() {
        mCurrentTestTask = null;

        if (getListener() != null) {
            getListener().taskComplete(this, mResults);
        }

        if (mTaskListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mTaskListener.speedTestTaskFinished();
                }
            });
        }
    }

    /**
     * Cancels the running sub-task and clears the current phase, which also stops a delayed start
     * posted by taskComplete. When nothing is running, the call on the null field throws, and that
     * exception is caught here, so the cancel does nothing.
     */
    protected void cancelTask() {
        try {
            mCurrentTestTask.cancel();
            mCurrentTestTask = null;
        } catch (Exception e) {

        }
    }

    /**
     * Start notifications for each phase come from startDownloadTest, startUploadTest and
     * startPingTest instead of this callback.
     */
    @Override
    public void taskStarted(TestTask task) {
        // Do nothing as this is handled when each sub-task is started
    }

    /**
     * The sender is matched by identity to pick the right listener method, and each cast matches
     * the result type of that sub-task. Progress from any other task is ignored.
     */
    @Override
    public void taskProgressUpdated(final TestTask task, final TestResult result) {
        if (task == mDownloadTestTask) {
            if (mTaskListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mTaskListener.downloadTaskProgressUpdated((DownloadTestResult) result);
                    }
                });
            }
        } else if (task == mUploadTestTask) {
            if (mTaskListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mTaskListener.uploadTaskProgressUpdated((UploadTestResult) result);
                    }
                });
            }
        } else if (task == mPingTestTask) {
            if (mTaskListener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mTaskListener.pingTaskProgressUpdated((PingTestResult) result);
                    }
                });
            }
        }
    }

    @Override
    public void registerTestPoint(String testPointIdentifier) {
        //  Ignore - not valid for SpeedTest
    }

    /**
     * Callbacks from a task that is not the current phase are logged and dropped. A non-null
     * result is stored according to its runtime type and forwarded to the matching listener
     * method; a null result skips both steps but the run still moves on.
     */
    @Override
    public void taskComplete(final TestTask task, final TestResult result) {
        if (task != mCurrentTestTask) {
            BralatroTools.logError(this.getClass().getName(), "onTaskComplete: Unexpected task completion: " + task.getTest().toString());
            return;
        }

        BralatroTools.log(getClass().getName(), "onTaskComplete: " + task.getTest().toString());

        if (result != null) {
            BralatroTools.log(getClass().getName(), "results: " + result.toString());
            if (result instanceof UploadTestResult) {
                mResults.setUploadTestResult((UploadTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.uploadTaskComplete((UploadTestResult) result);
                        }
                    });
                }
            } else if (result instanceof DownloadTestResult) {
                mResults.setDownloadTestResult((DownloadTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.downloadTaskComplete((DownloadTestResult) result);
                        }
                    });
                }
            } else if (result instanceof PingTestResult) {
                mResults.setPingTestResult((PingTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.pingTaskComplete((PingTestResult) result);
                        }
                    });
                }
            }
        }

        //  Add a small delay if required
        if (mTaskDelay > 0 && mTaskDelay < 10000) {
            BralatroTools.log(getClass().getName(), "Starting next task in " + mTaskDelay + " ms");
            Handler handler = new Handler(Looper.getMainLooper());
            // The delayed start checks again that the phase has not changed. For example, with a
            // 2000 ms delay and a cancel after 1000 ms, mCurrentTestTask is null when this runs,
            // so no new phase starts.
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (mCurrentTestTask == task) {
                        startNextTest();
                    }
                }
            }, mTaskDelay);
        } else {
            startNextTest();
        }
    }

    /**
     * Same identity check and result storage as taskComplete, but the listener receives the error
     * variant together with the exception. With mStopOnErrors, the parent gets a failure carrying
     * only the results gathered so far; for example, a failed first download gives just its
     * partial download result.
     */
    @Override
    public void taskError(final TestTask task, final Exception e, final TestResult result) {
        if (task != mCurrentTestTask) {
            BralatroTools.logError(this.getClass().getName(), "onTaskError: Unexpected task completion: " + task.getTest().toString());
            return;
        }

        BralatroTools.log(getClass().getName(), "onTaskError: " + task.getTest().toString());

        if (result != null) {
            BralatroTools.log(getClass().getName(), "results: " + result.toString());
            if (result instanceof UploadTestResult) {
                mResults.setUploadTestResult((UploadTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.uploadTaskError(e, (UploadTestResult) result);
                        }
                    });
                }
            } else if (result instanceof DownloadTestResult) {
                mResults.setDownloadTestResult((DownloadTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.downloadTaskError(e, (DownloadTestResult) result);
                        }
                    });
                }
            } else if (result instanceof PingTestResult) {
                mResults.setPingTestResult((PingTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.pingTaskError(e, (PingTestResult) result);
                        }
                    });
                }
            }
        }

        // On stop, finishSpeedTest is not called, so mCurrentTestTask keeps pointing at the failed
        // sub-task.
        if (mStopOnErrors) {
            //  We don't want to continue with PingTest/UploadTest after a failure - we can just abort the whole test now
            if (getListener() != null) {
                getListener().taskError(this, e, mResults);
            }
        } else {
            //  Add a small delay if required
            if (mTaskDelay > 0 && mTaskDelay < 10000) {
                BralatroTools.log(getClass().getName(), "Starting next task in " + mTaskDelay + " ms");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startNextTest();
                    }
                }, mTaskDelay);
            } else {
                startNextTest();
            }
        }
    }

    /**
     * Handled like taskError, except the timed-out variants are used and the parent receives
     * taskTimedOut, which has no exception.
     */
    @Override
    public void taskTimedOut(final TestTask task, final TestResult result) {
        if (task != mCurrentTestTask) {
            BralatroTools.logError(this.getClass().getName(), "onTaskTimedOut: Unexpected task completion: " + task.getTest().toString());
            return;
        }

        BralatroTools.log(getClass().getName(), "onTaskTimedOut: " + task.getTest().toString());

        if (result != null) {
            BralatroTools.log(getClass().getName(), "results: " + result.toString());
            if (result instanceof UploadTestResult) {
                mResults.setUploadTestResult((UploadTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.uploadTaskTimedOut((UploadTestResult) result);
                        }
                    });
                }
            } else if (result instanceof DownloadTestResult) {
                mResults.setDownloadTestResult((DownloadTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.downloadTaskTimedOut((DownloadTestResult) result);
                        }
                    });
                }
            } else if (result instanceof PingTestResult) {
                mResults.setPingTestResult((PingTestResult) result);

                if (mTaskListener != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mTaskListener.pingTaskTimedOut((PingTestResult) result);
                        }
                    });
                }
            }
        }

        // On stop, the aggregate results reported as timed out hold each phase finished so far
        // plus the partial result of this one.
        if (mStopOnErrors) {
            //  We don't want to continue with PingTest/UploadTest after a failure - we can just abort the whole test now
            if (getListener() != null) {
                getListener().taskTimedOut(this, mResults);
            }
        } else {
            //  Add a small delay if required
            if (mTaskDelay > 0 && mTaskDelay < 10000) {
                BralatroTools.log(getClass().getName(), "Starting next task in " + mTaskDelay + " ms");
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        startNextTest();
                    }
                }, mTaskDelay);
            } else {
                startNextTest();
            }
        }
    }

    /**
     * Sub-tasks that ask their listener for a tracker point get the parent listener's latest point
     * passed straight through.
     */
    @Override
    public MiniTrackerPoint getLatestMiniTrackerPoint() {
        return getListener().getLatestMiniTrackerPoint();
    }

    /**
     * Adds the configured durations of the phases already passed to the real time spent in the
     * current phase. For example, with ping first, ping duration 5000, download duration 10000,
     * and upload started 3000 ms ago, the result is 18000. When no phase is current, the result is
     * 0.
     */
    @Override
    public long getElapsedProgress() {
        long progressTime = 0;

        if (mDoPingFirst) {
            if (mCurrentTestTask == mPingTestTask) {
                // A start time of 0 or less means the sub-task has not recorded its start, so
                // nothing is added for the current phase yet.
                if (mPingTestTask.getTaskStartTime() > 0) {
                    progressTime += SystemClock.elapsedRealtime() - mPingTestTask.getTaskStartTime();
                }
            } else if (mCurrentTestTask == mDownloadTestTask) {
                progressTime += mPingTestTask.getTest().getDuration();

                if (mDownloadTestTask.getTaskStartTime() > 0) {
                    progressTime += SystemClock.elapsedRealtime() - mDownloadTestTask.getTaskStartTime();
                }
            } else if (mCurrentTestTask == mUploadTestTask) {
                progressTime += mPingTestTask.getTest().getDuration();
                progressTime += mDownloadTestTask.getTest().getDuration();

                if (mUploadTestTask.getTaskStartTime() > 0) {
                    progressTime += SystemClock.elapsedRealtime() - mUploadTestTask.getTaskStartTime();
                }
            }
        } else {
            if (mCurrentTestTask == mDownloadTestTask) {
                if (mDownloadTestTask.getTaskStartTime() > 0) {
                    progressTime += SystemClock.elapsedRealtime() - mDownloadTestTask.getTaskStartTime();
                }
            } else if (mCurrentTestTask == mPingTestTask) {
                // With download first, reaching ping means only the download phase has passed, so
                // only its configured duration is added.
                progressTime += mDownloadTestTask.getTest().getDuration();

                if (mPingTestTask.getTaskStartTime() > 0) {
                    progressTime += SystemClock.elapsedRealtime() - mPingTestTask.getTaskStartTime();
                }
            } else if (mCurrentTestTask == mUploadTestTask) {
                // At the upload phase both earlier phases count, each at its configured duration
                // and not at the time it actually took.
                progressTime += mDownloadTestTask.getTest().getDuration();
                progressTime += mPingTestTask.getTest().getDuration();

                if (mUploadTestTask.getTaskStartTime() > 0) {
                    progressTime += SystemClock.elapsedRealtime() - mUploadTestTask.getTaskStartTime();
                }
            }
        }

        return progressTime;
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers registered in this app's
     * process. Each receiver reads the phase from the "result" extra.
     */
    private void sendSpeedTestBroadcast(String operatorTest) {
        Intent intent = new Intent("com.bralatro.mcc.api.scriptprocessor.tasks");
        intent.putExtra("result", operatorTest);

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
