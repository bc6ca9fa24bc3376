/*
 * Shows per-device network throughput and daily usage in a refreshable list plus a rolling speed
 * chart, fed by three background loops that share one fair semaphore guarding the device lists. A
 * UDP listener task receives "|Seperator|"-delimited counter reports on port 8046. It turns their
 * cumulative byte counts into per-second rates and daily totals, keeping list (the rows the
 * adapter shows, headers included) and prevlist (the last raw counters per MAC) in step. When the
 * Notification preference is off, a companion task broadcasts this device's own counters on ports
 * 8045 and 8046. On Wi-Fi, a router task polls the gateway's pages with Basic authentication and
 * loads each into an off-screen WebView, whose JavaScript bridge scrapes table rows into the same
 * lists. A main-thread Handler ticks every second to age entries, zero stale speeds, format the
 * summed totals and extend the chart, and a connectivity receiver clears the lists and restarts
 * the tasks whenever the network changes.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import org.joda.time.DateTimeComparator;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Connected devices fragment that houses recyclerview, gets and updates
 * resources and the speedmeter
 */
public class ConnectedDevices extends Fragment implements Serializable,SwipeRefreshLayout.OnRefreshListener {

    /**
     * One permit, fair, so threads waiting on it are served in arrival order; the UDP task, the
     * router bridge, resetspeed, deleteitem, onRefresh and the connectivity receiver all take it
     * before changing list or prevlist, so it must exist before onCreateView starts any of them.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        semaphore = new Semaphore(1,true);
    }

    /**
     * Builds the view and starts the background work. Order matters here: the chart is configured
     * before its first addData, and list is restored or created before the adapter is built,
     * because the adapter is handed that exact ArrayList and later in-place changes reach the
     * screen only through it.
     */
    @SuppressLint({"ClickableViewAccessibility", "SetJavaScriptEnabled", "RestrictedApi"})
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Register for network change broadcasts
        if (!registered) {
            // The registered flag keeps a recreated view from registering the same receiver twice;
            // onDestroy unregisters only when the flag is set.
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            getActivity().registerReceiver(receiver, filter);
            registered = true;
        }

        // Holds the ainterval, sortby, Notification, graph, gateway, username and pass keys read
        // throughout the fragment and its tasks.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Inflate layout
        View v = inflater.inflate(R.layout.connecteddevices, container, false);

        // Set each item of this fragment to their corresponding item
        // In the view
        chart = v.findViewById(R.id.chart1);
        swipeRefreshLayout = v.findViewById(R.id.swiperefresh);

        // Initiate chart elements
        initchart();

        // Check for backups and restore them if they are not equal to null
        if (savedInstanceState != null) {
            // Both device lists and the chart points come back from onSaveInstanceState under the
            // same keys, so the graph resumes with its previous points instead of starting empty.
            list = savedInstanceState.getParcelableArrayList("list");
            prevlist = savedInstanceState.getParcelableArrayList("prevlist");
            yVals = savedInstanceState.getParcelableArrayList("yvals");
            opened = savedInstanceState.getBoolean("opened");
        }
        // Else create array for list and load swipe list existance
        else {
            // Fresh state: empty lists and a closed chart panel; the first addData below then
            // creates an empty dataset, since it is called with addtodata false.
            list = new ArrayList<>();
            prevlist = new ArrayList<>();
            yVals = new ArrayList<>();
            opened = false;
        }

        // Add initial empty data value to the chart
        addData(chart, 0F,false);

        // Load the database and create recycler adapter
        database = new Database(getActivity());
        // The adapter shares this list object, the semaphore and the fragment; networktype is only
        // its starting value, and the connectivity receiver later pushes changes through
        // setNetworktype.
        recycleradapter = new ConnectedDevicesRecycler(list, getActivity(), networktype, semaphore, this);

        // Update needed views
        RecyclerView rv = v.findViewById(R.id.recyclerview);
        tdown = v.findViewById(R.id.downstreamrate);
        tup = v.findViewById(R.id.upstreamrate);
        tusage = v.findViewById(R.id.usage);
        swipeLayout = v.findViewById(R.id.swipe);
        // Pull-to-refresh calls onRefresh, which empties both lists so every device is rebuilt
        // from the next reports.
        swipeRefreshLayout.setOnRefreshListener(this);

