/*
 * Plain mutable holder describing one file to download: its URL, name, folder path, content id and
 * size, with a JSON rendering for logs.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 下载文件对象
 *
 */
public final class DownloadFileInfo {
    // 下载文件名称
    public String fileName;

    // 下载文件url
    public String url;

    // 文件属性 ContentId
    public String cid;

    // 下载文件文件大小
    public long fileSize;

    // 下载文件存放路径
    public String filePath;

    public boolean valid;

    public DownloadFileInfo(String url, String name, String path, String cid, long fileSize) {
        this.fileName = name;
        this.filePath = path;
        this.url = url;
        this.cid = cid;
        this.fileSize = fileSize;
    }

    /**
     * Builds a fresh JSONObject each call; note the path is written under the key "filepath", and
     * a JSONException leaves whatever keys were already put.
     */
    @Override
    public final String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("fileName", fileName);
            json.put("filepath", filePath);
            json.put("url", url);
            json.put("cid", cid);
            json.put("fileSize", fileSize);
        } catch (JSONException e) {
            // ignore
        }
        return json.toString();
    }
}
