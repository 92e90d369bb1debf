/*
 * Tests the JSON sync service, which uploads records from the JsonUp folder and downloads server
 * blobs into the Json folder. The upload test proves one record goes up per cycle and none goes
 * twice. The download test proves a blob with a path-like name is skipped, while the cursor still
 * moves past it. The stop tests cover the sync preference being off and a stop command, including
 * one that arrives while a request is pending.
 */
package io.mellevex.iotool.extension.iotcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import io.mellevex.iotool.library.base.DataLogger;
import io.mellevex.iotool.library.base.SensorDataReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.List;

public class JsonSyncTest extends CloudTestBase {

    /**
     * The preference is committed before the service starts, since the service reads it at start.
     */
    private ServiceController<IoToolSyncJSONServiceIoToolCloud> start(boolean syncJson) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.preference_key_sync_json), syncJson).commit();
        ServiceController<IoToolSyncJSONServiceIoToolCloud> controller = Robolectric.buildService(
                IoToolSyncJSONServiceIoToolCloud.class, new Intent().putExtra("io.mellevex.iotool.FileDirExtra", "IoTool"));
        controller.create().startCommand(0, 1);
        return controller;
    }

    /** Records JSON texts to go up, at 5000, 6000, … */
    private void recordUp(String... texts) {
        // Records to upload go in JsonUp, apart from the Json folder used for downloads.
        File up = new File(dataDir, "JsonUp");
        up.mkdirs();
        DataLogger logger = new DataLogger();
        logger.configure("Note@App", up, true, "J", 0, false, false, app);
        logger.open();
        for (int i = 0; i < texts.length; i++) {
            // Timestamps 5000, 6000 and so on are the keys the server stores blobs under.
            logger.recordEvent(5000 + 1000 * i, 1, texts[i]);
        }
        logger.release();
    }

    @Test
    public void uploadsOneJsonRecordACycleAndEachOnce() throws Exception {
        recordUp("{\"n\":1}", "{\"n\":2}");
        start(true);

        // The server keys blobs by timestamp and stores the sensor name at [0] and the text at
        // [1].
        runUntil(() -> account().blobs.size() == 2);
        // One record a cycle: the second went up in the second cycle.
        assertEquals(2, requests("iotool_v1_blob.php"));
        // Five more seconds of cycles would show any record sent again.
        runFor(5000);

        // Still two saves, so neither record went up twice.
        assertEquals(2, requests("iotool_v1_saveblob.php"));
        assertEquals("Note@App", account().blobs.get(5000L)[0]);
        assertEquals("{\"n\":1}", account().blobs.get(5000L)[1]);
        assertEquals("{\"n\":2}", account().blobs.get(6000L)[1]);
    }

    @Test
    public void downloadsServerBlobsIntoJsonAndBroadcastsThem() throws Exception {
        // The ../x name looks like a path out of the folder; it must not be stored or broadcast.
        account().blobs.put(5000L, new String[] { "../x", "{}" });
        account().blobs.put(6000L, new String[] { "Note@App", "{\"a\":\"ä\"}" });
        start(true);

        runUntil(() -> requests("iotool_v1_blob.php") >= 3);

        List<Intent> received = broadcasts("io.mellevex.iotool.JSONData");
        // Only the 6000 blob is broadcast.
        assertEquals(1, received.size());
        assertEquals("Note@App", received.get(0).getStringExtra("io.mellevex.iotool.IDExtra"));
        assertEquals("{\"a\":\"ä\"}", received.get(0).getStringExtra("io.mellevex.iotool.ValueExtra"));
        assertEquals(6000L, received.get(0).getLongExtra("io.mellevex.iotool.TimeStampExtra", 0));
        // Each request's last is the newest time seen so far, so the skipped 5000 blob still moves
        // the cursor.
        assertEquals("5000", endpointRequests("iotool_v1_blob.php").get(1).get("last"));
        assertEquals("6000", endpointRequests("iotool_v1_blob.php").get(2).get("last"));
        // No file named from ../x may appear in the data folder.
        assertFalse(new File(dataDir, "x.sqlite").exists());

        SensorDataReader reader = new SensorDataReader("Note@App", new File(dataDir, "Json"));
        reader.query("", "id", false, 0);
        assertTrue(reader.moveToFirst());
        assertEquals("{\"a\":\"ä\"}", reader.getJsonValue());
        assertEquals(6000L, reader.getTimestamp());
        reader.close();
    }

    @Test
    public void stopsWhenJsonSyncIsOffOrOnAStopCommand() throws Exception {
        // With JSON sync off, the service stops itself during start, before any looper run.
        assertTrue(shadowOf(start(false).get()).isStoppedBySelf());

        ServiceController<IoToolSyncJSONServiceIoToolCloud> running = start(true);
        assertFalse(shadowOf(running.get()).isStoppedBySelf());
        app.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
                .putExtra("io.mellevex.iotool.ServiceCommandType", "io.mellevex.iotool.ServiceCommandStopAllServices"));
        // With sync on, only the stop command ends it.
        runUntil(() -> shadowOf(running.get()).isStoppedBySelf());
    }

    @Test
    public void aStopCommandWithARequestInFlightLetsItsCycleEnd() throws Exception {
        recordUp("{}");
        ServiceController<IoToolSyncJSONServiceIoToolCloud> controller = start(true);
        // The server answers nothing while the test holds it, so the stop comes with the
        // download on its way.
        synchronized (server) {
            // One second of clock starts the first cycle, whose request the held server will not
            // answer.
            advance(1000);
            app.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
                    .putExtra("io.mellevex.iotool.ServiceCommandType", "io.mellevex.iotool.CommandStopSyncService"));
            // The stop command is handled while that request still waits.
            advance(100);
        }

        runUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
        // The record went up, so the cycle in progress finished its work before the service
        // stopped.
        assertEquals("{}", account().blobs.get(5000L)[1]);
    }
}
