package com.bralatro.datalogger.tools;

/**
 * Results of a StoppableDownloadAsyncTask, delivered on the main thread. Exactly one of these is
 * called per task.
 */
public interface StoppableDownloadAsyncTaskListener {

    void downloadFinished(StoppableDownloadAsyncTask task, String result);

    void downloadError(StoppableDownloadAsyncTask task, Exception e);

    void downloadStopped(StoppableDownloadAsyncTask task);
}
