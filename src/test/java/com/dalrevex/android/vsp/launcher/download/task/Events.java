/*
 * Collects every DownloadStatus that reaches a DownloadManager listener, together with the
 * delivering thread. Tests use it to block on events, on file growth and on worker threads, and to
 * set the network the app sees. await keeps a cursor into seen, so successive awaits match events
 * in arrival order and never return the same event twice. Waits for events idle the main looper,
 * which carries the delivery.
 */
package com.dalrevex.android.vsp.launcher.download.task;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalrevex.android.vsp.launcher.download.DownloadManager;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Test helper: collects the events that reach a DownloadManager listener, and plays the host's network. */
final class Events implements DownloadManager.DownloadListener {
    /**
     * Copy-on-write lists, so they can be read while events are being added.
     */
    final List<DownloadStatus> seen = new CopyOnWriteArrayList<>();
    final List<Thread> threads = new CopyOnWriteArrayList<>();
    /**
     * Index of the first event await has not yet scanned; events it passes without a match are
     * never matched later.
     */
    private int next;

    static Events listen() {
        Events events = new Events();
        DownloadManager.getInstance().addListener(events);
        return events;
    }

    @Override
    public void onEvent(DownloadStatus event) {
        seen.add(event);
        threads.add(Thread.currentThread());
    }

    /** Idles the main looper until the next event of url with this status, after the last one awaited. */
    DownloadStatus await(String url, int status) throws InterruptedException {
        // Gives up after 30 seconds with a failure that lists every event seen.
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (; next < seen.size(); next++) {
                DownloadStatus event = seen.get(next);
                if (url.equals(event.url) && event.status == status) {
                    // Steps past the match by hand, because returning skips the loop's own
                    // increment.
                    next++;
                    return event;
                }
            }
            Thread.sleep(10);
        }
        fail("no event " + status + " for " + url + " in " + seen);
        // Not reached, since fail throws.
        return null;
    }

    List<Integer> statuses(String url) {
        List<Integer> statuses = new ArrayList<>();
        for (DownloadStatus event : seen) {
            if (url.equals(event.url)) {
                statuses.add(event.status);
            }
        }
        return statuses;
    }

    /** Sets the active network (a ConnectivityManager type, or -1 for none) and broadcasts the change. */
    static void network(int type) {
        // Idling after the broadcast runs NetWorkManager's receiver, so the app's network type has
        // changed before this returns.
        setNetwork(type);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void setNetwork(int type) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // -1 means no active network, which the app reads as type 0; every network is marked
        // connected with an LTE subtype, so mobile reads as 5.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, TelephonyManager.NETWORK_TYPE_LTE, true,
                NetworkInfo.State.CONNECTED));
    }

    static void awaitLength(File file, long length) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Returns quietly after 30 seconds, even if the file is still short.
        while (file.length() < length && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
    }

    static DownloadTask task(String url) {
        // A linear search of the scheduler's task map; it returns null when no task has this URL.
        for (DownloadTask task : DownloadScheduler.getInstance().tasks.values()) {
            if (task.getRecord().url.equals(url)) {
                return task;
            }
        }
        return null;
    }

    /** Waits until the task of url has left its worker thread. */
    static void awaitStopped(String url) throws InterruptedException {
        for (DownloadTask task : DownloadScheduler.getInstance().tasks.values()) {
            // There is no timeout here: a task that never stops running keeps this waiting.
            while (task.getRecord().url.equals(url) && task.isRunning()) {
                Thread.sleep(10);
            }
        }
    }

    /**
     * Lower-case hex with two digits per byte, the form the requests pass as their checksum.
     */
    static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
