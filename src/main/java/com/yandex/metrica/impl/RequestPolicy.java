/*
 * Decides from the active network's connection state whether a request may be sent now.
 */
package com.yandex.metrica.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Lets a request go out unless the device is offline.
 */
public class RequestPolicy {

    public boolean canSend() {
        Context context = ApplicationContext.get();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a context or a connectivity service the state cannot be read, so sending is
        // allowed.
        if (manager == null) {
            return true;
        }
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as offline, as does one that is present but not connected.
        return network != null && network.isConnected();
    }
}
