/*
 * Keeps the last reported connectivity in a static flag that other code reads through isAvailable.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Receives connectivity changes. The network counts as available until a change reports that
 * there is no connectivity.
 */
public class NetworkChecker extends BroadcastReceiver {
    /**
     * Volatile because onReceive writes it on the main thread while any thread may read it.
     */
    private static volatile boolean available = true;

    static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
