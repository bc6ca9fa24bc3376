/*
 * Runs a long-lived background service that measures network throughput for this device and for
 * peers on the same LAN, and shows it in an ongoing foreground notification. Once per second it
 * broadcasts its own cumulative receive and transmit byte counters as a "|Seperator|"-delimited
 * UDP datagram to ports 8045 and 8046. The inner StateManager task listens on 8045 and turns each
 * sender's counters into per-second speeds and daily totals, which it stores through Database. The
 * onHandleIntent loop calls calculate to format the selected device's figures and feed the chart,
 * then posts to a main-thread Handler that rebuilds the notification. onStartCommand and the
 * connectivity receiver replace the StateManager whenever the selected device changes; a fair
 * single-permit semaphore serialises those switches with packet processing and speed resets.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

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

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeComparator;

/**
 * As an IntentService, onHandleIntent runs on a worker thread, and here it does not return until
 * destroyed is set, so all periodic work is driven from inside that call.
 */
public class Service extends IntentService{

    /**
     * Set only by onDestroy. It ends the onHandleIntent loop and the StateManager receive loop,
     * and it stops further Handler rebuilds of the notification.
     */
    private boolean destroyed = false;

    /**
     * The formatted number strings shown in the notification, rewritten by calculate; each holds
     * "0" until the first calculate.
     */
    private String mDownloadSpeedOutput = "0";

    private String mUploadSpeedOutput = "0";

    private String mTotalSpeedOutput = "0";

    private String mStatisticsOutput = "0";

    /**
     * Written by calculate together with mDownloadSpeedOutput; onHandleIntent calls calculate
     * before building the first notification.
     */
    private String mDownloadUnits;

    private String mUploadUnits = " KB/s";

    private String mTotalUnits = " KB/s";

    private String mStatisticsUnits = " KB";

    private Database database;

    /**
     * Device model name, sent as field 0 of every broadcast datagram.
     */
    private String devicename = Build.MODEL;

    private Notification notification;

    private LineChart chart;

    /**
     * Rolling chart window; addData keeps it at no more than 26 entries.
     */
    private ArrayList<Entry> yVals;

    /**
     * Shared by createNotificationChannel and setChannelId, so both must use the same id.
     */
    private String CHANNEL_ID = "my_channel_01";

    /**
     * Device key handed to each new StateManager: a dash-separated MAC, "Mobile_Data", or whatever
     * the starting intent supplies. setspeed treats "Total" as the sum over all devices.
     */
    private String devicemac = "";

    private String ssid = "";

    /**
     * Registration happens only in onHandleIntent, so onDestroy checks this flag before
     * unregistering.
     */
    private Boolean registered = false;

    /**
     * The current listener task. It is cancelled and replaced on every start command and every
     * connectivity change.
     */
    private StateManager manager;

    /**
     * Main-loop ticks since the last resetspeed call.
     */
    private Integer seconds = 0;

    /**
     * 1 selects Wi-Fi counters (total minus mobile) and 5 selects mobile counters. It changes the
     * broadcast content and whether "Mobile_Data" packets are ignored.
     */
    private Integer servicetype = 1;

    /**
     * true shows the text panel in the notification, false shows the chart image.
     */
    private boolean showtext = true;

    /**
     * The wlan0 MAC in colon form, read once when the service object is built; it is the address
     * field of Wi-Fi broadcasts.
     */
    private String odevicemac = getMACAddress("wlan0");


