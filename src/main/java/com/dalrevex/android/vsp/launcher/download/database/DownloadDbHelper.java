/*
 * Opens and maintains the SQLite database holding download task rows, kept as a single file inside
 * the caller's download folder. getInstance builds one shared helper on first call, and its
 * DatabaseContext wrapper makes the open calls treat the database name as a file path.
 * SQLiteOpenHelper then calls onCreate to build the download table, or onUpgrade or onDowngrade
 * when the stored version differs from DATABASE_VERSION; DownloadDao and DownloadDbManager read
 * and write through this helper.
 */
package com.dalrevex.android.vsp.launcher.download.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.io.File;

import org.xutils.common.util.LogUtil;

/**
 * 数据库帮助类
 */
public final class DownloadDbHelper extends SQLiteOpenHelper {
    private static DownloadDbHelper instance = null;
    /**
     * Version recorded in the file; changing it makes SQLiteOpenHelper run onUpgrade or
     * onDowngrade on the next open.
     */
    private static final int DATABASE_VERSION = 1;

    private DownloadDbHelper(Context context, String downloadRoot) {

        // The name is a full path under downloadRoot, which is why DatabaseContext overrides
        // openOrCreateDatabase to open that path directly.
        super(new DatabaseContext(context), new File(downloadRoot, "com.matchvs.union.ad.download").getPath(),
                null, DATABASE_VERSION);

        LogUtil.d("init db");
    }

    public static DownloadDbHelper getInstance(Context context, String downloadRoot) {

        // Not synchronized, and only the first call's context and downloadRoot are used; later
        // calls get the same helper whatever they pass.
        if (instance == null) {
            instance = new DownloadDbHelper(context, downloadRoot);
        }

        return instance;
    }

    /**
     * A failing create statement, such as when the table already exists, is only logged, so
     * callers carry on.
     */
    private static void createTable(SQLiteDatabase db) {
        LogUtil.d("createTable");

        // 下载表
        StringBuffer createTableDownload = new StringBuffer();
        createTableDownload.append("create table download(")
                .append("id").append(" integer primary key autoincrement,")
                .append("filename").append(" text,")
                .append("filepath").append(" text,")
                .append("url").append(" text, ")
                .append("length").append(" long, ")
                .append("finished").append(" long, ")
                .append("status").append(" integer,")
                .append("fileLastModified").append(" long,")
                .append("cid").append(" text,")
                .append("startTime").append(" long,")
                .append("time").append(" long,")
                .append("createTime").append(" long ,")
                .append("can3gDownload").append(" integer ")
                .append(")");
        try {
            db.execSQL(createTableDownload.toString());
            LogUtil.d("createTable" + "download");
        } catch (Exception e) {
            LogUtil.e(e.fillInStackTrace().getMessage());
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        LogUtil.d("onCreate");

        createTable(db);
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d("onDowngrade()");
        Cursor c = null;
        try {
            try {
                // Each result row is a ready-made drop statement for one table, skipping the
                // android_metadata table the platform keeps.
                c = db.rawQuery("select 'drop table ' || name from sqlite_master where type = 'table' and name <> 'android_metadata'", new String[0]);

                while (c.moveToNext()) {
                    String s = c.getString(0);
                    LogUtil.d(s);
                    // SQLite's own tables, such as sqlite_sequence, may not be dropped
                    if (!s.startsWith("drop table sqlite_")) {
                        db.execSQL(s);
                    }
                }
                c.close();

            } catch (Exception e) {
                LogUtil.w("dropAllTables.error" + e.toString());
            } finally {
                if (c != null) {
                    c.close();
                }
            }
            // Rebuilds an empty download table, so a downgrade keeps the schema but loses every
            // stored record.
            onCreate(db);
            LogUtil.d("onDowngrade().success");
        } catch (Exception e) {
            // Reached only if onCreate throws, since drop errors are caught above; the base
            // onDowngrade exists from API 11 and by default throws to reject the downgrade.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onDowngrade(db, oldVersion, newVersion);
            }
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtil.d("onUpgrade");
        // Example: going from version 2 to 3 adds can3gDownload with default 0 and keeps existing
        // rows; any other upgrade, such as 3 to 4, drops the table and recreates it empty.
        if (oldVersion < 3 && newVersion >= 3) {
            // 说明要做更新
            StringBuffer sb = new StringBuffer();
            sb.append("alter table download add column can3gDownload integer default 0");
            try {
                db.execSQL(sb.toString());
            } catch (Exception e) {
                LogUtil.e(e.fillInStackTrace().getMessage());
            }
        } else {
            try {
                db.execSQL("drop table if exists download");
            } catch (Exception e) {
                LogUtil.e(e.fillInStackTrace().getMessage());
            }
            createTable(db);
        }
    }

    private static final class DatabaseContext extends ContextWrapper {

        public DatabaseContext(Context base) {
            super(base);
        }

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
            // Opens the name as a plain file path, creating the file if absent.
            return SQLiteDatabase.openDatabase(new File(name).getPath(), factory,
                    SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        }

        @Override
        public final SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                                         DatabaseErrorHandler errorHandler) {
            File dbFile = new File(name);
            // From API 16 the base wrapper opens the absolute path with write-ahead logging; older
            // releases open the file directly, creating it if needed.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                return super.openOrCreateDatabase(dbFile.getAbsolutePath(), Context.MODE_ENABLE_WRITE_AHEAD_LOGGING, null);
            } else {
                return SQLiteDatabase.openDatabase(dbFile.getPath(), factory,
                        SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            }
        }
    }
}
