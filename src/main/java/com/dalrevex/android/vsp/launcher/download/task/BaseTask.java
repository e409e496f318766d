/*
 * Abstract runnable task that downloads one URL into a target file over resumable ranged HTTP,
 * reports progress through a StatusListener and persists its record through saveInfo. run() probes
 * the server once per record to learn the length and whether ranges are honoured. executeDownload
 * then streams the missing bytes via downloadData, checks the file with verifyFile and moves it
 * with renameToFinal; subclasses supply storage, verification and the rename. The volatile state
 * field is a control flag that pause() and prepare() may change from other threads.
 * checkPausedOrCanceled runs between steps and on each buffer, turning that flag into a 299
 * DownloadException that run() maps to a stored status.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import android.text.TextUtils;

import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;
import com.dalrevex.android.vsp.launcher.download.storage.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xutils.common.util.LogUtil;

/**
 * 基础下载任务
 */
public abstract class BaseTask implements DownloadTask {

    /**
     * waiting for prepare
     */
    protected static final int STATUS_WAITING = 100;

    /**
     * task is download paused
     */
    protected static final int PAUSED = 106;

    //--------------------------------------------------------
    private final DownloadTask.StatusListener callback;
    /**
     * Persistent record; duration, firstStartTime and fileLastModified are written here and saved
     * through saveInfo.
     */
    private final DownloadTaskRecord taskInfo;
    /**
     * Status object taken from the record; its status is what isPaused, isCompleted and isError
     * read and what listeners receive.
     */
    private final DownloadStatus taskStatus;

    /**
     * Control state, separate from taskStatus.status and read by checkPausedOrCanceled. The
     * constructor seeds it from the stored status, so a stored 104, 105 or 106 stops the task at
     * the first check in run() unless prepare() first resets it to STATUS_WAITING.
     */
    private volatile int state;
    /**
     * Wall-clock millis when the current timing interval began; reset at the start of run() and
     * again after the probe.
     */
    private volatile long startTime;
    /**
     * Download time accumulated before startTime, so the running total is now - startTime +
     * elapsedTime.
     */
    private volatile long elapsedTime;
    /**
     * Set by start() and cleared when run() returns.
     */
    private volatile boolean running;

    public BaseTask(DownloadTaskRecord taskInfo, StatusListener callback) {
        this.state = STATUS_WAITING;
        this.running = false;
        this.taskInfo = taskInfo;
        this.callback = callback;
        this.taskStatus = taskInfo.getInfo();
        this.startTime = this.taskInfo.firstStartTime;
        this.elapsedTime = this.taskInfo.duration;
        this.state = this.taskStatus.status;
        this.running = false;
    }

    /**
     * 更新当前状态
     */
    private void updateState(int state) {
        // Promotion out of waiting needs two calls, because the check reads the status before it
        // is overwritten. After prepare(), a first updateState(101) changes only taskStatus, and
        // the next call also moves state to 101.
        if (this.state == STATUS_WAITING && taskStatus.status == 101) {
            this.state = 101;
        }
        taskStatus.setStatus(state);
        taskStatus.error = null;
    }

    /**
     * 将输入流写入文件，并定时上报进度
     */
    private void downloadData(InputStream inputStream, OutputStream outputStream) throws DownloadException {
        LogUtil.d("start downloadData");
        // Reads in 16 KB chunks, checking for pause or cancel before each read, so a pause takes
        // effect within one read.
        byte[] buffer = new byte[1024 * 16];

        long lastUpdateTime = 0L;
        long lastUpdateBytes = 0L;
        int length;
        long deltaTime;
        long now;
        // Only the missing bytes are checked for space: length 10 MB with 4 MB finished checks 6
        // MB.
        long deltaBytes = taskStatus.length - taskStatus.finished;
        checkSpace(taskInfo.folder, deltaBytes);

        while (true) {
            checkPausedOrCanceled();

            try {
                length = inputStream.read(buffer);
            } catch (IOException e) {
                throw new DownloadException(203, "Http inputStream read error", e);
            }
            try {
                if (length != -1) {
                    outputStream.write(buffer, 0, length);
                    taskStatus.setFinished(taskStatus.finished + length);
                    lastUpdateBytes += length;
                }
                // lastUpdateTime starts at 0, so the first chunk always triggers a report; after
                // that, reports come at most about once a second, plus once at end of stream.
                now = System.currentTimeMillis();
                deltaTime = now - lastUpdateTime;
                // 当距上次更新时长超过1s或读取结束时...
                if (deltaTime >= 1000 || length == -1) {
                    // 更新下载时长
                    long duration = now - startTime + elapsedTime;
                    taskInfo.duration = duration;
                    // 更新状态
                    updateState(101);
                    // 更新下载速度
                    taskStatus.downloadSpeed = lastUpdateBytes;
                    // The record is saved with the new duration before listeners hear of it;
                    // downloadSpeed holds the bytes since the previous report, not a per-second
                    // rate scaled to the gap.
                    saveInfo(taskInfo);
                    lastUpdateBytes = 0;
                    // At end of stream the pause check is skipped, so the final report and the
                    // break always happen.
                    if (length != -1) {
                        checkPausedOrCanceled();
                    }
                    callback.onStatusChanged(taskStatus);
                    if (length == -1) {
                        break;
                    }
                    lastUpdateTime = now;
                }
            } catch (IOException e) {
                throw new DownloadException(204, "Fail write buffer to file", e);
            }
        }
    }

