package com.prinoren.bilal.router;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.jsoup.Jsoup;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Under Robolectric a WebView runs no script. This shadow records the pages the polling tasks load
 * with loadData, and plays their part: what a loaded page's onPageFinished script does, handing
 * its body to the view's "HtmlViewer" interface, and what functions.js does for a tapped row.
 * Use with @Config(shadows = PagePlayer.class).
 */
@Implements(WebView.class)
public class PagePlayer extends ShadowWebView {
    private static final List<Load> loads = new ArrayList<>();
    private static int played;

    @RealObject
    private WebView view;

    @Implementation
    @Override
    protected void loadData(String data, String mimeType, String encoding) {
        super.loadData(data, mimeType, encoding);
        synchronized (loads) {
            loads.add(new Load(view, data));
        }
    }

    static void clear() {
        synchronized (loads) {
            loads.clear();
            played = 0;
        }
    }

    /** A page loaded by one of the app's WebViews. */
    static final class Load {
        final WebView view;
        final String page;

        Load(WebView view, String page) {
            this.view = view;
            this.page = page;
        }

        /** Whether the view's HtmlViewer belongs to the named task or class. */
        boolean by(String owner) {
            Object bridge = ((ShadowWebView) Shadow.extract(view)).getJavascriptInterface("HtmlViewer");
            return bridge.getClass().getName().contains(owner);
        }

        /** The page's script: HtmlViewer.getrow(html). */
        void play(String html) throws Exception {
            call(view, "getrow", html);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (bounded, idling the main looper) for pages loaded since the last call. */
    static List<Load> awaitLoads() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (loads) {
                if (played < loads.size()) {
                    List<Load> pending = new ArrayList<>(loads.subList(played, loads.size()));
                    played = loads.size();
                    return pending;
                }
            }
            if (System.currentTimeMillis() > deadline)
                fail("no page was loaded within 30 s");
            Thread.sleep(20);
        }
    }

    /**
     * Waits for pages loaded since the last call and, for each, does what the polling WebViews'
     * onPageFinished script does: HtmlViewer.getrow('<html>'+body.innerHTML+'</html>').
     */
    static List<Load> playAll() throws Exception {
        List<Load> pending = awaitLoads();
        for (Load load : pending)
            load.play("<html>" + Jsoup.parse(load.page).body().html() + "</html>");
        return pending;
    }

    /**
     * A router page naming its ports in script, as the row finders expect ("ethN'" is LAN(N+1)):
     * a WAN row that only mentions ethernet, eth1 with other counters, then eth0 (LAN1) with the
     * given ones.
     */
    static String portsPage(Object down, Object up) {
        return "<html><table><tr><td>WAN ethernet</td><td>9</td><td>9</td></tr>"
                + "<tr><td><script>port('eth1')</script></td><td>9</td><td>9</td></tr>"
                + "<tr><td><script>port('eth0')</script></td><td>" + down + "</td><td>" + up + "</td></tr></table></html>";
    }

    /** Calls a @JavascriptInterface method of the view's "HtmlViewer", as page script would. */
    static void call(WebView webView, String method, String argument) throws Exception {
        Object bridge = ((ShadowWebView) Shadow.extract(webView)).getJavascriptInterface("HtmlViewer");
        Method m = bridge.getClass().getMethod(method, String.class);
        if (!m.isAnnotationPresent(JavascriptInterface.class))
            fail(method + " is not a @JavascriptInterface");
        m.setAccessible(true);
        m.invoke(bridge, argument);
    }
}