    /**
     * Reacts to connectivity broadcasts on the main thread. It re-derives devicemac and
     * servicetype from the active network and restarts the listener for that device.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // cancel(true) interrupts the old task and makes its receive loop exit at its next
            // isCancelled check.
            if (manager != null)
                manager.cancel(true);
            manager = null;
            // Waits until any packet update or resetspeed in progress has finished, then changes
            // devicemac and servicetype.
            try {
                semaphore.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState() == NetworkInfo.State.CONNECTED) {
                // When the active network is Wi-Fi, this device's own wlan0 address becomes the
                // selected device.
                boolean isWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                if (isWifi){
                    // Dash form matches the keys updateresources builds, because it rewrites
                    // colons in received MACs to dashes. Without this, setspeed's equality test
                    // would never match.
                    String mac = getMACAddress("wlan0").replace(":","-");
                    servicetype = 1;
                    if (database == null)
                    database = new Database(getApplicationContext());
                    devicemac = mac;
                    ssid = Build.MODEL;
                    if (devicemac.equals("-1"))
                        onDestroy();
                }
                else {
                    // Connected but not on Wi-Fi: mobile data counts only if the hidden flag
                    // reports it enabled. Any reflection failure is treated as disabled.
                    boolean isMobile = false;
                    // mobile data state is read through the hidden getMobileDataEnabled method
                    try {
                        Class conManClass = Class.forName(conMan.getClass().getName());
                        Method mMethod = conManClass.getDeclaredMethod("getMobileDataEnabled");
                        mMethod.setAccessible(true);
                        isMobile = (Boolean) mMethod.invoke(conMan);
                    }
                    catch (Exception e) {
                        isMobile = false;
                    }
                    // When mobile data is off, or there is no connection at all, devicemac and
                    // servicetype keep their previous values.
                    if (isMobile){
                        servicetype = 5;
                        if (database == null)
                        database = new Database(getApplicationContext());
                        devicemac = "Mobile_Data";
                        ssid = Build.MODEL;
                    }
                }
            }
            // Released before the new task starts, because that task takes the same permit for
            // each packet.
            semaphore.release();
            manager = new StateManager(devicemac);
            manager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    /**
     * Physical screen width in pixels, taken from system resources rather than this service's
     * context.
     */
    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * Builds a chart that is never attached to a window. It is only drawn into a bitmap by
     * loadBitmapFromView, which lays it out by hand.
     */
    public void initchart() {
        chart = new LineChart(getApplicationContext());

        chart.setViewPortOffsets(0, 0, 0, 0);

        chart.getDescription().setEnabled(false);

        // enable touch gestures
        chart.setTouchEnabled(true);

        // enable scaling and dragging
        chart.setDragEnabled(true);
        chart.setScaleEnabled(true);
        chart.setPinchZoom(false);

        // Black is the key colour that replaceColor later swaps for the notification colour, so
        // every exactly-black pixel in the chart changes along with it.
        chart.setBackgroundColor(Color.BLACK);

        chart.setDrawGridBackground(false);

        chart.setMaxHighlightDistance(300);

        chart.getXAxis().setEnabled(false);

        // The left axis is the only visible axis; its labels sit inside the plot because the
        // viewport offsets are zero.
        YAxis y = chart.getAxisLeft();
        y.setLabelCount(4, false);
        y.setTextColor(Color.WHITE);
        y.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        y.setDrawGridLines(false);
        y.setAxisLineColor(Color.WHITE);
        // Formats byte-per-second values with decimal steps of 1000. For example, 2,500,000
        // becomes "2.5 MB/s", 150,000,000 becomes "150 MB/s", and 800,000 becomes "800 KB/s".
        y.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                long temp = (long) value;
                float units = 1000f;
                String output;
                String sign = " KB/s";
                // Values below 1000 fall through to the KB branch and show as "0 KB/s", because
                // the int cast truncates 0.x.
                if (temp >= 1000000000) {
                    units = 1000000000f;
                    sign = " GB/s";
                } else if (temp >= 1000000) {
                    units = 1000000f;
                    sign = " MB/s";
                }
                float scaled = temp / units;
                // KB values and any value of 100 or more are shown as whole numbers; only MB or GB
                // below 100 get one decimal place.
                if (sign.equals(" KB/s") || scaled >= 100f)
                    output = Integer.toString((int) scaled);
                else {
                    output = String.format(Locale.US, "%.1f", scaled);
                }
                return output + sign;
            }
        });

        chart.getAxisRight().setEnabled(false); // no right axis

        chart.getLegend().setEnabled(false);

        chart.setTag(true);

        yVals = new ArrayList<>();
    }

    /**
     * Renders the chart offscreen at full screen width and a resource-defined height, for use as
     * the notification's image.
     */
    public Bitmap loadBitmapFromView(View v) {
        Bitmap b;
        // The bitmap size and the layout size below use the same API-level split, so the view
        // fills the bitmap exactly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            b = Bitmap.createBitmap(getScreenWidth(), (int)getResources().getDimension(R.dimen.bitmapHeight), Bitmap.Config.ARGB_8888);
        else
            b = Bitmap.createBitmap(getScreenWidth(), (int)getResources().getDimension(R.dimen.bitmapHeightSmall), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            v.layout(0, 0, getScreenWidth(), (int)getResources().getDimension(R.dimen.bitmapHeight));
        else
            v.layout(0, 0, getScreenWidth(), (int)getResources().getDimension(R.dimen.bitmapHeightSmall));
        v.draw(c);
        // The black chart background becomes the notification colour in the returned copy.
        return replaceColor(b, Color.BLACK, getResources().getColor(R.color.notificationcolor));
    }

    /**
     * Returns a copy of src in which every pixel exactly equal to fromColor becomes targetColor,
     * or null for a null source. Anti-aliased pixels blended with fromColor stay as they are.
     */
    public Bitmap replaceColor(Bitmap src,int fromColor,int targetColor) {

        if(src == null) {
            return null;
        }

        int width =src.getWidth();
        int height=src.getHeight();

        // Holds one int per pixel; for a 1080 x 200 bitmap that is 216,000 ints.
        int[] pixels=new int[width*height];

        src.getPixels(pixels, 0, width, 0, 0, width, height);

        for(int x=0;x<pixels.length;++x) {
            pixels[x]=(pixels[x]==fromColor)?targetColor:pixels[x];
        }

        // A new bitmap with the source's config receives the pixels, so src itself is left
        // unchanged.
        Bitmap result=Bitmap.createBitmap(width, height, src.getConfig());

        result.setPixels(pixels,0,width,0,0,width,height);

        return result;
    }

    /**
     * Appends one sample to the rolling window and pushes it into the chart's single dataset,
     * creating and styling that dataset on the first call.
     */
    private void addData(LineChart chart, Float y_value) {
        // Once 26 entries exist, the oldest is dropped and the new x continues from the last one.
        // For example, with x 0..25 present, x 0 is removed and x 26 is added, so the count stays
        // 26.
        if (yVals.size() > 25) {
            yVals.remove(0);
            yVals.add(new Entry(yVals.get(yVals.size()-1).getX()+1, y_value));
        } else {
            yVals.add(new Entry(yVals.size(), y_value));
        }
        // Later calls reuse dataset 0 and must notify both the data and the chart, or the chart
        // keeps its old bounds.
        if (chart.getData() != null && chart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) chart.getData().getDataSetByIndex(0);
            set1.setValues(yVals);
            chart.getData().notifyDataChanged();
            chart.notifyDataSetChanged();
        } else {
            // create a dataset and give it a type
            LineDataSet dataset = new LineDataSet(yVals, "DataSet 1");
            // A cubic curve without circle markers; the circle settings below take effect only if
            // circles are turned on.
            dataset.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            dataset.setCubicIntensity(0.2f);
            dataset.setDrawCircles(false);
            dataset.setLineWidth(1.8f);
            dataset.setCircleRadius(4f);
            dataset.setCircleColor(Color.WHITE);
            dataset.setHighLightColor(Color.rgb(244, 117, 117));
            dataset.setColor(Color.WHITE);
            dataset.setFillColor(Color.WHITE);
            dataset.setFillAlpha(100);
            dataset.setDrawHorizontalHighlightIndicator(false);
            dataset.setFillFormatter(new IFillFormatter() {
                @Override
                public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                    return -10;
                }
            });
            // create a data object with the datasets
            LineData data = new LineData(dataset);
            data.setValueTextSize(9f);
            data.setDrawValues(false);
            // set data
            chart.setData(data);
        }
    }

    /**
     * Returns the hardware address of the named interface as uppercase colon-separated hex, for
     * example "0A:1B:2C:3D:4E:5F". It returns "" when there is no such interface, no address, or
     * any exception.
     */
    String getMACAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                // A null name accepts the first interface listed.
                if (interfaceName != null) {
                    if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;
                }
                byte[] mac = intf.getHardwareAddress();
                // The first interface that matches the name ends the search, even when it has no
                // address.
                if (mac==null) return "";
                StringBuilder buf = new StringBuilder();
                // Formatter prints a negative byte as its unsigned value, so byte -1 becomes "FF"
                // and each byte always gives two digits.
                for (byte aMac : mac) buf.append(String.format("%02X:",aMac));
                // Removes the trailing colon the loop leaves after the last byte.
                if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
                return buf.toString();
            }
        } catch (Exception ex) { }
        return "";
    }

    /**
     * Selects which device the notification reports, based on the intent's "type" extra, then
     * restarts the listener for that device.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // IntentService's onStartCommand queues the intent for onHandleIntent on the worker
        // thread.
        super.onStartCommand(intent, startid, startid);
        if (manager != null)
            manager.cancel(true);
        manager = null;
        // Ensured before the new StateManager, whose constructor reads the database.
        if (database == null)
        database = new Database(getApplicationContext());
        try {
            // Held while devicemac, ssid, servicetype and showtext change, so a packet update or
            // resetspeed never sees a half-switched state.
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A sticky restart delivers a null intent, which is treated as type 0. A non-null intent
        // must carry extras.
        int type = intent == null ? 0 : intent.getExtras().getInt("type");
        // Type 1 names the device outright. Its Mac must be in the dash form, "Mobile_Data" or
        // "Total" to match setspeed's keys.
        if (type == 1){
            devicemac = intent.getExtras().getString("Mac");
            ssid = intent.getExtras().getString("Ssid");
            servicetype = intent.getExtras().getInt("servicetype");
        }
        else if (type == 2){
            try {
                ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ninfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(
                        Context.WIFI_SERVICE);
                String mac = getMACAddress("wlan0").replace(":","-");
                String ss = Build.MODEL;
                boolean isWifi = ninfo.isConnected();
                if (isWifi){
                    servicetype = 1;
                }
                else {
                    ConnectivityManager conMan2 = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    boolean isMobile = false;
                    try {
                        Class conManClass = Class.forName(conMan2.getClass().getName());
                        Method mMethod = conManClass.getDeclaredMethod("getMobileDataEnabled");
                        mMethod.setAccessible(true);
                        isMobile = (Boolean) mMethod.invoke(conMan2);
                    }
                    catch (Exception e) {
                        isMobile = false;
                    }
                    if (isMobile){
                        mac = "Mobile_Data";
                        servicetype = 5;
                    }
                    else
                        servicetype = 1;
                    devicemac = mac;
                    ssid = ss;
                }
            }
            catch (Exception ignored) {
            }
            // Only type 2 intents update the text-or-chart choice.
            showtext = intent.getExtras().getBoolean("showtext");
        }else{
            // Any other type pauses one second, then restarts the listener with the unchanged
            // device.
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        semaphore.release();
        manager = new StateManager(devicemac);
        manager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Asks the system to recreate the service after it is killed, which leads to the
        // null-intent case above.
        return START_STICKY;
    }

    /**
     * Computes the subnet's directed broadcast address from the Wi-Fi DHCP lease.
     */
    InetAddress getBroadcastAddress() throws IOException {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The lowest byte of the int is emitted first, so the first octet comes from bits 0-7.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    /**
     * The service's main body. It sets up the receiver, chart, channel and schedules, then loops
     * about once per second until destroyed.
     */
    @TargetApi(Build.VERSION_CODES.N)
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(receiver, filter);
        registered = true;
        // The chart must exist before calculate, which adds a point to it.
        initchart();
        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A channel is required from API 26 on; low importance avoids sound for the constantly
        // updated notification.
        if (currentapiVersion >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
        calculate();
        try {
            // sticky=true promotes the service to the foreground with notification id 1338.
            buildnotification(true);
        }catch (Exception ignored){}
        // Rebuilds the notification on the main thread for each message the loop posts, and stops
        // once destroyed is set.
        Handler handle = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (destroyed)
                    return;
                try{
                    buildnotification(true);
                }
                catch (Exception ignored) {
                }

            }
        };
        // One thread runs both schedules; each run is short, because the app scan is handed to the
        // AsyncTask pool.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // Per-app usage is sampled only below API 23, starting at once and then every 20 minutes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        new AsyncTask<String, String, String>() {
                            @Override
                            protected String doInBackground(String... params) {
                                updateapps();
                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }, 0, 20, TimeUnit.MINUTES);
        // Publishes this device's counters every second, starting at once, so peers and this
        // device's own listener can compute speeds.
        scheduler.scheduleAtFixedRate
        (new Runnable() {
            public void run() {
                String message;
                // Fields are name, address, rx, tx and type, read by updateresources at indexes
                // 0-4, for example
                // "Model|Seperator|Mobile_Data|Seperator|1200|Seperator|300|Seperator|5".
                if (servicetype == 5){
                    message = devicename + "|Seperator|Mobile_Data|Seperator|"+TrafficStats.getMobileRxBytes()+"|Seperator|" + TrafficStats.getMobileTxBytes()+"|Seperator|5";
                }else{
                    // Wi-Fi traffic is approximated as the total counters minus the mobile ones.
                    message = devicename + "|Seperator|" + odevicemac + "|Seperator|"+(TrafficStats.getTotalRxBytes()-TrafficStats.getMobileRxBytes())+"|Seperator|" + (TrafficStats.getTotalTxBytes()-TrafficStats.getMobileTxBytes())+"|Seperator|1";
                }
                try {
                    // Only IOException is caught. Under scheduleAtFixedRate, any other exception
                    // thrown from run suppresses all later runs.
                    sendBroadcast(message);
                } catch (IOException ignored) {
                }
            }
        }, 0, 1, TimeUnit.SECONDS);
        // Each tick lasts about one second, because calculate sleeps first.
        while (!destroyed) {
            calculate();
            seconds++;
            try{
                if (manager != null){
                    manager.updateseconds();
                    // Every fifth tick, resetspeed marks devices that have sent nothing for five
                    // ticks as inactive.
                    if (seconds >= 5){
                        seconds = 0;
                        manager.resetspeed();
                    }
                }
            }
            catch (Exception ignored) {
            }
            // One message per tick triggers one notification rebuild on the main thread.
            handle.obtainMessage().sendToTarget();
        }
        // Reached only after onDestroy; it stops both scheduled tasks.
        scheduler.shutdown();
    }

    /**
     * Adds each installed app's traffic since the last run to today's per-app totals, then stores
     * the current counters as the new baseline.
     */
    private void updateapps(){
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        Date date = new Date();
        for(ApplicationInfo packageInfo : packages) {
            // For example, a stored 5,000 and a current 7,000 give 2,000. A current 300 against a
            // stored 5,000 is negative, so the whole 300 is taken as the counter having restarted.
            Long rx = TrafficStats.getUidRxBytes(packageInfo.uid) - database.getapplicationdownloaded(packageInfo.uid);
            if (rx < 0)
                rx = TrafficStats.getUidRxBytes(packageInfo.uid);
            Long tx = TrafficStats.getUidTxBytes(packageInfo.uid) - database.getapplicationuploaded(packageInfo.uid);
            if (tx < 0)
                tx = TrafficStats.getUidTxBytes(packageInfo.uid);
            Long statsdownloaded = database.applicationstatsdownloaded(packageInfo.uid,date);
            Long statsuploaded = database.applicationstatsuploaded(packageInfo.uid,date);
            database.insertapplication(packageInfo.uid,TrafficStats.getUidRxBytes(packageInfo.uid), TrafficStats.getUidTxBytes(packageInfo.uid));
            // Today's stored totals plus this run's delta are written back for the same date.
            database.insertapplicationstats(packageInfo.uid, (statsdownloaded+rx),(statsuploaded+tx), date);
        }
    }

    /**
     * Waits up to one second for a single datagram on port 8045 and returns its text. A timeout
     * propagates as an exception.
     */
    public String recieveBroadCast() throws Exception{
        // Bound on all local addresses at the port sendBroadcast targets, so this device also
        // receives its own datagrams.
        DatagramSocket s = new DatagramSocket(8045, InetAddress.getByName("0.0.0.0"));
        byte[] buf;
        DatagramPacket dp;
        try {
            // The short timeout lets the caller's loop re-check destroyed and isCancelled at least
            // once a second.
            s.setSoTimeout(1000);
            s.setBroadcast(true);
            buf = new byte[15000];
            dp = new DatagramPacket(buf, buf.length);
            s.receive(dp);
        } finally {
            // release the port even when no packet arrived in time
            s.close();
        }
        // The whole 15,000-byte buffer is decoded; trim strips the trailing zero chars after the
        // payload, because it removes every char up to U+0020.
        return new String(dp.getData()).trim();
    }

    /**
     * Sends the same datagram to the subnet broadcast address on port 8045 and then on port 8046,
     * using the platform default charset.
     */
    public void sendBroadcast(String messageStr) throws IOException {
        // An unbound socket gets an ephemeral local port, so it does not compete with the listener
        // on 8045.
        DatagramSocket clientsocket = new DatagramSocket();
        try {
            clientsocket.setBroadcast(true);
            byte[] sendData = messageStr.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, getBroadcastAddress(), 8045);
            clientsocket.send(sendPacket);
            sendPacket.setPort(8046);
            clientsocket.send(sendPacket);
        } finally {
            clientsocket.close();
        }
    }

    /**
     * Fills the custom notification layout from the formatted fields, the chart bitmap and the
     * manager's status, and either starts the foreground service with it or updates it in place.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void buildnotification(boolean sticky) throws Exception{
        final int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // Below API 21 a compat builder is used and a single Notification object is kept, with
        // only its content view replaced on later calls.
        if (currentapiVersion < Build.VERSION_CODES.LOLLIPOP) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getApplicationContext(),"ID_1");
            mBuilder.setContentTitle("");
            mBuilder.setContentText("");
            mBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            mBuilder.setOngoing(true);
            mBuilder.setAutoCancel(false);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent i = new Intent(getApplicationContext(), Main2Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notificationlayout);
            contentView.setTextViewText(R.id.text2, mDownloadSpeedOutput + " " + mDownloadUnits);
            contentView.setTextViewText(R.id.text4, mUploadSpeedOutput + " " + mUploadUnits);
            contentView.setTextViewText(R.id.text7, mStatisticsOutput + " " + mStatisticsUnits);
            contentView.setTextViewText(R.id.text5, mTotalSpeedOutput);
            contentView.setTextViewText(R.id.unit, mTotalUnits);
            contentView.setTextViewText(R.id.notificationtitle, "Router Speed Meter - " + ssid);
            contentView.setTextViewText(R.id.graphtitle,ssid+" - "+mTotalSpeedOutput + mTotalUnits);
            contentView.setOnClickPendingIntent(R.id.notificationtop,pendingIntent);
            contentView.setImageViewBitmap(R.id.image,loadBitmapFromView(chart));
            // Status() is the negation of StateManager's status flag. The first drawable therefore
            // shows when the selected device has no active entry.
            if(manager.Status()){
                contentView.setInt(R.id.status, "setBackgroundResource", R.drawable.ic_lens_black_24dp);
                contentView.setInt(R.id.status1, "setBackgroundResource", R.drawable.ic_lens_black_24dp);
            }
            else{
                contentView.setInt(R.id.status, "setBackgroundResource", R.drawable.ic_lens_black1_24dp);
                contentView.setInt(R.id.status1, "setBackgroundResource", R.drawable.ic_lens_black1_24dp);
            }
            // Exactly one of the text panel and the chart image is visible.
            if (showtext) {
                contentView.setViewVisibility(R.id.parentPanel, View.VISIBLE);
                contentView.setViewVisibility(R.id.imagelayout, View.GONE);
            } else {
                contentView.setViewVisibility(R.id.parentPanel, View.GONE);
                contentView.setViewVisibility(R.id.imagelayout, View.VISIBLE);
            }
            mBuilder.setSmallIcon(R.mipmap.app_icon);
            mBuilder.setContent(contentView);
            if(notification == null)
                notification = mBuilder.build();
            else
                notification.contentView = contentView;
            // The notification cannot be swiped away and is marked ongoing.
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            // Both paths use id 1338, so notify replaces the same notification that
            // startForeground posted.
            if (!sticky)
                notificationManager.notify(1338,notification);
            else {
                startForeground(1338, notification);
            }
        }
        else{
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder mBuilder;
            mBuilder = new Notification.Builder(getApplicationContext());
            mBuilder.setContentTitle("");
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
            mBuilder.setOngoing(true);
            if (currentapiVersion >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(CHANNEL_ID);
            }
            Intent i = new Intent(getApplicationContext(), Main2Activity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Cancelling and recreating the PendingIntent on every rebuild keeps the click target
            // current.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
            RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notificationlayout);
            contentView.setTextViewText(R.id.text2, mDownloadSpeedOutput + " " + mDownloadUnits);
            contentView.setTextViewText(R.id.text4, mUploadSpeedOutput + " " + mUploadUnits);
            contentView.setTextViewText(R.id.text7, mStatisticsOutput + " " + mStatisticsUnits);
            contentView.setTextViewText(R.id.graphtitle,ssid+" - "+mTotalSpeedOutput + mTotalUnits);
            contentView.setTextViewText(R.id.text5, mTotalSpeedOutput);
            contentView.setTextViewText(R.id.unit, mTotalUnits);
            contentView.setImageViewBitmap(R.id.image, loadBitmapFromView(chart));
            contentView.setOnClickPendingIntent(R.id.notificationtop,pendingIntent);
            contentView.setTextViewText(R.id.notificationtitle, "Router Speed Meter - " + ssid);
            if(manager.Status()){
                contentView.setInt(R.id.status, "setBackgroundResource", R.drawable.ic_lens_black_24dp);
                contentView.setInt(R.id.status1, "setBackgroundResource", R.drawable.ic_lens_black_24dp);
            }
            else{
                contentView.setInt(R.id.status, "setBackgroundResource", R.drawable.ic_lens_black1_24dp);
                contentView.setInt(R.id.status1, "setBackgroundResource", R.drawable.ic_lens_black1_24dp);
            }
            if (showtext) {
                contentView.setViewVisibility(R.id.parentPanel, View.VISIBLE);
                contentView.setViewVisibility(R.id.imagelayout, View.GONE);
            } else {
                contentView.setViewVisibility(R.id.parentPanel, View.GONE);
                contentView.setViewVisibility(R.id.imagelayout, View.VISIBLE);
            }
            // From API 24 the custom view gets a 20 dp horizontal inset; at density 2.75 that is
            // 55 px on the left and 13 px top and bottom after integer division.
            if (currentapiVersion >= Build.VERSION_CODES.N){
                float scale = getResources().getDisplayMetrics().density;
                int dpAsPixels1 = (int) (20 * scale + 0.5f);
                contentView.setViewPadding(R.id.parentPanel, dpAsPixels1, dpAsPixels1 / 4, 0, dpAsPixels1 / 4);
                mBuilder.setCustomContentView(contentView);
            }
            else
                mBuilder.setContent(contentView);
            // The status-bar icon is the current total speed rendered as text.
            mBuilder.setSmallIcon(Icon.createWithBitmap(createBitmapFromString(mTotalSpeedOutput, mTotalUnits)));
            // A fresh Notification is built on each call in this branch, separate from the field
            // the compat branch keeps.
            Notification notification = mBuilder.build();
            notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
            if (!sticky)
                notificationManager.notify(1338, notification);
            else {
                startForeground(1338, notification);
            }
        }
    }

    /**
     * Unregisters the receiver, then sets the flag that stops the worker loop, the listener loop
     * and Handler rebuilds.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws, which is why the registered
        // flag exists.
        if (registered)
            unregisterReceiver(receiver);
        destroyed = true;
    }

    /**
     * Sleeps one second, then formats the manager's download, upload, total and daily-statistics
     * byte counts with decimal units, and appends the total to the chart.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void calculate() {
        // If no manager exists yet, the exception is swallowed, and any output strings already
        // cleared stay empty until the next tick.
        try {
            Thread.sleep(1000);

            mDownloadUnits = "";
            mDownloadSpeedOutput = "";
            float units;
            long downloadbytes = manager.getDownloaded();
            // For example, 1,500,000 bytes per second gives " MB/s" and "1.5", and 250,000,000
            // gives "250".
            if (downloadbytes >= 1000000000) {
                units = 1000000000f;
                mDownloadUnits = " GB/s";
            } else if (downloadbytes >= 1000000) {
                units = 1000000f;
                mDownloadUnits = " MB/s";
            } else {
                units = 1000f;
                mDownloadUnits = " KB/s";
            }

            // one decimal place only for MB/GB values below 100
            float download = downloadbytes / units;
            if (mDownloadUnits.equals(" KB/s") || download >= 100f)
                mDownloadSpeedOutput = Integer.toString((int) download);
            else {
                mDownloadSpeedOutput = String.format(Locale.US, "%.1f", download);
            }

            mUploadUnits = "";
            mUploadSpeedOutput = "";

            long uploadbytes = manager.getUploaded();
            if (uploadbytes >= 1000000000) {
                units = 1000000000f;
                mUploadUnits = " GB/s";
            } else if (uploadbytes >= 1000000) {
                units = 1000000f;
                mUploadUnits = " MB/s";
            } else {
                units = 1000f;
                mUploadUnits = " KB/s";
            }

            // one decimal place only for MB/GB values below 100
            float upload = uploadbytes / units;
            if (mUploadUnits.equals(" KB/s") || upload >= 100f)
                mUploadSpeedOutput = Integer.toString((int) upload);
            else {
                mUploadSpeedOutput = String.format(Locale.US, "%.1f", upload);
            }

            mTotalUnits = "";
            mTotalSpeedOutput = "";

            // The total is plotted and shown in the title, so it is scaled separately from its two
            // parts.
            long totalbytes = downloadbytes + uploadbytes;

            if (totalbytes >= 1000000000) {
                units = 1000000000f;
                mTotalUnits = " GB/s";
            } else if (totalbytes >= 1000000) {
                units = 1000000f;
                mTotalUnits = " MB/s";
            } else {
                units = 1000f;
                mTotalUnits = " KB/s";
            }

            // one decimal place only for MB/GB values below 100
            float total = totalbytes / units;
            if (mTotalUnits.equals(" KB/s") || total >= 100f)
                mTotalSpeedOutput = Integer.toString((int) total);
            else {
                mTotalSpeedOutput = String.format(Locale.US, "%.1f", total);
            }


            mStatisticsUnits = "";
            mStatisticsOutput = "";

            // The day's accumulated bytes for the selected device; the units carry no "/s" because
            // this is a volume.
            long statsb = manager.getStatistics();
            if (statsb >= 1000000000) {
                units = 1000000000f;
                mStatisticsUnits = " GB";
            } else if (statsb >= 1000000) {
                units = 1000000f;
                mStatisticsUnits = " MB";
            } else {
                units = 1000f;
                mStatisticsUnits = " KB";
            }

            // one decimal place only for MB/GB values below 100
            float stats = statsb / units;
            if (mStatisticsUnits.equals(" KB") || stats >= 100f)
                mStatisticsOutput = Integer.toString((int) stats);
            else {
                mStatisticsOutput = String.format(Locale.US, "%.1f", stats);
            }

            // The chart stores raw bytes per second; the axis formatter does the scaling for
            // display.
            addData(chart, (float) totalbytes);

            chart.invalidate();

        } catch (Exception e){}

    }

    /**
     * Draws the number large (size 70, baseline 50) above the unit small (size 45, baseline 90),
     * centred in a bitmap 90 px tall and 10 px wider than the wider text.
     */
    private Bitmap createBitmapFromString(String text, String text2) {

        Paint paint = new Paint();

        paint.setAntiAlias(true);
        paint.setTextSize(70);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER);
        int color = ContextCompat.getColor(getApplicationContext(), R.color.white);
        paint.setColor(color);

        Paint p = new Paint();

        p.setAntiAlias(true);
        p.setTextSize(45);
        p.setTextAlign(Paint.Align.CENTER);

        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        android.graphics.Rect bounds1 = new android.graphics.Rect();
        p.getTextBounds(text2, 0, text2.length(), bounds1);

        p.setColor(color);
        p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));

        // The wider of the two measured strings sets the width, so neither line is clipped
        // horizontally.
        Bitmap image = Bitmap.createBitmap(
                (bounds.width() > bounds1.width() ? bounds.width() : bounds1.width()) + 10,
                90,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, (bounds.width() > bounds1.width() ? bounds.width() : bounds1.width())/2 + 5, 50, paint);
        canvas.drawText(text2, (bounds.width() > bounds1.width() ? bounds.width() : bounds1.width())/2, 90, p);

        return image;

    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Service() {
        super("Service");
    }


    /**
     * Listens for counter broadcasts and keeps, per device, the last cumulative counters and the
     * current speeds. It reduces them to the selected device's figures or, for "Total", to their
     * sum.
     */
    @SuppressLint("StaticFieldLeak")
    private class StateManager extends AsyncTask<String, String, String> {

        /**
         * list holds speeds and prevlist holds cumulative counters. Both are appended together, so
         * index n refers to the same MAC in each.
         */
        private ArrayList<RouterInfo> list;
        private ArrayList<RouterInfo> prevlist;
        private String mac;
        private Long downloaded;
        private Long uploaded;
        private Long statistics;
        private boolean status;

        /**
         * Seeds statistics with today's stored totals, so the notification shows the day's usage
         * before the first packet arrives. The database must already exist.
         */
        StateManager(String devicemac) {
            prevlist = new ArrayList<>();
            list = new ArrayList<>();
            mac = devicemac;
            status = true;
            downloaded = 0L;
            uploaded = 0L;
            DailyStats dailyStats = database.getstats(devicemac,new Date());
            if (dailyStats == null){
                statistics = 0L;
            }
            else{
                statistics = dailyStats.getStatsDown() + dailyStats.getStatsUp();
            }
        }

        /**
         * Ages every device by one tick without taking the semaphore; each received packet resets
         * its device to zero.
         */
        void updateseconds(){
            try {
                for (RouterInfo temp : list) {
                    temp.addSeconds();
                }
            }catch (Exception ignored){
            }
        }

        /**
         * Under the semaphore, devices idle for five or more ticks become inactive with zero
         * speed. The aggregate speed is cleared and then recomputed from list.
         */
        void resetspeed(){
            try {
                semaphore.acquire();
                for (int n=0; n<list.size(); n++){
                    RouterInfo temp = list.get(n);
                    if (temp.getSeconds() >= 5){
                        temp.setStatus(false);
                        temp.setDownloaded(0L);
                        temp.setUploaded(0L);
                        temp.setSeconds(0);
                    }
                }
                downloaded = 0L;
                uploaded = 0L;
                setspeed();
                semaphore.release();
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Receives datagrams until the service is destroyed or the task cancelled; timeouts and
         * malformed packets are swallowed and the loop continues.
         */
        @Override
        protected String doInBackground(String... message) {
            String recieve;
            while (!destroyed && !isCancelled()) {
                try {
                    recieve = recieveBroadCast();
                    // A datagram without enough separators throws here, before the semaphore is
                    // taken, so it is dropped without blocking anyone.
                    String[] temp = recieve.split("\\|Seperator\\|");
                    temp[1] = temp[1].replace(":","-");
                    semaphore.acquire();
                    try {
                        updateresources(recieve);
                    } finally {
                        semaphore.release();
                    }
                }catch (Exception ignored){}
            }
            return "";
        }

        /**
         * Applies one datagram. It updates the sender's stored counters and today's totals, then
         * its speed and freshness, and finally recomputes the selected figures.
         */
        private void updateresources(String device) throws Exception {
            String[] temp = device.split("\\|Seperator\\|");
            temp[1] = temp[1].replace(":","-");
            // Outside mobile mode, mobile-data reports are ignored.
            if (servicetype != 5 && temp[1].equals("Mobile_Data"))
                return;
            // A packet is used only when both of its counters are non-zero.
            if (Long.parseLong(temp[2]) != 0 && Long.parseLong(temp[3]) != 0) {
                RouterInfo prev;
                boolean found = false;
                for (int n=0; n<prevlist.size() && !found && !isCancelled(); n++){
                    prev = prevlist.get(n);
                    if (prev.getMAC().equals(temp[1])){
                        found = true;
                        DailyStats stats = prevlist.get(n).getStats();
                        // For example, a stored 10,000 and a received 12,500 give a delta of
                        // 2,500.
                        Long down = Long.parseLong(temp[2]) - prev.getDownloaded();
                        Long up = Long.parseLong(temp[3]) - prev.getUploaded();
                        // A negative delta means the sender's counters restarted. Both deltas are
                        // zeroed, and the pause happens while the caller holds the semaphore, so
                        // resets and device switches wait too.
                        if (down < 0 || up < 0) {
                            down = 0L;
                            up = 0L;
                            Thread.sleep(3000);
                        }
                        prev.setDownloaded(Long.parseLong(temp[2]));
                        prev.setUploaded(Long.parseLong(temp[3]));
                        //check if date is changed or not
                        if (DateTimeComparator.getDateOnlyInstance().compare(stats.getDate(), new Date()) < 0){
                            stats.setDate(new Date());
                            stats.setStatsDown(0L);
                            stats.setStatsUp(0L);
                        }
                        else{
                            stats.setStatsDown(stats.getStatsDown() + down);
                            stats.setStatsUp(stats.getStatsUp() + up);
                        }
                        if (destroyed || isCancelled())
                            return;
                        database.insertStats(stats);
                        database.updateRouterInfo(prev);
                        prevlist.get(n).setDownloaded(prev.getDownloaded());
                        prevlist.get(n).setUploaded(prev.getUploaded());
                        // Seconds since this device's last sample. For example, 2,500 bytes over
                        // 2,000 ms gives 1,250 bytes per second; a non-positive interval counts as
                        // one second.
                        double mSpeedSampleInterval = System.currentTimeMillis() - list.get(n).getTime();
                        mSpeedSampleInterval /= 1000.0;
                        if (mSpeedSampleInterval <= 0)
                            mSpeedSampleInterval = 1.0;
                        list.get(n).setDownloaded((long) (down / mSpeedSampleInterval));
                        list.get(n).setUploaded((long) (up / mSpeedSampleInterval));
                        list.get(n).setTime(System.currentTimeMillis());
                        list.get(n).setStats(stats);
                        list.get(n).setStatus(true);
                        // Zero seconds marks the device as fresh for resetspeed.
                        list.get(n).setSeconds(0);
                    }
                }
                // The first packet from this device since this manager started; it is looked up or
                // created in the database.
                if (!found){
                    RouterInfo newinfo = database.getRouterInfo(temp[1]);
                    if (newinfo == null) {
                        // A new record starts at the received counters, so its first delta is
                        // zero.
                        newinfo = new RouterInfo(temp[1], temp[0], Long.parseLong(temp[2]), Long.parseLong(temp[3]), Integer.parseInt(temp[4]),1);
                        database.insertrouterinfo(newinfo);
                    }
                    DailyStats info = database.getstats(newinfo.getMAC(),new Date());
                    if (info == null) {
                        info = new DailyStats(newinfo.getMAC(), 0L, 0L, new Date());
                    }
                    // For a stored device, the growth since the stored counters is counted as
                    // today's traffic, clamped at zero. It also becomes the first speed value
                    // as-is, without dividing by time.
                    Long down = Long.parseLong(temp[2]) - newinfo.getDownloaded();
                    Long up = Long.parseLong(temp[3]) - newinfo.getUploaded();
                    if (down < 0)
                        down = 0L;
                    if (up < 0)
                        up = 0L;
                    newinfo.setDownloaded(down + newinfo.getDownloaded());
                    newinfo.setUploaded(up + newinfo.getUploaded());
                    info.setStatsDown(down + info.getStatsDown());
                    info.setStatsUp(up + info.getStatsUp());
                    if (servicetype == 5 && !temp[1].equals("Mobile_Data"))
                        Thread.sleep(1000);
                    if (destroyed || isCancelled()) {
                        return;
                    }
                    database.insertStats(info);
                    database.updateRouterInfo(newinfo);
                    newinfo.setStats(info);
                    // prevlist and list are appended together to keep their indexes aligned.
                    prevlist.add(newinfo);
                    RouterInfo newspeed = new RouterInfo(temp[1], temp[0], down,up,newinfo.getType(),1);
                    newspeed.setStats(info);
                    newspeed.setTime(System.currentTimeMillis());
                    list.add(newspeed);
                }
                if (isCancelled())
                    return;
                setspeed();
            }
        }

        /**
         * Reduces list to the figures the notification shows, for example two devices downloading
         * 1,000 and 3,000 bytes per second give 4,000 under "Total".
         */
        void setspeed() {
            Long downloaded = 0L;
            Long uploaded = 0L;
            Long statistics = this.statistics;
            // "Total" rebuilds its statistics from zero. A single device starts from the last
            // value, so it keeps that value when it has no entry.
            if (mac.equals("Total"))
                statistics = 0L;
            // status ends false unless "Total" has at least one entry or the matching entry is
            // active.
            status = false;
            for (int n = 0; n<list.size(); n++){
                if (mac.equals("Total")){
                    downloaded += list.get(n).getDownloaded();
                    uploaded += list.get(n).getUploaded();
                    statistics += list.get(n).getStats().getStatsDown() + list.get(n).getStats().getStatsUp();
                    status = true;
                }
                else {
                    if (list.get(n).getMAC().equals(mac)) {
                        status = list.get(n).getStatus();
                        downloaded = list.get(n).getDownloaded();
                        uploaded = list.get(n).getUploaded();
                        statistics = list.get(n).getStats().getStatsDown() + list.get(n).getStats().getStatsUp();
                        break;
                    }
                }
            }
            this.statistics = statistics;
            this.downloaded = downloaded;
            this.uploaded = uploaded;
        }

        Long getDownloaded() {
            return downloaded;
        }

        Long getUploaded() {
            return uploaded;
        }

        public long getStatistics() {return statistics;}

        /**
         * Returns the inverse of status; buildnotification chooses its indicator drawable from
         * this value.
         */
        boolean Status() {
            return !status;
        }

    }

    /**
     * One permit with FIFO fairness, shared by the receiver, onStartCommand, the listener and
     * resetspeed. Instance fields initialise in textual order, and no earlier initialiser uses
     * this one.
     */
    private Semaphore semaphore = new Semaphore(1,true);
}
