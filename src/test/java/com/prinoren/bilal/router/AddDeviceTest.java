/*
 * Drives the AddDevice activity under Robolectric against a router page server started for each
 * test, with the app's preferences pointed at that server. PagePlayer.call delivers the seturl and
 * getrow calls that the page's script would make into the activity's WebView. The tests then
 * inspect the Configuration dialog, whose list holds one cell of the tapped table row per
 * position, and the preview dialog that follows it. Counter pages are fed by playing PagePlayer's
 * recorded loads, and each expected rate is computed from those same rows with counter and size,
 * so the assertions follow whatever the server served.
 */
package com.prinoren.bilal.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import routerpage.RouterPage;

/**
 * Every test runs with PagePlayer installed as a shadow, so WebView loads are recorded for the
 * test to play back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PagePlayer.class, qualifiers = "w400dp-h1400dp")
public class AddDeviceTest {
    private HttpServer server;
    /**
     * Root URL of the local server, with a trailing slash; the activity's own first load omits
     * that slash.
     */
    private String page;
    private ActivityController<AddDevice> controller;
    private AddDevice activity;

    @Before
    public void setUp() throws Exception {
        Loopback.wifi();
        PagePlayer.clear();
        // Passes port 0 and reads back the port actually bound, so the URL and the gateway
        // preference follow whichever port the server got.
        server = RouterPage.start(0, "admin", "s3cret");
        page = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Committed before the activity is built because its setup reads the gateway and
        // credentials; the first test checks that the WebView loaded exactly this host and port.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("gateway", "127.0.0.1:" + server.getAddress().getPort())
                .putString("username", "admin").putString("pass", "s3cret").commit();
        controller = Robolectric.buildActivity(AddDevice.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        server.stop(0);
    }

    @Test
    public void tappedRowIsConfiguredPreviewedAndAddedWithLiveCounters() throws Exception {
        WebView web = activity.findViewById(R.id.webview1);
        ShadowWebView shadow = shadowOf(web);
        // The WebView's first load is the gateway URL with no trailing slash, so the comparison
        // drops the last character of page.
        assertEquals(page.substring(0, page.length() - 1), shadow.getLastLoadedUrl());
        String auth = "Basic " + Base64.encodeToString("admin:s3cret".getBytes(), Base64.NO_WRAP);
        // The Basic header is built from the username and pass preferences, joined by a colon and
        // Base64-encoded without line breaks.
        assertEquals(auth, shadow.getLastAdditionalHttpHeaders().get("Authorization"));
        // Finishing the page makes the activity inject its asset script; the script is read here
        // into a buffer of up to 8192 bytes to rebuild the expected javascript URL.
        shadow.getWebViewClient().onPageFinished(web, page);
        byte[] script = new byte[8192];
        InputStream in = activity.getAssets().open("js/functions.js");
        int n = in.read(script);
        in.close();
        // The injected URL carries the script Base64-encoded, to be decoded in the page by
        // window.atob.
        assertTrue(shadow.getLastLoadedUrl().contains(
                "window.atob('" + Base64.encodeToString(script, 0, n, Base64.NO_WRAP) + "')"));

        // The page's script, for a tap on the loopback interface's row of the page as loaded.
        Element tapped = loopbackRow(fetch(page));
        PagePlayer.call(web, "seturl", page);
        // The row is wrapped in a table element so its cells are parsed as a table row; the lo row
        // has four cells.
        PagePlayer.call(web, "getrow", "<table>" + tapped.outerHtml() + "</table>");
        idle();
        Dialog configuration = ShadowDialog.getLatestDialog();
        RecyclerView cells = configuration.findViewById(R.id.recyclerview);
        assertEquals(4, cells.getAdapter().getItemCount());
        assertEquals("lo", text(cells, 0));
        // The first cell starts out chosen as the key.
        assertTrue(((Switch) row(cells, 0).findViewById(R.id.switch1)).isChecked());

        // UpdateStats re-fetches the page each second: the counters become per-second deltas.
        List<PagePlayer.Load> polls = PagePlayer.playAll();
        Element polled = loopbackRow(polls.get(polls.size() - 1).page);
        Element before = polls.size() > 1 ? loopbackRow(polls.get(polls.size() - 2).page) : tapped;
        assertEquals(size(counter(polled, 2) - counter(before, 2)) + "/s", text(cells, 2));
        assertEquals(size(counter(polled, 3) - counter(before, 3)) + "/s", text(cells, 3));

        // switch1 on cell 2 picks it as download and switch2 on cell 3 picks it as upload; these
        // are saved below as indexes 2 and 3.
        row(cells, 2).findViewById(R.id.switch1).performClick();
        row(cells, 3).findViewById(R.id.switch2).performClick();
        ((EditText) configuration.findViewById(R.id.routername)).setText("Loopback");
        configuration.findViewById(R.id.preview).performClick();
        idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        assertEquals("Loopback", ((TextView) preview.findViewById(R.id.devicename)).getText().toString());
        assertEquals("lo", ((TextView) preview.findViewById(R.id.devicemac)).getText().toString());

        // UpdatePreview's ticks: from its second one on, rates are deltas and usage adds them up.
        List<Element> ticks = new ArrayList<>();
        // Loops until two loads made by UpdatePreview have been played, skipping loads from other
        // callers such as UpdateStats.
        while (ticks.size() < 2) {
            for (PagePlayer.Load load : PagePlayer.playAll())
                if (load.by("UpdatePreview"))
                    ticks.add(loopbackRow(load.page));
        }
        Element last = ticks.get(ticks.size() - 1), previous = ticks.get(ticks.size() - 2);
        long down = counter(last, 2) - counter(previous, 2);
        long up = counter(last, 3) - counter(previous, 3);
        assertEquals(size(down) + "/s", ((TextView) preview.findViewById(R.id.downstreamrate)).getText().toString());
        assertEquals(size(up) + "/s", ((TextView) preview.findViewById(R.id.upstreamrate)).getText().toString());
        Element first = ticks.get(0);
        // Usage sums the download and upload growth between the first and last preview ticks.
        long usage = counter(last, 2) - counter(first, 2) + counter(last, 3) - counter(first, 3);
        assertEquals(size(usage), ((TextView) preview.findViewById(R.id.usage)).getText().toString());

        preview.findViewById(R.id.addrouter).performClick();
        Database database = new Database(activity);
        // The saved host is just the page's path, which for the root URL is "/".
        assertEquals("[/]", database.getrouterhosts().toString());
        RouterDevices saved = database.getrouterdevices().get(0);
        assertEquals("lo Loopback 2 3", saved.getID() + " " + saved.getName() + " " + saved.getDownindex() + " " + saved.getUpindex());
        // Adding the device closes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void configurationKeepsOneKeyOneDownloadOneUploadAndPreviewRefusesTheIncomplete() throws Exception {
        WebView web = activity.findViewById(R.id.webview1);
        PagePlayer.call(web, "getrow", "<table><tr><td>LAN1</td><td>Port</td><td>100</td><td>200</td></tr></table>");
        idle();
        Dialog configuration = ShadowDialog.getLatestDialog();
        View preview = configuration.findViewById(R.id.preview);
        // Previewing checks the name first, then the choices, and the dialog stays open when
        // either check fails.
        preview.performClick();
        assertEquals("Please Enter Name", ShadowToast.getTextOfLatestToast());
        ((EditText) configuration.findViewById(R.id.routername)).setText("Uplink");
        preview.performClick();
        assertEquals("Please Select one of each category to proceed", ShadowToast.getTextOfLatestToast());
        assertSame(configuration, ShadowDialog.getLatestDialog());

        RecyclerView cells = configuration.findViewById(R.id.recyclerview);
        RouterDeviceAdapter adapter = (RouterDeviceAdapter) cells.getAdapter();
        assertEquals("LAN1", adapter.getkey());
        // "Port" does not parse as a number, so its download and upload controls are hidden.
        assertEquals(View.GONE, row(cells, 1).findViewById(R.id.layout2).getVisibility());
        // Choosing a second key unchecks the first, so at most one key exists.
        row(cells, 1).findViewById(R.id.switch1).performClick();
        assertEquals("Port", adapter.getkey());
        assertFalse(((Switch) row(cells, 0).findViewById(R.id.switch1)).isChecked());

        // Picking download on cell 3 moves it off cell 2.
        row(cells, 2).findViewById(R.id.switch1).performClick();
        row(cells, 3).findViewById(R.id.switch1).performClick();
        assertEquals(3, adapter.getdownloadindex());
        assertFalse(((Switch) row(cells, 2).findViewById(R.id.switch1)).isChecked());
        // The download row can't also be the upload row.
        row(cells, 3).findViewById(R.id.switch2).performClick();
        assertEquals(-1, adapter.getuploadindex());
        assertFalse(((Switch) row(cells, 3).findViewById(R.id.switch2)).isChecked());
        assertFalse(adapter.canpreview());
        row(cells, 2).findViewById(R.id.switch2).performClick();
        assertEquals(2, adapter.getuploadindex());
        assertTrue(adapter.canpreview());
        // Tapping the key's switch again clears the key to an empty string, which blocks preview.
        row(cells, 1).findViewById(R.id.switch1).performClick();
        assertEquals("", adapter.getkey());
        assertFalse(adapter.canpreview());
    }

    @Test
    public void rowFindersReadEthNQuoteAsLanNPlusOne() throws Exception {
        WebView web = activity.findViewById(R.id.webview1);
        PagePlayer.call(web, "seturl", page);
        PagePlayer.call(web, "getrow", "<table><tr><td>LAN1</td><td>1000000</td><td>3000000</td></tr></table>");
        idle();
        Dialog configuration = ShadowDialog.getLatestDialog();
        RecyclerView cells = configuration.findViewById(R.id.recyclerview);
        // The router's page names the port in script ("eth0'"); eth1 is LAN2, another port.
        PagePlayer.Load stats = PagePlayer.awaitLoads().get(0);
        // Deltas against the tapped row's counters: 1500000 minus 1000000 is 500000, shown as "500
        // KB/s"; 3600000 minus 3000000 is 600000, shown as "600 KB/s".
        stats.play(PagePlayer.portsPage(1500000, 3600000));
        assertEquals("500 KB/s", text(cells, 1));
        assertEquals("600 KB/s", text(cells, 2));
    }

    @Test
    public void previewWaitsForAFirstReadingAndAPathlessUrlAddsTheRootPage() throws Exception {
        WebView web = activity.findViewById(R.id.webview1);
        // The URL is given without its trailing slash; the saved host is still "/".
        PagePlayer.call(web, "seturl", page.substring(0, page.length() - 1));
        PagePlayer.call(web, "getrow", "<table><tr><td>LAN1</td><td>1000000</td><td>3000000</td></tr></table>");
        idle();
        Dialog configuration = ShadowDialog.getLatestDialog();
        RecyclerView cells = configuration.findViewById(R.id.recyclerview);
        row(cells, 1).findViewById(R.id.switch1).performClick();
        row(cells, 2).findViewById(R.id.switch2).performClick();
        ((EditText) configuration.findViewById(R.id.routername)).setText("Uplink");
        configuration.findViewById(R.id.preview).performClick();
        idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        List<PagePlayer.Load> ticks = new ArrayList<>();
        while (ticks.size() < 3) {
            for (PagePlayer.Load load : PagePlayer.awaitLoads())
                if (load.by("UpdatePreview"))
                    ticks.add(load);
        }
        // Each tick renders in a new WebView; the one before is let go.
        assertTrue(shadowOf(ticks.get(0).view).wasDestroyCalled());
        // The first page's counters don't parse: nothing to show yet.
        ticks.get(0).play(PagePlayer.portsPage("-", "-"));
        // Usage stays empty until a tick has parsed counters.
        assertEquals("", ((TextView) preview.findViewById(R.id.usage)).getText().toString());
        ticks.get(1).play(PagePlayer.portsPage(1000000, 3000000));
        // Tick 2 sets the baseline and tick 3 gives 500000 down and 600000 up; usage is 1100000,
        // shown as "1.1 MB".
        ticks.get(2).play(PagePlayer.portsPage(1500000, 3600000));
        assertEquals("500 KB/s", ((TextView) preview.findViewById(R.id.downstreamrate)).getText().toString());
        assertEquals("600 KB/s", ((TextView) preview.findViewById(R.id.upstreamrate)).getText().toString());
        assertEquals("1.1 MB", ((TextView) preview.findViewById(R.id.usage)).getText().toString());

        preview.findViewById(R.id.addrouter).performClick();
        assertEquals("[/]", new Database(activity).getrouterhosts().toString());
        assertTrue(activity.isFinishing());
    }

    /**
     * Returns the first tr whose first td reads "lo"; rows without td cells, such as header rows,
     * are skipped.
     */
    static Element loopbackRow(String html) {
        for (Element tr : Jsoup.parse(html).select("tr"))
            if (tr.select("td").size() > 0 && tr.select("td").get(0).text().equals("lo"))
                return tr;
        throw new AssertionError("no lo row in " + html);
    }

    static long counter(Element tr, int column) {
        // Throws NumberFormatException when the cell is not a plain integer.
        return Long.parseLong(tr.select("td").get(column).text());
    }

    /** Bytes as the app shows them: powers of 1000, one decimal for MB and GB under 100. */
    static String size(long bytes) {
        if (bytes >= 1000000000)
            return scaled(bytes / 1000000000f, " GB");
        if (bytes >= 1000000)
            return scaled(bytes / 1000000f, " MB");
        // KB truncates: 1999 bytes gives "1 KB", and anything under 1000 gives "0 KB".
        return (int) (bytes / 1000f) + " KB";
    }

    private static String scaled(float value, String unit) {
        // 1100000 bytes gives "1.1 MB" and 150000000 gives "150 MB"; Locale.US keeps the decimal
        // point a dot.
        return (value < 100 ? String.format(Locale.US, "%.1f", value) : Integer.toString((int) value)) + unit;
    }

    /**
     * Fetches the page with the same credentials, apart from the app, to learn the counters the
     * server is serving.
     */
    private String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("admin:s3cret".getBytes(), Base64.NO_WRAP));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling makes the position bound and idling lets layout run;
        // findViewHolderForAdapterPosition returns null for a row that is not laid out.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, including dialog shows and adapter updates.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
