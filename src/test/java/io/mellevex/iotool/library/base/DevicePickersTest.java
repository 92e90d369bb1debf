/*
 * Exercises the Bluetooth and Wi-Fi device pickers under Robolectric, using bonded devices set on
 * shadows, scan broadcasts and an installed sensor service. setUp() grants the Bluetooth
 * permissions and bonds two devices, one named with the IoT prefix. Tests open DeviceList with a
 * category type and profile, click list items through the list shadow, and read the result code
 * and intent the picker sets. BtSensorProvider answers the properties query of the installed
 * sensor service with a Bluetooth mode and a name prefix.
 */
package io.mellevex.iotool.library.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class DevicePickersTest {
    private Application app;
    private BluetoothAdapter adapter;

    /** The properties provider of a Bluetooth sensor service that names its devices "IoT…". */
    public static class BtSensorProvider extends ContentProvider {
        /**
         * Static so installBtSensorService can set the mode before the picker queries; every query
         * reports the current value.
         */
        static String mode = "Classic";

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its URI, gets one row holding the mode and the fixed prefix
            // IoT.
            MatrixCursor cursor = new MatrixCursor(new String[] { "bluetoothmode", "prefix" });
            cursor.addRow(new Object[] { mode, "IoT" });
            return cursor;
        }

        @Override public String getType(Uri uri) {
            return null;
        }

        @Override public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Both permissions are granted up front so the picker can list and scan without asking.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Only IoT-A carries the prefix, which the test of automatic return relies on.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(
                device("IoT-A", "00:11:22:33:44:55", true), device("Other", "66:77:88:99:AA:BB", true))));
    }

    private BluetoothDevice device(String name, String address, boolean bonded) {
        // Name and bond state are set on the shadow of the adapter's device for that address.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        return device;
    }

    private DeviceList openDeviceList(String type, int profile) {
        return Robolectric.buildActivity(DeviceList.class, new Intent(app, DeviceList.class)
                .putExtra("SENSOR_CATEGORY_TYPE", type).putExtra("SENSOR_PROFILE", profile)).setup().get();
    }

    private void click(ListView list, int position) {
        // populateItems lays the rows out first, because performItemClick needs them to exist.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void bluetoothPickerReturnsThePickedPairedDevice() {
        DeviceList picker = openDeviceList("IoToolCloudSensors", 0);
        ListView paired = picker.findViewById(ViewIds.pairedDevicesList);
        // With this category, both bonded devices are listed and the paired title is shown.
        assertEquals(2, paired.getCount());
        assertEquals(View.VISIBLE, picker.findViewById(ViewIds.pairedDevicesTitle).getVisibility());

        // Bonded devices come from a set, so the list order is not fixed; the position of IoT-A is
        // found before clicking.
        int position = paired.getItemAtPosition(0).toString().startsWith("IoT-A") ? 0 : 1;
        click(paired, position);

        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("00:11:22:33:44:55", shadow.getResultIntent().getStringExtra(DeviceList.EXTRA_DEVICE_ADDRESS));
        // The category type is passed back in the result along with the address.
        assertEquals("IoToolCloudSensors", shadow.getResultIntent().getStringExtra("SENSOR_CATEGORY_TYPE"));
    }

    private void installBtSensorService(String mode) {
        BtSensorProvider.mode = mode;
        PackageInfo sensorApp = new PackageInfo();
        sensorApp.packageName = "com.example.bt";
        ServiceInfo service = new ServiceInfo();
        service.name = "com.example.bt.IoToolSensorServiceBt";
        service.packageName = sensorApp.packageName;
        sensorApp.services = new ServiceInfo[] { service };
        // The provider authority is the service's class name plus Provider, which lets the picker
        // read the properties of the Bt sensor service.
        shadowOf(app.getPackageManager()).installPackage(sensorApp);
        Robolectric.setupContentProvider(BtSensorProvider.class, "com.example.bt.IoToolSensorServiceBtProvider");
    }

    @Test
    public void aLonePairedDeviceMatchingTheServicePrefixIsReturnedAtOnce() {
        installBtSensorService("Classic");
        DeviceList picker = openDeviceList("Bt", 1);

        // In Classic mode, with only one bonded device matching the prefix, the picker returns it
        // and finishes during setup without a click.
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("00:11:22:33:44:55", shadowOf(picker).getResultIntent().getStringExtra(DeviceList.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void scanListsEachFoundUnpairedDeviceOnce() {
        DeviceList picker = openDeviceList("IoToolCloudSensors", 0);
        View scan = picker.findViewById(ViewIds.scanButton);
        // Starting a scan hides the button and begins discovery.
        scan.performClick();
        assertEquals(View.GONE, scan.getVisibility());
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = device("Found", "AA:BB:CC:DD:EE:FF", false);
        // The unpaired device is found twice and a bonded one once, yet the list must hold just
        // one entry, for the unpaired device.
        for (BluetoothDevice device : new BluetoothDevice[] { found, found, adapter.getRemoteDevice("00:11:22:33:44:55") }) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        }
        // Idling the main looper delivers the queued broadcasts to the picker's receiver.
        shadowOf(Looper.getMainLooper()).idle();

        ListView others = picker.findViewById(ViewIds.newDevicesList);
        assertEquals(1, others.getCount());
        // Each entry is the name and the address on two lines.
        assertEquals("Found\nAA:BB:CC:DD:EE:FF", others.getItemAtPosition(0));
    }

    @Test
    public void bleModeRefusesToScanWithLocationOff() {
        installBtSensorService("BLE");
        // Location mode off is what makes the BLE picker refuse to scan.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        DeviceList picker = openDeviceList("Bt", 1);
        // In BLE mode the paired list gets no adapter at all.
        assertEquals(null, ((ListView) picker.findViewById(ViewIds.pairedDevicesList)).getAdapter());

        View scan = picker.findViewById(ViewIds.scanButton);
        scan.performClick();
        // The scan is refused, so the button stays visible and a toast gives the cause.
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals(picker.getString(StringIds.locationDisabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiPickerListsScanResultsOnceAndReturnsThePickedBssid() {
        WifiDeviceList picker = Robolectric.buildActivity(WifiDeviceList.class).setup().get();
        WifiManager wifi = (WifiManager) app.getSystemService(WifiManager.class);
        ScanResult result = new ScanResult();
        result.SSID = "Sensors";
        result.BSSID = "0a:1b:2c:3d:4e:5f";
        // The same result is reported twice to check that it is listed only once.
        shadowOf(wifi).setScanResults(Arrays.asList(result, result));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        LinearLayout root = picker.findViewById(ViewIds.rootLayout);
        // The network list is taken as the last child of the root layout rather than by id.
        ListView networks = (ListView) root.getChildAt(root.getChildCount() - 1);
        assertEquals(1, networks.getCount());
        click(networks, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The BSSID is returned in upper case.
        assertEquals("0A:1B:2C:3D:4E:5F", shadowOf(picker).getResultIntent().getStringExtra(WifiDeviceList.EXTRA_DEVICE_ADDRESS));
    }
}
