/*
 * Shared entry point that writes download records into the download table and reads them back
 * through DownloadDao. The public dao field must be assigned before any call, since every method
 * reaches the database through dao or dao.dbHelper. Insert, delete and update are synchronized on
 * the single instance so writes do not interleave, while get runs unsynchronized.
 */
package com.dalrevex.android.vsp.launcher.download.database;

import android.database.sqlite.SQLiteDatabase;

import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;
import com.dalrevex.android.vsp.launcher.download.task.DownloadStatus;

import org.xutils.common.util.LogUtil;

public final class DownloadDbManager {
    private static DownloadDbManager instance = new DownloadDbManager();
    public DownloadDao dao;
    public DownloadDbHelper dbHelper;

    private DownloadDbManager() {
    }

    public static DownloadDbManager getInstance() {
        return instance;
    }

    /**
     * No check for an existing url, so inserting the same url twice gives two rows and findByUrl
     * returns only the first; the folder's absolute path goes in filepath.
     */
    public final synchronized void insert(DownloadTaskRecord taskRecord) {
        try {
            dao.dbHelper.getWritableDatabase().execSQL(
                    "insert into download(filename,filepath,url,length,finished,status,fileLastModified,cid,startTime,time,createTime,can3gDownload) values (?,?,?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{taskRecord.fileName, taskRecord.folder.getAbsolutePath(), taskRecord.url,
                            taskRecord.getInfo().length, taskRecord.getInfo().finished,
                            taskRecord.getInfo().status, taskRecord.fileLastModified, taskRecord.cid,
                            taskRecord.duration, taskRecord.firstStartTime, taskRecord.createTime,
                            taskRecord.can3gDownload ? 1 : 0});
        } catch (Exception e) {
            LogUtil.e(e.fillInStackTrace().getMessage());
        }
    }

    /**
     * Removes every row with this url; a null url does nothing.
     */
    public final synchronized void delete(String url) {
        if (url != null) {
            try {
                dao.dbHelper.getWritableDatabase().execSQL("delete from download where url = ?", new Object[]{url});
            } catch (Exception e) {
                LogUtil.e(e.fillInStackTrace().getMessage());
            }
        }
    }

    public final DownloadTaskRecord get(String url) {
        return dao.findByUrl(url);
    }

    public final synchronized void update(DownloadTaskRecord taskRecord) {
        try {
            SQLiteDatabase db = dao.dbHelper.getWritableDatabase();
            DownloadStatus info = taskRecord.getInfo();
            String url = taskRecord.url;
            if (url != null) {
                // Only progress and timing fields change; filename, filepath, cid and createTime
                // keep their inserted values, and every row with this url is updated.
                db.execSQL("update download set length = ?, finished = ?, status = ?, fileLastModified = ?, startTime = ?, time= ? , can3gDownload=? where url = ?",
                        new Object[]{info.length, info.finished, info.status, taskRecord.fileLastModified,
                                taskRecord.duration, taskRecord.firstStartTime, taskRecord.can3gDownload ? 1 : 0, url});
            }
        } catch (Exception e) {
            LogUtil.e(e.fillInStackTrace().getMessage());
        }
    }
}
