package com.dalrevex.android.vsp.launcher.vspapp.db;

import org.xutils.DbManager;

/**
 * Upgrade listener. Moving from version i to j changes no tables here.
 */
public final class AppDatabase$3
    implements DbManager.DbUpgradeListener {
    final AppDatabase database;

    public AppDatabase$3(AppDatabase appdatabase) {
        super();
        database = appdatabase;
    }

    @Override
    public final void onUpgrade(DbManager dbmanager, int i, int j) {
    }
}
