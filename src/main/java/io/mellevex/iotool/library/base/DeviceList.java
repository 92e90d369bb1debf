/*
 * Activity that lets the user pick a Bluetooth device and returns its address to the caller.
 * onCreate reads the category type from the launching intent and looks up that category's
 * properties. Those properties decide between classic discovery and BLE scanning, and set an
 * optional name prefix that filters every list entry. In classic mode, bonded devices fill the
 * paired list at once. The scan button starts discovery, whose results arrive either through
 * DeviceFoundReceiver broadcasts or through the LE scan callback, and both feed the same
 * new-devices adapter. A tap on an entry, or an automatic pick of a single matching paired device,
 * sets RESULT_OK with the address and category type, then finishes.
 */
package io.mellevex.iotool.library.base;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.ref.WeakReference;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceList extends AppCompatActivity {


    /**
     * Result-intent key for the chosen address; WifiDeviceList uses the same key string.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private BluetoothAdapter mBtAdapter;
    /**
     * Each entry has the form "name\naddress", and the click handler takes the address back out of
     * its last 17 characters.
     */
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    private ArrayAdapter<String> mNewDevicesArrayAdapter;

    private DeviceFoundReceiver mReceiver;
    /**
     * True only when the category's "bluetoothmode" property is exactly "BLE". It switches between
     * LE scanning and classic discovery, and hides the paired-device list when set.
     */
    private boolean _bleMode = false;
    /**
     * Stays null when the LeScanCallback class cannot be loaded. In that case the BLE stop paths
     * fall back to cancelDiscovery, and startScan starts nothing in BLE mode.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = null;
    /**
     * An empty prefix means no name filtering; see matchesNamePrefix.
     */
    private String _prefix = "";

    private String _sensorCategoryType;

    /**
     * Read from the "SENSOR_PROFILE" extra, which defaults to 0. A value above 0 allows onCreate
     * to auto-select a single matching paired device.
     */
    private int _sensorProfile;

    private String[][] _sensorRows;


    /**
     * Inflates the toolbar into the root layout at index 0, so it sits above the lists. It then
     * makes the toolbar the support action bar, with an up arrow and a title made of two strings
     * joined by a space.
     */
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
        setContentView(LayoutIds.deviceListLayout);
        // The result is preset to cancelled, so leaving by back, by up or by finishing without a
        // selection reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        setupToolbar();

        _sensorCategoryType = this.getIntent().getStringExtra("SENSOR_CATEGORY_TYPE");

        _sensorRows = IoToolUtils.getSensorServiceList(this);
        Cursor cursor = IoToolUtils.queryProperties(this, _sensorCategoryType, _sensorRows);

        if ((cursor!=null) && (cursor.moveToFirst())){

            // Each property is read only if its column exists. The comparison is case-sensitive,
            // so a value of "ble" or a null value leaves classic mode.
            if ( cursor.getColumnIndex("bluetoothmode") > -1){
                _bleMode = cursor.isNull(cursor.getColumnIndex("bluetoothmode")) == false && (cursor.getString(cursor.getColumnIndex("bluetoothmode")).compareTo("BLE")==0)?true:false;
            }
            if ( cursor.getColumnIndex("prefix") > -1){
                // A null prefix column becomes "", which disables filtering.
                _prefix = cursor.isNull(cursor.getColumnIndex("prefix")) == true?"":cursor.getString(cursor.getColumnIndex("prefix"));
            }

        }
        if (cursor != null) cursor.close();

        try {

            // The LE callback is not called on the UI thread, so each result is posted with
            // runOnUiThread before the adapter is touched.
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

                    runOnUiThread(new Runnable()  {

                        @Override
                        public void run() {
                            // Nameless LE devices are labelled "Unknown". They pass the filter
                            // only when the prefix is empty or is itself a prefix of "Unknown".
                            String deviceAddName = "Unknown";
                            if (device.getName()!= null){
                                deviceAddName = device.getName();
                            }
                            // This method is called when the BT device is found.
                            // Here, we get the name and address of the device.
                            if(mNewDevicesArrayAdapter.getPosition(deviceAddName + "\n" + device.getAddress()) == -1 && matchesNamePrefix(deviceAddName)) {
                                mNewDevicesArrayAdapter.add(deviceAddName + "\n" + device.getAddress());

                            }
                        }
                    });
                }
            };

        } catch (java.lang.NoClassDefFoundError e){
            // LeScanCallback not available
            Log.e(this.getClass().getName(),"Could not instantiate mLeScanCallback. Android version is probably <4.3");
            // Older platforms lack the class, so the callback stays null and the BLE paths below
            // check for that.
            mLeScanCallback = null;
        }

        // Initialize the button to perform device discovery
        Button scanButton = findViewById(ViewIds.scanButton);
        scanButton.setOnClickListener(new ScanButtonClickListener(this));

        _sensorProfile = getIntent().getIntExtra("SENSOR_PROFILE", 0);
        // Initialize array adapters. One for already paired devices and
        // one for newly discovered devices
        mPairedDevicesArrayAdapter = new ArrayAdapter<>(this, LayoutIds.simpleListItemId);
        mNewDevicesArrayAdapter = new ArrayAdapter<>(this, LayoutIds.simpleListItemId);

        ListView pairedListView = null;

        DeviceItemClickListener clkListener = new DeviceItemClickListener(this);

        // Find and set up the ListView for paired devices
        if (!_bleMode){
            pairedListView = findViewById(ViewIds.pairedDevicesList);
            pairedListView.setAdapter(mPairedDevicesArrayAdapter);
            pairedListView.setOnItemClickListener(clkListener);
        }

        // Set up the ListView for newly discovered devices
        ListView newDevicesListView = findViewById(ViewIds.newDevicesList);
        newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
        newDevicesListView.setOnItemClickListener(clkListener);


        // Register for broadcasts when a device is discovered
        mReceiver = new DeviceFoundReceiver(this);

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        this.registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter

        if (_bleMode) {
            // When the LE feature is present, the adapter comes from BluetoothManager; otherwise
            // the default adapter is used.
            if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                final BluetoothManager btManager =
                        (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
                mBtAdapter = btManager.getAdapter();

            } else {
                mBtAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        } else {
            mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        // Get a set of currently paired devices
        if (!_bleMode){

            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

            // If there are paired devices, add each one to the ArrayAdapter
            if (pairedDevices.size() > 0) {
                // The title is shown whenever any device is bonded, even if no bonded name passes
                // the prefix filter.
                findViewById(ViewIds.pairedDevicesTitle).setVisibility(View.VISIBLE);
                for (BluetoothDevice device : pairedDevices) {
                    if (matchesNamePrefix(device.getName())) {
                        mPairedDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());
                    }
                }

                // Auto-select happens only when exactly one bonded device passes the filter and a
                // profile was given. For example, with prefix "IOT", bonded "IOT-1" and "Phone",
                // and SENSOR_PROFILE 2, the activity returns IOT-1's address at once without
                // showing the list.
                if (this.mPairedDevicesArrayAdapter.getCount() == 1 && this._sensorProfile > 0) {
                    String info = mPairedDevicesArrayAdapter.getItem(0);
                    // Get the device MAC address, which is the last 17 chars of the entry
                    String address = info.substring(info.length() - 17);
                    // Create the result Intent and include the MAC address

                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                    intent.putExtra("SENSOR_CATEGORY_TYPE", _sensorCategoryType);

                    // Set result and finish this Activity
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            }
        }

    }


    /**
     * A null name never matches. An empty prefix accepts any non-null name; otherwise the match is
     * a case-sensitive startsWith.
     */
    private boolean matchesNamePrefix(String name){
        return name != null && (_prefix.compareTo("") == 0 || name.startsWith(_prefix));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {

            // Stops whichever kind of scan this mode may have started, before the activity goes
            // away.
            if (_bleMode) {
                if (mLeScanCallback != null) mBtAdapter.stopLeScan(mLeScanCallback);
                else mBtAdapter.cancelDiscovery();
            } else {
                mBtAdapter.cancelDiscovery();
            }
        }

        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Up finishes with the preset cancelled result. Every other item is reported as handled
        // without doing anything.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;

        } else return true;
    }

    /**
     * Returns true without inflating anything, so the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return true;
    }

    // The on-click listener for all devices in the ListViews
    private static class DeviceItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Holds the activity weakly. If get() returns null, the click is ignored.
         */
        private WeakReference<DeviceList> _deviceList = null;

        public DeviceItemClickListener(DeviceList deviceList) {
            _deviceList = new WeakReference<>(deviceList);
        }


        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {

            // Stop any ongoing scan before returning the selection
            DeviceList deviceList = _deviceList.get();

            if (deviceList != null) {
                // Any running scan is stopped first, so no more results arrive after the
                // selection.
                if (deviceList._bleMode && deviceList.mLeScanCallback != null)
                    deviceList.mBtAdapter.stopLeScan(deviceList.mLeScanCallback);
                else deviceList.mBtAdapter.cancelDiscovery();

                // Get the device MAC address, which is the last 17 chars in the View
                String info = ((TextView) v).getText().toString();
                // The address comes from the last 17 characters of the row text, which relies on
                // the "name\naddress" entry format.
                String address = info.substring(info.length() - 17);

                // Create the result Intent and include the MAC address

                Intent intent = new Intent();

                intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
                intent.putExtra("SENSOR_CATEGORY_TYPE", deviceList._sensorCategoryType);

                // Set result and finish this Activity
                deviceList.setResult(Activity.RESULT_OK, intent);
                deviceList.finish();
            }

        }
    }

    // The on-click listener for the scan button
    private static class ScanButtonClickListener implements View.OnClickListener {
        private WeakReference<DeviceList> _deviceList = null;

        public ScanButtonClickListener(DeviceList deviceList) {
            _deviceList = new WeakReference<>(deviceList);
        }

        @Override
        public void onClick(View v) {
            DeviceList deviceList = _deviceList.get();
            if (deviceList != null) {
                // From Android 6.0 on, location mode must be switched on when scanning for BLE devices

                boolean locationSwitch = false;
                // On API 23 and later in BLE mode, the scan needs location mode switched on. If
                // the setting is missing, locationMode stays 0, which is LOCATION_MODE_OFF, so the
                // scan is refused with a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && deviceList._bleMode) {
                    int locationMode = 0;
                    try {
                        locationMode = Settings.Secure.getInt(deviceList.getContentResolver(), Settings.Secure.LOCATION_MODE);
                    } catch (Settings.SettingNotFoundException settingNotFoundException) {

                    }

                    locationSwitch = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

                } else locationSwitch = true;

                if (locationSwitch) {
                    deviceList.startScan();
                    // The button is hidden after a scan starts. Later scans come only from a new
                    // instance of the activity.
                    v.setVisibility(View.GONE);
                } else {
                    Toast.makeText(deviceList, deviceList.getString(StringIds.locationDisabled), Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    /**
     * Start device discover with the BluetoothAdapter
     */
    private void startScan() {

        // Shows progress and the scanning title; the receiver clears both when classic discovery
        // finishes.
        setProgressBarIndeterminateVisibility(true);

        setTitle(StringIds.scanning);

        // Turn on sub-title for new devices
        if (!_bleMode) findViewById(ViewIds.newDevicesTitle).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            if (_bleMode) {
                if (mLeScanCallback != null) mBtAdapter.stopLeScan(mLeScanCallback);
                else mBtAdapter.cancelDiscovery();
            } else {
                mBtAdapter.cancelDiscovery();
            }

        }

        // Request discover from BluetoothAdapter
        if (_bleMode) {
            // In BLE mode, nothing starts unless the LE feature exists and the callback was
            // created. The LE scan then runs until an item is tapped or onDestroy stops it.
            if (this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                if (mLeScanCallback != null) {
                    mBtAdapter.startLeScan(mLeScanCallback);
                }
            }
        } else {
            mBtAdapter.startDiscovery();
        }
    }

    private static class DeviceFoundReceiver extends BroadcastReceiver {

        /**
         * Held weakly; broadcasts that arrive after the activity is gone are ignored.
         */
        private WeakReference<DeviceList> _deviceList = null;

        public DeviceFoundReceiver(DeviceList deviceList) {
            _deviceList = new WeakReference<>(deviceList);
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            DeviceList deviceList = _deviceList.get();
            if (deviceList != null) {
                // When discovery finds a device
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    // Get the BluetoothDevice object from the Intent
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // If it's already paired, skip it
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        // This method is called when the BT device is found.
                        // Here, we get the name and address of the device.

                        if (deviceList.mNewDevicesArrayAdapter.getPosition(device.getName() + "\n" + device.getAddress()) == -1 && deviceList.matchesNamePrefix(device.getName())) {
                            deviceList.mNewDevicesArrayAdapter.add(device.getName() + "\n" + device.getAddress());

                        }

                    }
                    // When discovery is finished, change the Activity title
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    // Discovery has ended: progress is hidden and the finished title is shown.
                    deviceList.setProgressBarIndeterminateVisibility(false);
                    deviceList.setTitle(StringIds.scanFinished);
                    deviceList.mNewDevicesArrayAdapter.getCount();
                }
            }
        }


    }
}
