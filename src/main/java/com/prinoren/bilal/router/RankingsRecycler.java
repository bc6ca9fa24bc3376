/*
 * Shows a ranked list of usage rows, each with its download and upload totals scaled to KB, MB or
 * GB, an icon, a title and a hidden lower panel that opens on tap to show a chart. When the period
 * from starttime to endtime spans at least one full day, the panel holds a per-day bar chart that
 * a StatsManager task fills one day at a time in the background; otherwise it holds a pie of the
 * row's two totals. Per-day figures come from NetworkStatsManager for app rows on API 23 and up,
 * and from Database otherwise. Each row's open state and loaded days live in its RouterInfo, so
 * rebinding a recycled holder restores them. Click and chart listeners are attached once per
 * holder, using a view tag as the flag.
 */
package com.prinoren.bilal.router;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RankingsRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    private  Activity context;
    private  ArrayList<RouterInfo> list;
    /**
     * Bounds of the shown period in epoch milliseconds. Bar indexes, x-axis labels and the day
     * dialog all count whole days from starttime.
     */
    private Long starttime ,endtime ;
    private Database database;
    /**
     * type picks the per-day source: true reads per-app usage by the uid held in getSeconds(),
     * false reads per-device usage by getMAC(). show is shared by every row; only a single tap on
     * a bar chart sets it true, and any other gesture resets it, so the day dialog opens only on a
     * plain tap.
     */
    private boolean type,show =false;
    /**
     * Set only on API 23 and up and null below; getusage is reached only behind that same version
     * check.
     */
    private NetworkStatsManager networkStatsManager;

    /**
     * The list reference is stored, not copied, so open flags and per-day entries written here
     * land in the caller's RouterInfo objects.
     */
    RankingsRecycler(Activity context, ArrayList<RouterInfo> list, Long starttime ,Long endtime , boolean type ) {
        super();
        this.context = context;
        this.list = list;
        this.database= new Database(context);
        this.starttime = starttime;
        this.endtime = endtime;
        this.type= type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);

    }

    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            LayoutInflater inflater = context.getLayoutInflater();
            return new ViewHolder1(inflater.inflate(R.layout.ranking, parent, false));

    }

    /**
     * Sums the Wi-Fi receive and transmit bytes of every bucket returned for one uid in the
     * window, and packs them into an Entry with x as downloaded bytes and y as uploaded bytes;
     * every caller reads getX and getY back as those two totals.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private Entry getusage(int uid, Long starttime, Long endtime) {

        NetworkStats ns = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, "", starttime, endtime, uid);
        // One Bucket is reused: each getNextBucket call overwrites it, so its counts are added
        // before the next call.
        NetworkStats.Bucket bucket = new NetworkStats.Bucket();
        Long rx = 0L;
        Long tx = 0L;
        while (ns.hasNextBucket()) {
            ns.getNextBucket(bucket);
            rx += bucket.getRxBytes();
            tx += bucket.getTxBytes();
        }
        ns.close();
        return new Entry(rx,tx);
    }

    /**
     * Marks every row closed on a pool thread, then calls notifyDataSetChanged on the main thread
     * so each bound row rebinds and snaps shut with a zero-length collapse. A running StatsManager
     * sees the closed flag before its next day and stops.
     */
    public void close() {

        new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... strings) {
                try {
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).setOpened(false);
                    }
                } catch (Exception e) {
                }

               return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    @SuppressLint({"SetTextI18n", "ResourceAsColor"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        final ViewHolder1 viewHolder1 = (ViewHolder1) viewHolder;

        // Rank is the 1-based position, so position 0 shows "#1".
        viewHolder1.dnumber.setText("#" + String.valueOf(i + 1));

        // Decimal units of 1000: 2,500,000 bytes is at least 1,000,000, so it becomes 2.5 and "
        // MB"; 150,000,000 bytes becomes 150 MB.
        long bytes = list.get(i).getDownloaded();
        float number ;
        String superunit ;
        if (bytes >= 1000L * 1000 *1000 ) {
            number =  bytes / (1000F * 1000 *1000);
            superunit = " GB";
        } else if (bytes >= 1000L * 1000 ) {
            number =  bytes / (1000F * 1000);
            superunit = " MB";
        } else {
            number =  bytes / 1000F;
            superunit = " KB";
        }

        String val;

        // KB values and any value of 100 or more are truncated to a whole number, so 999 bytes
        // shows "0 KB" and 150.7 MB shows "150 MB"; other values keep one decimal, as in "2.5 MB".
        // Locale.US keeps the decimal point a dot.
        if (superunit.equals(" KB") || number >= 100) {
            val = Integer.toString((int) number);
        } else
            val = String.format(Locale.US, "%.1f", number);
        viewHolder1.downloaded.setText(val + superunit);

        // Upload total goes through the same scaling and rounding as the download total above.
        bytes = list.get(i).getUploaded();
        if (bytes >= 1000L * 1000 *1000 ) {
            number =  bytes / (1000F * 1000 *1000);
            superunit = " GB";
        } else if (bytes >= 1000L * 1000 ) {
            number =  bytes / (1000F * 1000);
            superunit = " MB";
        } else {
            number =  bytes / 1000F;
            superunit = " KB";
        }

        if (superunit.equals(" KB") || number >= 100) {
            val = Integer.toString((int) number);
        } else
            val = String.format(Locale.US, "%.1f", number);
        viewHolder1.uploaded.setText(val + superunit);


        // Rows whose getMAC() is "Mobile_Data" get a suffix so they stand apart from the Wi-Fi row
        // with the same SSID.
        if (list.get(i).getMAC().equals("Mobile_Data"))
            viewHolder1.title.setText(list.get(i).getSSID()+" - Mobile Data");
        else
            viewHolder1.title.setText(String.valueOf(list.get(i).getSSID()));

        // Type 10 rows hold a package name in getMAC(). If the package is not found, the icon is
        // cleared, so a recycled row shows no other app's icon.
        if (list.get(i).getType() == 10) {
            PackageManager pm = context.getPackageManager();
            try {
                viewHolder1.icon.setImageDrawable(pm.getApplicationIcon(list.get(i).getMAC()));
            } catch (PackageManager.NameNotFoundException e) {
                viewHolder1.icon.setImageDrawable(null);
                e.printStackTrace();
            }
        } else {
            // Types 1 and 5 get the phone icon; each other type except 10 gets the desktop icon.
            if (list.get(i).getType() != 5 && list.get(i).getType() != 1)
                viewHolder1.icon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_desktop_windows_black_24dp));
            else
                viewHolder1.icon.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_phone_android_black_24dp));
        }

        // The tag is set true in the ViewHolder1 constructor and false once the listener is
        // attached, so each holder gets one click listener. The listener looks up its row through
        // getAdapterPosition at click time, so it still points at the right row after the holder
        // is recycled.
        if (Boolean.parseBoolean(String.valueOf(viewHolder1.upview.getTag())))
        {
            viewHolder1.upview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition is -1 while the row is being removed or a layout is
                    // pending; the click is then dropped.
                    if (viewHolder1.getAdapterPosition()<0)
                        return;
                    // The stored flag is flipped first, so a rebind or a running StatsManager
                    // already sees the new state.
                    Boolean expended=list.get(viewHolder1.getAdapterPosition()).isOpened();
                    list.get(viewHolder1.getAdapterPosition()).setOpened(!expended);
                    // Closing animates the panel shut, drops the loaded days, and redraws the bar
                    // chart from the now-empty entries so a later open starts blank.
                    if (expended) {
                        collapse(viewHolder1.downview,500,viewHolder1.upview.getHeight()*3);
                        list.get(viewHolder1.getAdapterPosition()).clearEntries();
                        setData(viewHolder1.mChart,list.get(viewHolder1.getAdapterPosition()).getyVals());
                    } else {
                        // Bar chart when the span reaches a full day: start 0 and end 86,400,000
                        // give a difference above 86,399,999, so the bars are loaded; end
                        // 86,399,999 does not, so the pie is shown.
                        if (endtime - starttime > (DateUtils.DAY_IN_MILLIS - 1)) {
                            // A load left running from an earlier expand of this row is stopped.
                            if (viewHolder1.statsManager != null)
                                viewHolder1.statsManager.cancel(true);
                            // The task takes the row index at click time and loads into this
                            // holder's bar chart.
                            viewHolder1.statsManager = new StatsManager(viewHolder1.mChart, viewHolder1.getAdapterPosition());
                            viewHolder1.statsManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            viewHolder1.mChart.setVisibility(View.VISIBLE);
                            viewHolder1.mChart1.setVisibility(View.GONE);
                        } else {
                            setData(list.get(viewHolder1.getAdapterPosition()).getDownloaded(), list.get(viewHolder1.getAdapterPosition()).getUploaded(), viewHolder1.mChart1);
                            viewHolder1.mChart1.setVisibility(View.VISIBLE);
                            viewHolder1.mChart.setVisibility(View.GONE);
                            viewHolder1.mChart1.animateY(1400, Easing.getEasingFunctionFromOption(Easing.EasingOption.EaseInOutQuad));
                        }
                        // Target height is three times the header's current height, read from the
                        // laid-out upview.
                        expand(viewHolder1.downview,500,viewHolder1.upview.getHeight()*3);

                    }
                }

            });
            viewHolder1.upview.setTag(false);
        }

        // On rebind the duration is 0, so the panel jumps straight to its stored state. If upview
        // has not been laid out yet its height is 0, and so is the target height.
        if (!list.get(i).isOpened()){
            collapse(viewHolder1.downview,0,viewHolder1.upview.getHeight()*3);
        } else {
            if (endtime - starttime > (DateUtils.DAY_IN_MILLIS - 1)) {
                // Redraws from the days already stored in the row; no new load is started on
                // rebind.
                setData(viewHolder1.mChart, list.get(viewHolder1.getAdapterPosition()).getyVals());
                viewHolder1.mChart.setVisibility(View.VISIBLE);
                viewHolder1.mChart1.setVisibility(View.GONE);
                viewHolder1.mChart.invalidate();
            } else {
                setData(list.get(viewHolder1.getAdapterPosition()).getDownloaded(), list.get(viewHolder1.getAdapterPosition()).getUploaded(), viewHolder1.mChart1);
                viewHolder1.mChart1.setVisibility(View.VISIBLE);
                viewHolder1.mChart.setVisibility(View.GONE);
            }

            expand(viewHolder1.downview, 0, viewHolder1.upview.getHeight() * 3);
        }

        // Same one-time attach as the click listener: the bar chart's tag starts true and is set
        // false after both listeners are added.
        if (Boolean.parseBoolean(String.valueOf(viewHolder1.mChart.getTag())) ) {
            viewHolder1.mChart.setOnChartGestureListener(new OnChartGestureListener() {
                @Override
                public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                    // Start, end, fling, scale and drag all clear show, so a highlight caused by a
                    // gesture does not open the dialog.
                    show=false;
                }

                @Override
                public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                    show = false;
                }

                @Override
                public void onChartLongPressed(MotionEvent me) {
                }

                @Override
                public void onChartDoubleTapped(MotionEvent me) {
                }

                @Override
                public void onChartSingleTapped(MotionEvent me) {
                    // Only a single tap arms the dialog in onValueSelected.
                    show =true;
                }

                @Override
                public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                    show = false;
                }

                @Override
                public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                    show = false;
                }

                @Override
                public void onChartTranslate(MotionEvent me, float dX, float dY) {
                    show = false;
                }
            });
            viewHolder1.mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {

                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    // A bar's x is its day index, so x 2 gives starttime + 2 × 86,400,000, the
                    // start of the third day. The int cast drops any fraction of the index.
                    Long dayStart = (int) e.getX() * DateUtils.DAY_IN_MILLIS;
                    dayStart += starttime;
                    // only react to a plain tap, not to drags or zooms
                    if (!show)
                        return;
                    // Guards against a removed row (-1) and against a position past the end of a
                    // list that has shrunk.
                    if (viewHolder1.getAdapterPosition()<0)
                        return;
                    if (viewHolder1.getAdapterPosition() >= list.size())
                        return;
                    // The title shows weekday, month, day and year of the tapped day, in the
                    // device's default locale.
                    final Date date = new Date(dayStart);
                    SimpleDateFormat simpledateformat = new SimpleDateFormat("EEE MMM dd yyyy");
                    Dialog dialog;
                    // API 21 and up inflate the layout through AlertDialog.Builder.setView(int);
                    // older versions use a plain Dialog with the same content view.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        dialog = new AlertDialog.Builder(context).setTitle(simpledateformat.format(date)).setView(R.layout.dialogstats).create();
                    else {
                        dialog = new Dialog(context);
                        dialog.setTitle(simpledateformat.format(date));
                        dialog.setContentView(R.layout.dialogstats);
                    }
                    // show() comes before findViewById because the AlertDialog installs its layout
                    // when it is shown; looked up earlier, the views would be null.
                    dialog.show();
                    TextView downloaded = dialog.findViewById(R.id.downloaded);
                    TextView uploaded = dialog.findViewById(R.id.uploaded);

                    // Same three sources as StatsManager, for one day only, so the dialog's
                    // figures match the tapped bar.
                    if (type) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The window is exactly one day, [dayStart, dayStart + 86400000).
                            Entry bytes = getusage(list.get(viewHolder.getAdapterPosition()).getSeconds(), dayStart, dayStart + DateUtils.DAY_IN_MILLIS);
                            downloaded.setText(statsToString((long) bytes.getX()));
                            uploaded.setText(statsToString((long) bytes.getY()));
                        } else {
                            downloaded.setText(statsToString(database.getapplicationdownloaded(list.get(viewHolder.getAdapterPosition()).getSeconds(), date)));
                            uploaded.setText(statsToString(database.getapplicationuploaded(list.get(viewHolder.getAdapterPosition()).getSeconds(), date)));
                        }
                    } else {
                        // Device figures are looked up by the day's Date and the row's getMAC()
                        // value.
                        downloaded.setText(statsToString(database.devicedownloadedid(new Date(dayStart), list.get(viewHolder1.getAdapterPosition()).getMAC())));
                        uploaded.setText(statsToString(database.deviceuploadedid(new Date(dayStart), list.get(viewHolder1.getAdapterPosition()).getMAC())));
                    }
                }

                @Override
                public void onNothingSelected() {
                }
            });
            viewHolder1.mChart.setTag(false);
        }

    }


    /**
     * Formats a byte count with the rules used for the row totals: 1,234,567,890 becomes 1.23 and
     * " GB", shown as "1.2 GB"; 0 gives "0 KB".
     */
    private String statsToString(Long value) {
        float number;
        String superunit;
        if (value >= 1000L * 1000 * 1000) {
            number = value / (1000F * 1000 * 1000);
            superunit = " GB";
        } else if (value >= 1000L * 1000) {
            number = value / (1000F * 1000);
            superunit = " MB";
        } else {
            number = value / 1000F;
            superunit = " KB";
        }
        String val;
        if (superunit.equals(" KB") || number >= 100)
            val = Integer.toString((int) number);
        else
            val = String.format(Locale.US, "%.1f", number);
        return val + superunit;

    }

    /**
     * Builds a two-slice pie, downloaded first and uploaded second, colored like the matching bar
     * sets, and replaces any data already on the chart.
     */
    private void setData(Long downloaded, long uploaded, PieChart mChart) {
        ArrayList<PieEntry> values = new ArrayList<>();
        values.add(new PieEntry(downloaded, "Downloaded"));
        values.add(new PieEntry(uploaded, "Uploaded"));

        // Empty label, since the legend names come from the two entry labels.
        PieDataSet dataSet = new PieDataSet(values, "");
        dataSet.setDrawIcons(false);
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(Color.rgb(104,241,175));
        colors.add(Color.rgb(164, 228, 251));
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueTextSize(16f);
        data.setValueTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        data.setValueTextColor(context.getResources().getColor(R.color.chartcolor));
        // Slice values are printed in scaled byte units instead of raw numbers; a slice value of
        // 2,500,000 shows "2.5 MB".
        data.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.data.Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                float number ;
                String superunit ;
                long bytes = (long) value;
                if (bytes >= 1000L * 1000 *1000 ) {
                    number =  bytes / (1000F * 1000 *1000);
                    superunit = " GB";
                } else if (bytes >= 1000L * 1000 ) {
                    number =  bytes / (1000F * 1000);
                    superunit = " MB";
                } else {
                    number =  bytes / 1000F;
                    superunit = " KB";
                }
                String val;
                if (superunit.equals(" KB") || number >= 100) {
                    val = Integer.toString((int) number);
                } else
                    val = String.format(Locale.US, "%.1f", number);
                return val + superunit;
            }
        });

        mChart.setData(data);
        // Clears any slice left selected from an earlier bind of this holder.
        mChart.highlightValues(null);
        mChart.invalidate();
    }

   /**
    * Animates the view's height from targetHeight down to 0. The view stays visible at height 0,
    * and expand later sets the height again. A duration of 0 jumps straight to the end value.
    */
   private void collapse(final View v, int duration, int targetHeight) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(targetHeight,0);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    /**
     * Turns each stored Entry (x downloaded, y uploaded) into two bars at index i. Index i is the
     * day offset from starttime that the x-axis formatter and onValueSelected turn back into a
     * date.
     */
    private void setData(BarChart mChart, ArrayList<Entry> list) {

        ArrayList<BarEntry> entryd = new ArrayList<>();
        ArrayList<BarEntry> entryu = new ArrayList<>();
        try {
            for (int i = 0; i<list.size(); i++) {
                Entry entry = list.get(i);

                entryd.add(new BarEntry(i, entry.getX()));
                entryu.add(new BarEntry(i, entry.getY()));
            }
        } catch (Exception e){
        }
        // Once data exists the two sets are updated in place, which keeps their labels and colors.
        // Only the else branch creates chart data, and it always adds both sets, so index 1 exists
        // whenever index 0 does.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            BarDataSet set2 = (BarDataSet) mChart.getData().getDataSetByIndex(1);

            set1.setValues(entryd);
            set2.setValues(entryu);

            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            // Values are hidden on the bars; the left axis carries the scaled units instead.
            BarDataSet set1 = new BarDataSet(entryd, "Downloaded");
            set1.setDrawIcons(true);
            set1.setDrawValues(false);
            set1.setColor(Color.rgb(104, 241, 175));
            BarDataSet set2 = new BarDataSet(entryu, "Uploaded");
            set2.setDrawIcons(true);
            set2.setDrawValues(false);
            set2.setColor(Color.rgb(164, 228, 251));

            BarData data = new BarData(set1,set2);
            data.setValueTextSize(10f);
            // A width of 0.9 leaves a small gap between neighbouring day indexes.
            data.setBarWidth(0.9f);
            mChart.setData(data);
        }

    }

    /**
     * Loads one row's per-day totals in the background. It publishes each day, which is added to
     * the row on the main thread, so the bar chart grows as data arrives.
     */
    private class StatsManager extends android.os.AsyncTask<String, Entry, String> {

        /**
         * Chart to fill and the row index fixed at start; both stay the same for the whole run.
         */
        private BarChart mChart;
        private int adapterposition;

        StatsManager(BarChart mChart, int position) {
            this.mChart = mChart;
            this.adapterposition = position;
        }

        @Override
        protected String doInBackground(String... strings) {

            // Earlier days are dropped so the bars rebuild from the first day.
            list.get(adapterposition).clearEntries();
            // Steps one day at a time while a full day still fits before endtime. With start 0 and
            // end 259,199,999, the bound is 172,800,000, so days start at 0, 86,400,000 and
            // 172,800,000, which makes three days.
            for (Long timeloop = starttime; timeloop <= (endtime - DateUtils.DAY_IN_MILLIS + 1); timeloop += DateUtils.DAY_IN_MILLIS) {
                // Cancel and close are checked before each day, so an abandoned load stops after
                // the day in progress.
                if (isCancelled())
                    break;
                if (!list.get(adapterposition).isOpened())
                    break;
                // Database and NetworkStatsManager reads run here, off the main thread; each day
                // is handed to onProgressUpdate in order.
                if (type) {

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        publishProgress(getusage(list.get(adapterposition).getSeconds(), timeloop, timeloop + DateUtils.DAY_IN_MILLIS));
                    }
                    else
                        publishProgress(new Entry(database.getapplicationdownloaded(list.get(adapterposition).getSeconds(), new Date(timeloop)),
                                database.getapplicationuploaded(list.get(adapterposition).getSeconds(), new Date(timeloop))));
                } else {
                    publishProgress(new Entry(database.devicedownloadedid(new Date(timeloop), list.get(adapterposition).getMAC()),
                            database.deviceuploadedid(new Date(timeloop), list.get(adapterposition).getMAC())));
                }
            }
           return null;
        }

        @Override
        protected void onProgressUpdate(Entry... values) {
            super.onProgressUpdate(values);
                // Runs on the main thread, adds the day unless the load was stopped or the row
                // closed since, and redraws with the days gathered so far.
                // adapterposition is the index captured when the task started.
                if (isCancelled() || !list.get(adapterposition).isOpened())
                    return;
                // Days arrive in loop order, so entry index i always matches day i from starttime.
                list.get(adapterposition).addEntry(values[0].getX(), values[0].getY());
                // The whole chart is rebuilt from all days gathered so far, so the bars grow one
                // day at a time.
                setData(mChart,list.get(adapterposition).getyVals());
                mChart.invalidate();
       }

    }

   /**
    * Sets the height to 0 and makes the view visible before animating up to targetHeight, so the
    * panel grows from nothing; a duration of 0 jumps straight to targetHeight.
    */
   private void expand( final View v, int duration, int targetHeight) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0,targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(duration);
        valueAnimator.start();
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's hashCode widened to long.
        return list.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds a row's views, sets up both charts once when the holder is created, and keeps the load
     * task started from this holder.
     */
    private class ViewHolder1 extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView title;
        private TextView downloaded;
        private TextView uploaded;
        private TextView dnumber;
        private BarChart mChart;
        private PieChart mChart1;
        private RelativeLayout downview;
        private RelativeLayout upview;
        /**
         * Last task started by this holder's click listener; kept so the next open can cancel it
         * before starting another.
         */
        private StatsManager statsManager;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        ViewHolder1(@NonNull View itemView) {
            super(itemView);
            dnumber = itemView.findViewById(R.id.dnumber1);
            title = itemView.findViewById(R.id.devicetitle);
            downloaded = itemView.findViewById(R.id.deviceusagedown);
            uploaded = itemView.findViewById(R.id.deviceusageup);
            icon = itemView.findViewById(R.id.deviceicon);
            downview = itemView.findViewById(R.id.downview);
            upview = itemView.findViewById(R.id.upview);
            // True means the click listener is not yet attached; onBindViewHolder checks it and
            // sets it false.
            upview.setTag(true);

            mChart1 = itemView.findViewById(R.id.piechart);
            mChart1.setBackgroundColor(context.getResources().getColor(R.color.white));
            mChart1.setUsePercentValues(false);
            mChart1.getDescription().setEnabled(false);

            mChart1.setDrawHoleEnabled(true);
            mChart1.setHoleColor(context.getResources().getColor(R.color.white));
            mChart1.setTransparentCircleColor(context.getResources().getColor(R.color.white));
            mChart1.setTransparentCircleAlpha(110);

            mChart1.setHoleRadius(58f);
            mChart1.setTransparentCircleRadius(61f);

            mChart1.setDrawCenterText(true);

            mChart1.setRotationEnabled(true);
            mChart1.setHighlightPerTapEnabled(true);
            mChart1.setCenterTextOffset(0,-20);

            // Runs the entry animation once when the holder is created; opening a short-span row
            // starts the animation again.
            mChart1.animateY(1400, Easing.getEasingFunctionFromOption(Easing.EasingOption.EaseInOutQuad));

            Legend l = mChart1.getLegend();
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
            l.setDrawInside(false);
            l.setXEntrySpace(7f);
            l.setYEntrySpace(0f);
            l.setYOffset(0f);

            mChart1.setEntryLabelColor(context.getResources().getColor(R.color.chartcolor));
            mChart1.setEntryLabelTextSize(12f);
            mChart1.setTag(true);
            mChart = itemView.findViewById(R.id.chart);
            mChart.setBackground(context.getResources().getDrawable(R.color.white));
            mChart.setDrawBarShadow(false);
            mChart.setDrawValueAboveBar(true);
            mChart.getDescription().setEnabled(false);
            // The library draws values only when fewer than 30 are visible; values are also turned
            // off on each set.
            mChart.setMaxVisibleValueCount(30);
            mChart.setPinchZoom(false);
            mChart.setDrawGridBackground(false);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // Granularity 1 keeps one label per whole day index, so the formatter never gets a
            // fractional day.
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(7);

            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.setLabelCount(8, false);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setSpaceTop(15f);
            // The axis starts at 0 bytes.
            leftAxis.setAxisMinimum(0f);
            // Axis labels use the same byte scaling as the row totals; 2,500,000 shows "2.5 MB".
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    float number ;
                    String superunit ;
                    long bytes = (long) value;
                    if (bytes >= 1000L * 1000 *1000 ) {
                        number =  bytes / (1000F * 1000 *1000);
                        superunit = " GB";
                    } else if (bytes >= 1000L * 1000 ) {
                        number =  bytes / (1000F * 1000);
                        superunit = " MB";
                    } else {
                        number =  bytes / 1000F;
                        superunit = " KB";
                    }
                    String val;
                    if (superunit.equals(" KB") || number >= 100)
                        val = Integer.toString((int) number);
                    else
                        val = String.format(Locale.US, "%.1f", number);
                    return val + superunit;
                }
            });

            mChart.setHighlightFullBarEnabled(true);
            mChart.setTag(true);
            mChart.getAxisRight().setEnabled(false);
            // Turns a bar index back into a date: index 3 gives starttime + 3 × 86,400,000, shown
            // as day and short month name.
            mChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {

                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    Long dayStart = (int) value * DateUtils.DAY_IN_MILLIS;
                    dayStart = dayStart+starttime;
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(dayStart);
                    return new SimpleDateFormat("dd MMM").format(cal.getTime());
                }

            });

            // The bar chart's legend sits inside the chart at the top right, stacked vertically
            // with square keys.
            Legend l1 = mChart.getLegend();
            l1.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l1.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            l1.setOrientation(Legend.LegendOrientation.VERTICAL);
            l1.setDrawInside(true);
            l1.setForm(Legend.LegendForm.SQUARE);
            l1.setFormSize(9f);
            l1.setTextSize(11f);
            l1.setXEntrySpace(4f);

        }

    }

}
