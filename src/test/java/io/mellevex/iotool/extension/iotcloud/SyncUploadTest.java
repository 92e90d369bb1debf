/*
 * Covers the upload side of the sync service and the sync bookkeeping helpers it uses. start()
 * launches the service with one sensor, session 7 and a 100 s window from T0, in live or recorded
 * mode. recordTemperatures() writes local samples that the server account is expected to end up
 * holding. The service tests wait until the server rows match or the service stops itself. The
 * last two tests call the sync helpers directly to check the id spans kept in the sync table and
 * which files are chosen for sending.
 */
package io.mellevex.iotool.extension.iotcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import sensor.sync.support.core.util.SensorList;
import sensor.sync.support.core.util.SyncSession;
import sensor.sync.support.core.util.SyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SyncUploadTest extends CloudTestBase {
    private static final long T0 = 1_600_000_000_000L;

    private ServiceController<IoToolSyncServiceIoToolCloud> start(boolean live) {
        Intent intent = new Intent()
                .putExtra("io.mellevex.iotool.FileDirExtra", "IoTool")
                .putExtra("io.mellevex.iotool.SyncListExtra", new String[] { "Temp@Phone" })
                .putExtra("io.mellevex.iotool.SendData", true)
                .putExtra("io.mellevex.iotool.LiveSession", live)
                .putExtra("io.mellevex.iotool.SessionID", 7)
                .putExtra("io.mellevex.iotool.SessionTimeFrom", T0)
                .putExtra("io.mellevex.iotool.SessionTimeTo", T0 + 100_000);
        ServiceController<IoToolSyncServiceIoToolCloud> controller =
                Robolectric.buildService(IoToolSyncServiceIoToolCloud.class, intent);
        controller.create().startCommand(0, 1);
        return controller;
    }

    private TreeMap<Long, Double> recordTemperatures(int count) {
        TreeMap<Long, Double> recorded = new TreeMap<>();
        long[] stamps = new long[count];
        double[] values = new double[count];
        for (int i = 0; i < count; i++) {
            // Samples are 400 ms apart with values 20, 20.25, 20.5 and so on, so five samples run
            // from T0 to T0 + 1600 and forty reach T0 + 15600.
            stamps[i] = T0 + 400L * i;
            values[i] = 20 + i / 4.0;
            recorded.put(stamps[i], values[i]);
        }
        record("Temp@Phone", dataDir, "T", stamps, values);
        return recorded;
    }

    @Test
    public void liveUploadSendsEachRecordedValueOnce() throws Exception {
        TreeMap<Long, Double> recorded = recordTemperatures(40);
        start(true);

        runUntil(() -> recorded.equals(account().rows.get("Temp@Phone")));
        runFor(5000);

        assertEquals(recorded, account().rows.get("Temp@Phone"));
        // The map is keyed by time stamp and would hide a repeated row, so rowsReceived being 40
        // shows that each value was sent exactly once.
        assertEquals(40, account().rowsReceived);
    }

    @Test
    public void recordedSessionSendsItsFilesThenFinishes() throws Exception {
        TreeMap<Long, Double> recorded = recordTemperatures(5);
        // The file's stamp, T0 + 500, lies inside the session window, so it counts as new data to
        // send.
        File file = new File(dataDir, "Data/Temp@Phone-" + (T0 + 500) + "-a.csv");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("1,2,3\n".getBytes());
        }
        ServiceController<IoToolSyncServiceIoToolCloud> controller = start(false);

        // A recorded session, unlike a live one, is expected to stop by itself once its data is
        // sent.
        runUntil(() -> shadowOf(controller.get()).isStoppedBySelf());

        assertEquals(recorded, account().rows.get("Temp@Phone"));
        assertArrayEquals("1,2,3\n".getBytes(), account().fileData.get(file.getName()));
        List<Intent> finished = new ArrayList<>();
        for (Intent intent : broadcasts("io.mellevex.iotool.ServiceCommand")) {
            if ("io.mellevex.iotool.CommandSessionTransferFinished".equals(intent.getStringExtra("io.mellevex.iotool.ServiceCommandType"))) {
                finished.add(intent);
            }
        }
        assertEquals(1, finished.size());
        assertEquals(7, finished.get(0).getIntExtra("io.mellevex.iotool.SessionID", -1));
        // A fresh session over the same window finds no new files, which shows the sent file was
        // marked as synced.
        SyncSession session = new SyncSession("IoToolSyncServiceIoToolCloud", dataDir, 500, false, T0, T0 + 100_000, 7, true, 0);
        assertEquals(0, SyncUtils.getNewFiles(session, new SensorList(new String[] { "Temp@Phone" })).length);
    }

    @Test
    public void aSaveThatFailsOrAFileThatCannotBeReadStillLetsItStop() throws Exception {
        // A sensor file without its table yet: every save fails.
        new File(dataDir, "Temp@Phone.sqlite").createNewFile();
        // Even with every save failing, the stop command must still end the live service.
        ServiceController<IoToolSyncServiceIoToolCloud> live = start(true);
        runFor(2500);
        app.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
                .putExtra("io.mellevex.iotool.ServiceCommandType", "io.mellevex.iotool.CommandStopSyncService"));
        runUntil(() -> shadowOf(live.get()).isStoppedBySelf());

        // Removing the empty file lets record create a proper sensor file for the recorded half.
        new File(dataDir, "Temp@Phone.sqlite").delete();
        TreeMap<Long, Double> recorded = recordTemperatures(5);
        // The only new data file can't be read: a folder under a data file's name.
        new File(dataDir, "Data/Temp@Phone-" + (T0 + 500) + "-a.csv").mkdir();
        ServiceController<IoToolSyncServiceIoToolCloud> session = start(false);
        runUntil(() -> shadowOf(session.get()).isStoppedBySelf());
        // The unreadable file stops neither the recorded samples from reaching the server nor the
        // service from stopping.
        assertEquals(recorded, account().rows.get("Temp@Phone"));
    }

    @Test
    public void stopCommandStopsItAndWithoutStoragePermissionTheSettingsOpen() throws Exception {
        ServiceController<IoToolSyncServiceIoToolCloud> controller = start(true);
        // The foreground notification must use a channel that has been created.
        String channel = shadowOf(controller.get()).getLastForegroundNotification().getChannelId();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(channel));
        app.sendBroadcast(new Intent("io.mellevex.iotool.ServiceCommand")
                .putExtra("io.mellevex.iotool.ServiceCommandType", "io.mellevex.iotool.CommandStopSyncService"));
        runUntil(() -> shadowOf(controller.get()).isStoppedBySelf());

        // Without storage permission, starting the service opens the settings activity, and no
        // save request is made even after 3 s.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(true);
        assertEquals(IoToolSyncServiceIoToolCloudPreferences.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        advance(3000);
        assertEquals(0, requests("iotool_v1_savedata.php"));
    }

    private List<String> spans(SQLiteDatabase db) {
        List<String> spans = new ArrayList<>();
        // Each row is an inclusive span of row ids already confirmed; ordering by hi lists the
        // spans from low to high.
        Cursor c = db.rawQuery("SELECT lo, hi FROM sync ORDER BY hi", null);
        while (c.moveToNext()) {
            spans.add(c.getLong(0) + "-" + c.getLong(1));
        }
        c.close();
        return spans;
    }

    private void confirmRound(SensorList sensors, SyncSession session, SQLiteDatabase db, int expectedPending) {
        // loadNewData reports whether anything is pending, and writeSyncRows then records the
        // pending rows as synced, which is what moves the spans between rounds.
        assertEquals(expectedPending > 0, SyncUtils.loadNewData(sensors, session, db));
        assertEquals(expectedPending, sensors.get(0).pending.size());
        SyncUtils.writeSyncRows(sensors, session, db);
    }

    @Test
    public void syncedIdSpansGrowFromTheNewestRowsDownAndOnward() {
        // Type S stores one row a value, so row ids are 1..10.
        long[] stamps = new long[12];
        double[] values = new double[12];
        for (int i = 0; i < 12; i++) {
            stamps[i] = T0 + 1000L * i;
            values[i] = i;
        }
        // Only the first ten stamps are recorded now; the last two are kept for the later round
        // that extends the span upward.
        record("S", dataDir, "S", java.util.Arrays.copyOf(stamps, 10), values);
        SyncSession session = new SyncSession("Sync", dataDir, 1000, true, 0, Long.MAX_VALUE, 1, true, 0);
        SensorList sensors = new SensorList(new String[] { "S" });
        SQLiteDatabase db = SyncUtils.openSyncDb(session);

        // A gap above the synced span: the newest six rows make a span of their own.
        confirmRound(sensors, session, db, 6);
        // Pending rows start at the newest, T0 + 9000 (id 10), so this first round covers ids 5 to
        // 10.
        assertEquals(String.valueOf(T0 + 9000), sensors.get(0).pending.get(0).split(",")[0]);
        // The 0-0 span lies below every real id, so a span that reaches id 1 can join it.
        assertEquals(List.of("0-0", "5-10"), spans(db));
        // Older rows below it extend the span down, and reaching the next lower span joins it.
        confirmRound(sensors, session, db, 3);
        // Three older rows, ids 2 to 4, extend the span down to 2.
        assertEquals(List.of("0-0", "2-10"), spans(db));
        confirmRound(sensors, session, db, 1);
        // Id 1 closes the gap and the spans merge into 0-10; index 1 is checked, so the table also
        // holds another span ordered before it.
        assertEquals(List.of("0-10"), spans(db).subList(1, 2));

        // Contiguous new rows extend the span up.
        record("S", dataDir, "S", new long[] { stamps[10], stamps[11] }, new double[] { 10, 11 });
        // Ids 11 and 12 follow straight on from 10, so the span grows to 0-12 instead of a new
        // span starting.
        confirmRound(sensors, session, db, 2);
        assertEquals(List.of("0-12"), spans(db).subList(1, 2));
        // A round with nothing new returns false and leaves pending empty.
        confirmRound(sensors, session, db, 0);
        db.close();
    }

    @Test
    public void onlyNewFilesOfListedSensorsInTheSessionSpanAreSent() {
        SyncSession session = new SyncSession("Sync", dataDir, 500, false, T0, T0 + 10_000, 1, true, 0);
        SensorList sensors = new SensorList(new String[] { "S" });
        // Marking this file as already sent sets up the duplicate case below.
        SyncUtils.insertSyncFile(session, "S-" + (T0 + 2000) + "-sent.csv");

        // There is one candidate per rule: a new file of a listed sensor inside the window, a
        // sensor not in the list, a stamp past the window end, and a file already sent. Only the
        // first survives.
        String[] chosen = SyncUtils.filterNewFiles(session, sensors, new String[] {
                "S-" + (T0 + 1000) + "-new.csv",
                "X-" + (T0 + 1000) + "-unlisted.csv",
                "S-" + (T0 + 20_000) + "-late.csv",
                "S-" + (T0 + 2000) + "-sent.csv" });

        assertArrayEquals(new String[] { "S-" + (T0 + 1000) + "-new.csv" }, chosen);
        assertTrue(sensors.containsName("S"));
        // The list holds S and not X, which is why the X file is rejected.
        assertFalse(sensors.containsName("X"));
    }
}
