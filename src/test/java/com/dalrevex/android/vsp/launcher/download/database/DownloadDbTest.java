/*
 * Checks the download task store against a real SQLite database under Robolectric. It covers a
 * record's round trip through insert, get, update and delete, and lookups of null and unknown
 * URLs. It also covers the helper's rules for upgrade and downgrade. The store, its helper and its
 * DAO are the singletons that the application's onCreate wires, so these tests use the app's own
 * database.
 */
package com.dalrevex.android.vsp.launcher.download.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadDbTest {
    private final DownloadDbManager store = DownloadDbManager.getInstance();

    @Test
    public void recordIsInsertedFoundUpdatedListedAndDeleted() {
        String url = "http://127.0.0.1/a.apk";
        DownloadTaskRecord record = new DownloadTaskRecord("a.apk", url, new File("/data/apps"), "cafe", 1000);
        record.firstStartTime = 5;
        record.can3gDownload = true;
        // can3gDownload is set to true, away from its default, so the read-back proves the flag is
        // stored.
        store.insert(record);

        DownloadTaskRecord found = store.get(url);
        assertEquals("a.apk", found.fileName);
        assertEquals(new File("/data/apps"), found.folder);
        assertEquals("cafe", found.cid);
        assertEquals(1000, found.getInfo().length);
        assertEquals(5, found.firstStartTime);
        assertTrue(found.can3gDownload);

        // Changes go through the record's shared status object and through a plain field, and
        // update must write both.
        record.getInfo().finished = 400;
        record.getInfo().status = 106;
        record.can3gDownload = false;
        store.update(record);
        found = store.get(url);
        assertEquals(400, found.getInfo().finished);
        assertEquals(106, found.getInfo().status);
        assertFalse(found.can3gDownload);
        assertEquals(url, store.dao.findAll().get(0).url);

        store.delete(url);
        assertNull(store.get(url));
        assertFalse(store.dao.exists(url));
        // The empty list afterwards shows that the test's row was the only one.
        assertTrue(store.dao.findAll().isEmpty());
    }

    @Test
    public void nullOrUnknownUrlFindsNothing() {
        assertNull(store.get(null));
        assertNull(store.get("http://127.0.0.1/unknown.apk"));
        assertFalse(store.dao.exists(null));
        assertFalse(store.dao.exists("http://127.0.0.1/unknown.apk"));
    }

    @Test
    public void upgradeFromBelow3KeepsRowsAndOtherChangesRecreateTheTable() {
        // An in-memory table laid out without the can3gDownload column, holding one row.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table download(id integer primary key autoincrement, filename text, filepath text,"
                + " url text, length long, finished long, status integer, fileLastModified long, cid text,"
                + " startTime long, time long, createTime long)");
        db.execSQL("insert into download(url) values (?)", new Object[] {"http://127.0.0.1/kept.apk"});

        // Upgrading from 2 to 3 adds can3gDownload and keeps the row, which gets 0 in the new
        // column.
        store.dbHelper.onUpgrade(db, 2, 3);
        assertEquals(1, count(db, "select can3gDownload from download where can3gDownload = 0"));

        // Any other upgrade recreates the table: the column exists, since the query runs, but no
        // rows remain.
        store.dbHelper.onUpgrade(db, 3, 4);
        assertEquals(0, count(db, "select can3gDownload from download"));

        db.execSQL("insert into download(url) values (?)", new Object[] {"http://127.0.0.1/dropped.apk"});
        // A downgrade likewise drops the row just inserted.
        store.dbHelper.onDowngrade(db, 4, 3);
        assertEquals(0, count(db, "select can3gDownload from download"));
    }

    private static int count(SQLiteDatabase db, String sql) {
        try (Cursor cursor = db.rawQuery(sql, null)) {
            return cursor.getCount();
        }
    }
}
