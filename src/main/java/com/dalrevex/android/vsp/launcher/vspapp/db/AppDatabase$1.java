package com.dalrevex.android.vsp.launcher.vspapp.db;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;

/**
 * Table-creation listener for DbManager. Creating a table triggers no further setup here.
 */
public final class AppDatabase$1 implements DbManager.TableCreateListener {
    final AppDatabase database;

    public AppDatabase$1(AppDatabase appdatabase) {
        super();
        database = appdatabase;
    }

    @Override
    public final void onTableCreated(DbManager dbmanager, TableEntity<?> tableentity) {
    }
}
