package io.mellevex.iotool.extension.iotcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class CloudSensorsTest extends CloudTestBase {
    /**
     * A fixed base time in milliseconds; every sample and file time is an offset from it.
     */
    private static final long T0 = 1_600_000_000_000L;
    private static final String ID = "Temp!Phone@IoToolCloudSensors";

    /**
     * The extras turn on this sensor, database storage and broadcasts, with IoTool as the data
     * folder.
     */
    private ServiceController<IoToolSensorServiceIoToolCloudSensors> start() {
        Intent intent = new Intent()
                .putExtra("io.mellevex.iotool.Data" + ID, true)
                .putExtra("io.mellevex.iotool.ServiceSetupDB", true)
                .putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true)
                .putExtra("io.mellevex.iotool.FileDirExtra", "IoTool");
        ServiceController<IoToolSensorServiceIoToolCloudSensors> controller =
                Robolectric.buildService(IoToolSensorServiceIoToolCloudSensors.class, intent);
        controller.create().startCommand(0, 1);
        return controller;
    }

    @Test
    public void pullsNewValuesAndFilesStoresThemAndResumesAfterTheNewest() throws Exception {
        TreeMap<Long, Double> values = new TreeMap<>();
        values.put(T0 + 100, 1.5);
        values.put(T0 + 600, 2.5);
        values.put(T0 + 1700, 3.5);
        account().rows.put("Temp@Phone", values);
        String fileName = "Temp@Phone-" + (T0 + 500) + "-a.csv";
        account().fileData.put(fileName, "x,y\n".getBytes());
        account().files.computeIfAbsent("Temp@Phone", k -> new TreeMap<>()).put(T0 + 500, fileName);
        ServiceController<IoToolSensorServiceIoToolCloudSensors> controller = start();

        // A second files request proves at least one full cycle has passed, so the first cycle's
        // values and files are in.
        runUntil(() -> requests("iotool_v1_sensorfiles.php") >= 2);

        TreeMap<Long, Double> broadcast = new TreeMap<>();
        List<Long> order = new ArrayList<>();
        for (Intent intent : broadcasts("io.mellevex.iotool.Data" + ID)) {
            long[] times = intent.getLongArrayExtra("io.mellevex.iotool.TimeStampExtra");
            double[] vals = intent.getDoubleArrayExtra("io.mellevex.iotool.ValueExtra");
            for (int i = 0; i < times.length; i++) {
                broadcast.put(times[i], vals[i]);
                order.add(times[i]);
            }
        }
        assertEquals(values, broadcast);
        // The TreeMap would hide a repeat, so the raw count shows each value was broadcast once.
        assertEquals(3, order.size());
        // The first data query names the server-side sensor, not the local ID.
        assertEquals("Temp@Phone", endpointRequests("iotool_v1_sensordata.php").get(0).get("mt0"));
        // The second query asks for values after the newest one received, T0 + 1700.
        assertEquals(String.valueOf(T0 + 1700), endpointRequests("iotool_v1_sensordata.php").get(1).get("ml0"));
        assertEquals(String.valueOf(T0 + 500), endpointRequests("iotool_v1_sensorfiles.php").get(1).get("ml0"));
        // The stored file takes the local ID in place of the server's prefix, keeping the time and
        // the -a.csv suffix.
        assertArrayEquals("x,y\n".getBytes(), Files.readAllBytes(
                new File(dataDir, "Data/" + ID + "-" + (T0 + 500) + "-a.csv").toPath()));

        app.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
                .putExtra("io.mellevex.iotool.ServiceCommandType", "io.mellevex.iotool.ServiceCommandStopAllServices"));
        runUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        // After the stop, the stored samples must match the server's three values.
        assertEquals(values, readBack(ID));

        int asked = requests("iotool_v1_sensordata.php");
        // A fresh service instance over the same data folder must pick up where the last one
        // stopped.
        start();
        runUntil(() -> requests("iotool_v1_sensordata.php") > asked);
        // The new run's first data request sits at index asked, and it must resume after the
        // stored newest time.
        assertEquals(String.valueOf(T0 + 1700), endpointRequests("iotool_v1_sensordata.php").get(asked).get("ml0"));
    }

    @Test
    public void aFailedDownloadKeepsItPollingAndAStopWithARequestInFlightEndsQuietly() throws Exception {
        // One value only, so the test is about the missing file and the stop.
        account().rows.put("Temp@Phone", new TreeMap<>(java.util.Map.of(T0 + 100, 1.5)));
        // Listed by the server, but not there to download.
        account().files.computeIfAbsent("Temp@Phone", k -> new TreeMap<>()).put(T0 + 500, "Temp@Phone-" + (T0 + 500) + "-gone.csv");
        ServiceController<IoToolSensorServiceIoToolCloudSensors> controller = start();
        // Two files requests mean polling went on after the first download failed.
        runUntil(() -> requests("iotool_v1_sensorfiles.php") >= 2);
        runFor(500);

        // The server answers nothing while the test holds it: the stop comes with the next poll
        // on its way, and the system destroys the stopped service before the answer is in.
        synchronized (server) {
            // Added while the server is held, so only the pending poll could fetch it.
            account().rows.get("Temp@Phone").put(T0 + 2000, 4.0);
            // Moves the clock far enough for the next poll to start.
            advance(2000);
            app.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
                    .putExtra("io.mellevex.iotool.ServiceCommandType", "io.mellevex.iotool.ServiceCommandStopAllServices"));
            advance(100);
            // The service is destroyed while its request still waits for an answer.
            controller.destroy();
        }
        runFor(1000);
        // Once the server is released and the late answer handled, the count holds at three, so no
        // poll came after the stop.
        assertEquals(3, requests("iotool_v1_sensordata.php"));
    }
}
