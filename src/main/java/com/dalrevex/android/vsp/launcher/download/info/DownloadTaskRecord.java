/*
 * Holds one stored download task. File location, URL, checksum, timing and network permission are
 * plain fields, while length, finished bytes and status live in an owned DownloadStatus returned
 * by getInfo.
 */
package com.dalrevex.android.vsp.launcher.download.info;

import com.dalrevex.android.vsp.launcher.download.task.DownloadStatus;

import java.io.File;

/**
 * 下载任务记录, one row of the download table
 */
public final class DownloadTaskRecord implements Comparable<DownloadTaskRecord> {
    // 数据库行id
    public int id;
    // 本地文件名称
    public String fileName;
    // 文件下载地址
    public String url;
    // 文件存放目录
    public File folder;
    // 文件MD5, 为空时不校验
    public String cid;
    // 文件修改时间
    public long fileLastModified;
    // 累计下载时长
    public long duration;
    // 首次开始下载时间
    public long firstStartTime;
    public long createTime;
    // 是否允许移动网络下载
    public boolean can3gDownload;
    // 优先级, 1 runs on the primary executor
    public int priority;

    /**
     * The record's single status object; changes made through getInfo, such as finished bytes, are
     * what a later store update writes.
     */
    private final DownloadStatus info = new DownloadStatus();

    public DownloadTaskRecord(String fileName, String url, File folder, String cid, long length) {
        // A new task gets id 0, nothing finished, status 0, creation time now and mobile download
        // off; cid comes before length here but after it in the full constructor.
        this(0, fileName, url, folder, length, 0, 0, 0, cid, 0, 0, System.currentTimeMillis(), false);
    }

    public DownloadTaskRecord(int id, String fileName, String url, File folder, long length, long finished,
                              int status, long fileLastModified, String cid, long duration, long firstStartTime,
                              long createTime, boolean can3gDownload) {
        this.id = id;
        this.fileName = fileName;
        this.url = url;
        this.folder = folder;
        this.fileLastModified = fileLastModified;
        this.cid = cid;
        this.duration = duration;
        this.firstStartTime = firstStartTime;
        this.createTime = createTime;
        this.can3gDownload = can3gDownload;
        info.url = url;
        info.length = length;
        info.finished = finished;
        info.status = status;
    }

    /**
     * @return the status object of this task, shared with its running task
     */
    public DownloadStatus getInfo() {
        return info;
    }

    // 按创建时间排序
    @Override
    public int compareTo(DownloadTaskRecord other) {
        // Two records created in the same millisecond compare as equal.
        return Long.compare(createTime, other.createTime);
    }
}
