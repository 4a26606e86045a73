package com.bralatro.mcc.api.scriptprocessor.tasks.videodownload;

import com.bralatro.mcc.api.scriptprocessor.tasks.TimedDataChunk;

import java.util.ArrayList;

/**
 * Callbacks of a VideoDownloadThread built in its listener form.
 */
public interface VideoDownloadThreadListener {

    void videoDownloadThreadStarted(VideoDownloadThread thread, String url);

    /**
     * @param setupTime ms from the request to the response
     */
    void videoDownloadThreadReceivedResponse(VideoDownloadThread thread, String url, long setupTime);

    /**
     * @param totalBytes bytes downloaded so far
     * @param elapsedTime ms since the response
     */
    void videoDownloadThreadDownloadProgressUpdated(VideoDownloadThread thread, long totalBytes, long elapsedTime);

    /**
     * The thread passes (int) total bytes, setup time (ms) and transfer duration (ms), in that
     * order, then the chunks sorted by speed and the progress in time order.
     */
    void videoDownloadThreadFinished(VideoDownloadThread thread, String url, int totalBytes, long setupTime, long duration,
                                     ArrayList<TimedDataChunk> chunks, ArrayList<VideoDownloadThread.DownloadProgress> downloadProgress);

    void videoDownloadThreadFinishedWithError(VideoDownloadThread thread, String url, Throwable error);
}
