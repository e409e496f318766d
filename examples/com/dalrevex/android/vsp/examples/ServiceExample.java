/*
 * Calls each method of IVspSystemService through the binder of a VspSystemService whose lists and
 * default installer are filled in directly beforehand, and prints each answer. Arguments and
 * results pass through the AIDL interface as well as the service's own logic. onAppStart returns
 * nothing, so it is checked through the service's calls list instead.
 */
package com.dalrevex.android.vsp.examples;

import com.dalrevex.android.vsp.server.IVspSystemService;
import com.dalrevex.android.vsp.server.VspSystemService;
import com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback;
import com.dalrevex.android.vsp.server.callback.IRequestInWhitelistStatusCallback;
import com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The launcher's side of the system service: every call goes through IVspSystemService's Proxy to the
 * stand-in service in stubs/, and its answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceExample {

    @Test
    public void callTheService() throws Exception {
        VspSystemService service = new VspSystemService();
        // Seeds the state the queries read: chess may notify, spam is blacklisted, and store is
        // the default installer.
        service.notifying.add("com.example.chess");
        service.blacklist.add("com.example.spam");
        service.defaultInstaller = "com.example.store";
        // In standard AIDL, asInterface returns the local Stub when the binder answers
        // queryLocalInterface, and wraps the binder in a Proxy otherwise.
        IVspSystemService proxy = IVspSystemService.Stub.asInterface(service.remoteBinder());

        System.out.println("isCanSendNotification(chess) " + proxy.isCanSendNotification("com.example.chess"));
        System.out.println("isCanShowWindow(chess) " + proxy.isCanShowWindow("com.example.chess"));
        System.out.println("isDefaultInstallSystem(store) " + proxy.isDefaultInstallSystem("com.example.store"));
        proxy.onAppStart("com.example.chess");
        // Reads the newest entry of calls, which is expected to be the note this onAppStart added.
        System.out.println("onAppStart(chess) noted: " + service.calls.get(service.calls.size() - 1));
        proxy.requestInBlacklistStatus("com.example.spam", new IRequestInBlacklistStatusCallback.Stub() {
            @Override
            public void onFail(int code, String message) {
                System.out.println("blacklist(spam) failed " + code + " " + message);
            }

            @Override
            public void onSuccess(int listed, int size) {
                System.out.println("blacklist(spam) listed " + listed + " of " + size);
            }
        });
        // An empty package name, to show whether the whitelist query answers empty input through
        // onFail or through onSuccess.
        proxy.requestInWhitelistStatus("", new IRequestInWhitelistStatusCallback.Stub() {
            @Override
            public void onFail(int code, String message) {
                System.out.println("whitelist(\"\") failed " + code + " " + message);
            }

            @Override
            public void onSuccess(int listed, int size) {
                System.out.println("whitelist(\"\") listed " + listed + " of " + size);
            }
        });
        proxy.submitScripter("com.example.chess", "tap 10 20", new ISubmitScripterCallback.Stub() {
            @Override
            public void onSubmitResult(int count, String pkg) {
                System.out.println("submitScripter(chess) result " + count + " " + pkg);
            }
        });
    }
}
