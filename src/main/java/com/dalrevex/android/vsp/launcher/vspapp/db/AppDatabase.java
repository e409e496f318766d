/*
 * Provides one shared xUtils DbManager wrapper for reading stored VspAppInfo rows: a lookup by
 * package, a lookup by download URL, and a full listing. Each query catches DbException, prints
 * its stack trace and returns null instead of throwing, so callers must handle null. The nested
 * listener classes hook into the DbManager's table-create, open and upgrade events. Only the open
 * hook does anything: it turns on write-ahead logging.
 */
package com.dalrevex.android.vsp.launcher.vspapp.db;

import com.dalrevex.android.vsp.launcher.vspapp.VspAppInfo;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.table.TableEntity;
import org.xutils.common.util.LogUtil;
import org.xutils.ex.DbException;

public final class AppDatabase {

	static private AppDatabase instance = new AppDatabase();
	/**
	 * Must be assigned before any query method runs, because each method dereferences it directly.
	 */
	public DbManager dbManager;

	private AppDatabase() {
	}

	public static AppDatabase getInstance() {
		return instance;
	}

	/**
	 * 根据应用包名查询该应用信息
	 */
	public VspAppInfo findByPackage(String packageName) {
		VspAppInfo app = null;
		try {
			// findFirst gives null when no row has a matching "pkg" column, which is the same
			// result as a failed query.
			app = dbManager
					.selector(VspAppInfo.class)
					.where("pkg", "=", packageName)
					.findFirst();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return app;
	}

	/**
	 * 根据apk下载地址查询该应用信息
	 */
	public VspAppInfo findByDownloadUrl(String downloadUrl) {
		VspAppInfo app = null;
		try {
			app = dbManager
					.selector(VspAppInfo.class)
					.where("download_url", "=", downloadUrl)
					.findFirst();
		} catch (DbException e) {
			e.printStackTrace();
		}
		return app;
	}

	public List<VspAppInfo> getAllApps() {
		LogUtil.d("addVspApps");
		List<VspAppInfo> all = null;
		try {
			// On a DbException this returns null rather than a list, so check before iterating.
			all = dbManager.findAll(VspAppInfo.class);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return all;
	}

	public static final class CreateListener implements DbManager.TableCreateListener {
		final AppDatabase database;

		public CreateListener(AppDatabase appdatabase) {
			super();
			database = appdatabase;
		}

		@Override
		public final void onTableCreated(DbManager dbmanager, TableEntity<?> tableentity) {
		}
	}

	public static final class OpenListener
		implements DbManager.DbOpenListener {
		final AppDatabase database;

		public OpenListener(AppDatabase appdatabase) {
			super();
			database = appdatabase;
		}

		@Override
		public final void onDbOpened(DbManager dbmanager) {
			// This runs from the open callback, so write-ahead logging is switched on each time
			// the database is opened through this listener.
			dbmanager.getDatabase().enableWriteAheadLogging();
		}
	}

	public static final class UpgradeListener
		implements DbManager.DbUpgradeListener {
		final AppDatabase database;

		public UpgradeListener(AppDatabase appdatabase) {
			super();
			database = appdatabase;
		}

		@Override
		public final void onUpgrade(DbManager dbmanager, int i, int j) {
		}
	}
}
