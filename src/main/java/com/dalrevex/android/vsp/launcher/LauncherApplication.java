/*
 * Builds the launcher's download stack at process start by filling the fields of its singletons by
 * hand. The task store gets its SQLite helper and DAO. The scheduler gets the store, a task map,
 * two executors, the comparator and the blocked-URL list. The download manager gets the context
 * plus its network and storage receivers. It then opens the xUtils app database and finally asks
 * the scheduler to restore stored tasks; each singleton is wired before the next one refers to it.
 */
package com.dalrevex.android.vsp.launcher;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalrevex.android.vsp.launcher.download.DownloadManager;
import com.dalrevex.android.vsp.launcher.download.NetWorkManager;
import com.dalrevex.android.vsp.launcher.download.database.DownloadDao;
import com.dalrevex.android.vsp.launcher.download.database.DownloadDbHelper;
import com.dalrevex.android.vsp.launcher.download.database.DownloadDbManager;
import com.dalrevex.android.vsp.launcher.download.task.DownloadScheduler;
import com.dalrevex.android.vsp.launcher.vspapp.db.AppDatabase;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.xutils.DbManager;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;
import org.xutils.x;

/**
 * 启动器应用, wires the download core and the app database, then restores stored downloads
 */
public final class LauncherApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // xUtils is set up first, because x.getDb below depends on it.
        x.Ext.init(this);

        DownloadDbManager taskStore = DownloadDbManager.getInstance();
        // The download database lives under the app's private files directory.
        taskStore.dbHelper = DownloadDbHelper.getInstance(this, getFilesDir().getPath());
        taskStore.dao = new DownloadDao(taskStore.dbHelper);

        DownloadScheduler scheduler = DownloadScheduler.getInstance();
        scheduler.taskStore = taskStore;
        scheduler.tasks = new ConcurrentHashMap<>();
        scheduler.primaryExecutor = Executors.newFixedThreadPool(2);
        scheduler.secondaryExecutor = Executors.newFixedThreadPool(2);
        // TaskComparator is an inner class, so it is created through this scheduler instance.
        scheduler.taskComparator = scheduler.new TaskComparator();
        scheduler.blockedUrls = new ArrayList<>();

        DownloadManager manager = DownloadManager.getInstance();
        manager.context = this;
        manager.networkHandler = new DownloadManager.NetworkHandler();
        // register reads the current network at once, then listens for changes and hands each one
        // to networkHandler.
        NetWorkManager.getInstance().register(this, manager.networkHandler);
        manager.storageReceiver = new DownloadManager.StorageBroadcastReceiver();
        IntentFilter storageFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        storageFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount and eject intents carry a file: URI, and a filter without a data scheme
        // would not match them.
        storageFilter.addDataScheme("file");
        registerReceiver(manager.storageReceiver, storageFilter);

        AppDatabase appDatabase = AppDatabase.getInstance();
        try {
            appDatabase.dbManager = x.getDb(new DbManager.DaoConfig()
                    .setTableCreateListener(new AppDatabase.CreateListener(appDatabase))
                    .setDbOpenListener(new AppDatabase.OpenListener(appDatabase))
                    .setDbUpgradeListener(new AppDatabase.UpgradeListener(appDatabase)));
        } catch (DbException e) {
            // A failure is only logged; startup goes on without assigning dbManager here.
            LogUtil.e("open app database", e);
        }

        // Runs last, so restored tasks find the store, the executors and the network state already
        // set.
        scheduler.restoreTasks();
    }
}
