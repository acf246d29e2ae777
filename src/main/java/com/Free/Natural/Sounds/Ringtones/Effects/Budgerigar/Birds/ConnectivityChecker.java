package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps the connectivity state that Android's last connectivity broadcast reported; the receiver
 * is registered in the manifest. Online until a broadcast says otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver {
    private static volatile boolean online = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        online = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }

    static boolean isOnline() {
        return online;
    }
}
