/*
 * Checks how the app reacts to the boot-completed broadcast under Robolectric. With the graph
 * preference false, boot starts autostartservice, and starting that service then starts Service
 * with extras that carry the graph setting. With the Notification preference false, boot starts no
 * service at all.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AutostartTest {

    @Test
    public void bootStartsAutostartserviceWhichStartsServiceWithTheGraphSetting() throws Exception {
        Loopback.wifi();
        Application app = RuntimeEnvironment.getApplication();
        // The graph preference set false here is what must come back as showtext false in the
        // Service intent below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("graph", false).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is handled on the main looper, so the looper must be idled before the
        // started-service queue holds the start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent autostart = shadowOf(app).getNextStartedService();
        assertEquals(autostartservice.class.getName(), autostart.getComponent().getClassName());

        // The service is started with the very intent boot produced, so it runs with the extras a
        // real start would carry.
        ServiceController<autostartservice> controller =
                Robolectric.buildService(autostartservice.class, autostart).create().startCommand(0, 1);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(Service.class.getName(), service.getComponent().getClassName());
        assertEquals(2, service.getIntExtra("type", 0));
        assertFalse(service.getBooleanExtra("showtext", true));
        controller.destroy();
    }

    @Test
    public void bootStartsNothingWhileNotificationIsOff() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Notification", false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The queue is read right after idling, so any start made by the boot broadcast would show
        // up here.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