    /**
     * 读取响应头中的长度和修改时间
     */
    private void readResponseHeaders(HttpURLConnection httpConn, boolean isContinue) throws DownloadException {

        // 响应数据长度
        long currentLength;
        // A missing, zero or -1 header falls back to getContentLength(), an int that is -1 when
        // the length is unknown or too large, which then fails the length check below.
        String currentLengthString = httpConn.getHeaderField("Content-Length");
        if ((TextUtils.isEmpty(currentLengthString)) || ("0".equals(currentLengthString)) || ("-1".equals(currentLengthString))) {
            currentLength = httpConn.getContentLength();
        } else {
            currentLength = Long.parseLong(currentLengthString);
        }

        taskStatus.length = currentLength;

        // 读取文件时间
        long time = taskInfo.fileLastModified;
        String lastModified = httpConn.getHeaderField("Last-Modified");
        // Parses the HTTP date form, then reformats it as the fourteen digits yyyyMMddHHmmss read
        // as one long; a parse failure keeps the stored time.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        if (!TextUtils.isEmpty(lastModified)) {
            try {
                Date date = sdf.parse(lastModified);
                sdf.applyPattern("yyyyMMddHHmmss");
                String timeString = sdf.format(date);
                time = Long.parseLong(timeString);
                LogUtil.d("lastModifiedTime:" + time);
            } catch (ParseException e) {
                // 解析失败时沿用原时间
            }
        }

        File targetFile = getTargetFile(taskInfo);
        // 不续传、文件时间已更新或文件不存在时，重新下载不进行文件续写
        if (!isContinue || time != taskInfo.fileLastModified || !targetFile.exists()) {
            taskStatus.setFinished(0L);
        }

        taskInfo.fileLastModified = time;
        LogUtil.d("length:" + currentLength);
        // 如果没有数据，那么报错
        if (currentLength <= 0L) {
            throw new DownloadException(202, "length <= 0");
        }

