/*
 * Singleton that turns download requests into scheduler tasks and pauses or resumes those tasks
 * when storage or the network changes. requestDownload reuses the record stored under the same URL
 * in the scheduler's task store, or builds a new one, and hands it to
 * DownloadScheduler.startDownload. StorageBroadcastReceiver resumes or pauses tasks by mount path,
 * and NetworkHandler resumes all tasks on a usable connection or pauses them all otherwise. Events
 * reach registered listeners through EventDispatcher, a Runnable that calls dispatchEvent on the
 * singleton on whatever thread runs it.
 */
package com.dalrevex.android.vsp.launcher.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;
import com.dalrevex.android.vsp.launcher.download.task.DownloadFileInfo;
import com.dalrevex.android.vsp.launcher.download.task.DownloadScheduler;
import com.dalrevex.android.vsp.launcher.download.task.DownloadStatus;
import com.dalrevex.android.vsp.launcher.download.task.DownloadTask;

import java.io.File;
import java.util.Vector;

import org.xutils.common.util.LogUtil;

/**
 * 下载管理器类
 */
public final class DownloadManager {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static DownloadManager instance = new DownloadManager();

    private Vector<DownloadListener> listeners;
    private long lastSize;
    public NetworkHandler networkHandler;
    public StorageBroadcastReceiver storageReceiver;
    public Context context;
    /**
     * Gates resuming on a non-Wi-Fi connection in NetworkHandler; while it is false, only Wi-Fi
     * resumes tasks.
     */
    private boolean mobileAllowed = false;

    private DownloadManager() {
        this.listeners = new Vector<>();
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    public static void requestDownload(DownloadFileInfo downloadFileInfo) {
        LogUtil.i("requestDownload:" + downloadFileInfo.toString());
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        String fileName = downloadFileInfo.fileName;
        String url = downloadFileInfo.url;
        String path = downloadFileInfo.filePath;
        long size = downloadFileInfo.fileSize;
        File file = null;
        // A null or empty path leaves file null, so a new record is built without a target file.
        if (!TextUtils.isEmpty(path)) {
            file = new File(path);
        }
        String md5 = downloadFileInfo.cid;
        // 已有该地址的任务记录时沿用
        DownloadTaskRecord taskInfo = DownloadScheduler.getInstance().taskStore.get(url);
        if (taskInfo == null) {
            taskInfo = new DownloadTaskRecord(fileName, url, file, md5, size);
        }
        // A reused record keeps its stored type, path, md5 and size; only the say on mobile data is
        // taken from the new request.
        taskInfo.can3gDownload = downloadFileInfo.valid;
        scheduler.startDownload(taskInfo);
    }

    /**
     * Holds the manager's lock while calling every listener in registration order, so addListener
     * cannot change the list mid-dispatch, and a slow listener delays both.
     */
    private synchronized void dispatchEvent(DownloadStatus event) {
        for (DownloadListener listener : listeners) {
            listener.onEvent(event);
        }
    }

    /**
     * notify listeners that a event has occurred
     */
    public static final class EventDispatcher implements Runnable {

        private final DownloadStatus event;

        public EventDispatcher(DownloadStatus event) {
            super();
            this.event = event;
        }

        @Override
        public final void run() {
            // Listeners run on the thread executing this Runnable, not on the thread that created
            // it.
            DownloadManager.getInstance().dispatchEvent(event);
        }

    }

    /**
     * 添加事件处理监听器
     *
     * @param listener DownloadListener对象
     */
    public final synchronized void addListener(DownloadListener listener) {
        // Vector.contains compares with equals, so a listener equal to one already registered is
        // not added again and is called once per event.
        if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public interface DownloadListener {
        void onEvent(DownloadStatus event);
    }


    /**
     * 自动暂停任务
     */
    private void autoPauseDownloadTasks() {
        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        long downloadedSize = 0;
        // Sums what pauseTask returns for each task in the scheduler's map.
        if (scheduler.tasks != null && !scheduler.tasks.isEmpty()) {
            LogUtil.d("autoPauseDownloadTasks" + scheduler.tasks.size());

                for (DownloadTask task : scheduler.tasks.values()) {
                    downloadedSize += scheduler.pauseTask(task.getRecord().url);
                }
        }
        LogUtil.d("autoPause " + "lastSize: " + lastSize + " size: " + downloadedSize);
        // lastSize keeps its previous total when this pass sums to zero, for example when the map
        // is empty.
        if (downloadedSize > 0) {
            lastSize = downloadedSize;
        }
    }

    /**
     * 磁盘监听器
     */
    public static final class StorageBroadcastReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The path from the intent's data URI selects which tasks resumeByPath or pauseByPath
            // act on; any other action is only logged.
            String path = intent.getData().getPath();
            LogUtil.d("StorageBroadcastReceiver.receive " + action);
            LogUtil.d("StorageBroadcastReceiver.receive " + path);
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                LogUtil.d("Storage Mounted! restoreGames()");
                DownloadScheduler.getInstance().resumeByPath(path);
            } else if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
                LogUtil.d("Storage Eject! Delete task in this Storage");
                DownloadScheduler.getInstance().pauseByPath(path);
            }
        }
    }

    /**
     * 网络监听器
     */
    public static final class NetworkHandler implements NetWorkManager.NetworkListener {

        @Override
        public final void onNetworkChanged(int networkType) {
            DownloadManager downloadManager = DownloadManager.getInstance();
            LogUtil.d("handlerNetworkChanged:" + networkType);
            // Resumes everything only when connected and either on Wi-Fi or with mobileAllowed
            // set; any other change, including a disconnect, pauses all tasks through
            // autoPauseDownloadTasks.
            if (NetWorkManager.getInstance().isConnected() && (NetWorkManager.getInstance().isWifi() || downloadManager.mobileAllowed)) {
                DownloadScheduler.getInstance().resumeAllTasks();
            } else {
                downloadManager.autoPauseDownloadTasks();
            }
        }
    }
}
