/*
 * Builds a preferences screen with two tap-to-toggle rows and three text fields for a router
 * gateway address, user name and password. onCreate loads each stored value, then attaches
 * listeners. When a value is missing, both toggles default to true, the gateway to the current
 * Wi-Fi DHCP gateway, and the credentials to "admin". Each toggle row flips its switch and sends
 * Service an intent with type 2 and a "showtext" flag taken from the graph setting, or stops
 * Service. Each text field saves its full contents on every change, and a refresh icon in the
 * gateway field reloads the live gateway.
 */
package com.prinoren.bilal.router;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.content.res.AppCompatResources;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

/**
 * Settings screen. Every change is written at once to the default shared preferences, and the two
 * toggles also start or stop Service (the graph toggle only while notifications are on).
 */
public class SettingsActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read later by the listeners, which always run after onCreate has
     * returned.
     */
    SharedPreferences preferences;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

        LinearLayout NotificationSwitch = findViewById(R.id.notifiactionswitch);
        final Switch switch1 = findViewById(R.id.switch1);
        // The switch is made non-clickable so that taps reach only the surrounding row, whose
        // listener flips the switch itself; a tap on the switch cannot change it without saving.
        switch1.setClickable(false);
        switch1.setChecked(preferences.getBoolean("Notification", true));
        NotificationSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The switch is flipped first, so the isChecked reads below already see the new
                // state.
                switch1.setChecked(!switch1.isChecked());
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("Notification", switch1.isChecked());
                editor.apply();
                if (switch1.isChecked()) {
                    Intent intent1 = new Intent(SettingsActivity.this, Service.class);
                    Bundle bundle = new Bundle();
                    // Type 2 together with "showtext" from the graph setting is the same extra
                    // pair that the graph row and autostartservice send.
                    bundle.putInt("type", 2);
                    bundle.putBoolean("showtext", preferences.getBoolean("graph", true));
                    intent1.putExtras(bundle);
                    startService(intent1);
                } else {
                    Intent intent1 = new Intent(SettingsActivity.this, Service.class);
                    // Turning notifications off stops Service outright, with no extras.
                    stopService(intent1);
                }
            }
        });

        LinearLayout graphsetting = findViewById(R.id.graphsetting);
        final Switch sw = findViewById(R.id.switch2);
        sw.setClickable(false);

        sw.setChecked(preferences.getBoolean("graph", true));

        graphsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with the notification row, the flip comes first, so both the intent extra and
                // the saved "graph" value carry the new state.
                sw.setChecked(!sw.isChecked());
                Intent intent1 = new Intent(SettingsActivity.this, Service.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("showtext", sw.isChecked());
                bundle.putInt("type", 2);
                intent1.putExtras(bundle);
                // The same default of true as at load, so with no saved choice Service is told
                // about the graph change.
                if (preferences.getBoolean("Notification", true))
                    startService(intent1);
                // The graph choice is saved whether or not notifications are on, so the next
                // notification start picks it up.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("graph", sw.isChecked());
                editor.apply();
            }
        });
        final EditText gateway = findViewById(R.id.editText);
        final EditText username = findViewById(R.id.editText1);
        final EditText pass = findViewById(R.id.editText2);


        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        Drawable icon = AppCompatResources.getDrawable(this, R.drawable.ic_refresh_black_24dp);
        // The refresh icon goes in the right-hand compound slot, which is index 2 of
        // getCompoundDrawables in the touch handler below.
        gateway.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);


        // This DhcpInfo is read once and only supplies the default gateway when none is saved.
        @SuppressLint("WifiManagerLeak") DhcpInfo d = wm.getDhcpInfo();


        // Tapping the refresh icon at the right edge reloads the current gateway address
        gateway.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger-up event is checked, so the refresh happens once per tap and not
                // on every move.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A hit means the raw X of the release lies within one icon width of the
                    // field's right edge; returning true then consumes the event, and any other
                    // touch falls through as normal editing.
                    if (event.getRawX() >= gateway.getRight() - gateway.getCompoundDrawables()[2].getBounds().width()) {
                        // The DHCP info is fetched again here rather than reusing the one from
                        // onCreate, so the address reflects the network at the time of the tap.
                        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                        DhcpInfo d = wm.getDhcpInfo();
                        // Setting the text fires the gateway TextWatcher, which saves the
                        // refreshed address.
                        gateway.setText(intToIp(d.gateway));
                        return true;
                    }
                }
                return false;
            }
        });
        // The fields are filled before the watchers are attached, so restoring the values does not
        // write them straight back to preferences.
        gateway.setText(preferences.getString("gateway", intToIp(d.gateway)));
        username.setText(preferences.getString("username", "admin"));
        pass.setText(preferences.getString("pass", "admin"));

        gateway.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each character typed rewrites the whole field value with apply, so the stored
                // value always matches what is on screen.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("gateway", gateway.getText().toString());
                editor.apply();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("username", username.getText().toString());
                editor.apply();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        pass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("pass", pass.getText().toString());
                editor.apply();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    // Converts a little-endian IPv4 int into dotted notation
    String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >>= 8) & 0xFF) + "." +
                ((i >>= 8) & 0xFF) + "." +
                ((i >>= 8) & 0xFF);
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Returning true tells the action bar that the Up press was handled, by the same back
        // navigation as the system Back key.
        onBackPressed();
        return true;
    }

}
