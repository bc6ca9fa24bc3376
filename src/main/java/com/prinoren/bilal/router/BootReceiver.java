package com.prinoren.bilal.router;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * After boot, starts autostartservice, which starts Service, when "Notification" is on.
 * autostartservice runs Service.onStartCommand first, so it gets the extras that reads.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!preferences.getBoolean("Notification", true)) return;
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putBoolean("showtext", preferences.getBoolean("graph", true));
        Intent intent1 = new Intent(context, autostartservice.class);
        intent1.putExtras(bundle);
        context.startService(intent1);
    }
}
