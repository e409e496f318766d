/*
 * Reads download task rows from the download table and turns them into DownloadTaskRecord objects.
 * Each query opens the helper's readable database, runs a parameterized select, maps columns by
 * name and closes the cursor in a finally block. Failures are only logged and come back as a null
 * record, a partial or empty list, or false, so callers cannot tell an error from a missing row.
 */
package com.dalrevex.android.vsp.launcher.download.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.xutils.common.util.LogUtil;

public final class DownloadDao extends DaoBase<DownloadTaskRecord> {
    public DownloadDao(DownloadDbHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns the first row whose url matches, or null when url is null, nothing matches, or the
     * query throws.
     */
    public final DownloadTaskRecord findByUrl(final String url) {
        if (url == null) {
            return null;
        }

        DownloadTaskRecord result = null;
        StringBuilder sb = new StringBuilder();
        sb.append("select * from download")
                .append(" where url = ?");

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sb.toString(), new String[]{url});
            // Only the first matching row is read; if several rows share this url, the rest are
            // ignored.
            if (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String filename = cursor.getString(cursor.getColumnIndex("filename"));
                String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                long length = cursor.getLong(cursor.getColumnIndex("length"));
                long finished = cursor.getLong(cursor.getColumnIndex("finished"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                long fileLastModified = cursor.getLong(cursor.getColumnIndex("fileLastModified"));
                String cid = cursor.getString(cursor.getColumnIndex("cid"));
                // Column time feeds firstStartTime and column startTime feeds duration, the same
                // pairing DownloadDbManager uses when writing them.
                long firstStartTime = cursor.getLong(cursor.getColumnIndex("time"));
                long duration = cursor.getLong(cursor.getColumnIndex("startTime"));
                long createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                // The flag is stored as an integer, so only 1 means true and any other value gives
                // false.
                boolean can3gDownload = cursor.getInt(cursor.getColumnIndex("can3gDownload")) == 1;

                // The url argument stands in for the column because the where clause makes them
                // equal; a null filepath makes new File throw, which lands in the catch below.
                result = new DownloadTaskRecord(id, filename, url, new File(filePath),
                        length, finished, status, fileLastModified, cid, duration, firstStartTime, createTime, can3gDownload);
            }
        } catch (Exception e) {
            // result is assigned only after every column is read, so a failure leaves it null.
            LogUtil.e(e.fillInStackTrace().getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * @return 查询出所有的下载任务
     */
    public final List<DownloadTaskRecord> findAll() {
        // Records are added one by one, so an exception partway through returns those read so far
        // instead of an empty list.
        List<DownloadTaskRecord> downloadTaskList = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        sb.append("select * from download");
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // No placeholders, hence the empty argument array; without an order by, rows come in
            // whatever order SQLite returns.
            cursor = db.rawQuery(sb.toString(), new String[0]);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                String filename = cursor.getString(cursor.getColumnIndex("filename"));
                String filePath = cursor.getString(cursor.getColumnIndex("filepath"));
                // Unlike findByUrl, the url has to be read from each row here.
                String url = cursor.getString(cursor.getColumnIndex("url"));
                long length = cursor.getLong(cursor.getColumnIndex("length"));
                long finished = cursor.getLong(cursor.getColumnIndex("finished"));
                int status = cursor.getInt(cursor.getColumnIndex("status"));
                long fileLastModified = cursor.getLong(cursor.getColumnIndex("fileLastModified"));
                String cid = cursor.getString(cursor.getColumnIndex("cid"));
                long firstStartTime = cursor.getLong(cursor.getColumnIndex("time"));
                long duration = cursor.getLong(cursor.getColumnIndex("startTime"));
                long createTime = cursor.getLong(cursor.getColumnIndex("createTime"));
                boolean can3gDownload = cursor.getInt(cursor.getColumnIndex("can3gDownload")) == 1;
                DownloadTaskRecord record = new DownloadTaskRecord(id, filename, url, new File(filePath), length,
                        finished,
                        status, fileLastModified, cid, duration, firstStartTime, createTime, can3gDownload);
                downloadTaskList.add(record);
            }
        } catch (Exception e) {
            LogUtil.e(e.fillInStackTrace().getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadTaskList;
    }

    /**
     * 判断是否存在
     *
     * @return true 存在
     */
    public final boolean exists(String url) {
        // Stays false for a null url or a query error, so a failed lookup reads as absent.
        boolean result = false;
        if (url != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("select * from download")
                    .append(" where url = ?");

            Cursor cursor = null;
            try {
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                cursor = db.rawQuery(sb.toString(), new String[]{url});
                // True when at least one row matches; the selected columns are never read.
                result = cursor.moveToNext();
            } catch (Exception e) {
                LogUtil.e(e.fillInStackTrace().getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }
}
