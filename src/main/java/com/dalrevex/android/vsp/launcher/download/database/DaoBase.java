/*
 * Base class holding the database helper that subclass queries open connections through.
 */
package com.dalrevex.android.vsp.launcher.download.database;

public abstract class DaoBase<T> {
    DownloadDbHelper dbHelper;

    public DaoBase(DownloadDbHelper dbHelper) {
        this.dbHelper = dbHelper;
    }
}
