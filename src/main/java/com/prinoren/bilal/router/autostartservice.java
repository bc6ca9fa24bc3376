/*
 * Forwards a start request to the app's Service, passing type 2 and the stored graph flag, then
 * stops itself at once.
 */
package com.prinoren.bilal.router;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

public class autostartservice extends Service {

    private static final String TAG = "MyService";


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startid) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        bundle.putBoolean("showtext", preferences.getBoolean("graph", true));
        Intent intent1 = new Intent(getApplicationContext(), Service.class);
        intent1.putExtras(bundle);
        intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android O onward the target is started with startForegroundService; earlier
        // versions use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent1);
        } else {
            startService(intent1);
        }
        // Stopping right after forwarding leaves this service alive only for the duration of
        // onStart.
        stopSelf();
    }

}
