/*
 * Drives SettingsActivity under Robolectric in a single test. Clicking the notification and graph
 * rows flips their switches, stores the booleans in the default SharedPreferences, and stops or
 * starts Service. Every edit of the three text fields is stored at once. An ACTION_UP at the
 * gateway field's right end reloads the gateway from the DHCP info. All steps share one activity
 * and one preference store, so their order matters: the graph row is clicked once while
 * notifications are off and once after they are back on.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void rowsSaveAndStartOrStopServiceFieldsSaveEachKeystrokeAndRefreshReloadsGateway() {
        Loopback.wifi();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs the work posted during setup before the first assertion reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity activity = controller.get();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        Switch notification = activity.findViewById(R.id.switch1);
        assertTrue(notification.isChecked());

        activity.findViewById(R.id.notifiactionswitch).performClick();
        assertFalse(notification.isChecked());
        assertFalse(preferences.getBoolean("Notification", true));
        // Turning notifications off stops Service, and the shadow records that stop intent.
        assertEquals(Service.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());

        activity.findViewById(R.id.graphsetting).performClick();
        assertFalse(((Switch) activity.findViewById(R.id.switch2)).isChecked());
        assertFalse(preferences.getBoolean("graph", true));
        // While notifications are off, switching the graph off starts no service at all.
        assertNull(shadowOf(activity).getNextStartedService());

        activity.findViewById(R.id.notifiactionswitch).performClick();
        assertTrue(preferences.getBoolean("Notification", false));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(Service.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("type", 0));
        // showtext follows the graph preference, which is still false here. Clicking the graph row
        // again below turns it on and starts the service once more, now with true.
        assertFalse(started.getBooleanExtra("showtext", true));
        activity.findViewById(R.id.graphsetting).performClick();
        Intent graph = shadowOf(activity).getNextStartedService();
        assertEquals(2, graph.getIntExtra("type", 0));
        assertTrue(graph.getBooleanExtra("showtext", false));

        EditText gateway = activity.findViewById(R.id.editText);
        EditText username = activity.findViewById(R.id.editText1);
        EditText pass = activity.findViewById(R.id.editText2);
        assertEquals("127.0.0.1", gateway.getText().toString());
        assertEquals("admin", username.getText().toString());
        assertEquals("admin", pass.getText().toString());
        // There is no looper idle between these edits and the preference reads, so each text
        // change must be saved synchronously as it happens.
        gateway.append(":8080");
        username.setText("root");
        pass.append("1");
        assertEquals("127.0.0.1:8080", preferences.getString("gateway", null));
        assertEquals("root", preferences.getString("username", null));
        assertEquals("admin1", preferences.getString("pass", null));

        DhcpInfo dhcp = ((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
        // DhcpInfo keeps the first octet in the lowest byte, so 0x0200007F reads as 127, 0, 0, 2,
        // which is the gateway the field is expected to show after the refresh.
        dhcp.gateway = 0x0200007F;
        // A lone ACTION_UP one pixel inside the field's right edge acts as the refresh touch, and
        // the field must report it as consumed.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, gateway.getRight() - 1, 1, 0);
        assertTrue(gateway.dispatchTouchEvent(up));
        assertEquals("127.0.0.2", gateway.getText().toString());
        assertEquals("127.0.0.2", preferences.getString("gateway", null));
        controller.destroy();
    }
}
