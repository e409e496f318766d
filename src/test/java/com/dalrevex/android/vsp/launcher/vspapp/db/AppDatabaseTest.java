/*
 * Saves two apps through the database's manager and checks lookups by package and by download URL.
 * It also checks the total count, a null result for an unknown package, and that write-ahead
 * logging is on.
 */
package com.dalrevex.android.vsp.launcher.vspapp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrevex.android.vsp.launcher.vspapp.VspAppInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    @Test
    public void appsAreFoundByPackageAndDownloadUrlInAWriteAheadLog() throws Exception {
        AppDatabase database = AppDatabase.getInstance();
        for (String name : new String[] {"chess", "snake"}) {
            VspAppInfo app = new VspAppInfo();
            app.pkg = "com.example." + name;
            app.downloadUrl = "http://127.0.0.1/" + name + ".apk";
            // Each app is saved with a distinct package and URL, so every lookup below has one
            // expected row.
            database.dbManager.save(app);
        }

        assertEquals("http://127.0.0.1/snake.apk", database.findByPackage("com.example.snake").downloadUrl);
        assertEquals("com.example.chess", database.findByDownloadUrl("http://127.0.0.1/chess.apk").pkg);
        assertEquals(2, database.getAllApps().size());
        assertNull(database.findByPackage("com.example.unknown"));
        assertTrue(database.dbManager.getDatabase().isWriteAheadLoggingEnabled());
    }
}
