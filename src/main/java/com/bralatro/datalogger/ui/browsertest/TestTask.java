/*
 * A test runs as a thread whose run() only calls doTask. cancel() marks the task cancelled and
 * then calls cancelTask for subclass cleanup. The flag is volatile because cancel can be called
 * from a different thread than the one reading it.
 */
package com.bralatro.datalogger.ui.browsertest;

public abstract class TestTask extends Thread {
	
	private BaseTest mTest;
	private TestTaskListener mListener;
	private volatile boolean mIsCancelled;
	
	public TestTask(BaseTest test, TestTaskListener listener) {
		mTest = test;
		mListener = listener;
	}
	
	public TestTask() {}
	
	public final BaseTest getTest() {
		return mTest;
	}
	
	public final TestTaskListener getListener() {
		return mListener;
	}
	
	@Override
	public final void run() {
		// The flag is not reset here, so a cancel() made before run() is kept.
		doTask();
	}
	
	public final void cancel() {
		mIsCancelled = true;
		cancelTask();
	}
	
	public final boolean isCancelled() {
		return mIsCancelled;
	}
	
	protected abstract void doTask();
	
	protected abstract void cancelTask();

}
