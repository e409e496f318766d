/*
 * Keeps one process-wide registry of download tasks, keyed by the hash of their URL and mirrored
 * in a DownloadDbManager so records survive restarts. startDownload checks a record (non-empty
 * name and URL, scheme-like URL, not blocked, writable folder with room, network type) and then
 * either runs a FileDownloadTask on the primary or secondary executor or registers it paused;
 * restoreTasks replays stored records through the same paths. Pause and resume work per URL, per
 * folder prefix or across all tasks. Every status change goes through onStatusChanged, which posts
 * a copy to the main thread and drops tasks in status 105 or 103. taskStore, tasks, the executors,
 * taskComparator and blockedUrls are public and must be assigned before use.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.dalrevex.android.vsp.launcher.download.DownloadManager;
import com.dalrevex.android.vsp.launcher.download.NetWorkManager;
import com.dalrevex.android.vsp.launcher.download.database.DownloadDbManager;
import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;
import com.dalrevex.android.vsp.launcher.download.storage.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xutils.common.util.LogUtil;

public final class DownloadScheduler implements DownloadTask.StatusListener {

    // single
    private static DownloadScheduler instance = new DownloadScheduler();

    // all persist task info data
    public DownloadDbManager taskStore;

    // download task list
    public Map<String, DownloadTask> tasks;

    // primary download task threads
    public ExecutorService primaryExecutor;

    // secondary download task threads
    public ExecutorService secondaryExecutor;

    // task comparator for sort task
    public TaskComparator taskComparator;

    // urls listed here are rejected by startDownload
    public List<String> blockedUrls = null;

    public boolean ready = false;

    /**
     * Created lazily on the first status event and bound to the main looper.
     */
    public Handler mainHandler;

    /**
     * @return single instance
     */
    public static DownloadScheduler getInstance() {
        return instance;
    }

    private DownloadScheduler() {
    }

    /**
     * add task to task list
     */
    private synchronized void addTask(String url, DownloadTask task) {
        // The record is inserted into the store whenever its URL is absent there, even if the map
        // is null or already holds this key.
        String key = toKey(url);
        DownloadTaskRecord record = task.getRecord();
        if (!taskStore.dao.exists(record.url)) {
            taskStore.insert(record);
        }
        if (tasks == null) {
            return;
        }
        // An existing entry for the key is kept and the new task is not registered; on first
        // registration the id stored for the URL is copied onto the task's record so later updates
        // hit that row.
        if (!tasks.containsKey(key)) {
            DownloadTaskRecord record2 =
                    taskStore.get(task.getRecord().url);
            LogUtil.d("add task id: " + record2.id);
            task.getRecord().id = record2.id;
            tasks.put(toKey(url), task);
        }
    }

    /**
     * persist download info into database
     */
    private void saveRecord(DownloadTask task) {
        // Null tasks or records are ignored rather than reported.
        if (task == null || task.getRecord() == null) {
            return;
        }

        taskStore.update(task.getRecord());
    }

    /**
     * The key is the decimal form of String.hashCode, e.g. "a" gives "97"; null gives "", and
     * distinct URLs with equal hashes share one key.
     */
    private static String toKey(String url) {
        if (url != null) {
            return String.valueOf(url.hashCode());
        }
        return "";
    }

    /**
     * Only acts on a registered task that reports paused; it re-prepares the task, publishes its
     * status, then starts it and submits it to the executor chosen by priority (1 means primary)
     * unless it is already running.
     */
    private void autoResumeTask(String url) {
        DownloadTask downloadTask = getTask(url);
        if (downloadTask == null) {
            return;
        }
        if (!downloadTask.isPaused()) {
            return;
        }
        LogUtil.d("task status:" + downloadTask.getStatus().status);
        LogUtil.d("autoResumeDownloadTask:" + url);
        downloadTask.prepare();
        onStatusChanged(downloadTask.getStatus().copy());
        LogUtil.d("autoResumeDownloadTask:isRuning" + downloadTask.isRunning());
        if (!downloadTask.isRunning()) {
            downloadTask.start();
            if (downloadTask.getPriority() == 1) {
                primaryExecutor.execute(downloadTask);
            } else {
                secondaryExecutor.execute(downloadTask);
            }
        }
    }

    /**
     * find task
     */
    private synchronized DownloadTask getTask(String url) {
        String key = toKey(url);
        DownloadTask downloadTask = null;
        if (tasks != null && tasks.containsKey(key)) {
            downloadTask = tasks.get(key);
        }
        return downloadTask;
    }

    private synchronized boolean containsTask(String url) {
        String key = toKey(url);
        if (tasks == null) {
            return false;
        }
        return tasks.containsKey(key);
    }

    /**
     * Remove task from the task map and the task store
     */
    private synchronized void removeTask(String url) {
        // Deletes the stored record by URL even when the map has no entry for it.
        String key = toKey(url);
        if (tasks != null && tasks.containsKey(key)) {
            tasks.remove(key);
        }
        if (taskStore != null) {
            taskStore.delete(url);
        }
    }

    // forwards status changes to the main thread and drops tasks in status 105 or 103
    @Override
    public final void onStatusChanged(DownloadStatus status) {
        // A null status produces no event.
        if (status == null) {
            return;
        }

        LogUtil.d(status.toString());
        int overallStatus = status.status;

        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        // A copy is posted so the main-thread dispatcher sees the values at this moment, not later
        // changes the task makes to its own status object.
        mainHandler.post(new DownloadManager.EventDispatcher(status.copy()));

        // Removal runs on the calling thread after posting, so the dispatcher still receives the
        // final event.
        if (overallStatus == 105 || overallStatus == 103) {
            removeTask(status.url);
        }
    }

    /**
     * 暂停文件路径以 path 开头的所有任务
     */
    public final void pauseByPath(String path) {
        // Matching is a plain string prefix on the folder path, so "/sdcard/a" also matches a task
        // stored under "/sdcard/ab".
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        LogUtil.d("autoPauseDownloadTasks" + tasks.size());
        for (DownloadTask dTask : tasks.values()) {
            if (dTask.getRecord().folder.getPath().startsWith(path)) {
                pauseTask(dTask.getRecord().url);
            }
        }
    }

    /**
     * Returns the bytes still missing, length minus finished, e.g. 1000 and 400 give 600; an
     * unknown URL yields a 106 event carrying error 205 and returns 0, as does a task marked
     * can3gDownload or completed.
     */
    public final long pauseTask(String url) {
        DownloadTask task = getTask(url);
        if (task == null) {
            DownloadStatus status = new DownloadStatus();
            status.setStatus(106);
            status.url = url;
            status.error = new DownloadException(205,
                    "downloadtask is null");
            onStatusChanged(status);
            return 0;
        }
        if (task.getRecord().can3gDownload || task.isCompleted()) {
            return 0;
        }
        // Both branches set 106 on the live status and on the record info, persist it and
        // broadcast it; a task that is downloading or in error is left untouched but still reports
        // its remaining bytes.
        if (task.isPaused()) {
            task.pause();
            DownloadStatus status3 = task.getStatus();
            status3.setStatus(106);
            task.getRecord().getInfo().setStatus(106);
            saveRecord(task);
            // notify all download session
            onStatusChanged(status3);
        } else if (!task.isDownloading() && !task.isError()) {
            task.pause();
            DownloadStatus status4 = task.getStatus();
            status4.setStatus(106);
            task.getRecord().getInfo().setStatus(106);
            saveRecord(task);
            // notify all download session
            onStatusChanged(status4.copy());
        }
        long finished = task.getStatus().finished;
        long length = task.getStatus().length - finished;
        return length;
    }

    /**
     * restore all unfinished download tasks
     */
    public final void restoreTasks() {
        // Records are sorted by their own natural ordering, so restore order follows
        // DownloadTaskRecord's compareTo.
        List<DownloadTaskRecord> taskRecords =
                taskStore.dao.findAll();
        if (taskRecords.isEmpty()) {
            return;
        }
        Collections.sort(taskRecords);
        for (DownloadTaskRecord taskRecord : taskRecords) {

            DownloadStatus status = taskRecord.getInfo();
            int ovStatus = status.status;
            switch (ovStatus) {
                // These statuses go through full startDownload again, so checks such as space and
                // network can fail now.
                case 100:
                case 101:
                case 106:
                case 107:
                    startDownload(taskRecord);
                    break;
                case 103:
                    // This checks the name without the ".kod" suffix, i.e. the file renameToFinal
                    // produces; if it is gone the stored record is deleted.
                    File zipFile = new File(taskRecord.folder, taskRecord.fileName);
                    if (zipFile.exists()) {
                        DownloadTask task2 = new FileDownloadTask(taskRecord, taskStore, this);
                        addTask(taskRecord.url, task2);
                        onStatusChanged(status.copy());
                    } else {
                        removeTask(taskRecord.url);
                    }
                    break;
                default:
                    // Any other status is registered without running and its stored status
                    // re-broadcast.
                    DownloadTask task =
                            new FileDownloadTask(taskRecord, taskStore, this);
                    addTask(taskRecord.url, task);
                    onStatusChanged(status.copy());
                    break;
            }
        }
    }

    /**
     * start a new download task
     */
    public final void startDownload(DownloadTaskRecord fileInfo) {

        DownloadException exception = null;
        // Status 108 is what gets reported, with the error attached, when a check fails before a
        // task is built; a null record returns with no event at all.
        DownloadStatus status = new DownloadStatus();
        status.setStatus(108);
        if (fileInfo == null) {
            status.url = "";
        } else {
            // 判断URL是否在合法的范围内
            if (TextUtils.isEmpty(fileInfo.fileName) || TextUtils.isEmpty(fileInfo.url)) {
                exception =
                        new DownloadException(200, "url or filename is empty");
            } else {
                String url = fileInfo.url;
                status.url = url;
                boolean pass = false;
                Pattern pattern = Pattern.compile("[a-zA-z]+://[^\\s]*");
                Matcher matcher = pattern.matcher(url);
                if (matcher.find()) {
                    pass = true;
                    // Blocking needs an exact string match; a URL with any extra character is not
                    // blocked.
                    for (String blockedUrl : blockedUrls) {
                        if (blockedUrl.equals(url)) {
                            pass = false;
                            break;
                        }
                    }
                }
                if (!pass) {
                    exception =
                            new DownloadException(201, "url is not legal");
                }
                // judge whether we had downloaded this url
                if (exception == null) {
                    // A URL whose key is already registered returns silently, with no event.
                    if (containsTask(url)) {
                        return;
                    }
                    DownloadStatus fileInfoInfo = fileInfo.getInfo();
                    // Missing bytes come from the record's stored progress, e.g. length 1000 and
                    // finished 400 give 600, which needs more than 720 bytes free; a record
                    // without info counts as 0.
                    long fileSize = fileInfoInfo != null ? fileInfoInfo.length - fileInfoInfo.finished : 0;
                    File path = fileInfo.folder;
                    try {
                        if (path == null) {
                            throw new DownloadException(200, "save file path is null");
                        }
                        String filePath = path.getPath();
                        if (!FileUtils.isWritable(filePath)) {
                            LogUtil.w("downloadEngine checkSpace can't write");
                            throw new DownloadException(209, "storage can not write");
                        }
                        // needs 1.2 times the bytes still missing in free space
                        if (!(fileSize * 1.2 < FileUtils.getAvailableSpace(filePath))) {
                            throw new DownloadException(208, "storage space not enough");
                        }
                        DownloadTask task =
                                new FileDownloadTask(fileInfo, taskStore, this);
                        // Status 112 is broadcast once the task object exists, before the network
                        // check.
                        status = new DownloadStatus();
                        status.setStatus(112);
                        status.url = url;
                        onStatusChanged(status);
                        int netType = NetWorkManager.getInstance().netType;
                        // Types 0 and 7 always refuse with 210; types 3 to 5 refuse with 211
                        // unless the record allows it; any other value lets the download proceed.
                        switch (netType) {
                            case 0:
                            case 7:
                                // 断网
                                exception = new DownloadException(210,
                                        "network disconnect");
                                break;
                            case 3:
                            case 4:
                            case 5:
                                if (!fileInfo.can3gDownload) {
                                    exception = new DownloadException(
                                            211,
                                            "network is mobile network,can not download");
                                }
                                break;
                            default:
                                break;
                        }

                        // The task is prepared and registered before start and submit; if the
                        // executor for its priority is null, the task stays registered and started
                        // but is never run. The return skips the final error event.
                        if (exception == null) {
                            // 准备下载
                            task.prepare();
                            addTask(url, task);
                            status = fileInfo.getInfo();
                            onStatusChanged(status.copy());
                            task.start();
                            if (task.getPriority() == 1) {
                                if (primaryExecutor != null) {
                                    primaryExecutor.execute(task);
                                }
                            } else {
                                if (secondaryExecutor != null) {
                                    secondaryExecutor.execute(task);
                                }
                            }
                            return;
                        } else {
                            // On a network refusal the task is still registered, paused with 106,
                            // then the code falls through and broadcasts the same record info
                            // again, this time carrying the error.
                            task.pause();
                            status = fileInfo.getInfo();
                            status.setStatus(106);
                            addTask(url, task);
                            onStatusChanged(status.copy());
                        }
                    } catch (DownloadException ex) {
                        // Storage and path failures end here before any task is registered, so the
                        // reported status is the 108 built above with the URL set.
                        exception = ex;
                    }
                }
            }
            // For an empty name or URL, status.url stays null in this event.
            status.error = exception;
            onStatusChanged(status);
        }
    }

    /**
     * Uses the same folder-prefix match as pauseByPath; only tasks that report paused are resumed.
     */
    public final void resumeByPath(String path) {
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        LogUtil.d("autoPauseDownloadTasks" + tasks.size());
        for (DownloadTask dTask : tasks.values()) {
            if (dTask.getRecord().folder.getPath().startsWith(path)) {
                autoResumeTask(dTask.getRecord().url);
            }
        }
    }

    /**
     * A snapshot of the entries is sorted with taskComparator, so the largest files are resumed
     * first.
     */
    public final void resumeAllTasks() {
        LogUtil.d(
                "autoResumeDownloadTasks" + (tasks == null ? 0 : (tasks.size())));
        List<Map.Entry<String, DownloadTask>> entries = null;
        if (tasks != null && !tasks.isEmpty()) {
            entries = new ArrayList<Map.Entry<String, DownloadTask>>(tasks.entrySet());
            if (entries.size() > 1) {
                Collections.sort(entries, taskComparator);
            }
        }
        if (entries != null) {
            for (Map.Entry<String, DownloadTask> pairs : entries) {
                autoResumeTask((pairs.getValue()).getRecord().url);
            }
        }
    }

    /**
     * down task rank
     */
    public final class TaskComparator implements Comparator<Map.Entry<String, DownloadTask>> {

        /**
         * Orders by total length descending, then by createTime ascending; e.g. lengths 500 and
         * 200 give -1, so the 500-byte task comes first. A missing task or record counts as length
         * -1 and sorts after real ones.
         */
        @Override
        public final int compare(Map.Entry<String, DownloadTask> one, Map.Entry<String, DownloadTask> two) {
            long first = -1, second = -1, firstModify = -1, secondModify = -1;

            DownloadTask task = one.getValue();
            if (task != null) {
                DownloadTaskRecord taskRecord = task.getRecord();
                if (taskRecord != null) {
                    first = taskRecord.getInfo().length;
                    firstModify = taskRecord.createTime;
                }
            }

            task = two.getValue();
            if (task != null) {
                DownloadTaskRecord taskRecord = task.getRecord();
                if (taskRecord != null) {
                    second = taskRecord.getInfo().length;
                    secondModify = taskRecord.createTime;
                }
            }
            long result = first - second; // filesize first
            if (result > 0) {
                return -1;
            }
            if (result == 0) {
                return Long.compare(firstModify, secondModify); // modify time second
            }
            return 1;
        }
    }
}
