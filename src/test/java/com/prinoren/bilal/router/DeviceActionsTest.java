/*
 * Drives the devices screen through DevicesScreen and checks what touches on its rows do: a tap
 * starts DeviceStatistics for the row's device, and a long press opens a settings dialog whose
 * buttons pin, rename, reset or delete. Each test opens the screen, feeds it counter lines with
 * send, and calls tick before reading rows. Results are checked both on screen and in a Database
 * opened on the same application. Service starts are read from the Robolectric shadow of that
 * application.
 */
package com.prinoren.bilal.router;

import static com.prinoren.bilal.router.DevicesScreen.send;
import static com.prinoren.bilal.router.DevicesScreen.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {
    /**
     * MAC keys in dash form; the screen and the database both look devices up by these strings.
     */
    private static final String PIXEL = "AA-BB-CC-DD-EE-01", GALAXY = "AA-BB-CC-DD-EE-02";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened on the same application as the screen, so rows inserted before the screen opens are
     * what the screen finds, and its reads show what the screen saved.
     */
    private final Database database = new Database(app);
    private DevicesScreen screen;

    @Before
    public void setUp() {
        // Both Loopback calls run before any screen exists, since every test builds its own screen
        // in its body.
        Loopback.wifi();
        Loopback.noDefaultPingHosts();
    }

    @After
    public void tearDown() {
        // Every test sets screen, either through pixel() or directly, so it is not null here.
        screen.close();
    }

    /** Opens the screen, and a phone called Pixel sends its counters. */
    private View pixel() throws Exception {
        screen = new DevicesScreen();
        // The lambda holds once the screen keeps an item under this MAC.
        send("Pixel", PIXEL, 1000, 1000, 1, () -> screen.item(PIXEL) != null);
        // The row is looked up only after tick, so the list has been redrawn with the new item.
        screen.tick();
        return screen.row("Pixel");
    }

    /** The last Service start since the previous call. */
    private Intent lastService() {
        Intent last = null;
        // Drains the started-service queue and keeps the last entry; a later call sees only starts
        // made after this one, which is why longPress calls it first to drop older starts.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            last = next;
        }
        return last;
    }

    private Dialog longPress(View target) {
        lastService();
        screen.touch(target, true);
        // This is whichever dialog was shown last, so it is the settings dialog only if the long
        // press opened one.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aTapOpensDeviceStatisticsAndALongPressPinsTheDevice() throws Exception {
        View row = pixel();
        screen.touch(row, false);
        Intent statistics = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceStatistics.class.getName(), statistics.getComponent().getClassName());
        assertEquals(PIXEL, statistics.getStringExtra("mac"));
        assertEquals("Pixel", statistics.getStringExtra("title"));

        screen.scroll(row); // a scroll begun on the row holds back no later long press
        Dialog settings = longPress(row);
        // A device heard from a counter line has no delete button; delete below shows router
        // devices, where the pin button is hidden instead.
        assertEquals(View.GONE, settings.findViewById(R.id.delete).getVisibility());
        settings.findViewById(R.id.pinit).performClick();
        // Pinning starts Service with the device's MAC and name under the capitalised keys Mac and
        // Ssid.
        Intent pin = lastService();
        assertEquals(Service.class.getName(), pin.getComponent().getClassName());
        assertEquals(1, pin.getIntExtra("type", 0));
        assertEquals(1, pin.getIntExtra("servicetype", 0));
        assertEquals(PIXEL, pin.getStringExtra("Mac"));
        assertEquals("Pixel", pin.getStringExtra("Ssid"));
        assertFalse(settings.isShowing());
    }

    @Test
    public void renameRefusesAnEmptyNameAndSavesAndShowsANewOne() throws Exception {
        // a phone the app has met before
        database.insertrouterinfo(new RouterInfo(PIXEL, "Pixel", 1000L, 1000L, 1, 1));
        longPress(pixel()).findViewById(R.id.rename).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        // The name field is still empty, so the save is refused with a toast and the dialog stays
        // open.
        rename.findViewById(R.id.savename).performClick();
        assertEquals("Please Enter A Name", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());

        ((EditText) rename.findViewById(R.id.newname)).setText("Kitchen");
        rename.findViewById(R.id.savename).performClick();
        assertFalse(rename.isShowing());
        screen.tick();
        // The renamed row follows the header, and the new name is also written into the RouterInfo
        // stored before the screen opened.
        assertEquals(Arrays.asList("Mobiles", "Kitchen"), screen.texts(false));
        assertEquals("Kitchen", database.getRouterInfo(PIXEL).getSSID());
    }

    @Test
    public void resetZeroesTheDaysUsageOnScreenAndInTheDatabase() throws Exception {
        // Today's stats of 2000 and 5000 bytes add up to the 7 KB the row shows before the reset.
        database.insertStats(new DailyStats(PIXEL, 2000L, 5000L, new Date()));
        View row = pixel();
        assertEquals("7 KB", text(row, R.id.usage));
        longPress(row).findViewById(R.id.reset).performClick();
        // The reset starts a service with type extra 3; the next tick redraws the row with zero
        // usage.
        assertEquals(3, lastService().getIntExtra("type", 0));
        screen.tick();
        assertEquals("0 KB", text(screen.row("Pixel"), R.id.usage));
        DailyStats day = database.getstats(PIXEL, new Date());
        // Only the sum is checked, so the reset must zero both directions of today's stats.
        assertEquals(0L, day.getStatsDown() + day.getStatsUp());
    }

    @Test
    public void aRowActsOnTheDeviceItShowsWhenTheListIsResortedBeforeTheRedraw() throws Exception {
        pixel();
        send("Galaxy", GALAXY, 1000, 1000, 1, () -> screen.item(GALAXY) != null);
        // The upload counter goes from 1000 to 9000, so this device's usage becomes 8000 while the
        // other's stays 0.
        send("Pixel", PIXEL, 1000, 9000, 1, () -> screen.usage(PIXEL) == 8000);
        screen.tick();
        assertEquals(Arrays.asList("Mobiles", "Pixel", "Galaxy"), screen.texts(false));
        // Taken before the resort below: the touch and long press that follow must act on the
        // device this row displays, not on the one that now sits at its position in the sorted
        // list.
        View galaxy = screen.row("Galaxy");
        // Galaxy downloads, and the receiver's sort by downstream puts it first before the next redraw
        send("Galaxy", GALAXY, 5000, 1000, 1, () -> screen.names().equals(Arrays.asList("Galaxy", "Pixel")));
        screen.touch(galaxy, false);
        assertEquals(GALAXY, shadowOf(app).getNextStartedActivity().getStringExtra("mac"));
        longPress(galaxy).findViewById(R.id.reset).performClick();
        // The reset reaches only the touched device; the other keeps its 8000 and has no stats
        // saved for today.
        assertEquals(0, screen.usage(GALAXY));
        assertEquals(8000, screen.usage(PIXEL));
        DailyStats day = database.getstats(GALAXY, new Date());
        assertEquals(0L, day.getStatsDown() + day.getStatsUp());
        assertNull(database.getstats(PIXEL, new Date()));
    }

    @Test
    public void deleteRemovesARouterDeviceAndWithTheLastOneItsHeader() throws Exception {
        // Two router devices are stored before the screen opens; they appear once the page below
        // lists their keys DESK and TV.
        database.insertrouterdevice(new RouterDevices("DESK", "Desk", 1, 2));
        database.insertrouterdevice(new RouterDevices("TV", "Television", 1, 2));
        screen = new DevicesScreen();
        // the router's page, as the screen's WebView hands it on
        Object page = shadowOf((WebView) ReflectionHelpers.getField(screen.fragment, "webView")).getJavascriptInterface("HtmlViewer");
        // getrow is fetched by reflection from the JavaScript interface object and made
        // accessible, then given a table whose first cells are the stored keys.
        Method getrow = page.getClass().getMethod("getrow", String.class);
        getrow.setAccessible(true);
        getrow.invoke(page, "<table><tr><td>DESK</td><td>5000</td><td>7000</td></tr>"
                + "<tr><td>TV</td><td>2000</td><td>1000</td></tr></table>");
        screen.tick();
        // A Router Devices header leads the two rows, which show the stored names, not the keys.
        assertEquals(Arrays.asList("Router Devices", "Desk", "Television"), screen.texts(false));

        delete("Desk");
        assertEquals(Arrays.asList("Router Devices", "Television"), screen.texts(false));
        delete("Television");
        // Deleting the last device also removes the header, and the router devices table ends up
        // empty.
        assertEquals(Arrays.asList(), screen.texts(false));
        assertTrue(database.getrouterdevices().isEmpty());
    }

    private void delete(String name) {
        Dialog settings = longPress(screen.row(name));
        // In a router device's settings the pin button is hidden.
        assertEquals(View.GONE, settings.findViewById(R.id.pinit).getVisibility());
        settings.findViewById(R.id.delete).performClick();
        screen.tick();
    }

    @Test
    public void aLongPressOnTheTotalGraphPinsTotal() throws Exception {
        screen = new DevicesScreen();
        // The long press is on the total graph; its settings hide rename, and pinning it sends
        // Total as both Mac and Ssid.
        Dialog settings = longPress(screen.view.findViewById(R.id.swipe));
        assertEquals(View.GONE, settings.findViewById(R.id.rename).getVisibility());
        settings.findViewById(R.id.pinit).performClick();
        Intent pin = lastService();
        assertEquals(1, pin.getIntExtra("type", 0));
        assertEquals("Total", pin.getStringExtra("Mac"));
        assertEquals("Total", pin.getStringExtra("Ssid"));
    }
}
