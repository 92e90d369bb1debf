/*
 * Checks that the sync service, started without sending data, plays server rows back as data
 * broadcasts for each sensor. start() stores the show-newest preference and launches the service
 * with two sensors and a start time T0. serverHolds() seeds rows whose value is their offset from
 * T0, and played() collects the broadcasts and asserts that pairing. Tests wait for the expected
 * counts, then run on for 5 s to show that nothing is sent twice.
 */
package io.mellevex.iotool.extension.iotcloud;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SyncPlaybackTest extends CloudTestBase {
    private static final long T0 = 1_600_000_000_000L;

    private void start(boolean showNewest) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_show_newest_data), showNewest).commit();
        Intent intent = new Intent()
                .putExtra("io.mellevex.iotool.FileDirExtra", "IoTool")
                .putExtra("io.mellevex.iotool.SyncListExtra", new String[] { "A@Phone", "B@Phone" })
                .putExtra("io.mellevex.iotool.SendData", false)
                .putExtra("io.mellevex.iotool.TimeStampExtra", T0);
        Robolectric.buildService(IoToolSyncServiceIoToolCloud.class, intent).create().startCommand(0, 1);
    }

    private void serverHolds(String sensor, long... stamps) {
        TreeMap<Long, Double> rows = account().rows.computeIfAbsent(sensor, k -> new TreeMap<>());
        for (long stamp : stamps) {
            // The value is the offset from T0, e.g. T0 + 1500 stores 1500.0, so each broadcast
            // value can be tied to its own time stamp.
            rows.put(stamp, (double) (stamp - T0));
        }
    }

    /** The time stamps broadcast for a sensor, in order, each checked against its value. */
    private List<Long> played(String sensor) {
        List<Long> stamps = new ArrayList<>();
        for (Intent intent : broadcasts("io.mellevex.iotool.Data" + sensor)) {
            long[] times = intent.getLongArrayExtra("io.mellevex.iotool.TimeStampExtra");
            double[] values = intent.getDoubleArrayExtra("io.mellevex.iotool.ValueExtra");
            for (int i = 0; i < times.length; i++) {
                // A delta of 0 demands exact equality; a mismatch means a value was sent with the
                // wrong stamp.
                assertEquals(times[i] - T0, values[i], 0);
                stamps.add(times[i]);
            }
        }
        return stamps;
    }

    @Test
    public void playsServerRowsSecondBySecondAndAgainAfterSetTime() throws Exception {
        serverHolds("A@Phone", T0 + 100, T0 + 1500, T0 + 2500);
        serverHolds("B@Phone", T0 + 200, T0 + 2200);
        start(false);

        runUntil(() -> played("A@Phone").size() >= 3 && played("B@Phone").size() >= 2);
        // Running on after the counts are reached checks that no row is broadcast twice.
        runFor(5000);
        assertEquals(List.of(T0 + 100, T0 + 1500, T0 + 2500), played("A@Phone"));
        assertEquals(List.of(T0 + 200, T0 + 2200), played("B@Phone"));

        // After the time is set to T0 + 1000, all three A rows are expected again, including T0 +
        // 100, which lies before the new time.
        app.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
                .putExtra("io.mellevex.iotool.ServiceCommandType", "io.mellevex.iotool.CommandSetTime")
                .putExtra("io.mellevex.iotool.TimeStampExtra", T0 + 1000));
        runUntil(() -> played("A@Phone").size() >= 6);
        runFor(5000);
        assertEquals(List.of(T0 + 100, T0 + 1500, T0 + 2500, T0 + 100, T0 + 1500, T0 + 2500), played("A@Phone"));
    }

    @Test
    public void showNewestJumpsFromAnOldStartToTheNewestRows() throws Exception {
        long newest = T0 + 1_000_000;
        serverHolds("A@Phone", T0 + 100, newest - 5000, newest);
        start(true);

        runUntil(() -> played("A@Phone").contains(newest));
        // With show-newest on, the row at T0 + 100 is skipped and only the two newest rows, 5000
        // ms apart, are played.
        assertEquals(List.of(newest - 5000, newest), played("A@Phone"));
    }
}
