/*
 * Lists apps' network usage in a RecyclerView, one row per ApplicationsInfo, with the app's icon,
 * name, total bytes and a progress bar scaled against MaxProgress. Tapping a row's header expands
 * a panel whose bar chart fills day by day from a background StatsManager. Swiping that panel, or
 * picking the pie tab, shows a downloaded/uploaded pie for a date range chosen on a two-thumb
 * slider, loaded by PiechartData. Byte counts come from NetworkStatsManager Wi-Fi details on API
 * 23 and up, and from Database otherwise. Row state (shown, opened, query range, cached entries
 * and pie totals) is kept on each ApplicationsInfo, so onBindViewHolder can restore it on a
 * recycled holder, while a Filter narrows the displayed list by name.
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
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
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

import io.apptik.widget.MultiSlider;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ApplicationsRecycler extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable{
    /**
     * The Activity is used to inflate rows, read colors and drawables, build dialogs and post list
     * refreshes through runOnUiThread.
     */
    private Activity context;
    /**
     * olist is the full set as passed in and list is the set being displayed. Every adapter
     * position, including those read from holders inside listeners, indexes into list, never
     * olist.
     */
    private ArrayList<ApplicationsInfo> list, olist;
    private FilterHandler filterHandler;
    private PackageManager manager;
    /**
     * Denominator for each row's progress bar; a value of zero or less makes every bar show 0
     * percent instead of dividing by zero.
     */
    private Long MaxProgress;
    /**
     * Epoch-millisecond bounds of the whole period. Slider thumb values and bar chart x indexes
     * are whole days counted from starttime, so both depend on it.
     */
    private Long starttime, endtime;
    private Database database;
    private NetworkStatsManager networkStatsManager;
    /**
     * Set false while a finger moves on a row's swipe layout and true again on release, open or
     * close; it is exposed only through getSemaphore.
     */
    private Boolean semaphore;
    /**
     * Cleared by drags, flings, scales and gesture start or end on any bar chart and set by a
     * single tap; a selected bar opens its day dialog only while this is true.
     */
    private Boolean show = true;
    /**
     * The latest pie task started from a slider change. It is shared by all rows, so a slider
     * change on any row cancels whichever one is still running.
     */
    private PiechartData piechartData;

    /**
     * The list is held by reference, and no query runs here; rows fetch their data only when
     * expanded, swiped or dragged.
     */
    ApplicationsRecycler(ArrayList<ApplicationsInfo> list, Activity context, PackageManager manager, Long MaxProgress, Long starttime, Long endtime)
    {
        // Until a filter publishes a new list, list and olist are the same object, so changes to
        // one are seen in the other.
        olist = list;
        this.list = olist;
        this.context=context;
        this.manager=manager;
        this.MaxProgress = MaxProgress;
        this.starttime = starttime;
        this.endtime = endtime;
        this.database = new Database(context);
        // The stats service is only fetched on API 23 and up; on older builds the field stays
        // null, and every usage query in this class sits behind the same version check and falls
        // back to Database.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        }
        semaphore = true;
    }

    /**
     * Moves the period start and resets every item's query start to it, in both the full and the
     * displayed list, then rebinds all rows. Rebinding recomputes the slider maximum and date
     * labels from the new period.
     */
    public void setStarttime(Long starttime)
    {
        this.starttime = starttime;
        for(ApplicationsInfo info: olist)
            info.setQuerydatestart(starttime);
        for(ApplicationsInfo info: list)
            info.setQuerydatestart(starttime);
        this.notifyDataSetChanged();
    }

    /**
     * Same as setStarttime but for the period end and each item's query end; the slider maximum
     * changes on the rebind that follows.
     */
    public void setEndtime(Long endtime)
    {
        this.endtime = endtime;
        for(ApplicationsInfo info: olist)
            info.setQuerydateend(endtime);
        for(ApplicationsInfo info: list)
            info.setQuerydateend(endtime);
        this.notifyDataSetChanged();
    }

    /**
     * The single FilterHandler is created on first request and reused afterwards.
     */
    @Override
    public Filter getFilter() {
        if(filterHandler==null)
        {
            filterHandler = new FilterHandler();
        }
        return filterHandler;
    }

    /**
     * Reports whether the last swipe gesture has ended; it reads false only between a move and the
     * next release, open or close.
     */
    public Boolean getSemaphore() {
        return this.semaphore;
    }

    /**
     * Filters by app name; results are computed against olist and then swapped into list on the UI
     * thread by publishResults.
     */
    private class FilterHandler extends Filter
    {

        /**
         * Always scans olist, so each new query starts from the full set rather than narrowing an
         * earlier result.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            // Matching is a case-insensitive substring test; for example "ma" keeps "Camera" and
            // "Mail" but not "Clock".
            if(constraint!=null && constraint.length()>0 && constraint != "") {
                ArrayList<ApplicationsInfo> filterList = new ArrayList<>();
                for (ApplicationsInfo info : olist) {
                    if (info.getName().toLowerCase().contains(constraint.toString().toLowerCase())) {
                        filterList.add(info);
                    }
                }
                filterResults.count = filterList.size();
                filterResults.values = filterList;
            }
            else
            {
                // A null or empty constraint returns olist itself, which makes list and olist the
                // same object again.
                filterResults.count = olist.size();
                filterResults.values = olist;
            }
            return filterResults;
        }

        /**
         * Replaces the displayed list and rebinds every row; if results carry no values the old
         * list stays but rows still refresh.
         */
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            if(results.values != null)
                list = (ArrayList<ApplicationsInfo>)results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Formats a byte count with decimal units (1000, not 1024). Under a million bytes it gives
     * whole kilobytes, truncated, so 999 bytes shows "0 KB". MB and GB values below 100 keep one
     * decimal, so 1,234,567 bytes gives "1.2 MB", while 150,000,000 bytes gives "150 MB".
     */
    private String statsToString(Long bytes) {
        float number;
        String Unit;
        if (bytes >= 1000000000) {
            number = (float) bytes / 1000000000.0f;
            Unit = " GB";
        } else if (bytes >= 1000000) {
            number = (float) bytes / 1000000.0f;
            Unit = " MB";
        } else {
            number = (float) bytes / 1000.0f;
            Unit = " KB";
        }
        // The integer cast truncates, while the one-decimal branch rounds with Locale.US so the
        // decimal point is always a dot.
        if (Unit.equals(" KB") || number >= 100.0f) {
            return Integer.toString((int) number) + Unit;
        } else {
            return String.format(Locale.US, "%.1f", number) + Unit;
        }
    }

    /**
     * There is a single view type; every row is inflated from appitem, and the ViewHodler1
     * constructor styles both charts and marks the holder's views as not yet wired.
     */
    @NonNull
    @Override
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        LayoutInflater inflater = context.getLayoutInflater();
        View view = inflater.inflate(R.layout.appitem,parent,false);
        return new ViewHodler1(view);
    }

    /**
     * Wires listeners once per holder, then applies the item at position i. Listener bodies read
     * getAdapterPosition when they fire, not i, because the holder may by then show another item.
     */
    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        final ViewHodler1 viewHodler1 = (ViewHodler1) viewHolder;
        viewHodler1.title.setText(list.get(i).getName());
        // listeners are attached only once per holder; the tag marks a fresh view
        if (Boolean.parseBoolean(viewHodler1.downview.getTag().toString())) {
            // Swiping open marks the item opened, selects the pie tab, moves the slider to the
            // item's range and loads its pie; closing does the reverse for the bar tab.
            viewHodler1.downview.addSwipeListener(new SimpleSwipeListener(){
                @Override
                public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                    super.onHandRelease(layout, xvel, yvel);
                    // Releasing the finger ends the gesture tracked by semaphore, whether or not
                    // the layout opened.
                    semaphore = true;
                }

                @Override
                public void onOpen(SwipeLayout layout) {
                    super.onOpen(layout);
                    try {
                        // The opened flag stops a repeat load when the layout is opened from code
                        // for an item already marked opened, as the layout listener and bind do.
                        if (!list.get(viewHodler1.getAdapterPosition()).getOpened()) {
                            semaphore = true;
                            list.get(viewHodler1.getAdapterPosition()).setOpened(true);
                            viewHodler1.navigationView.setSelectedItemId(R.id.showpiechart);
                            // Thumb values are whole days from the period start; a query start 3
                            // days and 5 hours after starttime gives (3*86,400,000 + 18,000,000) /
                            // 86,400,000 = 3.
                            viewHodler1.multiSlider.getThumb(0).setValue((int)((list.get(viewHodler1.getAdapterPosition()).getQuerydatestart()-starttime)/(24*60*60*1000)));
                            // With a query end 2.5 days after starttime the end thumb goes to 2,
                            // and the pie query that follows ends at starttime + 3 days.
                            viewHodler1.multiSlider.getThumb(1).setValue((int)((list.get(viewHodler1.getAdapterPosition()).getQuerydateend()-starttime)/(24*60*60*1000)));
                            // As on the slider, the query runs to the end of the end thumb's day.
                            new PiechartData(viewHodler1.mChart1,list.get(viewHodler1.getAdapterPosition()).getQuerydatestart(),((list.get(viewHodler1.getAdapterPosition()).getQuerydateend()-starttime)/(24*60*60*1000) + 1) * (24 * 60 * 60 * 1000L) + starttime,list.get(viewHodler1.getAdapterPosition()).getUid(),true,viewHodler1.getAdapterPosition()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                    catch(Exception e){}
                }

                @Override
                public void onClose(SwipeLayout layout) {
                    super.onClose(layout);
                    try {
                        // Only an item still marked opened is switched back to the bar tab, whose
                        // bars replay their Y animation over two seconds.
                        if (list.get(viewHodler1.getAdapterPosition()).getOpened()) {
                            semaphore = true;
                            list.get(viewHodler1.getAdapterPosition()).setOpened(false);
                            viewHodler1.navigationView.setSelectedItemId(R.id.showbarchart);
                            viewHodler1.mChart.animateY(2000);
                        }
                    }
                    catch(Exception e){}
                }
            });
            // Any move marks a gesture in progress; returning false leaves the touch to the swipe
            // layout, so swiping still works.
            viewHodler1.downview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_MOVE)
                        semaphore = false;
                    return false;
                }
            });
            // Runs on every layout pass of the swipe layout. For expanded rows it rewrites date
            // labels, thumbs and open state from the item, so a recycled holder shows its current
            // item's state.
            viewHodler1.downview.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        if (list.get(viewHodler1.getAdapterPosition()).getShown()) {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                            viewHodler1.fromdate.setText("From: " + sdf.format(new Date(list.get(viewHodler1.getAdapterPosition()).getQuerydatestart())));
                            viewHodler1.todate.setText("To: " + sdf.format(new Date(list.get(viewHodler1.getAdapterPosition()).getQuerydateend())));
                            // The listener is detached before the thumbs are moved from code, so
                            // those moves neither write dates back into the item nor start a pie
                            // query.
                            viewHodler1.multiSlider.setOnThumbValueChangeListener(null);
                            viewHodler1.multiSlider.getThumb(0).setValue((int) ((list.get(viewHodler1.getAdapterPosition()).getQuerydatestart() - starttime) / (24 * 60 * 60 * 1000)));
                            viewHodler1.multiSlider.getThumb(1).setValue((int) ((list.get(viewHodler1.getAdapterPosition()).getQuerydateend() - starttime) / (24 * 60 * 60 * 1000)));
                            viewHodler1.multiSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                                @Override
                                public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                                    // A detached holder reports -1, and a filter can shrink list
                                    // after binding, so both cases are ignored.
                                    if (viewHodler1.getAdapterPosition() < 0)
                                        return;
                                    if (viewHodler1.getAdapterPosition() >= list.size())
                                        return;
                                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                                    if (thumbIndex == 0) {
                                        // A thumb value turns back into a time as days times
                                        // 86,400,000 plus starttime; value 4 gives starttime +
                                        // 345,600,000 ms.
                                        viewHodler1.fromdate.setText("From: " + sdf.format(new Date(value * (24 * 60 * 60 * 1000L) + starttime)));
                                        list.get(viewHodler1.getAdapterPosition()).setQuerydatestart(value * (24 * 60 * 60 * 1000L) + starttime);
                                    } else {
                                        viewHodler1.todate.setText("To: " + sdf.format(new Date(value * (24 * 60 * 60 * 1000L) + starttime)));
                                        list.get(viewHodler1.getAdapterPosition()).setQuerydateend(value * (24 * 60 * 60 * 1000L) + starttime);
                                    }

                                    // A still-running earlier load is cancelled first, so a fast
                                    // drag leaves only the newest result to draw on the chart.
                                    if (piechartData != null) {
                                        if (piechartData.getStatus() == AsyncTask.Status.RUNNING) {
                                            piechartData.cancel(true);
                                        }
                                    }
                                    // One day is added to the end so the end thumb's whole day is
                                    // counted; an end at starttime + 2 days queries up to
                                    // starttime + 3 days.
                                    piechartData = new PiechartData(viewHodler1.mChart1, list.get(viewHodler1.getAdapterPosition()).getQuerydatestart(), list.get(viewHodler1.getAdapterPosition()).getQuerydateend() + (24 * 60 * 60 * 1000), list.get(viewHodler1.getAdapterPosition()).getUid(), true, viewHodler1.getAdapterPosition());
                                    piechartData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                            // Open or close without animation to match the stored flag; opening an
                            // already-opened item does not reload the pie because onOpen checks
                            // the flag.
                            if (list.get(viewHodler1.getAdapterPosition()).getOpened())
                                viewHodler1.downview.open(false);
                            else
                                viewHodler1.downview.close(false);
                        }
                    }
                    catch(Exception e){}
                }
            });
            viewHodler1.downview.setTag(Boolean.valueOf(false));
        }
        try {
            // A package that cannot be resolved only logs the exception, and binding goes on with
            // the rest of the row.
            viewHodler1.imageView.setImageDrawable(manager.getApplicationIcon(list.get(i).getUri()));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        viewHodler1.title.setSelected(true);

        // String.valueOf turns a missing tag into "null", which parses as false, so only tags set
        // true by the holder constructor lead to wiring.
        if (Boolean.parseBoolean(String.valueOf(viewHodler1.mChart.getTag()))) {
            // Gesture callbacks keep show false during drags, scales and flings so that scrolling
            // the bars does not pop up a day dialog.
            viewHodler1.mChart.setOnChartGestureListener(new OnChartGestureListener() {
                @Override
                public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                    show = false;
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
                    // A plain tap re-enables the day dialog.
                    show = true;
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
            // Tapping a pie slice opens a dialog listing each day's download and upload for the
            // item's current query range.
            viewHodler1.mChart1.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry e, Highlight h) {
                    // Same detached-holder and shrunken-list guard as the other listeners.
                    if (viewHodler1.getAdapterPosition() < 0)
                        return;
                    if (viewHodler1.getAdapterPosition() >= list.size())
                        return;
                    ApplicationsInfo item = list.get(viewHodler1.getAdapterPosition());
                    Dialog dialog;
                    // The layout-resource form of AlertDialog.Builder.setView needs API 21, so
                    // older builds use a plain Dialog with the same content layout.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialog = new AlertDialog.Builder(context)
                                .setTitle("Details - " + item.getName())
                                .setView(R.layout.piechartlistdialog)
                                .create();
                    }
                    else {
                        dialog = new Dialog(context);
                        dialog.setTitle("Details - " + item.getName());
                        dialog.setContentView(R.layout.piechartlistdialog);
                    }
                    // The dialog is shown before its views are looked up because an AlertDialog
                    // only inflates its content when first shown.
                    dialog.show();
                    RecyclerView recyclerView = dialog.findViewById(R.id.recyclerview);
                    LinearLayoutManager llm = new LinearLayoutManager(context, RecyclerView.VERTICAL, false) {
                        @Override
                        public boolean supportsPredictiveItemAnimations() {
                            return true;
                        }
                    };
                    llm.setSmoothScrollbarEnabled(true);
                    recyclerView.setLayoutManager(llm);
                    // The dialog adapter and the loading task share this list; the task appends
                    // one StatsItem per day and the adapter is refreshed after each.
                    ArrayList<StatsItem> statsItems = new ArrayList<>();
                    PieChartDialogRecycler recycler = new PieChartDialogRecycler(statsItems, context);
                    recycler.setHasStableIds(true);
                    recyclerView.setAdapter(recycler);
                    // The range is read from the item when the slice is tapped, so it follows the
                    // last slider position.
                    PieChartListManager task = new PieChartListManager(item.getUid(), item.getQuerydatestart(), item.getQuerydateend(), statsItems, recycler);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Dismissing or cancelling the dialog cancels the task, which makes its day
                    // loop stop at the next check.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface arg0) {
                            task.cancel(true);
                        }
                    });
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            task.cancel(true);
                        }
                    });
                }

                @Override
                public void onNothingSelected() {

                }
            });
            // Tapping a bar opens a dialog with that day's download and upload totals.
            viewHodler1.mChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                public void onValueSelected(Entry e, Highlight h) {
                    // Ignored right after a drag, scale or fling, as tracked by show.
                    if (!show)
                        return;
                    if (viewHodler1.getAdapterPosition() < 0)
                        return;
                    if (viewHodler1.getAdapterPosition() >= list.size())
                        return;
                    // The bar's x is its day index, truncated to an int; x = 2 gives starttime +
                    // 172,800,000 ms, and the query covers the 24 hours from there.
                    Long Start = (long) (int) e.getX() * (24 * 60 * 60 * 1000L) + starttime;
                    Date date = new Date(Start);
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy");
                    Dialog dialog;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        dialog = new AlertDialog.Builder(context)
                                .setTitle(sdf.format(date))
                                .setView(R.layout.dialogstats)
                                .create();
                    }
                    else {
                        dialog = new Dialog(context);
                        dialog.setTitle(sdf.format(date));
                        dialog.setContentView(R.layout.dialogstats);
                    }
                    dialog.show();
                    TextView downloaded = dialog.findViewById(R.id.downloaded);
                    TextView uploaded = dialog.findViewById(R.id.uploaded);
                    // On API 23 and up the day is queried from the stats service right here on the
                    // UI thread, with bytes received in x and sent in y; older builds read the
                    // Database by date.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Entry data = getusage(list.get(viewHodler1.getAdapterPosition()).getUid(), Start, Start + (24 * 60 * 60 * 1000));
                        downloaded.setText(statsToString(((long) data.getX())));
                        uploaded.setText(statsToString(((long) data.getY())));
                    }
                    else {
                        downloaded.setText(statsToString(database.getapplicationdownloaded(list.get(viewHodler1.getAdapterPosition()).getUid(), date)));
                        uploaded.setText(statsToString(database.getapplicationuploaded(list.get(viewHodler1.getAdapterPosition()).getUid(), date)));
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });
            // Marked wired so a rebind of this holder does not add a second set of chart
            // listeners.
            viewHodler1.mChart.setTag(Boolean.valueOf(false));
        }
        // Tapping the header toggles the item's shown flag and collapses or expands the panel.
        if (Boolean.parseBoolean(String.valueOf(viewHodler1.upview.getTag()))) {
            viewHodler1.upview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewHodler1.getAdapterPosition() < 0)
                        return;
                    // The old value picks the branch: true means the row was expanded and now
                    // collapses.
                    Boolean toogle = list.get(viewHodler1.getAdapterPosition()).getShown();
                    list.get(viewHodler1.getAdapterPosition()).setShown(!toogle);
                    if (toogle) {
                        // The panel height animates from four header heights down to zero over 500
                        // ms.
                        collapse(viewHodler1.downlayout, 500,viewHodler1.upview.getHeight() * 4);
                        // Collapsing resets the item's query range to the whole period and the
                        // labels and thumbs to match, so the next expand starts from the full
                        // range.
                        list.get(viewHodler1.getAdapterPosition()).setQuerydatestart(starttime);
                        list.get(viewHodler1.getAdapterPosition()).setQuerydateend(endtime);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                        viewHodler1.fromdate.setText("From: " + sdf.format(new Date(starttime)));
                        viewHodler1.todate.setText("To: " + sdf.format(new Date(endtime)));
                        // The slider listener is detached while the thumbs move so the reset does
                        // not start a pie query.
                        viewHodler1.multiSlider.setOnThumbValueChangeListener(null);
                        viewHodler1.multiSlider.getThumb(0).setValue((int) ((list.get(viewHodler1.getAdapterPosition()).getQuerydatestart() - starttime) / (24 * 60 * 60 * 1000)));
                        viewHodler1.multiSlider.getThumb(1).setValue((int) ((list.get(viewHodler1.getAdapterPosition()).getQuerydateend() - starttime) / (24 * 60 * 60 * 1000)));
                        viewHodler1.multiSlider.setOnThumbValueChangeListener(new MultiSlider.OnThumbValueChangeListener() {
                            @Override
                            public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
                                if (viewHodler1.getAdapterPosition() < 0)
                                    return;
                                if (viewHodler1.getAdapterPosition() >= list.size())
                                    return;
                                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
                                if (thumbIndex == 0) {
                                    viewHodler1.fromdate.setText("From: " + sdf.format(new Date(value * (24 * 60 * 60 * 1000L) + starttime)));
                                    list.get(viewHodler1.getAdapterPosition()).setQuerydatestart(value * (24 * 60 * 60 * 1000L) + starttime);
                                } else {
                                    viewHodler1.todate.setText("To: " + sdf.format(new Date(value * (24 * 60 * 60 * 1000L) + starttime)));
                                    list.get(viewHodler1.getAdapterPosition()).setQuerydateend(value * (24 * 60 * 60 * 1000L) + starttime);
                                }

                                if (piechartData != null) {
                                    if (piechartData.getStatus() == AsyncTask.Status.RUNNING) {
                                        piechartData.cancel(true);
                                    }
                                }
                                piechartData = new PiechartData(viewHodler1.mChart1, list.get(viewHodler1.getAdapterPosition()).getQuerydatestart(), list.get(viewHodler1.getAdapterPosition()).getQuerydateend() + (24 * 60 * 60 * 1000), list.get(viewHodler1.getAdapterPosition()).getUid(), true, viewHodler1.getAdapterPosition());
                                piechartData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        // Collapsing also clears the opened flag and the cached daily entries and
                        // redraws the bar chart with no bars.
                        list.get(viewHodler1.getAdapterPosition()).setOpened(false);
                        list.get(viewHodler1.getAdapterPosition()).clearEntries();
                        setData(viewHodler1.mChart, list.get(viewHodler1.getAdapterPosition()).getyVals());
                    } else {
                        // Expanding loads the per-day bars in the background, opens the panel and
                        // shows the bar tab.
                        // A load left running from an earlier expand of this row is stopped.
                        if (viewHodler1.statsManager != null)
                            viewHodler1.statsManager.cancel(true);
                        // The task takes the item at the current position when created, so later
                        // list changes do not redirect its results.
                        viewHodler1.statsManager = new StatsManager(viewHodler1.mChart,viewHodler1.getAdapterPosition());
                        viewHodler1.statsManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The panel grows to four header heights over 500 ms while the bars fill
                        // in.
                        expand(viewHodler1.downlayout,500,viewHodler1.upview.getHeight()*4);
                        viewHodler1.navigationView.setSelectedItemId(R.id.showbarchart);
                    }
                }
            });
            viewHodler1.upview.setTag(Boolean.valueOf(false));
        }
        // Recomputed on every bind because the period can change through setStarttime or
        // setEndtime.
        viewHodler1.multiSlider.setMin(0);
        // The maximum is the whole number of days in the period; 7 days and 12 hours gives 7.
        viewHodler1.multiSlider.setMax((int)((endtime-starttime)/(24*60*60*1000)));
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy");
        // Default labels show the whole period; for an expanded row the layout listener overwrites
        // them with the item's own range.
        viewHodler1.fromdate.setText("From: "+sdf.format(new Date(starttime)));
        viewHodler1.todate.setText("To: "+sdf.format(new Date(endtime)));
        if(!list.get(i).getShown())
        {
            // Duration 0 snaps the recycled panel shut with no visible animation.
            collapse(viewHodler1.downlayout,0,viewHodler1.upview.getHeight()*4);
        }
        else
        {
            expand(viewHodler1.downlayout,0,viewHodler1.upview.getHeight()*4);
            if (list.get(i).getOpened()) {
                // Opening or closing is posted 10 ms later instead of done inside the bind, and
                // the matching tab is selected there.
                viewHodler1.downview.postDelayed(new Runnable() {
                    public void run() {
                        viewHodler1.downview.open(false);
                        viewHodler1.navigationView.setSelectedItemId(R.id.showpiechart);
                    }
                }, 10);
            }
            else {
                viewHodler1.downview.postDelayed(new Runnable() {
                    public void run() {
                        viewHodler1.downview.close(false);
                        viewHodler1.navigationView.setSelectedItemId(R.id.showbarchart);
                    }
                }, 10);
            }
            // Both charts are redrawn from values cached on the item, the pie totals from the last
            // pie load and the bars from StatsManager, without a new query.
            setData(list.get(i).getPdownloaded(),list.get(i).getPuploaded(),viewHodler1.mChart1);
            setData(viewHodler1.mChart,list.get(i).getyVals());
            viewHodler1.mChart.invalidate();
        }
        double percent;
        // The row's share of MaxProgress as a percent, rounded down; 250,000,000 of 1,000,000,000
        // bytes gives 25.
        if(MaxProgress > 0) {
            percent = (((double) (list.get(i).getDownloaded() + list.get(i).getUploaded()) / (double) MaxProgress.longValue())) * 100;
        }
        else
            percent = 0;
        viewHodler1.progress.setProgress((int)Math.floor(percent));
        // Shows the row's total of downloaded plus uploaded bytes.
        viewHodler1.usage.setText(statsToString(list.get(i).getDownloaded() + list.get(i).getUploaded()));

        // The tab listener is attached once per holder, like the others.
        if(Boolean.parseBoolean(String.valueOf(viewHodler1.navigationView.getTag())))
        {
            viewHodler1.navigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    if (viewHodler1.getAdapterPosition() < 0)
                        return false;
                    if (viewHodler1.getAdapterPosition() >= list.size())
                        return false;
                    // Selecting a tab only starts a swipe; the opened flag, slider and pie load
                    // are then handled by onOpen or onClose.
                    switch (item.getItemId()) {
                        case R.id.showpiechart:
                            // Already in the pie state, so the tab is accepted without moving the
                            // layout.
                            if (list.get(viewHodler1.getAdapterPosition()).getOpened())
                                return true;
                            viewHodler1.downview.postDelayed(new Runnable() {
                                public void run() {
                                    viewHodler1.downview.open(true);
                                }
                            }, 10);
                            // Returning true lets the navigation view show the item as selected.
                            return true;
                        case R.id.showbarchart:
                            if (!list.get(viewHodler1.getAdapterPosition()).getOpened())
                                return true;
                            viewHodler1.downview.postDelayed(new Runnable() {
                                public void run() {
                                    viewHodler1.downview.close(true);
                                }
                            }, 10);
                            return true;
                        // Any other menu item is refused and the selection does not change.
                        default:
                            return false;
                    }
                }
            });
            viewHodler1.navigationView.setTag(false);
        }
    }

    /**
     * Draws a two-slice pie of downloaded and uploaded bytes. Slice values are cast to long for
     * their labels, so 1,500,000 prints as "1.5 MB".
     */
    private void setData(float downloaded, float uploaded, PieChart mChart) {
        ArrayList<PieEntry> yVals1 = new ArrayList<PieEntry>();

        yVals1.add(new PieEntry(downloaded, "Downloaded"));
        yVals1.add(new PieEntry(uploaded, "Uploaded"));
        PieDataSet dataSet = new PieDataSet(yVals1, "");

        dataSet.setDrawIcons(false);

        // Slices get a 3-pixel gap and move out by 5 when highlighted.
        dataSet.setSliceSpace(3f);
        dataSet.setIconsOffset(new MPPointF(0, 40));
        dataSet.setSelectionShift(5f);

        ArrayList<Integer> colors = new ArrayList<Integer>();

        colors.add(Color.rgb(104, 241, 175));
        colors.add(Color.rgb(164, 228, 251));

        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        data.setValueTextColor(context.getResources().getColor(R.color.chartcolor));
        data.setValueTextSize(16f);
        data.setValueTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        // Labels go through the same byte formatting as the rest of the row.
        data.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.data.Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                return statsToString((long) value);
            }
        });
        mChart.setData(data);

        // Clearing highlights drops the slice selected by the tap that may have opened a dialog.
        mChart.highlightValues(null);
        mChart.invalidate();
    }

    /**
     * Sums Wi-Fi bytes for one uid over the given range, received in the returned Entry's x and
     * sent in its y. Only called behind an API 23 check since the service field is null below it.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private com.github.mikephil.charting.data.Entry getusage(int uid, Long StartTime, Long EndTime){
        Long WifiRx = 0L,WifiTx = 0L;
        NetworkStats.Bucket bucket;
        NetworkStats networkStats;
        networkStats = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI,"",StartTime,EndTime,uid);
        bucket = new NetworkStats.Bucket();
        // The same Bucket object is refilled for each record and its counts are added to the
        // totals.
        while (networkStats.hasNextBucket()) {
            networkStats.getNextBucket(bucket);
            WifiRx += bucket.getRxBytes();
            WifiTx += bucket.getTxBytes();
        }
        // The query result is closed before returning.
        networkStats.close();
        return new com.github.mikephil.charting.data.Entry(WifiRx,WifiTx);
    }

    /**
     * Loads pie totals for one uid and range off the UI thread, then caches them on the item at
     * adapterindex and redraws the given chart.
     */
    @SuppressLint("StaticFieldLeak")
    private class PiechartData extends AsyncTask<String,String, com.github.mikephil.charting.data.Entry>
    {
        private PieChart chart;
        private Long startdate,enddate;
        private int uid;

        private boolean animate;

        private int adapterindex;

        /**
         * The index is only used to look up the item in list once the result arrives.
         */
        PiechartData(PieChart chart, Long startdate, Long enddate, int uid, boolean animate, int adapterindex) {
            this.chart = chart;
            this.startdate = startdate;
            this.enddate = enddate;
            this.uid = uid;
            this.animate = animate;
            this.adapterindex = adapterindex;
        }

        @Override
        protected com.github.mikephil.charting.data.Entry doInBackground(String... strings) {
            com.github.mikephil.charting.data.Entry entry = new Entry();
            // On API 23 and up the live stats service is queried; older builds ask the Database
            // for the same date range.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                entry = getusage(this.uid, this.startdate, this.enddate);
            }
            else {
                entry.setX(database.getapplicationdownloaded(this.uid, new Date(this.startdate), new Date(this.enddate)));
                entry.setY(database.getapplicationuploaded(this.uid, new Date(this.startdate), new Date(this.enddate)));
            }
            return entry;
        }

        /**
         * Cancelled tasks draw nothing, so only the newest slider-driven load reaches the chart.
         */
        @Override
        protected void onPostExecute(com.github.mikephil.charting.data.Entry entry) {
            super.onPostExecute(entry);
            if(isCancelled())
                return;
            try {
                // Caching the totals on the item lets a later bind redraw the pie without querying
                // again.
                list.get(this.adapterindex).setPdownloaded((long) entry.getX());
                list.get(this.adapterindex).setPuploaded((long) entry.getY());
                setData(entry.getX(),entry.getY(),this.chart);
                if (animate) {
                    this.chart.animateY(1400, Easing.getEasingFunctionFromOption(Easing.EasingOption.EaseInOutQuad));
                }
            }
            catch(Exception e){}
        }
    }

    /**
     * Loads one StatsItem per day for the pie details dialog and hands each to the UI thread as
     * soon as it is ready.
     */
    @SuppressLint("StaticFieldLeak")
    private class PieChartListManager extends AsyncTask<String,StatsItem,String>
    {
        private Long start, end;
        private int uid;
        private ArrayList<StatsItem> list;
        private PieChartDialogRecycler recycler;

        PieChartListManager(int uid, Long Start, Long End, ArrayList<StatsItem> list, PieChartDialogRecycler recycler)
        {
            this.uid = uid;
            this.start = Start;
            this.end = End;
            this.list = list;
            this.recycler = recycler;
        }
        @Override
        protected String doInBackground(String... strings) {
            // Both ends are inclusive: a start S and end S + 2 days give days S, S + 1 day and S +
            // 2 days, three items. The loop stops early once the dialog cancels the task.
            for(Long i = start; i<=end && !isCancelled(); i+=(24*60*60*1000))
            {
                // On API 23 and up each day is a 24-hour stats query; older builds ask the
                // Database by date.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    com.github.mikephil.charting.data.Entry entry = getusage(this.uid,i,i+(24*60*60*1000));
                    publishProgress(new StatsItem(i,((long) entry.getX()),((long) entry.getY())));
                }
                else
                    publishProgress(new StatsItem(i,database.getapplicationdownloaded(this.uid, new Date(i)),database.getapplicationuploaded(this.uid, new Date(i))));
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(StatsItem... values) {
            super.onProgressUpdate(values);
            // Each new day is added to the dialog list on the UI thread, where its adapter reads
            // it, and refreshes the list, so rows appear while loading goes on.
            this.list.add(values[0]);
            context.runOnUiThread(new Runnable() {
                public void run() {
                    recycler.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Fills an item's daily bar entries over the whole period, one day at a time, redrawing the
     * bar chart after each.
     */
    @SuppressLint("StaticFieldLeak")
    private class StatsManager extends AsyncTask<String,Entry,String>
    {
        private BarChart mChart;
        private ApplicationsInfo info;

        /**
         * The item is fixed when the task is created, so results keep going to it even if the
         * row's position or the displayed list changes.
         */
        StatsManager(BarChart mChart, int position)
        {
            this.mChart = mChart;
            this.info = list.get(position);
        }
        @Override
        protected String doInBackground(String... arg0) {
            // Earlier entries are dropped so a new expand starts with an empty chart.
            this.info.clearEntries();
            // A day is loaded only if its full 24 hours end by endtime + 1 ms: with endtime = S +
            // 3 days - 1 ms, days S, S + 1 and S + 2 are loaded. Collapsing the row or cancelling
            // stops the loop.
            for(Long l = starttime; l<=endtime+1-(24*60*60*1000) && !isCancelled() && this.info.getShown();l+=(24*60*60*1000))
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    publishProgress(getusage(this.info.getUid(),l,l+(24*60*60*1000)));
                }
                else
                    publishProgress(new Entry(database.getapplicationdownloaded(this.info.getUid(), new Date(l)),database.getapplicationuploaded(this.info.getUid(), new Date(l))));
            }
            return null;
        }

        /**
         * Runs on the UI thread, so entries are added and drawn there.
         */
        @Override
        protected void onProgressUpdate(Entry... values) {
            super.onProgressUpdate(values);
            if(this.info!=null) {
                // The day is added here on the UI thread, unless the load was stopped or the row
                // collapsed since.
                if(isCancelled() || !this.info.getShown())
                    return;
                // Downloaded goes in the entry's x and uploaded in its y, and the whole entry list
                // is then redrawn.
                this.info.addEntry(values[0].getX(),values[0].getY());
                setData(this.mChart, this.info.getyVals());
            }
            // Redraws even when no entry was added.
            this.mChart.invalidate();
        }
    }

    /**
     * Animates the view's layout height from size down to zero; with duration 0 it snaps. The view
     * stays visible at zero height.
     */
    private void collapse(View container, int duration, int size) {
        ValueAnimator animator = ValueAnimator.ofInt(size, 0);
        animator.setInterpolator(new DecelerateInterpolator());

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                container.getLayoutParams().height = (int) animation.getAnimatedValue();
                container.requestLayout();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        // The duration is in milliseconds; bind passes 0 and the header tap passes 500.
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Makes the view visible at zero height and animates it up to size.
     */
    private void expand(View container, int duration, int size) {
        container.measure( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height starts at zero so the panel grows from nothing even if it was left taller.
        container.getLayoutParams().height = 0;
        container.setVisibility(View.VISIBLE);
        // The target is the size given by the caller, not the measured content height.
        ValueAnimator animator = ValueAnimator.ofInt(0, size);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                container.getLayoutParams().height = (int) animation.getAnimatedValue();
                container.requestLayout();
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Turns daily entries into two bar series at the same x: the index as x, downloaded from each
     * entry's x and uploaded from its y.
     */
    private void setData(BarChart mChart, ArrayList<Entry> yVals) {
        ArrayList<BarEntry> downloaded = new ArrayList<>();
        ArrayList<BarEntry> uploaded = new ArrayList<>();

        // the entries may change while they are being read
        try {
            // On a failure partway, the bars built so far are still drawn.
            for (int i = 0; i < yVals.size(); i++) {
                Entry entry = yVals.get(i);
                downloaded.add(new BarEntry(i, entry.getX()));
                uploaded.add(new BarEntry(i, entry.getY()));
            }
        }
        catch(Exception e){}

        // If the chart already has data its two sets are refilled in place, keeping their styling,
        // and the chart is told to recompute; this expects exactly two data sets.
        if (mChart.getData() != null && mChart.getData().getDataSetCount() > 0) {
            BarDataSet set1 = (BarDataSet) mChart.getData().getDataSetByIndex(0);
            BarDataSet set2 = (BarDataSet) mChart.getData().getDataSetByIndex(1);
            set1.setValues(downloaded);
            set2.setValues(uploaded);
            mChart.getData().notifyDataChanged();
            mChart.notifyDataSetChanged();
        } else {
            // First fill creates the downloaded and uploaded sets with the same two colors the pie
            // uses.
            BarDataSet set1 = new BarDataSet(downloaded, "Downloaded");
            set1.setDrawIcons(true);
            set1.setDrawValues(false);
            set1.setColor(Color.rgb(104, 241, 175));

            BarDataSet set2 = new BarDataSet(uploaded, "Uploaded");
            set2.setDrawIcons(true);
            set2.setDrawValues(false);
            set2.setColor(Color.rgb(164, 228, 251));

            BarData data = new BarData(set1, set2);
            data.setValueTextSize(10f);
            // A width of 0.9 leaves a small gap between day bars.
            data.setBarWidth(0.9f);

            mChart.setData(data);
        }
    }

    /**
     * Holds one row's views and styles both charts once. All wired views' tags start true here and
     * are set false after bind attaches their listeners.
     */
    private class ViewHodler1 extends RecyclerView.ViewHolder {
        private TextView title;
        private ProgressBar progress;
        private ImageView imageView;
        private TextView usage;
        private SwipeLayout downview;
        private RelativeLayout upview;
        private TextView fromdate, todate;
        private MultiSlider multiSlider;
        private PieChart mChart1;
        private BarChart mChart;
        private LinearLayout downlayout;
        private BottomNavigationView navigationView;
        /**
         * The row's latest bar-loading task, cancelled when the row is expanded again.
         */
        private StatsManager statsManager;

        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        ViewHodler1(@NonNull View itemView) {
            super(itemView);
            downlayout = itemView.findViewById(R.id.downlayout);
            navigationView = itemView.findViewById(R.id.navigation);
            // The true tags tell onBindViewHolder that this holder's listeners are not yet
            // attached.
            navigationView.setTag(true);
            title = itemView.findViewById(R.id.apptitle);
            progress = itemView.findViewById(R.id.progressbar);
            imageView = itemView.findViewById(R.id.appicon);
            usage = itemView.findViewById(R.id.appusage);
            downview = itemView.findViewById(R.id.downview);
            upview = itemView.findViewById(R.id.upview);
            fromdate = itemView.findViewById(R.id.fromdate);
            todate = itemView.findViewById(R.id.todate);
            upview.setTag(true);
            downview.setTag(true);
            multiSlider = itemView.findViewById(R.id.multislider);
            multiSlider.setTag(true);
            // Raised above its siblings so the slider draws on top of the panel.
            multiSlider.bringToFront();
            mChart1 = itemView.findViewById(R.id.piechart);
            mChart1.setBackgroundColor(context.getResources().getColor(R.color.white));

            mChart1.setUsePercentValues(false);
            mChart1.getDescription().setEnabled(false);

            mChart1.setDrawHoleEnabled(true);
            mChart1.setHoleColor(context.getResources().getColor(R.color.white));

            mChart1.setTransparentCircleColor(context.getResources().getColor(R.color.white));
            mChart1.setTransparentCircleAlpha(110);

            // The hole covers 58 percent of the radius with a translucent ring out to 61 percent.
            mChart1.setHoleRadius(58f);
            mChart1.setTransparentCircleRadius(61f);

            mChart1.setDrawCenterText(true);

            // Rotation is off and tap highlighting is on, so a tap selects a slice and opens the
            // details dialog.
            mChart1.setRotationEnabled(false);
            mChart1.setHighlightPerTapEnabled(true);
            mChart1.setCenterTextOffset(0, -20);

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

            // Bar chart for daily usage; dragging is on and pinch zoom is off.
            mChart = itemView.findViewById(R.id.chart);
            mChart.setBackground(context.getResources().getDrawable(R.color.white));

            mChart.setDrawBarShadow(false);
            mChart.setDrawValueAboveBar(true);

            mChart.getDescription().setEnabled(false);

            mChart.setMaxVisibleValueCount(30);

            mChart.setPinchZoom(false);

            mChart.setDrawGridBackground(false);

            mChart.setDragEnabled(true);

            XAxis xAxis = mChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            // A granularity of 1 keeps axis labels on whole day indexes, which the formatter turns
            // into dates.
            xAxis.setGranularity(1f);
            xAxis.setLabelCount(7);
            xAxis.setDrawLabels(true);

            YAxis leftAxis = mChart.getAxisLeft();
            leftAxis.setLabelCount(8, false);
            leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
            leftAxis.setSpaceTop(15f);
            leftAxis.setAxisMinimum(0f);
            // The left axis starts at zero and labels values in bytes with the shared formatter.
            leftAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                    return statsToString((long) value);
                }
            });

            mChart.setHighlightFullBarEnabled(true);

            // Only the left axis is drawn.
            YAxis rightAxis = mChart.getAxisRight();
            rightAxis.setEnabled(false);

            // Turns a day index into "dd MMM" from the current starttime, so changing the period
            // start shifts the labels too; index 0 shows starttime's own day.
            mChart.getXAxis().setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                    Long Start = (long) (int) value * (24 * 60 * 60 * 1000L) + starttime;
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(Start);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");
                    return sdf.format(cal.getTime());
                }
            });

            // Marks the bar chart for one-time listener wiring in bind.
            mChart.setTag(true);

            Legend l2 = mChart.getLegend();
            l2.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l2.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
            l2.setOrientation(Legend.LegendOrientation.VERTICAL);
            l2.setDrawInside(true);
            l2.setForm(Legend.LegendForm.SQUARE);
            l2.setFormSize(9f);
            l2.setTextSize(11f);
            l2.setXEntrySpace(4f);
        }
    }

    /**
     * The id comes from the item's hashCode, so it follows the item object rather than its
     * position in the filtered list.
     */
    @Override
    public long getItemId(int position) {
        return list.get(position).hashCode();
    }

    /**
     * Counts the displayed list, not the full set.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Does not refresh rows; the new maximum shows on the next bind.
     */
    public void setMaxProgress(Long val) {MaxProgress = val;}
}
