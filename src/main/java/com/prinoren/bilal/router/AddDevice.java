/*
 * Shows the router's web admin page in a WebView and lets the user pick one table row from it,
 * then watches that row's byte counters so the row can be saved as a device. The stored
 * credentials are sent as HTTP Basic auth, and a script from the assets is injected after each
 * page load. Page script calls back through the "HtmlViewer" bridge: seturl records a router URL,
 * and getrow receives a clicked row. A single-row fragment with numeric cells opens a
 * configuration dialog, where UpdateStats polls the recorded URL once a second, renders each
 * response offscreen and shows per-tick deltas. After a name and columns are chosen, a preview
 * dialog runs UpdatePreview for the chosen columns, and the add button stores the URL's path and
 * the device in the database. The fields url, ip, authStringEnc and destroyed are shared between
 * the UI thread, the bridge and both polling tasks.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AddDevice extends AppCompatActivity
{
    /**
     * Set when the configuration dialog opens; the preview button reads the user's key, download
     * and upload choices from it.
     */
    private RouterDeviceAdapter adapter;
    private WebView webView;
    /**
     * Empty until seturl accepts a router address. Both pollers read it at the start of every
     * tick; while it is empty, new URL throws and that tick is skipped. The add button overwrites
     * it with only the path.
     */
    private String url="";
    /**
     * Router host, taken from the "gateway" preference or the DHCP gateway. It is the page to
     * load, the host that seturl compares against, and the value of the pollers' Referer and Host
     * headers.
     */
    private String ip;
    /**
     * Base64 of "username:password", sent both as a Basic Authorization header and as a cookie of
     * the same value.
     */
    private String authStringEnc;
    /**
     * Set in onDestroy; both polling loops test it before each tick and end once it is true.
     */
    private boolean destroyed=false;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_device);

        // Default preferences hold the gateway, username and pass entries used for every request
        // this screen makes.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Java evaluates the default argument first, so the WifiManager lookup runs even when a
        // stored gateway exists; it only decides the result when the preference is absent.
        ip=preferences.getString("gateway", intToIp(((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo().gateway));
        String username=preferences.getString("username", "admin");
        String password= preferences.getString("pass", "admin");
        String credentials=username+":"+password;
        // NO_WRAP keeps the encoded value on one line so it fits in a header. For example,
        // "admin:admin" becomes "YWRtaW46YWRtaW4=". getBytes uses the platform default charset.
        byte[] authEncBytes = Base64.encode(credentials.getBytes(), Base64.NO_WRAP);
        authStringEnc = new String(authEncBytes);

        getSupportActionBar().setTitle("Add Router Device");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.webview1);
        WebSettings webSettings = webView.getSettings();
        // Needs to be on for the injected script and for the javascript: calls that reach the
        // bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // A WebChromeClient has to be set for the WebView to show JavaScript alert dialogs at all;
        // this one keeps the default alert handling.
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // Page script reaches seturl and getrow through the name "HtmlViewer". Bridge methods run
        // on a WebView background thread, not the UI thread.
        webView.addJavascriptInterface(new MyJavaScriptInterface(), "HtmlViewer");

        webView.setWebViewClient(new WebViewClient() {
            // Answers every HTTP auth challenge the page raises with the stored username and pass,
            // defaulting to "admin" for each, so later navigations do not need the extra headers.
            public void onReceivedHttpAuthRequest(WebView view,
                                                  HttpAuthHandler handler, String host, String realm) {
                handler.proceed(
                        preferences.getString("username", "admin"),
                        preferences.getString("pass", "admin")
                );
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Runs after every finished load, including navigations inside the admin pages, so
                // the script is added again to each new page.
                injectScriptFile(view, "js/functions.js");
            }
            // Loads a script from the assets and appends it to the page's head
            private void injectScriptFile(WebView view, String scriptFile) {
                InputStream input;
                try {
                    input = getAssets().open(scriptFile);
                    // The buffer is sized from available(), and a single read call fills it with
                    // the asset's bytes.
                    byte[] buffer = new byte[input.available()];
                    input.read(buffer);
                    input.close();
                    // The script travels as Base64 and is decoded in the page with atob, so quotes
                    // and line breaks in it cannot end the javascript: string early.
                    String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
                    view.loadUrl("javascript:(function() {" +
                            "var parent = document.getElementsByTagName('head').item(0);" +
                            "var script = document.createElement('script');" +
                            "script.type = 'text/javascript';" +
                            "script.innerHTML = window.atob('" + encoded + "');" +
                            "parent.appendChild(script)" +
                            "})()");

                } catch (IOException e) {
                    // If the asset cannot be read, the page stays as loaded and no script is
                    // added.
                    e.printStackTrace();
                }
            }
        });

        // Only the first load carries these headers. The same Basic value goes out both as
        // Authorization and as a cookie named Authorization.
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("Authorization", "Basic " + authStringEnc);
        extraHeaders.put("Cookie", "Authorization=Basic " + authStringEnc);
        // Opens the router's root page over plain HTTP.
        webView.loadUrl("http://"+ip, extraHeaders);

        MobileAds.initialize(this,"\n" +
                "ca-app-pub-0000000000000000/0000000000");

        // Requests a banner ad for the layout's ad view.
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());

    }

    String intToIp(int i)
    {
        return ( i & 0xFF)+ "." + ((i >> 8) & 0xFF)+ "."+((i >> 16) & 0xFF)+ "." + (i >> 24 & 0xFF)+ "";
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow closes this screen instead of navigating to a parent.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Blanking the page stops the main view's content. The flag then ends each polling loop at
        // its next check, roughly one sleep plus one fetch later.
        webView.loadUrl("about:blank");
        destroyed=true;
    }

    /**
     * Bridge object for the main WebView. Its methods are called from page script on a non-UI
     * thread, which is why getrow moves every UI change onto runOnUiThread.
     */
    class MyJavaScriptInterface
    {

        /**
         * Stores a URL only if it points at the router host. Anything else is ignored, and url
         * keeps its earlier value.
         */
        @JavascriptInterface
        public void seturl(String s) {
            if (isRouterUrl(s))
                url = s;
        }

        // Whether the address points at the router that this screen talks to
        private boolean isRouterUrl(String s) {
            if (s == null)
                return false;
            try {
                URL target = new URL(s);
                URL router = new URL("http://" + ip);
                return target.getHost().equalsIgnoreCase(router.getHost());
            } catch (MalformedURLException e) {
                return false;
            }
        }

        /**
         * Receives the markup of a row picked in the page and, if it holds byte counters, opens
         * the configuration dialog for it.
         */
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @JavascriptInterface
        public void getrow(String content)
        {
            Document doc=Jsoup.parse(content);
            // Content with more than one tr is a whole table rather than one row, and it is
            // ignored.
            if((doc.select("tr")).size()>1)
                return;
            Elements td=doc.select("td");
            ArrayList<RouterDeviceInfo> devicesList=new ArrayList<>();
            ArrayList<String> Stringdevices=new ArrayList<>();
            // Each td's trimmed text becomes one entry in order, so a list position equals a
            // column index. UpdateStats and the download and upload indexes rely on that.
            for(int i=0;i<td.size();i++)
                Stringdevices.add(td.get(i).text().trim());
            boolean key=true;
            boolean numberPresent=false;
            // A cell that parses as a long stays a plain numeric entry. Any other cell is marked
            // as text, and only the first text cell is the key. For cells "LAN1", "Up", "1234",
            // "567": "LAN1" is the key, "Up" is text, and the two numbers are numeric.
            for(int i=0;i<Stringdevices.size();i++)
            {
                RouterDeviceInfo routerDevice=new RouterDeviceInfo(Stringdevices.get(i),false,false,false,false);
                try
                {
                    Long.parseLong(Stringdevices.get(i));
                    numberPresent=true;
                }
                catch (Exception e)
                {
                    routerDevice.setText(true);
                    routerDevice.setKey(key);
                    key=false;
                }
                devicesList.add(routerDevice);
            }
            // A row with no numeric cell has no counters to track, so no dialog opens.
            if(numberPresent)
            {
                // An effectively final reference lets the Runnable capture the list.
                final ArrayList<RouterDeviceInfo> finaldevicesList=devicesList;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        final Dialog dialog1;
                        // AlertDialog.Builder.setView(int) exists from API 21. Older devices use a
                        // plain Dialog with the same layout as its content view.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                            dialog1 = new AlertDialog.Builder(AddDevice.this)
                                    .setTitle("Configuration")
                                    .setView(R.layout.routerdevicelayout)
                                    .create();
                        else
                        {
                            dialog1 = new Dialog(AddDevice.this);
                            dialog1.setTitle("Configuration");
                            dialog1.setContentView(R.layout.routerdevicelayout);
                        }
                        // Shown first because the dialog's views are only inflated on show;
                        // findViewById returns them only after this.
                        dialog1.show();
                        RecyclerView recyclerView=dialog1.findViewById(R.id.recyclerview);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(AddDevice.this,LinearLayoutManager.VERTICAL,false);
                        layoutManager.setSmoothScrollbarEnabled(true);
                        recyclerView.setLayoutManager(layoutManager);
                        adapter=new RouterDeviceAdapter(AddDevice.this,finaldevicesList);
                        recyclerView.setAdapter(adapter);
                        // The task copies the clicked values as its baseline. The thread pool
                        // keeps it from queueing behind other AsyncTasks on the default serial
                        // executor.
                        final UpdateStats updateStats=new UpdateStats(adapter,finaldevicesList);

                        updateStats.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // Dismissing or cancelling the dialog stops the poller. cancel(true)
                        // interrupts the sleep; the loop catches the interruption and then sees
                        // isCancelled.
                        dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                updateStats.cancel(true);
                            }
                        });
                        dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                updateStats.cancel(true);
                            }
                        });
                        Button preview=dialog1.findViewById(R.id.preview);
                        final EditText routername=dialog1.findViewById(R.id.routername);
                        preview.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v)
                            {
                                // The name is checked first, then whether the adapter has one of
                                // each category selected; only then is the preview built.
                                if(routername.getText().length()<=0)
                                {
                                    Toast.makeText(AddDevice.this, "Please Enter Name", Toast.LENGTH_LONG).show();
                                    routername.requestFocus();
                                }
                                else if(!adapter.canpreview())
                                    Toast.makeText(AddDevice.this, "Please Select one of each category to proceed", Toast.LENGTH_LONG).show();
                                else
                                {

                                    final Dialog dialog2;
                                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
                                        dialog2 = new AlertDialog.Builder(AddDevice.this)
                                                .setTitle("Preview")
                                                .setView(R.layout.preview)
                                                .create();
                                    else
                                    {
                                        dialog2 = new Dialog(AddDevice.this);
                                        dialog2.setTitle("Preview");
                                        dialog2.setContentView(R.layout.preview);
                                    }
                                    // As with the first dialog, showing it first is what makes its
                                    // child views findable.
                                    dialog2.show();
                                    TextView devicename = dialog2.findViewById(R.id.devicename);
                                    TextView devicemac = dialog2.findViewById(R.id.devicemac);
                                    final TextView downstream = dialog2.findViewById(R.id.downstreamrate);
                                    final TextView upstream = dialog2.findViewById(R.id.upstreamrate);
                                    final TextView usage = dialog2.findViewById(R.id.usage);
                                    devicename.setText(routername.getText());
                                    // The key text and two column indexes come from the adapter;
                                    // the indexes are positions in the row's td cells.
                                    final String key = adapter.getkey();
                                    devicemac.setText(key);
                                    final int dowindex = adapter.getdownloadindex();
                                    final int upindex = adapter.getuploadindex();
                                    // Polls the same URL as UpdateStats but reads only the chosen
                                    // key row's download and upload columns.
                                    final UpdatePreview updatePreview = new UpdatePreview(key, dowindex, upindex, downstream, upstream, usage);
                                    updatePreview.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            updatePreview.cancel(true);
                                        }
                                    });
                                    dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            updatePreview.cancel(true);
                                        }
                                    });


                                    Button addrouter = dialog2.findViewById(R.id.addrouter);
                                    addrouter.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View v)
                                        {
                                            Database database = new Database(AddDevice.this);
                                            // A url with no path after the host, or none accepted
                                            // at all, means the router's root page.
                                            int path = ordinalIndexOf(url, "/", 3);
                                            url = path < 0 ? "/" : url.substring(path, url.length());
                                            database.insertrouterhost(url);
                                            // The device is saved with its key, entered name and
                                            // column indexes, then the activity closes through
                                            // back navigation.
                                            database.insertrouterdevice(new RouterDevices(key, routername.getText().toString(), dowindex, upindex));
                                            onBackPressed();
                                        }

                                        // Position of the n-th occurrence of substr, or -1
                                        int ordinalIndexOf(String str, String substr, int n)
                                        {
                                            int pos = str.indexOf(substr);
                                            while (--n > 0 && pos != -1)
                                                pos = str.indexOf(substr, pos + 1);
                                            return pos;
                                        }
                                    });
                                }
                            }
                        });
                        }
                });
            }
        }

        /**
         * Polls the recorded URL once a second with the stored credentials, renders each response
         * offscreen, and for a row that contains the key text replaces each numeric entry in list
         * with the change since the previous reading.
         */
        @SuppressLint("StaticFieldLeak")
        private class UpdateStats extends AsyncTask<String,String,String>
        {
            /**
             * Same list the adapter shows; its names are overwritten with per-tick deltas.
             */
            private ArrayList<RouterDeviceInfo> list;
            /**
             * Separate copies holding the last absolute readings. They start as the clicked row's
             * values, so the first delta is measured from the moment of the click.
             */
            private ArrayList<RouterDeviceInfo> prevlist;
            private RouterDeviceAdapter adapter;
            /**
             * Offscreen view for the latest response, created and destroyed only on the UI thread
             * in onProgressUpdate.
             */
            private WebView pageView;

            UpdateStats(RouterDeviceAdapter adapter,ArrayList<RouterDeviceInfo> list)
            {
                this.adapter=adapter;
                this.list=list;
                prevlist=new ArrayList<>();
                for(int i=0;i<list.size();i++)
                {
                    RouterDeviceInfo temp=list.get(i);
                    prevlist.add(new RouterDeviceInfo(temp.getName(),temp.isDownload(),temp.isUpload(),temp.isText(),temp.isKey()));
                }
            }

            @Override
            protected String doInBackground(String... strings)
            {
                // The sleep comes first, so the first fetch happens about one second after the
                // task starts.
                while(!destroyed && !isCancelled())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // The field is read once per tick. Inside the try, the local URL named url
                    // hides the field.
                    String uri = url;
                    try
                    {
                        final String encoded = authStringEnc;
                        URL url = new URL(uri);
                        URLConnection myUrlConnection = url.openConnection();
                        // setRequestProperty replaces a header while addRequestProperty appends
                        // one; the request carries the same Basic value as the main page load.
                        myUrlConnection.setRequestProperty  ("Authorization", "Basic " + encoded);
                        myUrlConnection.addRequestProperty("Referer", "http://"+ip);
                        myUrlConnection.addRequestProperty("Host", ip);
                        myUrlConnection.addRequestProperty("Cookie", "Authorization=Basic " + encoded);
                        myUrlConnection.addRequestProperty("Upgrade-Insecure-Requests", "1");
                        myUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        // Lines are joined with no separator, so the page arrives without line
                        // breaks.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(myUrlConnection.getInputStream()));
                        String data;
                        StringBuilder bd=new StringBuilder();
                        while((data=reader.readLine())!=null) {
                            bd.append(data);
                        }
                        reader.close();
                        // Hands the whole page to onProgressUpdate on the UI thread.
                        publishProgress(bd.toString());
                    }
                    catch (Exception e)
                    {
                        // A failed fetch, including an empty or unaccepted url, is tried again
                        // on the next tick.
                    }
                }
                return "";
            }

            @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
            @Override
            protected void onProgressUpdate(String... values)
            {
                super.onProgressUpdate(values);
                // Removes "<!--", "-->" and every "//" before rendering. For example, "<!-- a -->"
                // becomes " a ".
                String html=values[0].replace("<!--","").replace("//","").replace("-->","");
                // A new WebView renders each fetched page so that its scripts can build the table.
                // The body markup is then handed back to getrow. The previous tick's view is done.
                if (pageView != null)
                    pageView.destroy();
                pageView = new WebView(AddDevice.this);
                pageView.getSettings().setJavaScriptEnabled(true);
                // The offscreen view's bridge is this task's Javascript, so getrow here updates
                // the counters rather than opening a dialog.
                pageView.addJavascriptInterface(new Javascript(), "HtmlViewer");
                pageView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                        return super.onJsAlert(view, url, message, result);
                    }
                });
                pageView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        // When the render finishes, the body markup wrapped in html tags is sent
                        // to this task's getrow.
                        view.loadUrl("javascript:HtmlViewer.getrow('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>');");
                    }
                });
                // Loaded as data with no base URL.
                pageView.loadData(html, "text/html", "UTF-8");
            }

            /**
             * Bridge for the offscreen view: it finds the row holding the key and turns its
             * counters into deltas.
             */
            private class Javascript
            {
                /**
                 * True if any cell's text equals, ignoring case, the name of a key entry in
                 * prevlist. A cell with an "eth" number is renamed first and then compared again.
                 * The renaming only changes the parsed document.
                 */
                private boolean exists(Elements elements)
                {
                    // An empty row never matches.
                    if(elements.size()<=0)
                        return false;
                    for(int i=0; i<elements.size();i++)
                    {
                        Element element=elements.get(i);
                        for(int j=0;j<prevlist.size();j++)
                            if(prevlist.get(j).isKey())
                            {
                                if(element.text().trim().toLowerCase().equals(prevlist.get(j).getName().toLowerCase()))
                                    return true;
                            }
                        // The regex requires digits and then a single quote right after the first
                        // "eth". (?s) lets the dot match across line breaks.
                        if(element.html().contains("eth") && element.html().substring(element.html().indexOf("eth") + 3).matches("(?s)\\d+'.*"))
                        {
                            // A cell whose markup holds "eth" followed by digits and a quote is
                            // renamed to "LAN" plus that number plus one. For example, "eth2'"
                            // becomes "LAN3". Any other cell holding "eth" keeps its text.
                            String found = element.html().substring(element.html().indexOf("eth") + 3);
                            found = found.substring(0, found.indexOf("'"));
                            found = String.valueOf(Integer.parseInt(found) + 1);
                            found = "LAN" + found;
                            element.text(found);
                            for(int j=0;j<prevlist.size();j++)
                                if(prevlist.get(j).isKey())
                                {
                                    if(element.text().trim().toLowerCase().equals(prevlist.get(j).getName().toLowerCase()))
                                        return true;
                                }
                        }
                    }
                    return false;
                }

                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @JavascriptInterface
                public void getrow(String content)
                {
                    // Checks every row of the rendered page; each row that matches updates list
                    // and triggers a refresh.
                    Document doc=Jsoup.parse(content);
                    Elements rows=doc.select("tr");
                    for(int i=0;i<rows.size();i++)
                    {
                        // Jsoup's select includes the element itself, so a count of 1 means the
                        // row has no nested tr. More than one td is also required.
                        if((rows.get(i).select("tr")).size()==1 && (rows.get(i).select("td")).size() > 1)
                        {
                            Elements cells=rows.get(i).select("td");
                            if(exists(cells))
                            {
                                // prevlist positions are used as column indexes into the matching
                                // row.
                                for(int j=0;j<prevlist.size();j++)
                                {
                                    RouterDeviceInfo deviceInfo=prevlist.get(j);
                                    String temprow=cells.get(j).text();
                                    try
                                    {
                                        // Only columns where both the new text and the stored
                                        // value parse as longs are updated; text columns fail and
                                        // stay as they were. With 1000 stored and 1500 read, the
                                        // list shows "500" and 1500 is stored.
                                        Long newstats=Long.parseLong(temprow.trim());
                                        Long previousstats=Long.parseLong(deviceInfo.getName());
                                        list.get(j).setName(String.valueOf(newstats - previousstats));
                                        deviceInfo.setName(String.valueOf(newstats));
                                    }
                                    catch (Exception ignored)
                                    {}
                                }
                                // The bridge runs off the UI thread, so the adapter is refreshed
                                // through runOnUiThread, once for each matching row.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }

        /**
         * Same once-a-second fetch and offscreen render as UpdateStats. For the key's row, it
         * turns the chosen download and upload columns into per-tick rates and a running total
         * shown in the preview.
         */
        @SuppressLint("StaticFieldLeak")
        private class UpdatePreview extends AsyncTask<String,String,String>
        {
            private TextView downstream,upstream,usage;
            private String key;
            private int dowindex,upindex;
            /**
             * downloaded and uploaded hold the latest per-tick deltas, and pdownloaded and
             * puploaded hold the previous absolute readings.
             */
            private Long downloaded,uploaded;
            /**
             * Running total of bytes since the first reading. It stays null until a reading
             * succeeds.
             */
            private Long stats;
            private Long pdownloaded,puploaded;
            private WebView pageView;

            UpdatePreview(String key,int dowindex,int upindex,TextView downstream,TextView upstream,TextView usage)
            {
                this.key=key;
                this.dowindex=dowindex;
                this.upindex=upindex;
                this.downstream=downstream;
                this.upstream=upstream;
                this.usage=usage;
                stats=null;
                pdownloaded=(long)0;
                puploaded=(long)0;
                downloaded=(long)0;
                uploaded=(long)0;
            }


            @Override
            protected String doInBackground(String... strings)
            {
                while(!destroyed && !isCancelled())
                {
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    String uri = url;
                    try
                    {
                        final String encoded = authStringEnc;
                        URL url = new URL(uri);
                        URLConnection myUrlConnection = url.openConnection();
                        myUrlConnection.setRequestProperty  ("Authorization", "Basic " + encoded);
                        myUrlConnection.addRequestProperty("Referer", "http://"+ip);
                        myUrlConnection.addRequestProperty("Host", ip);
                        myUrlConnection.addRequestProperty("Cookie", "Authorization=Basic " + encoded);
                        myUrlConnection.addRequestProperty("Upgrade-Insecure-Requests", "1");
                        myUrlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(myUrlConnection.getInputStream()));
                        String data;
                        StringBuilder bd=new StringBuilder();
                        while((data=reader.readLine())!=null) {
                            bd.append(data);
                        }
                        reader.close();
                        publishProgress(bd.toString());
                    }
                    catch (Exception e) {}
                }
                return "";
            }

            @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // Same marker and "//" removal as in UpdateStats before rendering.
                String html=values[0].replace("<!--","").replace("//","").replace("-->","");
                if (pageView != null)
                    pageView.destroy();
                pageView = new WebView(AddDevice.this);
                pageView.getSettings().setJavaScriptEnabled(true);
                pageView.addJavascriptInterface(new Javascript(), "HtmlViewer");
                pageView.setWebChromeClient(new WebChromeClient() {

                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                        return super.onJsAlert(view, url, message, result);
                    }
                });
                pageView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        view.loadUrl("javascript:HtmlViewer.getrow('<html>'+document.getElementsByTagName('body')[0].innerHTML+'</html>');");
                    }
                });
                pageView.loadData(html, "text/html", "UTF-8");
            }

            private class Javascript
            {
                /**
                 * Same match as in UpdateStats, but only against the single chosen key, including
                 * the "eth" to "LAN" renaming.
                 */
                private boolean exists(Elements elements)
                {
                    if(elements.size()<=0)
                        return false;
                    for(int i=0; i<elements.size();i++)
                    {
                        Element element=elements.get(i);
                        if(element.text().trim().toLowerCase().equals(key.toLowerCase()))
                        {
                            return true;
                        }
                        if(element.html().contains("eth") && element.html().substring(element.html().indexOf("eth") + 3).matches("(?s)\\d+'.*"))
                        {
                            String found = element.html().substring(element.html().indexOf("eth") + 3);
                            found = found.substring(0, found.indexOf("'"));
                            found = String.valueOf(Integer.parseInt(found) + 1);
                            found = "LAN" + found;
                            element.text(found);
                            if(element.text().trim().toLowerCase().equals(key.toLowerCase()))
                                return true;
                        }
                    }
                    return false;
                }

                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @JavascriptInterface
                public void getrow(String content)
                {
                    Document doc=Jsoup.parse(content);
                    Elements rows=doc.select("tr");
                    for(int i=0;i<rows.size();i++)
                    {
                        if((rows.get(i).select("tr")).size()==1 && (rows.get(i).select("td")).size() > 1)
                        {
                            Elements cells=rows.get(i).select("td");
                            if(exists(cells))
                            {
                                // dowindex and upindex are column positions counted from the first
                                // td of the row.
                                final String downloadTotal=cells.get(dowindex).text();
                                final String uploadTotal=cells.get(upindex).text();
                                try
                                {
                                    Long newdownloaded = Long.parseLong(downloadTotal.trim());
                                    Long newuploaded = Long.parseLong(uploadTotal.trim());
                                    downloaded = newdownloaded - pdownloaded;
                                    // A negative delta is clamped to 0. For example, a counter
                                    // dropping from 5000 to 100 shows 0 rather than -4900.
                                    if (downloaded < 0) downloaded = (long) 0;
                                    uploaded = newuploaded - puploaded;
                                    if (uploaded < 0) uploaded = (long) 0;
                                    // On the first successful tick, usage and the rates start at
                                    // 0, since there is no earlier reading to take deltas from.
                                    if (stats == null)
                                    {
                                        stats = (long) 0;
                                        downloaded = (long) 0;
                                        uploaded = (long) 0;
                                    }
                                    else
                                        stats = stats + (downloaded + uploaded);
                                    // Stored for the next tick's deltas. If either column fails to
                                    // parse, the earlier values stay.
                                    pdownloaded = newdownloaded;
                                    puploaded = newuploaded;
                                }
                                catch (Exception ignored)
                                {}
                                // Until a first reading has been taken there is nothing to show.
                                if (stats == null)
                                    continue;
                                // The text views belong to the UI thread, so the update is posted
                                // there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        downstream.setText(statsToString(downloaded, "/s"));
                                        upstream.setText(statsToString(uploaded, "/s"));
                                        usage.setText(statsToString(stats, ""));
                                    }
                                });
                            }
                        }
                    }
                }

                /**
                 * Uses decimal units, dividing by 1000. For example, 1,500,000 gives "1.5 MB",
                 * 250,000,000 gives "250 MB", and 999 gives "0 KB". suffix adds "/s" for the
                 * rates.
                 */
                private String statsToString(Long bytes,String suffix)
                {
                    long statsvalue=bytes;
                    float value;
                    String tag;
                    if(statsvalue>=1000000000)
                    {
                        value=statsvalue/1000000000f;
                        tag=" GB"+suffix;
                    }
                    else if(statsvalue>=1000000)
                    {
                        value= statsvalue/1000000f;
                        tag=" MB"+suffix;
                    }
                    else
                    {
                        value= statsvalue/1000f;
                        tag=" KB"+suffix;
                    }
                    // KB values are always whole numbers. GB and MB values under 100 get one
                    // decimal, and Locale.US makes the separator a dot.
                    if(!tag.equals(" KB"+suffix)&&value<100)
                        return String.format(Locale.US, "%.1f", value)+tag;
                    return (Integer.toString((int)value)+tag);
                }
            }
        }


    }
}
