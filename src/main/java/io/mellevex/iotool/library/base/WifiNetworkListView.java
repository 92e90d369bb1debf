/*
 * A list view that shows nearby Wi-Fi networks and passes the one the user taps to the subclass
 * through onNetworkSelected. The constructor turns Wi-Fi on if needed, registers a receiver for
 * scan results and starts a scan. Each result is listed once as the SSID, a newline and the
 * upper-case BSSID. The click and scan handlers hold the view only weakly, and a tap unregisters
 * the receiver before reporting the selection.
 */
package io.mellevex.iotool.library.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class WifiNetworkListView extends ListView {
    private Context context;
    private WifiManager wifiManager;
    private ArrayAdapter<String> resultAdapter;
    private ScanResultReceiver scanReceiver;

    public WifiNetworkListView(Context c) {
        super(c, null);
        context = c;
        wifiManager = (WifiManager) c.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched on only when it is neither enabled nor already enabling.
        if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED &&
                wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
            wifiManager.setWifiEnabled(true);
        }
        resultAdapter = new ArrayAdapter<String>(c, LayoutIds.simpleListItemId);
        this.setAdapter(resultAdapter);
        this.setOnItemClickListener(new ItemClickHandler(this));
        scanReceiver = new ScanResultReceiver(this);
        // Registered before startScan so the results broadcast of this scan reaches the receiver.
        c.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifiManager.startScan();
    }

    public abstract void onNetworkSelected(String ssid, String bssid);

    private static class ItemClickHandler implements OnItemClickListener {
        /**
         * Weak, so the listener alone does not keep the view alive.
         */
        private WeakReference<WifiNetworkListView> listViewRef;

        public ItemClickHandler(WifiNetworkListView lv) {
            listViewRef = new WeakReference<WifiNetworkListView>(lv);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            WifiNetworkListView instance = listViewRef.get();
            if (instance != null) {
                // Stops listening for scans before handing over the selection.
                instance.context.unregisterReceiver(instance.scanReceiver);
                String item = ((TextView) view).getText().toString();
                // A BSSID in its usual colon form is 17 characters, so the last 17 characters are
                // taken as the BSSID, and the text before the first newline as the SSID.
                String bssid = item.substring(item.length() - 17);
                instance.onNetworkSelected(item.substring(0, item.indexOf("\n")), bssid);
            }
        }
    }

    private static class ScanResultReceiver extends BroadcastReceiver {
        /**
         * Weak, so the registered receiver alone does not keep the view alive.
         */
        private WeakReference<WifiNetworkListView> listViewRef;

        public ScanResultReceiver(WifiNetworkListView lv) {
            listViewRef = new WeakReference<WifiNetworkListView>(lv);
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            WifiNetworkListView instance = listViewRef.get();
            if (instance != null) {
                if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                    // Results are read only while Wi-Fi is enabled.
                    if (instance.wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        List<ScanResult> wifiScanList = instance.wifiManager.getScanResults();
                        if (wifiScanList != null) {
                            for (ScanResult result : wifiScanList) {
                                // An entry is added only if an equal string is not already listed,
                                // so repeated scans accumulate distinct networks and never remove
                                // old ones.
                                if (instance.resultAdapter.getPosition(result.SSID + "\n" + result.BSSID.toUpperCase()) == -1) {
                                    instance.resultAdapter.add(result.SSID + "\n" + result.BSSID.toUpperCase());
                                    instance.resultAdapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
