/*
 * Keeps one process-wide record of the current network class and passes each new value to the
 * single listener given to register. The value is read from ConnectivityManager when register is
 * called and again on each CONNECTIVITY_ACTION broadcast. isConnected and isWifi answer from that
 * cached value, so they are current only after register has run.
 */
package com.dalrevex.android.vsp.launcher.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.xutils.common.util.LogUtil;

/**
 * 网络状态管理, tells its listener of each connectivity change
 */
public final class NetWorkManager extends BroadcastReceiver {

    private static NetWorkManager instance = new NetWorkManager();

    // 0 无网络, 1 wifi 等非移动网络, 3 2G, 4 3G, 5 4G 以上
    public volatile int netType = 0;

    /**
     * Replaced on each register call; onReceive assumes it is set, which holds because the
     * receiver is only registered after it is assigned.
     */
    private NetworkListener listener;

    private NetWorkManager() {
    }

    public static NetWorkManager getInstance() {
        return instance;
    }

    /**
     * reads the current network and listens for its changes
     */
    public void register(Context context, NetworkListener l) {
        // The listener is stored before the receiver is registered, so the first broadcast finds
        // it.
        this.listener = l;
        this.netType = readNetType(context);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public boolean isConnected() {
        return netType != 0;
    }

    public boolean isWifi() {
        return netType == 1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        netType = readNetType(context);
        LogUtil.d("network changed:" + netType);
        // Called on every broadcast, even when the type did not change.
        listener.onNetworkChanged(netType);
    }

    private static int readNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not yet connected, counts as type 0.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        // Wi-Fi, Ethernet and every other non-mobile type collapse to 1.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 1;
        }
        // Mobile subtypes map by generation, e.g. LTE gives 5; any subtype not listed, including
        // an unknown one, gives 4, and 2 is never returned.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_NR:
                return 5;
            default:
                return 4;
        }
    }

    public interface NetworkListener {
        void onNetworkChanged(int networkType);
    }
}
