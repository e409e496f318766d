/*
 * Drives VspSystemService through an IVspSystemService proxy, so each call is written to a Parcel
 * and passed through a Binder whose onTransact hands it to the service's transact, where the stub
 * unmarshals it. The tests check boolean results both ways, callback answers including the
 * empty-package failure and a null callback, and the order of entries in the service's calls list.
 * They also check the Binder's handling of an unknown code and of INTERFACE_TRANSACTION.
 */
package com.dalrevex.android.vsp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;
import android.os.Parcel;

import com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback;
import com.dalrevex.android.vsp.server.callback.IRequestInWhitelistStatusCallback;
import com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VspSystemServiceTest {
    private final VspSystemService service = new VspSystemService();
    // a caller in another process holds the Proxy
    private final IVspSystemService proxy = IVspSystemService.Stub.asInterface(service.remoteBinder());
    private final List<String> answers = new ArrayList<>();

    @Test
    public void booleanCallsReachTheServiceAndAnswerBothWays() throws Exception {
        assertNotSame(service, proxy);
        service.notifying.add("com.example.chess");
        service.windowed.add("com.example.chess");
        service.defaultInstaller = "com.example.chess";

        assertTrue(proxy.isCanSendNotification("com.example.chess"));
        assertFalse(proxy.isCanSendNotification("com.example.snake"));
        assertTrue(proxy.isCanShowWindow("com.example.chess"));
        assertFalse(proxy.isCanShowWindow("com.example.snake"));
        assertTrue(proxy.isDefaultInstallSystem("com.example.chess"));
        assertFalse(proxy.isDefaultInstallSystem("com.example.snake"));
        proxy.onAppStart("com.example.snake");

        // Each proxy call adds one entry to calls, so the six queries fill indexes 0 to 5 and
        // onAppStart lands at 6.
        assertEquals(Arrays.asList("isDefaultInstallSystem", "com.example.snake"), service.calls.get(5));
        assertEquals(Arrays.asList("onAppStart", "com.example.snake"), service.calls.get(6));
    }

    @Test
    public void callbacksBringBackTheAnswers() throws Exception {
        service.blacklist.add("com.example.bad");
        IRequestInBlacklistStatusCallback black = new IRequestInBlacklistStatusCallback.Stub() {
            @Override
            public void onFail(int code, String message) {
                answers.add("black fail " + code + " " + message);
            }

            @Override
            public void onSuccess(int listed, int size) {
                answers.add("black " + listed + " " + size);
            }
        };
        IRequestInWhitelistStatusCallback white = new IRequestInWhitelistStatusCallback.Stub() {
            @Override
            public void onFail(int code, String message) {
                answers.add("white fail " + code + " " + message);
            }

            @Override
            public void onSuccess(int listed, int size) {
                answers.add("white " + listed + " " + size);
            }
        };
        ISubmitScripterCallback submit = new ISubmitScripterCallback.Stub() {
            @Override
            public void onSubmitResult(int count, String pkg) {
                answers.add("submit " + count + " " + pkg);
            }
        };

        proxy.requestInBlacklistStatus("com.example.bad", black);
        // An empty package gets onFail(1, "empty package") rather than a lookup.
        proxy.requestInBlacklistStatus("", black);
        proxy.requestInWhitelistStatus("com.example.bad", white);
        proxy.submitScripter("com.example.bad", "tap 10 20", submit);
        // With a null callback nothing is answered, yet the call is still recorded at index 4.
        proxy.requestInWhitelistStatus("com.example.bad", null);

        // Callbacks run during each transaction, so answers follow call order. The whitelist is
        // empty, giving 0 0, and the first kept script gives count 1.
        assertEquals(Arrays.asList("black 1 1", "black fail 1 empty package", "white 0 0", "submit 1 com.example.bad"),
                answers);
        assertEquals(Arrays.asList("submitScripter", "com.example.bad", "tap 10 20", submit), service.calls.get(3));
        assertEquals(Arrays.asList("requestInWhitelistStatus", "com.example.bad", null), service.calls.get(4));
    }

    @Test
    public void unknownCodeIsRefusedAndInterfaceTransactionAnswersTheDescriptor() throws Exception {
        IBinder binder = service.remoteBinder();
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // Code 99 matches no method, so transact returns false; INTERFACE_TRANSACTION writes the
        // interface descriptor into reply.
        assertFalse(binder.transact(99, data, reply, 0));
        assertTrue(binder.transact(IBinder.INTERFACE_TRANSACTION, data, reply, 0));
        // Rewinds reply so the descriptor is read from its start.
        reply.setDataPosition(0);
        assertEquals("com.dalrevex.android.vsp.server.IVspSystemService", reply.readString());
    }
}
