package com.dalrevex.android.vsp.launcher.download.task;

import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;

/**
 * 下载任务对象定义
 *
 */
public interface DownloadTask extends Runnable {

    /**
     * notified when a download status changes
     */
    interface StatusListener {
        /**
         * @param status
         *            down info when called
         */
        void onStatusChanged(DownloadStatus status);
    }

    /**
     * prepare task before start
     */
    void prepare();

    boolean isRunning();

    void start();

    void pause();

    /**
     * @return DownloadStatus
     */
    DownloadStatus getStatus();

    /**
     * @return DownloadTask priority, 1 runs on the primary executor
     */
    int getPriority();

    /**
     * @return true if in DOWNLOADING status, else false
     */
    boolean isDownloading();

    /**
     * @return true if in paused status, else false
     */
    boolean isPaused();

    /**
     * @return true if in completed status, else false
     */
    boolean isCompleted();

    /**
     * @return true if in error status, else false
     */
    boolean isError();

    /**
     * @return DownloadTaskRecord
     */
    DownloadTaskRecord getRecord();
}
