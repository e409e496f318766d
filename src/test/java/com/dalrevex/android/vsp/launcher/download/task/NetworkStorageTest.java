/*
 * Checks that downloads react to the host's network and storage broadcasts. Switching to mobile or
 * going offline pauses Wi-Fi-only tasks and Wi-Fi resumes them, while a task allowed on mobile
 * runs straight through. Ejecting a storage pauses only tasks whose folder lies on it, and
 * mounting it resumes them. Each server holds its download part way, so the task is still running
 * when the broadcast arrives; stopped then lets it read on until it notices the pause.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.dalrevex.android.vsp.launcher.download.DownloadManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkStorageTest {
    /**
     * 100 KiB, the point at which each server holds the body.
     */
    private static final int HOLD = 100 * 1024;
    private Events events;

    @Before
    public void setUp() {
        Events.network(ConnectivityManager.TYPE_WIFI);
        events = Events.listen();
    }

    /** Requests the server's file into folder and waits until it is held after HOLD bytes. */
    private String start(RangeServer server, File folder, String name, boolean mobileAllowed) throws Exception {
        server.hold(HOLD);
        String url = server.url(name);
        DownloadFileInfo info = new DownloadFileInfo(url, name, folder.getPath(), Events.md5(server.body),
                server.body.length);
        // Setting valid to true lets the task go on over mobile.
        info.valid = mobileAllowed;
        DownloadManager.requestDownload(info);
        // Returns once the partial file has reached the hold point, so the task is mid-download.
        Events.awaitLength(new File(folder, name + ".kod"), HOLD);
        return url;
    }

    /** The held worker reads on, sees the pause and leaves. */
    private void stopped(RangeServer server, String url) throws Exception {
        server.release();
        // This is the second 106 for the URL: the first was awaited right after the broadcast, and
        // await only matches events after it.
        events.await(url, 106);
        Events.awaitStopped(url);
    }

    @Test
    public void networkChangesPauseAndResumeDownloads() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps");
        try (RangeServer server = new RangeServer(1); RangeServer mobileServer = new RangeServer(2)) {
            // Two servers, so each task can be held and released on its own.
            String url = start(server, folder, "wifi.apk", false);
            String mobileUrl = start(mobileServer, folder, "mobile.apk", true);

            Events.network(ConnectivityManager.TYPE_MOBILE);
            events.await(url, 106);
            stopped(server, url);
            // Holds again at 200 KiB, so the resumed task is still running when the network goes
            // away next.
            server.hold(2 * HOLD);
            Events.network(ConnectivityManager.TYPE_WIFI);
            // Wi-Fi resumes the paused task, shown by the partial file growing to the new hold
            // point.
            Events.awaitLength(new File(folder, "wifi.apk.kod"), 2 * HOLD);

            Events.network(-1);
            events.await(url, 106);
            stopped(server, url);
            Events.network(ConnectivityManager.TYPE_WIFI);
            events.await(url, 103);
            assertArrayEquals(server.body, Files.readAllBytes(new File(folder, "wifi.apk").toPath()));

            mobileServer.release();
            events.await(mobileUrl, 103);
            // The mobile-allowed task got no 106 at any point, through both the mobile switch and
            // the offline switch.
            assertFalse(events.statuses(mobileUrl).contains(106));
        }
    }

    @Test
    public void ejectPausesTasksOnThatStorageAndMountResumesThem() throws Exception {
        File storage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdcard1");
        File ejected = new File(storage, "apps");
        File other = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdcard2/apps");
        try (RangeServer server = new RangeServer(4); RangeServer otherServer = new RangeServer(5)) {
            // sdcard1 holds the first task's folder; the second folder lies under sdcard2, outside
            // the ejected path.
            String url = start(server, ejected, "a.apk", false);
            String otherUrl = start(otherServer, other, "b.apk", false);

            // The eject URI names sdcard1, so only the task under it pauses, while the other
            // finishes without a 106.
            broadcast(Intent.ACTION_MEDIA_EJECT, storage);
            events.await(url, 106);
            stopped(server, url);
            otherServer.release();
            events.await(otherUrl, 103);
            assertFalse(events.statuses(otherUrl).contains(106));

            broadcast(Intent.ACTION_MEDIA_MOUNTED, storage);
            events.await(url, 103);
            assertArrayEquals(server.body, Files.readAllBytes(new File(ejected, "a.apk").toPath()));
        }
    }

    private static void broadcast(String action, File storage) {
        // A file: URI, matching the data scheme that the application's storage receiver filters
        // on.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.fromFile(storage)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