        // Create swipe listener for the graph layout
        // This hides chart and shows the networks resources
        swipeLayout.addSwipeListener(new SimpleSwipeListener() {

            // When swiped to open
            @Override
            public void onOpen(SwipeLayout layout) {

                // Enable animation
                if (!opened) {
                    // opened mirrors the swipe state and is saved with the instance; the animation
                    // runs only on a closed-to-open transition, so repeated onOpen callbacks do
                    // not restart it.
                    opened = true;
                    chart.animateXY(1500, 1500);
                }
            }

            // When closing, disable graph updating
            @Override
            public void onStartClose(SwipeLayout layout) {
                // While shouldupdate is false, the one-second tick still counts and ages entries
                // but skips the recycler refresh, the text update and the chart point.
                shouldupdate = false;
                opened = false;
            }

            // When released, enable graph updating again
            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                // Releasing the drag turns the tick's display work back on.
                shouldupdate = true;
            }
        });

        // Create a gesture detector
        final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {

            // Returning false here makes the touch listener report ACTION_DOWN as unhandled, so
            // the SwipeLayout still gets the gesture and can be swiped.
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }

            // When swiped up or down, cancel the graph update
            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                // Scrolling pauses the display update; the touch listener turns it back on at
                // ACTION_UP or ACTION_CANCEL.
                shouldupdate = false;
                return false;
            }

            // When long typed start up pin this to statusbar dialog
            @Override
            public void onLongPress(MotionEvent motionEvent) {
                // Pinning the aggregate entry is offered only when networktype is not 2; on mobile
                // data a long press does nothing.
                if (networktype == 2) {
                    return;
                }
                Dialog settings;
                // AlertDialog.Builder.setView(int) needs API 21, so older versions build a plain
                // Dialog with the same layout as its content.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    settings = new AlertDialog.Builder(getContext()).setTitle("Settings").setView(R.layout.notificationsettings).create();
                } else {
                    settings = new Dialog(getContext());
                    settings.setTitle("Settings");
                    settings.setContentView(R.layout.notificationsettings);
                }
                // The dialog is shown before any findViewById, because an AlertDialog installs its
                // content view only when it is first shown; looking up pinit earlier would return
                // null.
                settings.show();
                settings.findViewById(R.id.rename).setVisibility(View.GONE);
                // When pin is touched
                TextView pinit = settings.findViewById(R.id.pinit);
                pinit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts the Service with type 1, "Total" for both Mac and Ssid, and
                        // showtext taken from the graph preference (default true); onBackPressed
                        // then dismisses the dialog.
                        Intent i = new Intent(getContext(), Service.class);
                        Bundle b = new Bundle();
                        b.putInt("type", 1);
                        b.putString("Mac", "Total");
                        b.putString("Ssid", "Total");
                        b.putBoolean("showtext", PreferenceManager.getDefaultSharedPreferences(getContext())
                                .getBoolean("graph", true));
                        i.putExtras(b);
                        getActivity().startService(i);
                        settings.onBackPressed();
                    }
                });
            }

            // When swiped, cancel update
            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                // A fling pauses the display update just like a scroll does.
                shouldupdate = false;
                return false;
            }
        });

        // Add a touch listener to the swipelayout to be able to get touch from the recycler
        // top item
        swipeLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Every event goes through the detector, but its result is returned unchanged, so
                // unhandled events still reach the SwipeLayout's own touch handling.
                boolean handled = detector.onTouchEvent(motionEvent);
                // When the gesture ends, a scroll or fling no longer holds back the graph update
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP || motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    shouldupdate = true;
                }
                return handled;
            }
        });

        // On first screen load, set the position of the swipe layout to
        // open or close based on boolean
        swipeLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // This runs on every layout pass, not only the first. Since the swipe
                        // callbacks keep opened in step, re-applying it without animation (false)
                        // keeps the panel where it already is.
                        if (opened) {
                            swipeLayout.open(false);
                        } else {
                            swipeLayout.close(false);
                        }
                    }
                });

        // Create linear layout manager and recycler listener
        // for when recycler is made
        LinearLayoutManager l = new LinearLayoutManager(getActivity()) {
            // Predictive item animations combine with the stable IDs set below so rows can animate
            // when the list is re-sorted.
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return true;
            }
        };
        l.setSmoothScrollbarEnabled(true);
        l.setOrientation(LinearLayoutManager.VERTICAL);
        rv.setLayoutManager(l);

        // Set recycler adapter adapter and set to have stableid for animation
        // to work
        recycleradapter.setHasStableIds(true);
        // setHasStableIds must come before this call, because RecyclerView rejects a change to
        // stable IDs once the adapter has registered observers.
        rv.setAdapter(recycleradapter);

        // task lives in a fragment field, so a recreated view does not start a second listener.
        // The thread pool is used because these tasks loop until cancelled, and on AsyncTask's
        // default serial executor the first one would block all the others.
        if (task == null) {
            task = new asynctask1();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

        // Create a webview to actually get the devices and usage
        // From the routers web interface
        webView = new WebView(getContext());
        // JavaScript is required for the javascript: URL in onPageFinished that hands the page
        // body to the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        // Alerts from scraped router pages get the default WebChromeClient handling.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });

        // The WebView is never attached to the layout; it only renders router pages so their
        // script-built tables exist before scraping.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // After each page loads, the body's innerHTML is wrapped in html tags and passed
                // to HtmlViewer.getrow, the bridge registered by the RouterManager constructor;
                // without that registration the call has no target.
                super.onPageFinished(view, url);

                // Pass the page body to the javascript interface
                view.loadUrl("javascript:HtmlViewer.getrow('<html>'+" +
                        "document.getElementsByTagName('body')[0].innerHTML+'</html>');");
            }
        });

        // Start router manager thread
        if (routerManager == null && networktype == 1) {
            // Router polling is started only on Wi-Fi (networktype 1, its initial value); the
            // connectivity receiver cancels it and creates a new one on each Wi-Fi change.
            routerManager = new RouterManager(getActivity());
            routerManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Get the edittext in the bottom of the screen
        // That is responsible for defining the recycler update interval
        // And adds listener to it
        EditText interval = v.findViewById(R.id.seconds);
        // The stored interval string is shown in the box and parsed into the interval field, which
        // counts one-second ticks between periodic re-sorts of the list.
        interval.setText(preferences.getString("ainterval", "1"));
        this.interval = Integer.parseInt(preferences.getString("ainterval", "1"));
        // Sort codes: 1 download rate, 2 upload rate, 3 today's usage, 4 download plus upload
        // rate; every comparator below falls through to code 4 for any other value.
        sortbyint = Integer.parseInt(preferences.getString("sortby", "1"));
        interval.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {


            }

            // Save the new interval to preferences
            @Override
            public void afterTextChanged(Editable editable) {
                // Clearing the box leaves the previous interval in force. A value of 0 turns off
                // periodic re-sorting, because updateresources tests interval != 0, and counter is
                // reset so the next sort waits out the full new interval.
                String s = interval.getText().toString();
                if (s.isEmpty()) {
                    return;
                }
                ConnectedDevices.this.interval = Integer.parseInt(s);
                SharedPreferences.Editor e = preferences.edit();
                e.putString("ainterval", s);
                counter = 0;
                e.apply();
            }
        });

        // Create sort by function dialog which lets the user choose
        // Sort by type
        TextView sort = v.findViewById(R.id.sort);
        sort.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {
                // Same API-level split as the pin dialog, and show() again comes before the radio
                // buttons are looked up.
                Dialog settings;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    settings = new AlertDialog.Builder(getContext()).setTitle("Settings").setView(R.layout.sortbylayout).create();
                } else {
                    settings = new Dialog(getContext());
                    settings.setTitle("Settings");
                    settings.setContentView(R.layout.sortbylayout);
                }
                settings.show();
                // The stored code pre-checks its radio button before the change listener is
                // attached, so this pre-selection is not saved back; an unknown code leaves none
                // checked.
                String s = preferences.getString("sortby", "1");
                switch (s) {
                    case "1":
                        ((RadioButton) settings.findViewById(R.id.downstream)).setChecked(true);
                        break;
                    case "2":
                        ((RadioButton) settings.findViewById(R.id.upstream)).setChecked(true);
                        break;
                    case "3":
                        ((RadioButton) settings.findViewById(R.id.usage)).setChecked(true);
                        break;
                    case "4":
                        ((RadioButton) settings.findViewById(R.id.total)).setChecked(true);
                        break;
                }

                RadioGroup rg = settings.findViewById(R.id.radiogroup);
                rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup radioGroup, int i) {
                        // Maps the checked button back to its code; the written value is read back
                        // at once into sortbyint for the comparators.
                        int id = radioGroup.getCheckedRadioButtonId();
                        SharedPreferences.Editor editor = preferences.edit();
                        switch (id) {
                            case R.id.downstream:
                                editor.putString("sortby", "1");
                                break;
                            case R.id.upstream:
                                editor.putString("sortby", "2");
                                break;
                            case R.id.usage:
                                editor.putString("sortby", "3");
                                break;
                            case R.id.total:
                                editor.putString("sortby", "4");
                                break;
                        }
                        editor.apply();
                        // Setting counter past interval and raising sortrequested makes the next
                        // report processed by the UDP task re-sort the list, since that condition
                        // accepts either flag.
                        sortbyint = Integer.parseInt(preferences.getString("sortby", "1"));
                        counter = ConnectedDevices.this.interval + 1;
                        sortrequested = true;
                    }
                });

            }
        });


        // Make a delayed runnable class to executer every second
        // For updating resource use
        h = new Handler();

        // With notifications off, this device broadcasts its own counters: service type 1 on
        // Wi-Fi, 5 otherwise, with the model name and the wlan0 MAC.
        if (!preferences.getBoolean("Notification", true)) {
            offlineServiceHandler = new OfflineServiceHandler(networktype == 1 ? 1 : 5, Build.MODEL, getMACAddress());
            offlineServiceHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // The tick runs on the main thread, because the Handler was created there, and posts
        // itself again at the end of each run, so one cycle continues until onDestroyView removes
        // it.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {


                    // The broadcaster returns once the Notification preference turns on; if it is
                    // turned off again, its FINISHED status lets this tick start a new one.
                    if (!preferences.getBoolean("Notification", true)) {
                        if (offlineServiceHandler == null) {
                            offlineServiceHandler = new OfflineServiceHandler(networktype == 1 ? 1 : 5, Build.MODEL, getMACAddress());
                            offlineServiceHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                        else if (offlineServiceHandler.getStatus() == AsyncTask.Status.FINISHED) {
                            offlineServiceHandler = new OfflineServiceHandler(networktype == 1 ? 1 : 5, Build.MODEL, getMACAddress());
                            offlineServiceHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }

                    }

                // Increase seconds
                seconds++;

                // Increase seconds all items in the drawable
                task.updateseconds();


                // If seconds exceeds 5 then reset todown values to 0
                if (seconds >= 5) {
                    // Every fifth tick resetspeed zeroes the rates of entries that have received
                    // no report for at least five ticks.
                    seconds = 0;
                    task.resetspeed();
                }


                // Either if user swiped to open and the
                // Recycler view should update at the time being
                if (recycleradapter.isShouldnotify() && shouldupdate) {

                    // Notify recycler view of any design and data changes
                    recycleradapter.notifyDataSetChanged();
                    // Totals are scaled by powers of 1000. For example, 2,345,678 B/s is 2.345678
                    // MB/s and shows as "2.3 MB/s", while 150,000,000 B/s becomes "150 MB/s", with
                    // no decimal once the value reaches 100.
                    String downunit;
                    float dfi;

                    // Get a number for downloads speed
                    if (totaldown >= 1000000000) {
                        dfi = (float) totaldown / 1000000000;
                        downunit = " GB/s";
                    } else if (totaldown >= 1000000) {
                        dfi = (float) totaldown / 1000000;
                        downunit = " MB/s";
                    } else {
                        dfi = (float) totaldown / 1000;
                        downunit = " KB/s";
                    }
                    String downspeednum;
                    // Only MB and GB values below 100 get one decimal; KB values are always
                    // truncated to an integer, so 999,999 B/s shows as "999 KB/s".
                    if (!downunit.equals(" KB/s") && dfi < 100) {
                        downspeednum = String.format(Locale.US,"%.1f",dfi);
                    } else {
                        downspeednum = Integer.toString((int) dfi);
                    }
                    String upunit;
                    float ufi;

                    // Get a number for upload speed
                    if (totalup >= 1000000000) {
                        // Upload uses the same scale and rounding rules as download.
                        ufi = (float) totalup / 1000000000;
                        upunit = " GB/s";
                    } else if (totalup >= 1000000) {
                        ufi = (float) totalup / 1000000;
                        upunit = " MB/s";
                    } else {
                        ufi = (float) totalup / 1000;
                        upunit = " KB/s";
                    }
                    String upspeednum;
                    if (!upunit.equals(" KB/s") && ufi < 100) {
                        upspeednum = String.format(Locale.US,"%.1f",ufi);
                    } else {
                        upspeednum = Integer.toString((int) ufi);
                    }
                    float fi;
                    String usageunit;

                    // Get usage speed
                    if (totalusage >= 1000000000) {
                        // Usage is today's byte total, not a rate, so its units carry no "/s".
                        fi = (float) totalusage / 1000000000;
                        usageunit = " GB";
                    } else if (totalusage >= 1000000) {
                        fi = (float) totalusage / 1000000;
                        usageunit = " MB";
                    } else {
                        fi = (float) totalusage / 1000;
                        usageunit = " KB";
                    }
                    String finalnum;
                    if (!usageunit.equals(" KB") && fi < 100) {
                        finalnum = String.format(Locale.US,"%.1f",fi);
                    } else {
                        finalnum = Integer.toString((int) fi);
                    }

                    // Set all of the above into chained textviews
                    tdown.setText(String.valueOf(downspeednum + downunit));
                    tup.setText(String.valueOf(upspeednum + upunit));
                    tusage.setText(String.valueOf(finalnum + usageunit));

                    // Re add this to the chart with the new data
                    addData(chart, (float) (totaldown + totalup),true);
                    // The tick already runs on the main thread. The null check skips the redraw
                    // once the fragment is detached, when getActivity returns null.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                chart.invalidate();
                            }
                        });
                    }
                }
                // counter counts ticks since the last sort; the UDP task compares it with interval
                // and resets it.
                counter++;

                // Re run runnable in 1 second
                h.postDelayed(this, 1000);
            }
        }, 1000);

        // Adding devices applies to router polling, so the button is hidden on mobile data; the
        // receiver repeats this check on each network change.
        button = v.findViewById(R.id.adddevice);
        if (networktype == 2) {
            button.setVisibility(View.GONE);
        } else {
            button.setVisibility(View.VISIBLE);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The activity starts the screen with request code 10. The result therefore lands
                // in this fragment's onActivityResult only if the activity passes it on.
                Intent i = new Intent(getContext(), AddDevice.class);
                getActivity().startActivityForResult(i,10);


            }
        });
        return v;
    }

    // Removes the router devices header when no router device is left
    // and reloads the router sources
    public void deleteitem() {
        // Called after a device is removed. If no entry of type 5 is left, the "Router Devices"
        // header is dropped, and the router sources are then reloaded.
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        boolean hasrouterdevices = false;
        for (int x = 0; x < list.size() && !hasrouterdevices; x++) {
            if (list.get(x).getType() == 5) {
                hasrouterdevices = true;
            }
        }
        // The lookup uses a Headers built with 1 while the header was added with 6, so it finds
        // the row only if Headers equality ignores that second argument.
        int index = list.indexOf(new Headers("Router Devices",1));
        if (!hasrouterdevices && index >= 0) {
            list.remove(index);
        }
        semaphore.release();
        // updatesources takes the semaphore itself. The permit is released first, because the
        // semaphore is not reentrant and holding it here would block this thread on its own
        // permit.
        routerManager.updatesources();
    }

    // When the user returns from adding a device, reload the router sources
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data) {
        // Request code 10 is the one the add-device button uses.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10){
            routerManager.updatesources();
        }
    }

    // This sends a broadcast to the local network using a datagram packet
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void sendBroadcast(String message) throws IOException {
        // The same bytes go to the subnet broadcast address on port 8045 and then on port 8046,
        // where recieveBroadCast listens, so this device also receives its own report.
        DatagramSocket socket = new DatagramSocket();
        socket.setBroadcast(true);

        // Encoded with the platform default charset, matching the new String(byte[]) decoding on
        // the receiving side.
        byte[] buffer = message.getBytes();

        try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length, getBroadcastAddress(), 8045);
            socket.send(packet);
            packet.setPort(8046);
            socket.send(packet);
        } finally {
            socket.close();
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    InetAddress getBroadcastAddress() throws IOException {
        // Derives the subnet broadcast address from the current Wi-Fi DHCP lease.
        WifiManager wifi = (WifiManager) getActivity().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++){
            // DhcpInfo stores the first octet in the lowest byte, so k = 0 extracts the first
            // octet and the array comes out in normal dotted order.
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }


    // Define chart look
    private void initchart() {
        // Zero offsets let the line fill the whole chart area; the Y labels are then drawn inside
        // it.
        chart.setViewPortOffsets(0,0, 0, 0);
        chart.setBackgroundColor(getResources().getColor(R.color.colorPrimary));

        // disable description text
        chart.getDescription().setEnabled(false);


        // disable touch gestures
        chart.setTouchEnabled(false);

        // disable scaling and dragging
        chart.setDragEnabled(false);
        chart.setScaleEnabled(false);
        // if disabled, scaling can be done on x- and y-axis separately
        chart.setPinchZoom(false);

        // disable the grid background
        chart.setDrawGridBackground(false);
        chart.setMaxHighlightDistance(300);


        chart.getXAxis().setEnabled(false);
        YAxis y = chart.getAxisLeft();
        y.setTextColor(getResources().getColor(R.color.white));
        y.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        y.setDrawGridLines(false);
        y.setLabelCount(4,false);
        y.setAxisLineColor(getResources().getColor(R.color.white));
        y.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float v, AxisBase axisBase) {
                String num;
                String speed;
                // Uses the same 1000-based scale as the speed text: 1,500 becomes "1 KB/s" and
                // 12,500,000 becomes "12.5 MB/s", with the float truncated to a whole number of
                // bytes first.
                long value = (long) v;
                if (value >= 1000000000) {
                    v = (float) value / 1000000000;
                    speed = " GB/s";
                } else if (value >= 1000000) {
                    v = (float) value / 1000000;
                    speed = " MB/s";
                } else {
                    v = (float) value / 1000;
                    speed = " KB/s";
                }
                if (!speed.equals(" KB/s") && v < 100) {
                    num = String.format(Locale.US,"%.1f",v);
                } else {
                    num = Integer.toString((int) v);
                }
                return num + speed;
            }
        });

        chart.getAxisRight().setEnabled(false);
        // hide the legend
        chart.getLegend().setEnabled(false);
        chart.setTag(true);
    }

    // Add data to the chart and it's array, knowing that they will only show 25 values in it
    // Unless the array expands and the addtodata is true
    private void addData(LineChart chartin, Float value, boolean addtodata) {
        // Keeps a rolling window of points. While the list holds 25 or fewer points, new ones get
        // x equal to the size (0, 1, …, 25). From then on, each call drops the oldest and appends
        // at the last x plus one, so the chart holds 26 points while x keeps growing.
        if (addtodata) {
            if (yVals.size() > 25) {
                yVals.remove(0);
                yVals.add(new Entry(yVals.get(yVals.size() - 1).getX() + 1, value));
            } else {

                yVals.add(new Entry(yVals.size(), value));
            }
        }

        // Either update an existing dataset or create a new one if none exists
        if (chartin.getData() != null &&
                chartin.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) chartin.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            chartin.getData().notifyDataChanged();
            chartin.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet set1 = new LineDataSet(yVals, "DataSet 1");
            set1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            set1.setCubicIntensity(0.2f);
            set1.setDrawCircles(false);
            set1.setLineWidth(1.8f);
            set1.setCircleRadius(4f);
            set1.setCircleColor(Color.WHITE);
            set1.setHighLightColor(Color.rgb(244, 117, 117));
            set1.setColor(Color.WHITE);
            set1.setFillColor(Color.WHITE);
            set1.setFillAlpha(100);
            set1.setDrawHorizontalHighlightIndicator(false);
            set1.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    // A fill line at -10 sits below the zero baseline, so the shaded area runs
                    // down to the chart's bottom edge.
                    return -10f;
                }
            });

            // create a data object with the datasets
            LineData data = new LineData(set1);
            data.setValueTextSize(9f);
            data.setDrawValues(false);

            // set data
            chartin.setData(data);
        }
    }

    // For memory saving purposes, save important items and functions
    // For later retrieving
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState){
        // Saves both device lists, header rows included, along with the chart points and panel
        // state under the keys onCreateView restores; the background tasks themselves are not
        // saved.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelableArrayList("list", list);
        savedInstanceState.putParcelableArrayList("prevlist",prevlist);
        savedInstanceState.putParcelableArrayList("yvals",yVals);
        savedInstanceState.putBoolean("opened",opened);
    }

    // Serializable async task that gets the broadcast from the local network
    // And updates the arrays accordingly
    @SuppressLint("StaticFieldLeak")
    private class asynctask1 extends AsyncTask<String, String, String> implements Serializable {

        /**
         * Each receive waits at most one second, so cancellation and the destroyed flag are
         * checked at least once per second. Timeouts, malformed reports and interruptions all land
         * in the catch and the loop continues, and the finally block returns the permit even when
         * parsing fails.
         */
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        protected String doInBackground(String... params) {
            String received;
            // Constantly execute recieve broadcast function and
            // update resources when it's done
            while (!destroyed && !isCancelled()) {
                try {
                    received = recieveBroadCast();
                    semaphore.acquire();
                    try {
                        updateresources(received);
                    } finally {
                        semaphore.release();
                    }
                } catch (Exception ignored) {
                }
            }
            return "";
        }


        // update item times to update onscreen items
        void updateseconds() {
            // Runs on the main thread without the semaphore; any exception while iterating just
            // ends this tick's aging early.
            try {
                for (RouterInfo x : list) {
                    x.addSeconds();
                }
            }catch (Exception ignored){}
        }

        // Set values to 0 if the item in the recycler view has seconds
        // That is not changing on screen
        void resetspeed() {
            // Each report sets an entry's seconds to 0 and the tick adds one per second, so only
            // entries silent for five ticks reach this branch. They lose their displayed rates and
            // status, and their counter restarts.
            try {
                semaphore.acquire();
                for (RouterInfo x : list) {
                    if (x.getSeconds() >= 5) {
                        x.setDownloaded(0L);
                        x.setUploaded(0L);
                        x.setSeconds(0);
                        x.setStatus(false);
                    }
                }
            }catch (Exception ignored){}
            semaphore.release();
        }

        // If the recievebroadcast match the right format then proceed
        private void updateresources(String received) throws Exception {
            // Expected fields: name, MAC, cumulative received bytes, cumulative sent bytes, type.
            // The MAC's colons become dashes to match database keys, and a report with too few
            // fields throws, which the caller ignores.
            String[] text = received.split("\\|Seperator\\|");
            text[1] = text[1].replace(":","-");

            // On Wi-Fi, mobile-data reports from the companion broadcaster are ignored.
            if (networktype == 1 && text[1].equals("Mobile_Data")) {
                return;
            }
            // A report with a zero in either counter is dropped entirely, and the totals are not
            // recomputed for it.
            if ( Long.parseLong(text[2]) == 0 || Long.parseLong(text[3]) == 0) {
            } else {

                // Check if the received item is equal to an item in the previous list, and if so
                // Then update the new list sources
                boolean added = false;
                // For a known MAC, the list row is a separate object from the prevlist entry, so
                // indexOf finds it only through RouterInfo.equals.
                for (int x = 0; x < prevlist.size() && !added; x++) {
                    if (prevlist.get(x).getMAC().equals(text[1])) {
                        int loc = list.indexOf(prevlist.get(x));
                        DailyStats stats = list.get(loc).getStats();

                        // Deltas come from the previous raw counters; for example, 10,000,000 then
                        // 10,600,000 received gives 600,000. A negative delta means the sender's
                        // counters went down, so the thread sleeps three seconds, counts nothing,
                        // and adopts the lower values as the new baseline.
                        Long statsdown = Long.parseLong(text[2]) - prevlist.get(x).getDownloaded();
                        Long statsup = Long.parseLong(text[3]) - prevlist.get(x).getUploaded();

                        if (statsdown < 0 || statsup < 0) {
                            Thread.sleep(3000);
                            statsdown = 0L;
                            statsup = 0L;
                        }
                        prevlist.get(x).setDownloaded(Long.parseLong(text[2]));
                        prevlist.get(x).setUploaded(Long.parseLong(text[3]));


                        // If the item date is less than the current date, update the object
                        // With the new date
                        if (DateTimeComparator.getDateOnlyInstance().compare(stats.getDate(),new Date()) < 0) {

                            stats.setDate(new Date());
                            stats.setStatsDown(0L);
                            stats.setStatsUp(0L);
                        } else {
                            stats.setStatsDown(stats.getStatsDown() + statsdown);
                            stats.setStatsUp(stats.getStatsUp() + statsup);
                        }

                        // Stops before any database write once the fragment is destroyed or the
                        // task is cancelled.
                        if (destroyed || isCancelled()) {
                            return;
                        }
                        // Stats and counters are persisted only while the Notification preference
                        // is off.
                        if (!preferences.getBoolean("Notification",true)){
                            database.insertStats(stats);
                            database.updateRouterInfo(prevlist.get(x));
                        }

                        if (list.size() <= 0) {
                            return;
                        }

                        // The displayed rate is the delta divided by the time since this row's
                        // previous update; for example, 600,000 bytes over 2.0 s is 300,000 B/s,
                        // shown as 300 KB/s. A zero or negative interval is treated as one second,
                        // so the division cannot blow up or flip sign.
                        double elapsedseconds = (double)(System.currentTimeMillis() - list.get(loc).getTime()) / 1000;

                        if (elapsedseconds <= 0) {
                            elapsedseconds = 1;
                        }
                        list.get(loc).setDownloaded( (long) (((double)statsdown) / elapsedseconds ) );
                        list.get(loc).setUploaded( (long) (((double)statsup) / elapsedseconds ) );
                        list.get(loc).setStats(stats);
                        // Zero seconds and status true mark the row as fresh, so resetspeed leaves
                        // it alone for the next five ticks.
                        list.get(loc).setSeconds(0);
                        list.get(loc).setStatus(true);
                        list.get(loc).setTime(System.currentTimeMillis());
                        prevlist.get(x).setDownloaded(prevlist.get(x).getDownloaded());
                        prevlist.get(x).setUploaded(prevlist.get(x).getUploaded());
                        added = true;
                    }
                }

                // If the received item did not match an item in
                // The prevlist then execute this
                if (!added) {
                    // Get device from database if it exists
                    RouterInfo t = database.getRouterInfo(text[1]);
                    // If it does not exist then make it a new device
                    if (t == null) {
                        t = new RouterInfo(text[1], text[0], Long.parseLong(text[2]),
                                Long.parseLong(text[3]), Integer.parseInt(text[4]),1);
                        if (!preferences.getBoolean("Notification",true)) {
                            database.insertrouterinfo(t);
                        }
                    }
                    // Get current dates stats
                    DailyStats stats = database.getstats(t.getMAC(), new Date());
                    if (stats == null) {
                        stats = new DailyStats(t.getMAC(), 0L, 0L,
                                new Date());
                    }
                    // Set everything in the right order
                    Long statsdown = Long.parseLong(text[2]) - t.getDownloaded();
                    if (statsdown < 0) {
                        statsdown = 0L;
                    }
                    Long statsup = Long.parseLong(text[3]) - t.getUploaded();
                    if (statsup < 0) {
                        statsup = 0L;
                    }
                    // With a non-negative delta this sets t to the new raw counters (old plus new
                    // minus old); when the delta was clamped, t keeps its stored values.
                    t.setDownloaded(statsdown + t.getDownloaded());
                    t.setUploaded(statsup + t.getUploaded());
                    stats.setStatsDown(statsdown + stats.getStatsDown());
                    stats.setStatsUp(statsup + stats.getStatsUp());
                    // On mobile data, reports from other devices pause this thread for one second
                    // while it still holds the semaphore.
                    if (networktype == 2 && !text[1].equals("Mobile_Data")) {
                        Thread.sleep(1000);
                    }

                    // Execute insertion into database
                    if (destroyed || isCancelled()) {
                        return;
                    }
                    if (!preferences.getBoolean("Notification",true)){
                        database.insertStats(stats);
                    }
                    t.setStats(stats);
                    // prevlist keeps t with raw counters, while list gets a separate row whose
                    // downloaded and uploaded fields hold rates, starting at the first delta.
                    prevlist.add(t);
                    // Create a temp object for the item recently added
                    RouterInfo temp = new RouterInfo(text[1], t.getSSID(), statsdown, statsup, t.getType(),1);
                    temp.setStats(stats);

                    // If network is normal wifi
                    if (networktype == 1) {
                        // If it is this device
                        if (t.getMAC().equals(getMACAddress().replace(":","-"))) {
                            // Set type to 7, make a headers object called 'your device' and add it to array
                            temp.setType(7);

                            // A section header is added only when one with the same title is not
                            // already present. Each header gets its own second argument (8, 2 or 4
                            // on Wi-Fi), and the sort below orders rows by getPriority, highest
                            // first.
                            if (!list.contains(new Headers("Your Device",1))) {
                                list.add(new Headers("Your Device", 8));
                            }
                            // If it's a mobile
                        } else if (t.getType() == 1) {
                            // Make a headers object called 'mobiles' and add it to items
                            if (!list.contains(new Headers("Mobiles",1))) {
                                list.add(new Headers("Mobiles", 2));
                            }
                            // If it's a pc
                        } else {
                            // Make a Headers object called 'computers' and add it to items
                            if (!list.contains(new Headers("Computers",1))) {
                                list.add(new Headers("Computers", 4));
                            }
                        }
                        // If network is mobile data
                    } else {

                        // If it's mobile data
                        if (t.getType() == 5) {
                            // Add headers object named 'your device' and add it to the list
                            if (!list.contains(new Headers("Your Device",1))) {
                                // On mobile data the Mobile_Data entry sits under "Your Device",
                                // and every other reporter is retyped 3 under "Parasites".
                                list.add(new Headers("Your Device", 6));
                            }
                            // If it is a second device
                        } else {
                            // Update the type of it and add a parisetes header object to the list
                            if (!list.contains(new Headers("Parasites",0))) {
                                list.add(new Headers("Parasites", 4));
                            }
                            temp.setType(3);
                        }
                    }
                    // Set the time of entry to the current milliseconds
                    // It will be used to calculate per second speed using the speed of transmission accumulated
                    // Since then
                    temp.setTime(System.currentTimeMillis());
                    list.add(temp);
                    // Sort the list and then sort by user requirement
                    Collections.sort(list, new Comparator<RouterInfo>() {
                        @Override
                        public int compare(RouterInfo o1, RouterInfo o2) {

                            return (o2.getPriority() > o1.getPriority() ? 1 :
                                    (o2.getPriority() < o1.getPriority() ? -1 : 0));
                        }
                    });
                    Collections.sort(list, new Comparator<RouterInfo>() {
                        @Override
                        public int compare(RouterInfo o1, RouterInfo o2) {

                            // For example, with sortbyint 1, two rows of equal priority with
                            // download rates 300 and 50 end up as 300 then 50.
                            if (o1.getPriority() != o2.getPriority()) {
                                return o2.getPriority() > o1.getPriority() ? 1 : -1;
                            } else if (sortbyint == 1) {
                                return o2.getDownloaded().compareTo(o1.getDownloaded());
                            } else if ( sortbyint == 2){
                                return o2.getUploaded().compareTo(o1.getUploaded());
                            } else if (sortbyint == 3) {
                                return Long.valueOf(o2.getStats().getStatsUp() + o2.getStats().getStatsDown())
                                        .compareTo(o1.getStats().getStatsUp() + o1.getStats().getStatsDown());
                            } else {
                                return Long.valueOf(o2.getDownloaded() + o2.getUploaded())
                                        .compareTo(o1.getDownloaded() + o1.getUploaded());
                            }
                        }
                    });
                }
                // Totals are rebuilt from scratch on every accepted report. Header rows are
                // skipped; on Wi-Fi only rows whose getAddintotal is 1 count, and on mobile data
                // only the Mobile_Data row does.
                Long total_dl = 0L;
                Long total_ul = 0L;
                Long total_us = 0L;
                // Loop through all items and add to them todown speeds and todown usage
                for (int x = 0; x < list.size();x++) {
                    if (!(list.get(x) instanceof Headers)) {
                        if ( networktype == 1 ) {
                            if (list.get(x).getAddintotal() == 1) {
                                total_dl += list.get(x).getDownloaded();
                                total_ul += list.get(x).getUploaded();

                                total_us += list.get(x).getStats().getStatsDown() + list.get(x).getStats().getStatsUp();
                            }
                        } else if (list.get(x).getMAC().equals("Mobile_Data")) {
                            total_dl += list.get(x).getDownloaded();
                            total_ul += list.get(x).getUploaded();
                            total_us += list.get(x).getStats().getStatsDown() + list.get(x).getStats().getStatsUp();
                        }
                    }
                }
                totaldown = total_dl;
                totalup = total_ul;
                totalusage = total_us;
                // If the interval is set and has been reached, or a new sort was requested, execute the sort again
                if (interval != 0 && counter >= interval || sortrequested) {
                    Collections.sort(list, new Comparator<RouterInfo>() {
                        @Override
                        public int compare(RouterInfo o1, RouterInfo o2) {
                            return (o2.getPriority() > o1.getPriority() ? 1 :
                                    (o2.getPriority() < o1.getPriority() ? -1 : 0));
                        }
                    });
                    Collections.sort(list, new Comparator<RouterInfo>() {
                        @Override
                        public int compare(RouterInfo o1, RouterInfo o2) {
                            if (o1.getPriority() != o2.getPriority()) {
                                return o2.getPriority() > o1.getPriority() ? 1 : -1;
                            } else if (sortbyint == 1) {
                                return o2.getDownloaded().compareTo(o1.getDownloaded());
                            } else if (sortbyint == 2) {
                                return o2.getUploaded().compareTo(o1.getUploaded());
                            } else if (sortbyint == 3) {
                                return Long.valueOf(o2.getStats().getStatsUp() + o2.getStats().getStatsDown())
                                        .compareTo(o1.getStats().getStatsUp() + o1.getStats().getStatsDown());
                            } else {
                                return Long.valueOf(o2.getDownloaded() + o2.getUploaded())
                                        .compareTo(o1.getDownloaded() + o1.getUploaded());
                            }
                        }
                    });
                    // Reset counter
                    counter = 0;
                    if (sortrequested){
                        sortrequested = false;
                    }
                }
            }
        }
    }

    // Get localmac address
    // For local use
    String getMACAddress() {
        // Only the interface named wlan0 is used. Each byte becomes two uppercase hex digits
        // joined by colons (six bytes give 17 characters), and "" is returned when there is no
        // such interface, no hardware address, or any exception.
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")){
                    continue;
                }

                byte[] mac = intf.getHardwareAddress();
                if (mac==null){
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // %02X applied to a Byte prints negative values as their unsigned byte, so
                    // each byte always yields exactly two digits.
                    buf.append(String.format("%02X:",aMac));
                }
                if (buf.length()>0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                return buf.toString();
            }
        } catch (Exception ignored) { } // for now eat exceptions
        return "";
    }

    // Receive a single broadcast packet from the local network
    public String recieveBroadCast() throws Exception {
        // A new socket bound to port 8046 on all interfaces is opened for each packet and closed
        // in finally, even after the one-second timeout throws SocketTimeoutException to the
        // caller.
        DatagramSocket socket = new DatagramSocket(8046, InetAddress.getByName("0.0.0.0"));
        socket.setSoTimeout(1000);
        socket.setBroadcast(true);
        byte[] buf = new byte[15000];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        try {
            socket.receive(packet);
        } finally {
            socket.close();
        }
        // getData returns the whole 15000-byte buffer; trim removes the trailing zero bytes past
        // the packet's length, since it strips every character at or below a space.
        return new String(packet.getData()).trim();
    }

    // The one-second refresh posted in onCreateView works on this view, so it ends with it
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Passing null removes every pending callback, which stops the one-second tick that writes
        // to this view's widgets.
        h.removeCallbacksAndMessages(null);
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onDestroy() {
        // cancel(true) interrupts the worker threads, so a sleep or wait throws into their
        // catch-all blocks and the loops then see isCancelled. destroyed additionally stops the
        // in-progress updateresources calls before their database writes.
        super.onDestroy();
        if (registered) {
            getActivity().unregisterReceiver(receiver);
        }
        if (offlineServiceHandler != null) {
            offlineServiceHandler.cancel(true);
        }
        if (task != null) {
            task.cancel(true);
        }
        if (routerManager != null) {
            routerManager.cancel(true);
        }
        destroyed = true;
    }

    // Fragment state
    FloatingActionButton button;
    private LineChart chart;
    private Database database;
    /**
     * Number of one-second ticks between periodic re-sorts; 0 turns them off.
     */
    private int interval;
    /**
     * Rows the adapter displays, Headers included, holding per-second rates; changed only while
     * the semaphore is held, apart from aging in updateseconds.
     */
    private ArrayList<RouterInfo> list;
    private boolean opened;
    /**
     * One entry per MAC with the last raw cumulative counters, used to compute deltas; cleared
     * together with list.
     */
    private ArrayList<RouterInfo> prevlist;
    private ConnectedDevicesRecycler recycleradapter;
    private RouterManager routerManager;
    private Semaphore semaphore;
    /**
     * Sort key code from the sortby preference, read by every comparator.
     */
    private int sortbyint;
    private TextView tdown;
    private TextView tup;
    private TextView tusage;
    ArrayList<Entry> yVals;
    /**
     * Ticks since the last re-sort; increased on the main thread, reset by the UDP task.
     */
    private int counter = 0;
    private boolean sortrequested = false;
    /**
     * Sums computed by the UDP task and read by the main-thread tick for the speed text and chart.
     */
    private Long totaldown = 0L;
    private Long totalup = 0L;
    private Long totalusage = 0L;
    /**
     * Gates the tick's display work; touch and swipe gestures turn it off and back on.
     */
    private boolean shouldupdate = true;
    /**
     * 1 for Wi-Fi, 2 for mobile data; set only by the connectivity receiver, and it starts as
     * Wi-Fi.
     */
    private int networktype = 1;
    /**
     * Set last in onDestroy; every background loop and write path checks it.
     */
    private boolean destroyed = false;
    private WebView webView;
    private Boolean registered = false;
    private asynctask1 task;
    private SwipeLayout swipeLayout;
    private SharedPreferences preferences;
    /**
     * Ticks since the last resetspeed, wrapping at 5.
     */
    private int seconds;
    private Handler h;
    private OfflineServiceHandler offlineServiceHandler;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @SuppressLint("RestrictedApi")
        @Override
        public void onReceive(Context context, final Intent intent) {
            // On each connectivity change all three tasks are cancelled first; new ones are
            // created below once the lists and the network type are settled.
            if (task != null) {
                task.cancel(true);
            }
            if (routerManager != null) {
                routerManager.cancel(true);
            }

            if (offlineServiceHandler != null) {
                offlineServiceHandler.cancel(true);
            }
            offlineServiceHandler = null;
            try {
                // The permit is held while both lists are cleared and networktype switches, so no
                // task or bridge call writes rows under the old network.
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // false pauses the broadcaster's sends until the switch finishes, where it is set back
            // to true.
            changed = false;
            intent.getAction();
            ConnectivityManager conn = (ConnectivityManager)
                    getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = conn.getActiveNetworkInfo();
            // Lists are cleared only when a network is connected. On a disconnect the rows and
            // networktype stay as they were, though the UDP listener and the broadcaster are still
            // restarted.
            if (activeNetwork != null && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
                list.clear();
                recycleradapter.notifyDataSetChanged();
                prevlist.clear();
                // Wi-Fi wins when connected: networktype 1, the adapter is told, and a new
                // RouterManager replaces the cancelled one.
                if (conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    networktype = 1;
                    if (recycleradapter != null) {
                        recycleradapter.setNetworktype(1);
                    }
                    routerManager = new RouterManager(getActivity());
                    routerManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                } else {

                    // Otherwise the mobile data setting is read through ConnectivityManager's
                    // hidden getMobileDataEnabled by reflection. If that call fails, the flag
                    // stays false and networktype keeps its previous value.
                    boolean mobileDataEnabled = false; // Assume disabled
                    try {
                        Class cmClass = Class.forName(conn.getClass().getName());
                        Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
                        method.setAccessible(true); // Make the method callable
                        // get the setting for "mobile data"
                        mobileDataEnabled = (Boolean) method.invoke(conn);
                    } catch (Exception e) {

                    }
                    if (mobileDataEnabled) {
                        networktype = 2;
                        if (recycleradapter != null) {
                            recycleradapter.setNetworktype(2);
                        }
                    }

                }

            }
            if (!preferences.getBoolean("Notification",true)) {
                offlineServiceHandler = new OfflineServiceHandler(networktype == 1 ? 1 : 5, Build.MODEL, getMACAddress());
                offlineServiceHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            // Released before the new listener starts, so its first report can take the permit.
            semaphore.release();
            task = new asynctask1();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            changed = true;
            // Keeps the add-device button in step with the network type, as onCreateView does.
            if (networktype == 2) {
                button.setVisibility(View.GONE);
            }
            else {
                button.setVisibility(View.VISIBLE);
            }
        }

    };

    // Async task that repeats and updates all local networks routers
    @SuppressLint("StaticFieldLeak")
    private class RouterManager extends AsyncTask<String,String,String> {

        /**
         * DHCP info from construction supplies the default gateway address; hosts are page paths
         * on the router, and devices describe which table columns hold each device's counters.
         */
        private DhcpInfo dhcp;
        private ArrayList<String> hosts;
        private ArrayList<RouterDevices> devices;
        private String ip;
        private String authString;
        private byte[] authEncBytes;
        private String authStringEnc;

        @SuppressLint("AddJavascriptInterface")
        RouterManager(Activity activity) {

            // Sources come from the database at construction; updatesources reloads them after
            // devices change.
            this.hosts = database.getrouterhosts();
            this.devices = database.getrouterdevices();

            this.dhcp = ((WifiManager) activity.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();

            // A saved gateway preference overrides the DHCP gateway.
            ip = preferences.getString("gateway",intToIp(dhcp.gateway));

            authString = preferences.getString("username","admin")
                    + ":" + preferences.getString("pass","admin");
            // Basic credentials are "username:password" in Base64; NO_WRAP keeps a line break out
            // of the header value.
            authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
            authStringEnc = new String(authEncBytes);
            // The shared WebView gets this manager's bridge under the name the page script calls,
            // replacing any earlier manager's bridge.
            webView.removeJavascriptInterface("HtmlViewer");
            webView.addJavascriptInterface( new RouterManager.Javascript(), "HtmlViewer");
        }

        /**
         * Re-reads hosts, devices, gateway and credentials under the semaphore, so the polling
         * loop picks them up on its next pass.
         */
        void updatesources(){
            try {
                semaphore.acquire();
                this.hosts = database.getrouterhosts();
                this.devices = database.getrouterdevices();
                ip = preferences.getString("gateway",intToIp(dhcp.gateway));

                authString = preferences.getString("username","admin")
                        + ":" + preferences.getString("pass","admin");
                authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
                authStringEnc = new String(authEncBytes);

            } catch (Exception ignored) {}
            semaphore.release();
        }

        /**
         * DhcpInfo keeps the first octet in the lowest byte, so the bytes are read from low to
         * high; bytes a, b, c, d from low to high give "a.b.c.d".
         */
        String intToIp(int i) {

            return (i & 0xFF) + "." +
                    ((i >> 8) & 0xFF) + "." +
                    ((i >> 16) & 0xFF) + "." +
                    ((i >> 24) & 0xFF);
        }

        private class Javascript {


            @JavascriptInterface
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            public void getrow(String html) {

                // select("tr") includes the row itself, so a size of 1 keeps only rows with no
                // nested rows, and only those with at least two cells are examined.
                Document parsed = Jsoup.parse(html);
                Elements rows = parsed.select("tr");
                for (int x = 0; x < rows.size(); x++) {
                    if (rows.get(x).select("tr").size() == 1) {
                        if (rows.get(x).select("td").size() > 1) {
                            Elements columns = rows.get(x).select("td");
                            for (int z = 0; z < devices.size(); z++) {
                                if (!devices.get(z).isFound()) {
                                    // For each configured device, the first matching row supplies
                                    // its download and upload cells at the stored column indices;
                                    // text that does not parse as a number is skipped.
                                    if (exists(columns, devices.get(z).getID())) {
                                        String down = columns.get(devices.get(z).getDownindex()).text();
                                        String up = columns.get(devices.get(z).getUpindex()).text();
                                        try {
                                            Long downs = Long.parseLong(down.trim());
                                            Long ups = Long.parseLong(up.trim());
                                            semaphore.acquire();
                                            try {
                                                updateresources(devices.get(z).getID(), devices.get(z).getName(),
                                                        downs, ups, 5);
                                            } finally {
                                                semaphore.release();
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            /**
             * A cell matches when its trimmed text equals the device ID, ignoring case.
             */
            private boolean exists(Elements td, String device) {
                if (td.size() <= 0) {
                    return false;
                }
                for (int x = 0; x < td.size(); x++) {
                    Element a = td.get(x);
                    if (a.text().trim().toLowerCase().equals(device.toLowerCase())) {
                        return true;
                    } else {
                        // Failing that, a cell whose html has "eth" followed by digits and an
                        // apostrophe is renamed "LAN" plus that number plus one, so "eth0'"
                        // becomes "LAN1". The rename changes the parsed cell itself, and only the
                        // first "eth" in the cell is considered.
                        if (a.html().contains("eth") && a.html().substring(a.html().indexOf("eth")+3).matches("(?s)\\d+'.*")) {
                            String temp = a.html().substring(a.html().indexOf("eth")+3);
                            a.text("LAN" + String.valueOf(Integer.parseInt(temp.substring(0,temp.indexOf("'"))) + 1));
                            if (a.text().trim().toLowerCase().equals(device.toLowerCase())) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }

            /**
             * Mirrors the UDP path for scraped counters, with three differences: the database is
             * always written, a negative delta is zeroed without sleeping, and new rows use 0 as
             * the constructor's last argument and go under "Router Devices".
             */
            private void updateresources(String mac,String name,Long downloaded,Long uploaded,int type) {
                // Look for the mac in the previous list
                boolean added = false;
                for (int x = 0; x < prevlist.size() && !added; x++) {
                    if (prevlist.get(x).getMAC().equals(mac)) {
                        int loc = list.indexOf(prevlist.get(x));
                        DailyStats stats = list.get(loc).getStats();

                        Long statsdown = downloaded - prevlist.get(x).getDownloaded();
                        Long statsup = uploaded - prevlist.get(x).getUploaded();

                        if (statsdown < 0 || statsup < 0) {
                            statsdown = 0L;
                            statsup = 0L;
                        }
                        prevlist.get(x).setDownloaded(downloaded);
                        prevlist.get(x).setUploaded(uploaded);

                        // If the item date is less than the current date, update the object
                        // With the new date
                        if (DateTimeComparator.getDateOnlyInstance().compare(stats.getDate(),new Date()) < 0) {

                            stats.setDate(new Date());
                            stats.setStatsDown(0L);
                            stats.setStatsUp(0L);
                        } else {
                            stats.setStatsDown(stats.getStatsDown() + statsdown);
                            stats.setStatsUp(stats.getStatsUp() + statsup);
                        }

                        if (destroyed || isCancelled()) {
                            return;
                        }
                        database.insertStats(stats);
                        database.updateRouterInfo(prevlist.get(x));
                        if (list.size() <= 0) {
                            return;
                        }

                        // Same rate rule as the UDP path: delta bytes over the seconds since the
                        // row's last update, with anything not positive treated as one second.
                        double elapsedseconds = (double)(System.currentTimeMillis() - list.get(loc).getTime()) / 1000;

                        if (elapsedseconds <= 0) {
                            elapsedseconds = 1;
                        }
                        list.get(loc).setDownloaded( (long) (((double)statsdown) / elapsedseconds ) );
                        list.get(loc).setUploaded( (long) (((double)statsup) / elapsedseconds ) );
                        list.get(loc).setStats(stats);
                        list.get(loc).setSeconds(0);
                        list.get(loc).setStatus(true);
                        list.get(loc).setTime(System.currentTimeMillis());
                        prevlist.get(x).setDownloaded(prevlist.get(x).getDownloaded());
                        prevlist.get(x).setUploaded(prevlist.get(x).getUploaded());
                        added = true;
                    }
                }

                if (!added) {
                    RouterInfo t = database.getRouterInfo(mac);
                    if (t == null) {
                        t = new RouterInfo(mac, name, downloaded, uploaded, type,0);
                        database.insertrouterinfo(t);
                    }
                    DailyStats stats = database.getstats(t.getMAC(),new Date());
                    if (stats == null) {
                        stats = new DailyStats(t.getMAC(), 0L, 0L,
                                new Date());
                    }

                    Long statsdown = downloaded - t.getDownloaded();
                    if (statsdown < 0) {
                        statsdown = 0L;
                    }
                    Long statsup = uploaded - t.getUploaded();
                    if (statsup < 0) {
                        statsup = 0L;
                    }
                    t.setDownloaded(statsdown + t.getDownloaded());
                    t.setUploaded(statsup + t.getUploaded());
                    stats.setStatsDown(statsdown + stats.getStatsDown());
                    stats.setStatsUp(statsup + stats.getStatsUp());
                    if (destroyed || isCancelled()) {
                        return;
                    }
                    database.insertStats(stats);
                    t.setStats(stats);
                    prevlist.add(t);
                    // Create a temp object for the item recently added
                    RouterInfo temp = new RouterInfo(mac, t.getSSID(), statsdown, statsup, t.getType(),0);
                    temp.setStats(stats);
                    // The header is added only once; deleteitem removes it again when no type 5
                    // rows are left.
                    if (!list.contains(new Headers("Router Devices",1))) {
                        list.add(new Headers("Router Devices", 6));
                    }

                    temp.setTime(System.currentTimeMillis());
                    list.add(temp);

                    // Sort the list again by priority
                    // then by type selected
                    Collections.sort(list, new Comparator<RouterInfo>() {
                        @Override
                        public int compare(RouterInfo o1, RouterInfo o2) {
                            return (o2.getPriority() > o1.getPriority() ? 1 :
                                    (o2.getPriority() < o1.getPriority() ? -1 : 0));
                        }
                    });
                    Collections.sort(list, new Comparator<RouterInfo>() {
                        @Override
                        public int compare(RouterInfo o1, RouterInfo o2) {
                            if (o1.getPriority() != o2.getPriority()) {
                                return o2.getPriority() > o1.getPriority() ? 1 : -1;
                            } else if (sortbyint == 1) {
                                return o2.getDownloaded().compareTo(o1.getDownloaded());
                            } else if (sortbyint == 2) {
                                return o2.getUploaded().compareTo(o1.getUploaded());
                            } else if (sortbyint == 3) {
                                return Long.valueOf(o2.getStats().getStatsUp() + o2.getStats().getStatsDown())
                                        .compareTo(o1.getStats().getStatsUp() + o1.getStats().getStatsDown());
                            } else {
                                return Long.valueOf(o2.getDownloaded() + o2.getUploaded())
                                        .compareTo(o1.getDownloaded() + o1.getUploaded());
                            }

                        }
                    });
                }
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Polls once a second, and only when at least one device is configured. Each host path
            // is fetched from the gateway with the Basic credentials in both the Authorization
            // header and a cookie, and any network or parse failure just waits for the next pass.
            while (!isCancelled() && !destroyed) {
                try {
                    Thread.sleep(1000);
                    if (devices.size() > 0) {
                        for (int x = 0; x < hosts.size(); x++) {
                            URL url = new URL("http://" + ip + hosts.get(x));
                            URLConnection urlConnection = url.openConnection();
                            urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                            urlConnection.addRequestProperty("Referer", "http://" + ip);
                            urlConnection.addRequestProperty("Host", ip);
                            urlConnection.addRequestProperty("Cookie", "Authorization=Basic " + authStringEnc);
                            urlConnection.addRequestProperty("Upgrade-Insecure-Requests", "1");
                            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                            InputStream in = urlConnection.getInputStream();
                            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
                            StringBuilder resulta = new StringBuilder();
                            String line;
                            // readLine drops line terminators, so the page is joined into one line
                            // without them.
                            while ((line = bufferedReader.readLine()) != null) {
                                resulta.append(line);
                            }
                            bufferedReader.close();
                            // Removing "<!--", "-->" and "//" turns commented-out markup into
                            // normal content for the parser, and also deletes every other "//" in
                            // the page.
                            publishProgress(resulta.toString().replace("<!--", "").replace(
                                    "//", "").replace(
                                    "-->", ""));

                        }
                    }
                } catch (Exception ignored) {
                }
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            // Runs on the main thread, where the WebView must be driven; once the page finishes,
            // onPageFinished sends its body to getrow.
            webView.loadData(progress[0],"text/html","UTF-8");
        }
    }

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Cleared by the connectivity receiver during a switch to pause the broadcaster's sends.
     */
    private boolean changed = true;
    /**
     * Broadcasts this device's own counters once a second until the Notification preference turns
     * on, the fragment is destroyed, or the task is cancelled.
     */
    @SuppressLint("StaticFieldLeak")
    private class OfflineServiceHandler extends AsyncTask<String,String,String> implements Serializable {


        private String devicename;
        private String odevicemac;
        private int servicetype;
        OfflineServiceHandler(int servicetype,String deviceName,String odeviceMac){
            this.servicetype = servicetype;
            this.devicename = deviceName;
            this.odevicemac = odeviceMac;

        }
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        protected String doInBackground(String... strings) {
            while (!isCancelled() && !destroyed) {
                if (preferences.getBoolean("Notification",true)){
                    return null;
                }
                try {
                    Thread.sleep(1000);
                    if (changed) {
                        String message;
                        // Type 5 reports cumulative mobile bytes since boot under the fixed ID
                        // "Mobile_Data"; otherwise Wi-Fi usage is estimated as total minus mobile
                        // bytes, sent with this device's colon-form MAC, which the receiver turns
                        // into dashes.
                        if (servicetype == 5) {
                            message = devicename + "|Seperator|" +
                                    "Mobile_Data" + "|Seperator|" + TrafficStats.getMobileRxBytes()
                                    + "|Seperator|" + TrafficStats.getMobileTxBytes() + "|Seperator|"
                                    + 5;
                        } else {
                            message = devicename + "|Seperator|" +
                                    odevicemac + "|Seperator|" + (TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes())
                                    + "|Seperator|" + (TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()) + "|Seperator|"
                                    + 1;
                        }

                        sendBroadcast(
                                message
                        );

                    }

                }catch (Exception ignored){}

            }
            return null;
        }
    }

    /**
     * Empties both lists under the semaphore, so each device returns through the new-MAC path on
     * its next report; the spinner is stopped at once rather than waiting for data.
     */
    @Override
    public void onRefresh() {
        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        prevlist.clear();
        list.clear();
        recycleradapter.notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        semaphore.release();
    }
}
