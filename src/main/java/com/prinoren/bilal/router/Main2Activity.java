/*
 * Hosts the app's main screen: a navigation drawer swaps one fragment at a time into the frame and
 * sets the toolbar title to match. fragment1 and title hold the current screen, and both are saved
 * and restored across recreation. onCreate also starts the notification service when the
 * preference allows it and it isn't already running, then loads a banner ad and schedules
 * interstitial loads on a single-thread executor. onStop, onRestart, onDestroy and onBackPressed
 * stop or rebuild that executor, using the destroyed and background flags to decide. The
 * Applications screen is reached through a usage-access check whose settings result returns to
 * onActivityResult.
 */
package com.prinoren.bilal.router;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Main2Activity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Assigned only in onCreateOptionsMenu, and onNavigationItemSelected calls setVisible on it,
     * so the options menu must exist before a drawer item is handled; it is visible only while the
     * title is "Applications".
     */
    private MenuItem search;
    private InterstitialAd mInterstitialAd;
    /**
     * The fragment shown in R.id.framelayout; the instanceof checks in onNavigationItemSelected
     * read it, and request-code-10 results are forwarded to it.
     */
    private Fragment fragment1;
    /**
     * Toolbar title of the current screen, also used by onCreateOptionsMenu to decide the search
     * item's visibility.
     */
    private String title;
    /**
     * Times the interstitial loads; onRestart builds a new one because a shut-down executor cannot
     * be restarted.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Set by onDestroy and by a Back that leaves the activity; once true, no scheduled load calls
     * loadAd and no loaded ad is shown.
     */
    private boolean destroyed=false;
    /**
     * True only when onStop found the app out of the foreground and stopped the scheduler, so
     * onRestart rebuilds the scheduler only in that case.
     */
    private boolean background=false;

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        new Database(Main2Activity.this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // After recreation the fragment saved by onSaveInstanceState is reattached, so the screen
        // and title survive rotation instead of returning to Overview.
        if(savedInstanceState!=null){
            fragment1=getSupportFragmentManager().getFragment(savedInstanceState, "fragment1");
            title=savedInstanceState.getString("title");
        }
        else{
            fragment1=new Overview();
            title="Overview";
        }
        getSupportActionBar().setTitle(title);
        FragmentManager fragmentManager= getSupportFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.framelayout,fragment1);
        fragmentTransaction.commit();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The service runs unless the "Notification" preference was switched off; a missing value
        // counts as on.
        if (preferences.getBoolean("Notification",true)) {
            // Checks the running services so a second start isn't requested when the service is
            // already up.
            if(!isMyServiceRunning(Service.class)) {
                Intent intent = new Intent(this, Service.class);
                Bundle bundle = new Bundle();
                // The service receives type 2, and showtext comes from the "graph" preference,
                // which also defaults to true.
                bundle.putInt("type", 2);
                bundle.putBoolean("showtext", preferences.getBoolean("graph", true));
                intent.putExtras(bundle);
                startService(intent);
            }
        }

        MobileAds.initialize(this,"ca-app-pub-0000000000000000/0000000000");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/1111111111");
        // Shows each interstitial as soon as it loads, so every scheduled load that succeeds ends
        // in a show.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdLoaded() {
                if(!destroyed)
                mInterstitialAd.show();
            }
        });
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // First load 60 s after creation, then one every 180 s: at 60, 240, 420 s and so on, while
        // the executor lives.
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The executor thread only keeps time; loadAd and the destroyed check run on the
                // main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!destroyed) {
                            mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        }
                    }
                });
            }
        }, 60, 180, TimeUnit.SECONDS);

    }
    /**
     * Returns true if any running process has this package's name and foreground importance; a
     * null process list counts as not in the foreground.
     */
    private boolean isAppOnForeground(Context context) {

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    @Override
    protected void onStop() {
        super.onStop();
        // When the app is still in the foreground, for example after this activity opens
        // SettingsActivity, the scheduler keeps running and background stays false.
        if(isAppOnForeground(getApplicationContext()))
            return;
        background=true;
        if(scheduler==null)
            return;
        // shutdown stops new runs from being scheduled, and shutdownNow also interrupts a run in
        // progress.
        scheduler.shutdown();
        scheduler.shutdownNow();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Without the flag, a restart after a stop in the foreground would create a second
        // scheduler and double the ad loads.
        if(!background)
            return;
        background=false;
        scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!destroyed)
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                    }
                });
            }
        }, 60, 180, TimeUnit.SECONDS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before the shutdown so a load already posted to the main thread sees it and skips
        // loadAd.
        destroyed=true;
        if(scheduler==null)
            return;
        scheduler.shutdown();
        scheduler.shutdownNow();
    }
    /**
     * Matches by class name against every running service that ActivityManager reports, using
     * Integer.MAX_VALUE as the limit.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service :manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back that only closes the drawer leaves the ads and the scheduler running. Otherwise no ad
        // loads or shows from here on, and the scheduler is stopped.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
            return;
        } else {
            super.onBackPressed();
        }
        destroyed=true;
        if(scheduler==null)
            return;
        scheduler.shutdownNow();
        scheduler.shutdown();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores a reference the FragmentManager can restore under "fragment1", which onCreate
        // reads back together with "title".
        getSupportFragmentManager().putFragment(outState, "fragment1", fragment1);
        outState.putString("title",title);
         super.onSaveInstanceState(outState);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main2, menu);
        search = menu.findItem(R.id.action_search);
        // Keeps the search item in step with the restored screen after recreation; title is set in
        // onCreate on both the saved and the fresh path.
        if(title.equals("Applications"))
            search.setVisible(true);
        else
            search.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the settings item is handled here; other items, including search, go to the
        // superclass.
        if(id==R.id.action_settings)
        {
            Intent settings=new Intent(Main2Activity.this,SettingsActivity.class);
            startActivity(settings);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Hidden before every branch; only the Applications branches show it again.
        search.setVisible(false);
        FragmentManager fragmentManager= getSupportFragmentManager();
        FragmentTransaction fragmentTransaction;
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // For Overview, Devices and Ping, the title is updated before the instanceof check, so a
        // tap on the current screen still resets the title.
        if (id == R.id.overview) {
            getSupportActionBar().setTitle("Overview");
            title="Overview";
            // Tapping the screen that is already shown only closes the drawer, so the existing
            // fragment keeps its state.
            if(fragment1 instanceof Overview)
            {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
            fragment1=new Overview();
            fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.framelayout,fragment1);
            fragmentTransaction.commit();
        }
        else if(id==R.id.devices)
        {
            getSupportActionBar().setTitle("Devices Statistics");
            title="Devices Statistics";
            if(fragment1 instanceof ConnectedDevices)
            {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
            fragment1=new ConnectedDevices();
            fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.framelayout,fragment1);
            fragmentTransaction.commit();
        }

        else if(id==R.id.arp)
        {
            // Unlike the other branches, the title changes only after access is confirmed, so a
            // refused request leaves the toolbar as it was.
            if(fragment1 instanceof AppsFragment)
            {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
            // On API 21+ the Applications screen needs usage-stats access. Without it, the Usage
            // Access settings open with request code 1, and neither the fragment nor the title
            // changes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                int mode = appops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getPackageName());

                if (mode != AppOpsManager.MODE_ALLOWED) {
                    startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), 1);
                }
                else{
                    getSupportActionBar().setTitle("Applications");
                    title="Applications";
                    search.setVisible(true);
                    fragment1=new AppsFragment();
                    fragmentTransaction=fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.framelayout,fragment1);
                    fragmentTransaction.commit();
                }
            }

            else
            {
                // Below API 21 no usage-access check is made and the Applications screen opens
                // directly.
                getSupportActionBar().setTitle("Applications");
                title="Applications";
                search.setVisible(true);
                fragment1=new AppsFragment();
                fragmentTransaction=fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.framelayout,fragment1);
                fragmentTransaction.commit();
            }
        }
        else if(id==R.id.ping)
        {
            getSupportActionBar().setTitle("Ping");
            title="Ping";
            if(fragment1 instanceof PingFragment)
            {
                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                return true;
            }
            fragment1=new PingFragment();
            fragmentTransaction=fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.framelayout,fragment1);
            fragmentTransaction.commit();
        }

        // Reached by every branch that swaps fragments or starts the settings request; an unknown
        // item id only hides search and closes the drawer.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result skips the access toast but still reaches the request-code-10
        // forwarding below.
        if(!(resultCode==RESULT_CANCELED)) {
            // Request code 1 comes from the Applications branch; the access mode is read again
            // because the settings screen returns no answer of its own.
            if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AppOpsManager appops = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                int mode = appops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        android.os.Process.myUid(), getPackageName());
                if (mode != AppOpsManager.MODE_ALLOWED) {
                    Toast.makeText(getApplicationContext(), "Please Allow Access to Router Speed Meter", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), "You can now Browse Applications", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Results for request code 10 go to the current fragment whatever their result code.
        if(requestCode==10)
        {
            fragment1.onActivityResult(requestCode, resultCode, data);
        }
    }
}