        // 磁盘空间判断
        checkSpace(taskInfo.folder, currentLength);
    }


    /**
     * Loops until the file is finished or an error is not retried. A 203 error sleeps 5 s and
     * retries without limit; any other error retries only while state is still STATUS_WAITING, for
     * example after prepare() during the attempt, and is rethrown otherwise. The connection uses
     * taskInfo.url; the url argument is only logged.
     */
    private void executeDownload(URL url) throws DownloadException {
        DownloadException de = null;

        while (true) {
            LogUtil.d("start executeDownload url：" + url);
            updateState(101);
            saveInfo(taskInfo);
            checkPausedOrCanceled();
            callback.onStatusChanged(taskStatus);
            try {
                // When finished already reaches length, no request is made and the file goes
                // straight to verification.
                if (taskStatus.finished < taskStatus.length) {
                    File targetFile = getTargetFile(taskInfo);
                    FileOutputStream fos = null;
                    InputStream is = null;
                    HttpURLConnection httpConn = null;
                    try {
                        // The bytes already on disk set the resume point, overriding whatever
                        // finished was stored.
                        long fileLength = targetFile.length();
                        taskStatus.setFinished(fileLength);

                        httpConn = (HttpURLConnection) new URL(taskInfo.url).openConnection();
                        httpConn.setConnectTimeout(20 * 1000);
                        httpConn.setReadTimeout(10 * 1000);
                        httpConn.setRequestProperty("User-Agent", "ko");
                        // Example: 1048576 bytes on disk → "bytes=1048576-". The stream below
                        // appends to match, unless the server ignores the range and answers 200.
                        httpConn.setRequestProperty("Range", "bytes=" + fileLength + "-");
                        is = httpConn.getInputStream();
                        // getInputStream throws an IOException for an error response, so such
                        // replies become the retried 203 error.
                        boolean append = httpConn.getResponseCode() == 206;
                        if (!append) {
                            taskStatus.setFinished(0L);
                        }
                        // append false truncates the file, matching finished being reset to 0.
                        fos = new FileOutputStream(targetFile, append);
                        downloadData(is, fos);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        throw new DownloadException(201, "url is not legal,absDownloadTask");
                    } catch (IOException e) {
                        e.printStackTrace();
                        throw new DownloadException(203, "IO error", e);
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    }
                }

                LogUtil.d("TaskID " + taskInfo.id + " handleDownloadResult");
                File tempFile = getTargetFile(taskInfo);
                // A failed check deletes the file so the next attempt starts from zero; the 212
                // error, once it reaches run(), sets state 113.
                boolean isValid = verifyFile(tempFile, taskInfo.cid);
                if (!isValid) {
                    tempFile.delete();
                    throw new DownloadException(212, "Download File is Inconsistent ");
                }
                boolean isRenamed = renameToFinal(tempFile);
                if (!isRenamed) {
                    throw new DownloadException(204, "Download File rename fail");
                }
                LogUtil.d("TaskID " + taskInfo.id +" finishDownload()");
                // 103 is the status isCompleted tests for; the total duration is saved and also
                // copied into the status sent to listeners.
                state = 103;
                updateState(state);
                long now = System.currentTimeMillis();
                long duration = now - startTime + elapsedTime;
                taskInfo.duration = duration;
                saveInfo(taskInfo);
                taskStatus.duration = taskInfo.duration;
                callback.onStatusChanged(taskStatus);
                de = null;
            } catch (DownloadException e) {
                de = e;
            }
            if (de == null) {
                break;
            }
            if (de.code == 203) {
                try {
                    // Interruption is only logged; the loop retries either way.
                    Thread.sleep(5L * 1000L);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            // 仍处于等待状态时重试下载
            if (state != STATUS_WAITING) {
                throw de;
            }
        }
    }

    /**
     * 检测磁盘空间
     */
    private static boolean checkSpace(File targetFile, long length) throws DownloadException {
        // Either returns true or throws: 209 when the folder is not writable, 208 when 1.2 ×
        // length is not below the available space. For example, 100 MB needs more than 120 MB
        // free.
        DownloadException e;
        String path = targetFile.getPath();
        if (FileUtils.isWritable(path)) {
            double requiredSpace = length * 1.2;
            double availableSpace = FileUtils.getAvailableSpace(path);
            if (requiredSpace < availableSpace) {
                return true;
            }
            e = new DownloadException(208, "storage space not enough");
        } else {
            LogUtil.w("absTask checkSpace can't write " + path);
            e = new DownloadException(209, "storage can not write");
        }
        throw e;
    }

    /**
     * 创建url对象
     */
    private URL createUrl() throws DownloadException {
        try {
            return new URL(taskInfo.url);
        } catch (MalformedURLException e) {
            throw new DownloadException(200, "Bad url.", e);
        }
    }

    // 检查任务状态（删除任务或暂停）
    private void checkPausedOrCanceled() throws DownloadException {
        // State 105 throws without saving anything; run() then writes status 105 and returns
        // without saving or notifying listeners.
        if (state == 105) {
            LogUtil.d(" checkPausedOrCanceled cancel delete chunk ");
            throw new DownloadException(299, "DownloadTask canceled!");
        }
        // 暂停时先保存状态
        if (isDownloading() || state == PAUSED) {
            // State 104 is handled like PAUSED here: the current state is written to the status
            // and saved before the 299 exception unwinds.
            updateState(state);
            saveInfo(taskInfo);
            throw new DownloadException(299, "DownloadTask paused!");
        }
    }

    protected abstract void saveInfo(DownloadTaskRecord task);

    protected abstract boolean renameToFinal(File file);

    protected abstract boolean verifyFile(File file, String cid);

    protected abstract File getTargetFile(DownloadTaskRecord task);

    @Override
    public final boolean isRunning() {
        return this.running;
    }

    /**
     * 标记任务为运行中
     */
    @Override
    public final void start() {
        this.running = true;
    }

    @Override
    public final void pause() {
        // Only sets the flag; the running thread stops at its next checkPausedOrCanceled, which
        // comes after each buffer read and at the top of each retry loop.
        this.state = PAUSED;
    }

    @Override
    public final void prepare() {
        // Resets both the control state and the stored status to waiting, which lets a task whose
        // state was 104 or 106 pass the checks in run() again.
        this.state = STATUS_WAITING;
        this.updateState(STATUS_WAITING);
    }

    @Override
    public final boolean isDownloading() {
        return state == 104;
    }

    @Override
    public final boolean isPaused() {
        return taskStatus.status == PAUSED;
    }

    @Override
    public final boolean isCompleted() {
        return this.taskStatus.status == 103;
    }

    @Override
    public final boolean isError() {
        return this.taskStatus.status == 107;
    }

    @Override
    public final int getPriority() {
        return this.taskInfo.priority;
    }

    @Override
    public final DownloadTaskRecord getRecord() {
        return this.taskInfo;
    }

    @Override
    public final DownloadStatus getStatus() {
        return this.taskStatus;
    }

    @Override
    public void run() {
        LogUtil.d(" absTask Run");
        try {
            // Stops before any work if the task was paused or cancelled while it was queued.
            checkPausedOrCanceled();
            URL url = createUrl();
            // 重新置任务开始时间
            long now = System.currentTimeMillis();
            // startTime is 0 only before the first run, so the record's firstStartTime is set once and
            // kept on later runs.
            if (startTime == 0) {
                taskInfo.firstStartTime = now;
            }
            startTime = now;

            state = 101;
            // fileLastModified is set to the current millis before the probe, and
            // readResponseHeaders compares any parsed Last-Modified value against it.
            taskInfo.fileLastModified = now;
            updateState(state);
            saveInfo(taskInfo);

            checkPausedOrCanceled();
            callback.onStatusChanged(taskStatus);

            // 只执行一次
            if (elapsedTime == 0 && taskInfo.getInfo().length == 0L) {
                // The probe runs only for a record with no stored duration and no known length;
                // any other record skips to the space check with its stored length and finished.
                while (true) {
                    LogUtil.d("start executeConnection url：" + url);
                    updateState(101);
                    saveInfo(taskInfo);
                    checkPausedOrCanceled();
                    callback.onStatusChanged(taskStatus);
                    HttpURLConnection httpConn = null;
                    DownloadException de = null;
                    try {
                        httpConn = (HttpURLConnection) url.openConnection();
                        // Redirects are not followed, so a 3xx answer is neither 200 nor 206 and
                        // fails with 202.
                        httpConn.setInstanceFollowRedirects(false);
                        httpConn.setConnectTimeout(10 * 1000);
                        httpConn.setReadTimeout(10 * 1000);
                        httpConn.setRequestMethod("GET");
                        httpConn.setRequestProperty("User-Agent", "ko");
                        // Requesting bytes=0- makes the reply show whether ranges are honoured:
                        // 206 allows resuming, 200 means starting over.
                        httpConn.setRequestProperty("Range", "bytes=0-");
                        int responseCode = httpConn.getResponseCode();
                        LogUtil.d("responseCode:" + responseCode);
                        if (responseCode == 200) {
                            // 不续传
                            readResponseHeaders(httpConn, false);
                        } else {
                            if (responseCode != 206) {
                                throw new DownloadException(202, "UnSupported response code:" + responseCode);
                            }
                            // 支持断点续传
                            readResponseHeaders(httpConn, true);
                        }
                    } catch (ProtocolException e) {
                        throw new DownloadException(202, "Protocol error", e);
                    } catch (IOException e) {
                        // Only I/O failures are retried, every 5 s and without limit, until a
                        // pause or cancel is seen at the loop top.
                        de = new DownloadException(203, "IO error", e);
                    } finally {
                        if (httpConn != null) {
                            httpConn.disconnect();
                            LogUtil.d("httpConnection.disconnected");
                        }
                    }
                    if (de == null) {
                        break;
                    }
                    if (de.code != 203) {
                        throw de;
                    }
                    try {
                        Thread.sleep(5 * 1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Time spent probing is added to the download time stored so far, and this run's time
            // is counted from here.
            now = System.currentTimeMillis();
            elapsedTime = taskInfo.duration + now - startTime;
            startTime = now;
            taskInfo.duration = elapsedTime;
            saveInfo(taskInfo);
            checkPausedOrCanceled();
            callback.onStatusChanged(taskStatus);
            // Space is checked against the bytes still missing before downloading starts.
            checkSpace(taskInfo.folder, taskStatus.length - taskStatus.finished);
            executeDownload(url);
        } catch (DownloadException e) {
            LogUtil.d("error code:" + e.code + "mStatus:" + state);
            // Maps the failure to a state: 212 to 113, 203 to PAUSED, a pause or cancel keeps the
            // current state, and anything else to 107, the status isError tests for.
            switch (e.code) {
                case 212:
                    this.state = 113;
                    break;
                case 203:
                    this.state = PAUSED;
                    break;
                case 299:
                    // For a cancel the state written here is 105, so the task returns at once,
                    // leaving the record unsaved and listeners unnotified.
                    updateState(state);
                    if (this.taskStatus.status == 105) {
                        running = false;
                        return;
                    }
                    this.taskStatus.error = null;
                    break;
                default:
                    this.state = 107;
                    break;
            }
            // Every path except cancel stores the state, attaches the exception as the status
            // error, saves and notifies listeners once.
            updateState(state);
            taskStatus.error = e;
            saveInfo(taskInfo);
            callback.onStatusChanged(taskStatus);
        }
        LogUtil.d(" absDownloadTask END");
        // Reached after success or a handled failure; only a cancel returns earlier, and it also
        // clears running.
        running = false;
    }
}
