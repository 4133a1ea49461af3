/*
 * Turns connectivity-change broadcasts into one state code passed to NetEvent.onNetChange. Other
 * actions are ignored, and so is every broadcast while no NetEvent is set.
 */
package com.ralrovel.docmanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络变化广播: -1 无网络, 0 移动网络, 1 wifi
 */
public class NetBroadcastReceiver extends BroadcastReceiver {
    private NetEvent netEvent;

    public void setNetEvent(NetEvent netEvent) {
        this.netEvent = netEvent;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && netEvent != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            int state = -1;
            // No active network, or one that is not connected, gives -1; any connected type other
            // than wifi, ethernet included, reports 0.
            if (info != null && info.isConnected()) {
                state = info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
            }
            netEvent.onNetChange(state);
        }
    }
}
