/*
 * Runs real downloads against a local HTTP server and checks what DownloadManager and
 * DownloadScheduler report. It covers the status sequence of a complete download, delivery to
 * several listeners and a checksum failure. It also covers pausing and resuming with and without
 * Range support, and the error code of each refused request. Each test starts on Wi-Fi with a new
 * server, and an Events listener collects every event; waits pump the main looper, where events
 * are delivered.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalrevex.android.vsp.launcher.download.DownloadManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private RangeServer server;
    private Events events;
    private File folder;

    @Before
    public void setUp() throws Exception {
        Events.network(ConnectivityManager.TYPE_WIFI);
        server = new RangeServer(7);
        events = Events.listen();
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "apps");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String request(String name, String md5) {
        String url = server.url(name);
        // The expected size is the server's body length, so the size check accepts the request.
        DownloadManager.requestDownload(new DownloadFileInfo(url, name, folder.getPath(), md5, server.body.length));
        return url;
    }

    @Test
    public void requestedFileIsFetchedCheckedAndRenamed() throws Exception {
        // A correct MD5 lets the finished file pass the check and be renamed to its final name.
        String url = request("game.apk", Events.md5(server.body));

        events.await(url, 103);
        assertEquals(Integer.valueOf(112), events.statuses(url).get(0));
        assertEquals(Integer.valueOf(100), events.statuses(url).get(1));
        assertTrue(events.statuses(url).contains(101));
        assertArrayEquals(server.body, Files.readAllBytes(new File(folder, "game.apk").toPath()));
        // The partial file carries a .kod suffix and is gone once the final file exists; the
        // stored row is removed as well.
        assertFalse(new File(folder, "game.apk.kod").exists());
        assertNull(DownloadScheduler.getInstance().taskStore.get(url));
    }

    @Test
    public void everyListenerGetsEachEventOnceOnTheMainThread() throws Exception {
        Events other = Events.listen();
        // events is now added a second time; matching other's list shows that a repeated listener
        // still gets each event once.
        DownloadManager.getInstance().addListener(events);
        String url = request("twice.apk", null);

        other.await(url, 103);
        assertEquals(other.statuses(url), events.statuses(url));
        // Every recorded delivery thread must be the main looper's thread.
        for (Thread thread : events.threads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void wrongMd5EndsIn113AndDeletesThePartialFile() throws Exception {
        // A well-formed hash that does not match the body.
        String url = request("bad.apk", "0123456789abcdef0123456789abcdef");

        events.await(url, 113);
        assertFalse(new File(folder, "bad.apk.kod").exists());
        assertFalse(new File(folder, "bad.apk").exists());
    }

    @Test
    public void pausedDownloadGoesOnWithARangeRequest() throws Exception {
        File kod = new File(folder, "paused.apk.kod");
        // The server stops after 100 KiB, so the task is still running when it is paused.
        server.hold(100 * 1024);
        String url = request("paused.apk", Events.md5(server.body));
        Events.awaitLength(kod, 100 * 1024);

        // The first 106 comes from pauseTask itself. After release, the worker reads on, notices
        // the pause and sends a second 106 with code 299. The next await returns that second
        // event, because await only looks past the last event it matched.
        DownloadScheduler.getInstance().pauseTask(url);
        events.await(url, 106);
        server.release();
        assertEquals(299, events.await(url, 106).error.code);
        long kept = kod.length();
        assertTrue(kept < server.body.length);
        // The stored finished count equals the bytes on disk, which is where the resumed request
        // starts.
        assertEquals(kept, DownloadScheduler.getInstance().taskStore.get(url).getInfo().finished);

        // Waits for the worker to leave its thread before the paused state is checked and the task
        // resumed.
        Events.awaitStopped(url);
        DownloadTask task = Events.task(url);
        assertTrue(task.isPaused());
        assertFalse(task.isCompleted());
        DownloadScheduler.getInstance().resumeAllTasks();
        events.await(url, 103);
        assertTrue(task.isCompleted());
        assertFalse(task.isPaused());
        // The last Range header asks for the file from the kept byte count onward, e.g.
        // bytes=102400- when exactly 100 KiB were kept.
        assertEquals("bytes=" + kept + "-", server.ranges.get(server.ranges.size() - 1));
        assertArrayEquals(server.body, Files.readAllBytes(new File(folder, "paused.apk").toPath()));

        String unknown = server.url("unknown.apk");
        // Pausing a URL that has no task still sends a 106 event, carrying code 205.
        DownloadScheduler.getInstance().pauseTask(unknown);
        assertEquals(205, events.await(unknown, 106).error.code);
    }

    @Test
    public void aServerIgnoringTheRangeSendsTheWholeFileAgainOnResume() throws Exception {
        // The server answers every request with the whole body despite Range, and the result must
        // still equal the body, so the resume cannot just append to the kept bytes.
        server.ignoreRange = true;
        server.hold(100 * 1024);
        String url = request("whole.apk", Events.md5(server.body));
        Events.awaitLength(new File(folder, "whole.apk.kod"), 100 * 1024);
        DownloadScheduler.getInstance().pauseTask(url);
        server.release();
        events.await(url, 106);
        Events.awaitStopped(url);

        DownloadScheduler.getInstance().resumeAllTasks();
        events.await(url, 103);
        assertArrayEquals(server.body, Files.readAllBytes(new File(folder, "whole.apk").toPath()));
    }

    @Test
    public void refusedRequestsEndInTheirErrorCodes() throws Exception {
        // In the cases below, an empty URL, an empty name or a null folder gives 200. A URL
        // without a scheme, or one on blockedUrls, gives 201. A folder under a plain file gives
        // 209, and a size far beyond free space gives 208.
        assertEquals(200, refused("", "a.apk", folder.getPath(), 1));
        assertEquals(200, refused(server.url("a.apk"), "", folder.getPath(), 1));
        assertEquals(201, refused("127.0.0.1/a.apk", "a.apk", folder.getPath(), 1));
        DownloadScheduler.getInstance().blockedUrls.add(server.url("listed.apk"));
        assertEquals(201, refused(server.url("listed.apk"), "listed.apk", folder.getPath(), 1));
        assertEquals(200, refused(server.url("a.apk"), "a.apk", null, 1));
        File plainFile = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plain");
        assertTrue(plainFile.createNewFile());
        assertEquals(209, refused(server.url("a.apk"), "a.apk", new File(plainFile, "apps").getPath(), 1));
        assertEquals(208, refused(server.url("a.apk"), "a.apk", folder.getPath(), Long.MAX_VALUE / 2));

        // Offline a request ends in 210 and on mobile in 211, unless valid is set as for allowed,
        // which then downloads to 103 over mobile.
        Events.network(-1);
        assertEquals(210, refused(server.url("offline.apk"), "offline.apk", folder.getPath(), 1));
        Events.network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(211, refused(server.url("mobile.apk"), "mobile.apk", folder.getPath(), 1));
        DownloadFileInfo allowed = new DownloadFileInfo(server.url("allowed.apk"), "allowed.apk", folder.getPath(),
                null, server.body.length);
        allowed.valid = true;
        DownloadManager.requestDownload(allowed);
        events.await(allowed.url, 103);
        // the refused tasks stay stored as paused; a later start in this JVM would restore them
        DownloadScheduler.getInstance().taskStore.delete(server.url("offline.apk"));
        DownloadScheduler.getInstance().taskStore.delete(server.url("mobile.apk"));
    }

    private int refused(String url, String name, String path, long size) {
        // Remembers how many events there were, so a request that sent nothing fails the size
        // check below.
        int from = events.seen.size();
        DownloadManager.requestDownload(new DownloadFileInfo(url, name, path, null, size));
        shadowOf(Looper.getMainLooper()).idle();
        // Relies on the refusal event arriving within this one idle; the newest event is taken as
        // the answer.
        DownloadStatus last = events.seen.get(events.seen.size() - 1);
        assertTrue(events.seen.size() > from);
        return last.error.code;
    }
}
