/*
 * Downloads one file end to end through the launcher's download path under Robolectric. It fakes a
 * connected Wi-Fi network, registers a listener on the DownloadManager singleton and submits a
 * DownloadFileInfo built from the system properties. It then pumps the main looper until the
 * listener sees the end. The wait loop must keep idling the looper, because events reach listeners
 * through it.
 */
package com.dalrevex.android.vsp.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalrevex.android.vsp.launcher.download.DownloadManager;
import com.dalrevex.android.vsp.launcher.download.task.DownloadFileInfo;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Robolectric starts the launcher's Application from the manifest; this downloads the file given by
 * -Durl, -Dfolder, -Dname and -Dmd5 (optional), printing each event until the download ends.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {

    @Test
    public void download() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the host's part: the device is on Wi-Fi
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        // The broadcast plus the idle let NetWorkManager's receiver re-read the network, so it
        // records type 1 before the request; without them netType keeps whatever register read at
        // startup.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        String url = System.getProperty("url");
        String folder = System.getProperty("folder");
        String name = System.getProperty("name");
        // A one-element array, because the lambda can only capture effectively final locals.
        boolean[] ended = {false};
        DownloadManager.getInstance().addListener(event -> {
            System.out.println("event " + event);
            try {
                // Ends on status 103 or on any event whose JSON form has a non-zero errcode; a
                // toString that is not JSON, or that lacks errcode, makes the listener throw.
                ended[0] |= event.status == 103 || new JSONObject(event.toString()).getInt("errcode") != 0;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // An unset md5 property passes null here, and the expected size is 0.
        DownloadManager.requestDownload(new DownloadFileInfo(url, name, folder, System.getProperty("md5"), 0));
        // There is no timeout: if neither ending event arrives, this loops forever.
        while (!ended[0]) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        File file = new File(folder, name);
        System.out.println(file.getAbsolutePath() + " " + file.length() + " bytes");
    }
}
