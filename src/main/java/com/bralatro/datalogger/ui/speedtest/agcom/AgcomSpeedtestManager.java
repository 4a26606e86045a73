/*
 * Runs each speedtest task the scheduler hands it and turns the outcomes into TestResult records.
 * The scheduler calls a perform method, which starts a worker object with this manager as its
 * listener. The matching finished or error callback then stores a result, tells the
 * AgcomSpeedtestListener, and calls processNextQueueItem to advance the queue. Every perform
 * method does nothing once the scheduler has stopped, so stopping ends the chain. A page load
 * fetches a base page, then the assets it references, with up to five downloads at a time.
 */
package com.bralatro.datalogger.ui.speedtest.agcom;

import android.content.Context;

import com.bralatro.mcc.api.tools.BralatroTools;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AgcomSpeedtestManager implements FileDownloaderListener, PingTestListener, DummyFileUploaderListener, DummyFtpUploaderListener, HttpPingTestListener {

	private Context 					mContext;
	private AgcomSpeedtestListener 		mListener;
	
	/**
	 * Created once in the constructor and reused for every run; its isRunning flag gates every
	 * perform method and downloadNextAsset.
	 */
	private AgcomSpeedtestScheduler 	mScheduler;
	
	private FileDownloader 				mWebpageFiledownloader;
	private ArrayList<String> 			mAssetUrls;
	/**
	 * Asset downloads in flight, keyed by full URL; its size is the number of busy slots out of
	 * five. A repeated asset path gives the same key, so the later downloader replaces the earlier
	 * one here.
	 */
	private Hashtable<String, FileDownloader> mAssetFiledownloaders;
	/**
	 * Each parsed asset string is appended to this page URL as is, e.g. a base ending in '/' plus
	 * 'img/a.png' gives base + 'img/a.png'.
	 */
	private String mBaseUrl;
	
	private FileDownloader 				mHttpFileDownloader;
	private DummyFileUploader 			mHttpFileUploader;
	private DummyFtpUploader 			mFtpUploader;
	
	private PingTest mPingTest;
	
	/**
	 * One entry per page load that got through all its assets: bytes of page plus assets, and
	 * elapsed ms.
	 */
	public ArrayList<TestResult> mPageLoadResults;
	/**
	 * Each of these two holds only the latest run; a later download or upload overwrites it, and
	 * HTTP and FTP uploads both write mUploadResult.
	 */
	public TestResult mDownloadResult;
	public TestResult mUploadResult;
	/**
	 * Only pings with a positive average are added, so failed or zero-average pings leave no
	 * entry.
	 */
	public ArrayList<TestResult> mPingResults;
	
	/**
	 * Page-load accumulators, reset in performPageLoadTest: start time in ms, bytes summed over
	 * the page and its assets, and the final elapsed ms.
	 */
	private long mPageLoadStartTime;
	private long mPageLoadData;
	private long mPageLoadTime;
	
	/**
	 * Builds the one scheduler that calls back into this manager for every later run.
	 */
	public AgcomSpeedtestManager(Context context, AgcomSpeedtestListener listener) {
		mContext = context;
		mListener = listener;
		
		mScheduler = new AgcomSpeedtestScheduler(mContext, this);
	}
	
	/**
	 * Fresh lists and zeroed results are made before the scheduler starts, because the first test
	 * starts inside mScheduler.startSpeedtest and its callbacks write into these.
	 */
	public void startSpeedtest() {
		mPageLoadResults 	= new ArrayList<TestResult>();
		mPingResults 		= new ArrayList<TestResult>();
		mDownloadResult 	= new TestResult(0,0,0,0);
		mUploadResult 		= new TestResult(0,0,0,0);
		mScheduler.startSpeedtest();
	}
	
	/**
	 * Stops the scheduler first so isRunning turns false, which makes the perform methods and
	 * downloadNextAsset start nothing new, then cancels every task object still referenced; any
	 * exception is logged rather than thrown.
	 */
	public void stopSpeedtest() {
		mScheduler.stopSpeedtest();
		try {
			if (mWebpageFiledownloader != null) mWebpageFiledownloader.cancel();
			if (mHttpFileDownloader != null) mHttpFileDownloader.cancel();
			if (mHttpFileUploader != null) mHttpFileUploader.cancel();
			if (mFtpUploader != null) mFtpUploader.cancel();
			// The table is null until the first page has been parsed.
			if (mAssetFiledownloaders != null && !mAssetFiledownloaders.isEmpty()) {
				for (Enumeration<String> e = mAssetFiledownloaders.keys(); e.hasMoreElements(); ) {
					String key = e.nextElement();
					FileDownloader fd = mAssetFiledownloaders.get(key);
					fd.cancel();
				}
			}
			if (mPingTest != null) mPingTest.cancel();
		} catch (Exception e) {
			BralatroTools.logException(this.getClass().getName(), e);
		}
	}
	
	/**
	 * Called by the scheduler when the queue runs dry, before the scheduler stops itself.
	 */
	public void testComplete() {
		BralatroTools.log(this.getClass().getName(), "Speedtest complete!");
		if (mListener != null) mListener.agcomTestComplete();
	}
	
	public boolean isRunning() {
		return mScheduler.isRunning();
	}

	/**
	 * Only reports the delay to the listener; the wait itself is the scheduler's alarm.
	 */
	public void delayStarted(long delayMillis) {
		if (mListener != null) mListener.agcomTaskStarted(AgcomSpeedtestListener.AGCOM_DELAY);
	}
	
	
	// Page load test
	
	public synchronized void performPageLoadTest(String url) {
		
		// The start time is taken just before the base page request, so the page load time covers
		// the page and every asset until the last one ends.
		if (mScheduler.isRunning()) {
			mBaseUrl = url;
			
			if (mListener != null) mListener.agcomTaskStarted(AgcomSpeedtestListener.AGCOM_PAGE_LOAD);
			
			mPageLoadData = 0;
			mPageLoadStartTime = System.currentTimeMillis();
			
			mWebpageFiledownloader = new FileDownloader(url, this, true);
			mWebpageFiledownloader.start();
		}
		
	}
	
	/**
	 * If the parser throws, an empty asset list is used, so downloadNextAsset records the result
	 * at once with only the page bytes. A new table per page drops the previous page's entries.
	 */
	private synchronized void parseHtmlPage(String html) {
		try {
			HtmlParser parser = new HtmlParser();
			mAssetUrls = parser.parse(html);
		} catch (Exception e) {
			mAssetUrls = new ArrayList<String>();
		}
		
		mAssetFiledownloaders = new Hashtable<String, FileDownloader>();
		
		downloadNextAsset();
	}
	
	/**
	 * Called once after parsing and again after each asset finishes or fails; it either records
	 * the page result or fills free slots. Example: 12 assets start 5, each completion starts one
	 * more, and the call after the twelfth completion finds list and table both empty.
	 */
	private synchronized void downloadNextAsset() {
		
		if (mScheduler.isRunning()) {
			
			// Both must be empty: an empty list alone can still leave downloads in flight whose
			// bytes are not yet counted.
			if (mAssetUrls.size() == 0 && mAssetFiledownloaders.size() == 0) {
				
				mPageLoadTime = System.currentTimeMillis() - mPageLoadStartTime;
				mPageLoadResults.add(new TestResult(mPageLoadData, mPageLoadTime, 0, 0));
				
				if (mListener != null) mListener.agcomTaskFinished(AgcomSpeedtestListener.AGCOM_PAGE_LOAD);
				
				mScheduler.processNextQueueItem();
				
			} else {
				
				// Keep at most 5 asset downloads running at once
				int freeSlots = 5 - mAssetFiledownloaders.size();
				
				// With 2 downloads running, up to 3 more start, fewer if the list runs out first.
				for (int i=0;i<freeSlots;i++) {
					
					if (mAssetUrls.size() > 0) {
						// Paths are taken in parser order; the downloader goes into the table
						// before start(), so it is already there when its completion callback
						// searches for it.
						String url = mBaseUrl + mAssetUrls.remove(0);
						FileDownloader fd = new FileDownloader(url, this, false);
						mAssetFiledownloaders.put(url, fd);
						fd.start();
					}
					
				}
				
			}
			
		}
		
	}
	
	// Ping test
	
	public void performPingTest(String url, long numPings) {
		if (mScheduler.isRunning()) {
			if (mListener != null) mListener.agcomTaskStarted(AgcomSpeedtestListener.AGCOM_PING);
			mPingTest = new PingTest(url, numPings, this);
			mPingTest.start();
		}
	}
	
	// HTTP download test
	
	public void performHttpDownloadTest(String url) {
		if (mScheduler.isRunning()) {
			if (mListener != null) mListener.agcomTaskStarted(AgcomSpeedtestListener.AGCOM_HTTP_DOWNLOAD);
			mHttpFileDownloader = new FileDownloader(url, this, false);
			mHttpFileDownloader.start();
		}
	}
	
	public void performHttpUploadTest(String url, long fileSize) {
		if (mScheduler.isRunning()) {
			if (mListener != null) mListener.agcomTaskStarted(AgcomSpeedtestListener.AGCOM_HTTP_UPLOAD);
			mHttpFileUploader = new DummyFileUploader(url, fileSize, this);
			mHttpFileUploader.start();
		}
	}
	
	public void performFtpUploadTest(long fileSize) {
		if (mScheduler.isRunning()) {
			if (mListener != null) mListener.agcomTaskStarted(AgcomSpeedtestListener.AGCOM_FTP_UPLOAD);
			mFtpUploader = new DummyFtpUploader(fileSize, this);
			mFtpUploader.start();
		}
	}
	
	

	@Override
	public void fileDownloaderStarted(FileDownloader task, String url) {}

	@Override
	public void fileDownloaderReceivedResponse(FileDownloader task, String url, int responseCode, long responseTime) {}

	/**
	 * Tells the downloader roles apart by identity: the base page, the HTTP download test, and
	 * otherwise an asset of the current page. The page's bytes count toward the page total whether
	 * or not HTML came back.
	 */
	@Override
	public void fileDownloaderFinished(FileDownloader task, String url, String htmlContent, int fileSize, long responseTime, long downloadTime) {
		
		if (task == mWebpageFiledownloader) {
			mPageLoadData += fileSize;
			if (htmlContent != null) {
				parseHtmlPage(htmlContent);
			} else {
				// With no HTML the queue advances without recording a page result or sending a
				// finished event.
				mScheduler.processNextQueueItem();
			}
		} else if (task == mHttpFileDownloader) {
			// Keeps bytes and download time in ms; the response time is not stored.
			mDownloadResult = new TestResult(fileSize, downloadTime, 0, 0);
			if (mListener != null) mListener.agcomTaskFinished(AgcomSpeedtestListener.AGCOM_HTTP_DOWNLOAD);
			mScheduler.processNextQueueItem();
		} else {
			mPageLoadData += fileSize;
			
			// Finds the entry by identity rather than by the url argument, then frees its slot
			// before downloadNextAsset refills.
			for (Enumeration<String> e = mAssetFiledownloaders.keys(); e.hasMoreElements(); ) {
				String key = e.nextElement();
				FileDownloader fd = mAssetFiledownloaders.get(key);
				if (fd == task) {
					mAssetFiledownloaders.remove(key);
					break;
				}
			}
			
			downloadNextAsset();
		}

	}

	/**
	 * The error event carries AGCOM_HTTP_DOWNLOAD whichever downloader failed. A failed base page
	 * or HTTP download advances the queue. A failed asset only frees its slot, so the page load
	 * still completes, counting the bytes of the assets that succeeded.
	 */
	@Override
	public void fileDownloaderFinishedWithError(FileDownloader task, String url, Throwable error) {
		if (mListener != null) mListener.agcomTaskFinishedWithError(AgcomSpeedtestListener.AGCOM_HTTP_DOWNLOAD);
		
		if (task == mWebpageFiledownloader || task == mHttpFileDownloader) {
			
			mScheduler.processNextQueueItem();
			
		} else {
			for (Enumeration<String> e = mAssetFiledownloaders.keys(); e.hasMoreElements(); ) {
				String key = e.nextElement();
				if (mAssetFiledownloaders.get(key) == task) {
					mAssetFiledownloaders.remove(key);
					break;
				}
			}
			downloadNextAsset();
		}
	}


	@Override
	public void pingTestStarted(PingTest task, String url) {}


	/**
	 * A failed ping logs the exception, records nothing and moves on to the next queued item.
	 */
	@Override
	public void pingTestFinishedWithError(PingTest task, String url, Exception exception) {
		BralatroTools.logException(this.getClass().getName(), exception);
		if (mListener != null) mListener.agcomTaskFinishedWithError(AgcomSpeedtestListener.AGCOM_PING);
		mScheduler.processNextQueueItem();
	}


	@Override
	public void pingTestFinished(PingTest task, String url, long avgPingTime, long jitter) {
		BralatroTools.log(this.getClass().getName(), "pingTestFinished:" + url + " averageSpeed=" + avgPingTime + " jitter=" + jitter);
		// E.g. avg 35 ms and jitter 4 give TestResult(0, 0, 35, 4); an average of 0 adds nothing
		// but still reports finished.
		if (avgPingTime > 0) mPingResults.add(new TestResult(0, 0, avgPingTime, jitter));
		if (mListener != null) mListener.agcomTaskFinished(AgcomSpeedtestListener.AGCOM_PING);
		mScheduler.processNextQueueItem();
	}


	@Override
	public void pingTestPingComplete(PingTest task, String url, String result) {
		BralatroTools.log(this.getClass().getName(), result);
	}


	/**
	 * The listener sees AGCOM_HTTP_UPLOAD started twice per upload: once from
	 * performHttpUploadTest and again here when the uploader thread begins.
	 */
	@Override
	public void fileUploaderStarted(DummyFileUploader task, String url) {
		if (mListener != null) mListener.agcomTaskStarted(AgcomSpeedtestListener.AGCOM_HTTP_UPLOAD);
	}


	@Override
	public void fileUploaderFinished(DummyFileUploader task, String url, long fileSize, long connectTime, long totalTime) {
		// Keeps the bytes actually sent and the total ms from the connect start; connectTime is
		// not stored.
		mUploadResult = new TestResult(fileSize, totalTime, 0, 0);
		if (mListener != null) mListener.agcomTaskFinished(AgcomSpeedtestListener.AGCOM_HTTP_UPLOAD);
		mScheduler.processNextQueueItem();
	}


	@Override
	public void fileUploaderFinishedWithError(DummyFileUploader task, String url, Throwable throwable) {
		if (mListener != null) mListener.agcomTaskFinishedWithError(AgcomSpeedtestListener.AGCOM_HTTP_UPLOAD);
		mScheduler.processNextQueueItem();
	}

	@Override
	public void ftpUploaderStarted(DummyFtpUploader task, String url) {
		if (mListener != null) mListener.agcomTaskStarted(AgcomSpeedtestListener.AGCOM_FTP_UPLOAD);
	}

	@Override
	public void ftpUploaderFinished(DummyFtpUploader task, String url, long fileSize, long totalTime) {
		// Writes the same mUploadResult that the HTTP upload uses.
		mUploadResult = new TestResult(fileSize, totalTime, 0, 0);
		if (mListener != null) mListener.agcomTaskFinished(AgcomSpeedtestListener.AGCOM_FTP_UPLOAD);
		mScheduler.processNextQueueItem();
	}

	@Override
	public void ftpUploaderFinishedWithError(DummyFtpUploader task, String url, Throwable throwable) {
		if (mListener != null) mListener.agcomTaskFinishedWithError(AgcomSpeedtestListener.AGCOM_FTP_UPLOAD);
		mScheduler.processNextQueueItem();
	}

	/**
	 * The HttpPingTest callbacks mirror the PingTest ones and feed the same mPingResults and
	 * AGCOM_PING events.
	 */
	@Override
	public void pingTestStarted(HttpPingTest task, String url) {}

	@Override
	public void pingTestPingComplete(HttpPingTest task, String url, String result) {
		BralatroTools.log(this.getClass().getName(), result);
	}

	@Override
	public void pingTestFinished(HttpPingTest task, String url, long avgPingTime, long jitter) {
		BralatroTools.log(this.getClass().getName(), "httpPingTestFinished:" + url + " averageSpeed=" + avgPingTime + " jitter=" + jitter);
		if (avgPingTime > 0) mPingResults.add(new TestResult(0, 0, avgPingTime, jitter));
		if (mListener != null) mListener.agcomTaskFinished(AgcomSpeedtestListener.AGCOM_PING);
		mScheduler.processNextQueueItem();
	}

	@Override
	public void pingTestFinishedWithError(HttpPingTest task, String url, Exception exception) {
		BralatroTools.logException(this.getClass().getName(), exception);
		if (mListener != null) mListener.agcomTaskFinishedWithError(AgcomSpeedtestListener.AGCOM_PING);
		mScheduler.processNextQueueItem();
	}
	
}
