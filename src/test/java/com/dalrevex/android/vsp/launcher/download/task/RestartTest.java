/*
 * Checks that a freshly created LauncherApplication, attached to the same base context and so to
 * the same files and download store, picks up downloads recorded earlier. One test leaves a
 * download unfinished under the current network type and sees it completed after a restart on
 * Wi-Fi. The other seeds store records with status 103, then checks which are reported and that
 * both are removed.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalrevex.android.vsp.launcher.LauncherApplication;
import com.dalrevex.android.vsp.launcher.download.DownloadManager;
import com.dalrevex.android.vsp.launcher.download.database.DownloadDbManager;
import com.dalrevex.android.vsp.launcher.download.info.DownloadTaskRecord;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RestartTest {
    /**
     * Downloads and the seeded files live in an apps folder under the application's files
     * directory.
     */
    private final File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps");

    /** A new Application over the same files, started as the system starts one. */
    private static void restart() {
        Application app = new LauncherApplication();
        // attach is not public, so it is called by reflection with the running application's base
        // context, letting the new instance share its storage.
        ReflectionHelpers.callInstanceMethod(Application.class, app, "attach",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
        // Runs any work queued on the main looper so that startup finishes before the test goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storedUnfinishedDownloadStartsAgainAfterRestart() throws Exception {
        Events events = Events.listen();
        try (RangeServer server = new RangeServer(3)) {
            String url = server.url("later.apk");
            // the host's default network is a mobile one, which this request may not use
            DownloadManager.requestDownload(new DownloadFileInfo(url, "later.apk", folder.getPath(),
                    Events.md5(server.body), server.body.length));
            events.await(url, 106);
            // Before the network is changed, the download is expected to report status 106
            // carrying error code 211.
            assertEquals(211, events.await(url, 106).error.code);

            Events.setNetwork(ConnectivityManager.TYPE_WIFI);
            restart();
            events.await(url, 103);
            assertArrayEquals(server.body, Files.readAllBytes(new File(folder, "later.apk").toPath()));
        }
    }

    @Test
    public void restoreReportsAFinishedFileAndDropsAGoneOne() throws Exception {
        Events events = Events.listen();
        DownloadDbManager store = DownloadDbManager.getInstance();
        // mkdirs returns false for a folder that already exists, so this needs a fresh one; only
        // done.apk gets a file on disk.
        assertTrue(folder.mkdirs() && new File(folder, "done.apk").createNewFile());
        for (String name : new String[] {"done.apk", "gone.apk"}) {
            DownloadTaskRecord record = new DownloadTaskRecord(name, "http://127.0.0.1/" + name, folder, null, 10);
            record.getInfo().status = 103;
            store.insert(record);
        }

        restart();
        events.await("http://127.0.0.1/done.apk", 103);
        assertFalse(events.statuses("http://127.0.0.1/gone.apk").contains(103));
        assertNull(store.get("http://127.0.0.1/done.apk"));
        assertNull(store.get("http://127.0.0.1/gone.apk"));
    }
}
