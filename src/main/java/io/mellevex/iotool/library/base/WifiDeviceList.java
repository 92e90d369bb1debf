/*
 * Activity that lets the user pick a Wi-Fi network and returns its BSSID under "device_address",
 * together with the incoming category type. It uses the same result contract as the Bluetooth
 * device list. The result is preset to cancelled. A WifiNetworkListView, added below the toolbar,
 * reports the selection through onNetworkSelected, which sets RESULT_OK and finishes.
 */
package io.mellevex.iotool.library.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WifiDeviceList extends AppCompatActivity {


    /**
     * Same key string as DeviceList uses, so callers read either result the same way.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private String _sensorCategoryType;

    private void setupToolbar() {
        LinearLayout container = findViewById(ViewIds.rootLayout);

        Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(LayoutIds.toolbarLayout, container, false);
        container.addView(toolbar, 0);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        String titleText = getResources().getString(StringIds.titlePrefix) + " " + getResources().getString(StringIds.titleSuffix);
        actionBar.setTitle(titleText);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        IoToolUtils.configureWindow(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.wifiDeviceListLayout);
        // Leaving without a selection reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        setupToolbar();

        this._sensorCategoryType = this.getIntent().getStringExtra("SENSOR_CATEGORY_TYPE");

        WifiNetworkListView wifiNetworkListView = new WifiNetworkListView(this) {
            @Override
            public void onNetworkSelected(String ssid, String bssid) {
                // The BSSID, not the SSID, is returned as the device address.
                Intent intent = new Intent();

                intent.putExtra(EXTRA_DEVICE_ADDRESS, bssid);
                intent.putExtra("SENSOR_CATEGORY_TYPE", _sensorCategoryType);

                // Set result and finish this Activity
                WifiDeviceList.this.setResult(Activity.RESULT_OK, intent);
                WifiDeviceList.this.finish();
            }
        };

        LinearLayout container = findViewById(ViewIds.rootLayout);
        // Added after the toolbar, which sits at index 0, so the list appears below it.
        container.addView(wifiNetworkListView);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up finishes with the preset cancelled result; other items are consumed without action.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;

        } else return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

}
