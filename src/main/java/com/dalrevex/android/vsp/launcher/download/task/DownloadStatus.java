package com.dalrevex.android.vsp.launcher.download.task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 整体下载状态信息对象
 *
 */
public final class DownloadStatus implements Cloneable {
    // 文件下载地址
    public String url;
    // 下载状态
    public int status = 0;
    // 下载文件的total length
    public long length;
    // 当前finished大小
    public long finished;
    // 下载持续时间
    long duration;
    // 下载速度
    long downloadSpeed;
    // 下载错误信息
    DownloadException error;

    /**
     * clone current object copy to a new object
     *
     * @return copy object
     */
    public final synchronized DownloadStatus copy() {
        DownloadStatus status = null;
        try {
            status = (DownloadStatus) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * @param status
     *            set task download status only
     */
    public final synchronized void setStatus(int status) {
        this.status = status;
    }

    /**
     * @param finished
     *            set finished only
     */
    public final synchronized void setFinished(long finished) {
        this.finished = finished;
    }

    @Override
    public final Object clone() {
        return copy();
    }

    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("status", status);
            json.put("length", length);
            json.put("finished", finished);
            json.put("downloadSpeed", downloadSpeed);
            json.put("duration", duration);
            json.put("errcode", error == null ? 0 : error.code);
            json.put("errmsg", error == null ? "" : error.message);
        } catch (JSONException e) {
            // CHECKSTYLE IGNORE THIS LINE
        }
        return json.toString();
    }
}
