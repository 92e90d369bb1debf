/*
 * Runs the whole cloud round trip as a readable walk-through, writing one numbered line per step.
 * Values recorded locally are uploaded by the sync service until the server holds all three. The
 * sensor service then pulls them back under its own ID, broadcasts them and stores them. The run
 * ends by reading the settings screen's title. Each step waits on the one before through the
 * server's state or the broadcasts.
 */
package io.mellevex.iotool.extension.iotcloud;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 * The README's example, not a test: Robolectric is the Android host, this class does the host
 * app's part, and the stand-in server in stubs/ is the cloud. It writes one line a step to
 * target/example-run.txt.
 */
public class ExtensionExample extends CloudTestBase {
    /**
     * Opened at the start of run and closed at its end.
     */
    private PrintWriter out;

    private void say(String line) {
        out.println(line);
        // Flushing after every line keeps earlier steps in the file even if a later step fails.
        out.flush();
    }

    @Test
    public void run() throws Exception {
        out = new PrintWriter(new FileWriter("target/example-run.txt"));
        say("1. cloud server stand-in listening on 127.0.0.1:" + server.port());
        say("2. settings: server address " + PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.preference_key_serveraddress), "") + ", user " + USER);

        // One minute in the past, so all three timestamps already lie behind the clock.
        long now = System.currentTimeMillis() - 60_000;
        record("Temp@Phone", dataDir, "T", new long[] { now, now + 400, now + 1300 }, new double[] { 21.5, 21.75, 22 });
        say("3. recorded 3 values of Temp@Phone in " + dataDir);

        // The sync list names the one sensor to upload, read from the IoTool folder.
        Robolectric.buildService(IoToolSyncServiceIoToolCloud.class, new Intent()
                .putExtra("io.mellevex.iotool.FileDirExtra", "IoTool")
                .putExtra("io.mellevex.iotool.SyncListExtra", new String[] { "Temp@Phone" })).create().startCommand(0, 1);
        // The server must hold all three rows before the pull step can expect three broadcasts.
        runUntil(() -> account().rows.containsKey("Temp@Phone") && account().rows.get("Temp@Phone").size() == 3);
        say("4. IoToolSyncServiceIoToolCloud uploaded; the server holds " + account().rows);

        String id = "Temp!Phone@IoToolCloudSensors";
        ServiceController<IoToolSensorServiceIoToolCloudSensors> sensors = Robolectric.buildService(
                IoToolSensorServiceIoToolCloudSensors.class, new Intent()
                        .putExtra("io.mellevex.iotool.Data" + id, true)
                        .putExtra("io.mellevex.iotool.ServiceSetupDB", true)
                        .putExtra("io.mellevex.iotool.ServiceSetupBroadcast", true)
                        .putExtra("io.mellevex.iotool.FileDirExtra", "IoTool"));
        sensors.create().startCommand(0, 1);
        // The three values may come in one intent or several, so the intents are collected and
        // printed as they are.
        runUntil(() -> broadcasts("io.mellevex.iotool.Data" + id).size() == 3);
        StringBuilder broadcast = new StringBuilder();
        for (Intent intent : broadcasts("io.mellevex.iotool.Data" + id)) {
            broadcast.append(Arrays.toString(intent.getLongArrayExtra("io.mellevex.iotool.TimeStampExtra")))
                    .append('=').append(Arrays.toString(intent.getDoubleArrayExtra("io.mellevex.iotool.ValueExtra"))).append(' ');
        }
        say("5. IoToolSensorServiceIoToolCloudSensors broadcast " + broadcast.toString().trim());

        // Stops syncing directly, before the stored samples are read back.
        sensors.get().stopSync();
        say("6. and stored in " + id + ".sqlite: " + readBack(id));

        IoToolSyncServiceIoToolCloudPreferences screen =
                Robolectric.buildActivity(IoToolSyncServiceIoToolCloudPreferences.class).setup().get();
        // The activity is fully set up so its action bar title exists to read.
        say("7. settings screen title: " + screen.getSupportActionBar().getTitle());
        out.close();
    }
}
