package com.dalrevex.android.vsp.launcher.vspapp.db;

import org.xutils.DbManager;

public final class AppDatabase$2
    implements DbManager.DbOpenListener {
    final AppDatabase database;

    public AppDatabase$2(AppDatabase appdatabase) {
        super();
        database = appdatabase;
    }

    @Override
    public final void onDbOpened(DbManager dbmanager) {
        // Write-ahead logging lets reads proceed while a write is in progress, and is enabled on
        // every open.
        dbmanager.getDatabase().enableWriteAheadLogging();
    }
}
