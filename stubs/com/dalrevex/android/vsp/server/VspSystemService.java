package com.dalrevex.android.vsp.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalrevex.android.vsp.server.callback.IRequestInBlacklistStatusCallback;
import com.dalrevex.android.vsp.server.callback.IRequestInWhitelistStatusCallback;
import com.dalrevex.android.vsp.server.callback.ISubmitScripterCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the vsp system service, which belongs to the system (a host program) and is not
 * rebuilt here. It answers from the packages it is given and notes each call with its arguments.
 */
public final class VspSystemService extends IVspSystemService.Stub {
    public final Set<String> blacklist = new HashSet<>();
    public final Set<String> whitelist = new HashSet<>();
    public final Set<String> notifying = new HashSet<>();
    public final Set<String> windowed = new HashSet<>();
    public String defaultInstaller;
    public final List<List<Object>> calls = new ArrayList<>();
    private final List<String> scripts = new ArrayList<>();

    /** A binder of another process: plays the binder driver, handing each transaction to this service. */
    public IBinder remoteBinder() {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return VspSystemService.this.transact(code, data, reply, flags);
            }
        };
    }

    @Override
    public void onAppStart(String s) {
        calls.add(Arrays.asList("onAppStart", s));
    }

    /** Answers onSuccess(1 if listed else 0, size of the list), or onFail for an empty package. */
    @Override
    public void requestInBlacklistStatus(String s, IRequestInBlacklistStatusCallback callback) throws RemoteException {
        calls.add(Arrays.asList("requestInBlacklistStatus", s, callback));
        if (callback != null && TextUtils.isEmpty(s)) {
            callback.onFail(1, "empty package");
        } else if (callback != null) {
            callback.onSuccess(blacklist.contains(s) ? 1 : 0, blacklist.size());
        }
    }

    @Override
    public void requestInWhitelistStatus(String s, IRequestInWhitelistStatusCallback callback) throws RemoteException {
        calls.add(Arrays.asList("requestInWhitelistStatus", s, callback));
        if (callback != null && TextUtils.isEmpty(s)) {
            callback.onFail(1, "empty package");
        } else if (callback != null) {
            callback.onSuccess(whitelist.contains(s) ? 1 : 0, whitelist.size());
        }
    }

    /** Keeps the script and answers with the number of scripts kept and the package. */
    @Override
    public void submitScripter(String s, String s1, ISubmitScripterCallback callback) throws RemoteException {
        calls.add(Arrays.asList("submitScripter", s, s1, callback));
        scripts.add(s1);
        if (callback != null) {
            callback.onSubmitResult(scripts.size(), s);
        }
    }

    @Override
    public boolean isCanSendNotification(String s) {
        calls.add(Arrays.asList("isCanSendNotification", s));
        return notifying.contains(s);
    }

    @Override
    public boolean isCanShowWindow(String s) {
        calls.add(Arrays.asList("isCanShowWindow", s));
        return windowed.contains(s);
    }

    @Override
    public boolean isDefaultInstallSystem(String s) {
        calls.add(Arrays.asList("isDefaultInstallSystem", s));
        return s != null && s.equals(defaultInstaller);
    }
}
