package io.mellevex.iotool.extension.iotcloud;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import cloudstub.CloudServer;

import io.mellevex.iotool.library.base.DataLogger;
import io.mellevex.iotool.library.base.SensorDataReader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

/**
 * Does the host app's part: a data folder with System/ and Data/, the storage permission, and the
 * server settings pointing at the stand-in cloud server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CloudTestBase {
    /**
     * account() looks up the server account by this pair, the same one the settings name.
     */
    static final String DB = "db1";
    static final String USER = "user@example.com";

    Application app;
    CloudServer server;
    File dataDir;

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The address setting uses whatever port() reports.
        server = CloudServer.start(0);
        // commit writes these before any service starts and reads them. The one-second interval
        // keeps cycles short in looper time.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.preference_key_serveraddress), "127.0.0.1:" + server.port())
                .putString(app.getString(R.string.preference_key_database), DB)
                .putString(app.getString(R.string.preference_key_databaseuser), USER)
                .putString(app.getString(R.string.preference_key_databasepass), "secret")
                .putString(app.getString(R.string.preference_key_sendinterval), "1s")
                .commit();
        // Granted before any service checks for it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // "IoTool" must match the FileDirExtra the tests pass.
        dataDir = new File(Environment.getExternalStorageDirectory(), "IoTool");
        // Both folders exist before any service starts.
        new File(dataDir, "System").mkdirs();
        new File(dataDir, "Data").mkdirs();
    }

    @After
    public void stopServer() {
        // Stopped after each test, so every test gets a new server.
        server.stop();
    }

    CloudServer.Account account() {
        return server.account(DB, USER);
    }

    /**
     * Runs the main looper until done holds, moving its clock on 100 ms a step and giving the
     * network real time.
     */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        // 600 steps of 100 ms allow up to 60 s of looper time, with at least 12 s of real sleep
        // before failing.
        for (int i = 0; i < 600; i++) {
            advance(100);
            // Checked only after a step, so a condition that is already true still costs one step.
            if (done.getAsBoolean()) {
                return;
            }
            // Server and network threads run on real time, which the looper clock does not move.
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** Runs the main looper for millis of its clock, giving the network real time. */
    void runFor(long millis) throws InterruptedException {
        // Rounds up to whole 100 ms steps: 150 runs 200.
        for (long t = 0; t < millis; t += 100) {
            advance(100);
            Thread.sleep(20);
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    void advance(long millis) {
        // Runs every task that falls due within the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    int requests(String endpoint) {
        return endpointRequests(endpoint).size();
    }

    List<java.util.Map<String, String>> endpointRequests(String endpoint) {
        List<java.util.Map<String, String>> found = new ArrayList<>();
        // This is the same lock the tests hold to stall the server. It is reentrant, so calling
        // this inside such a block does not deadlock.
        synchronized (server) {
            for (java.util.Map<String, String> request : server.requests) {
                if (request.get("endpoint").equals(endpoint)) {
                    found.add(request);
                }
            }
        }
        // A copy, so callers can use it after the lock is released.
        return found;
    }

    /** Records timestamp/value pairs for a sensor as the host app does. */
    void record(String sensor, File dir, String type, long[] stamps, double[] values) {
        DataLogger logger = new DataLogger();
        logger.configure(sensor, dir, true, type, 0, false, false, app);
        logger.open();
        for (int i = 0; i < stamps.length; i++) {
            logger.recordValue(stamps[i], values[i]);
        }
        // Released before anything reads the data back.
        logger.release();
    }

    /** Every sample stored for a sensor, read back with SensorDataReader. */
    TreeMap<Long, Double> readBack(String sensor) {
        SensorDataReader reader = new SensorDataReader(sensor, dataDir);
        reader.query("", "id", false, 0);
        TreeMap<Long, Double> stored = new TreeMap<>();
        for (boolean more = reader.moveToFirst(); more; more = reader.moveToNext()) {
            // Keyed by timestamp, so samples that share one collapse into the last one read.
            stored.put(reader.getTimestamp(), reader.getDoubleValue());
        }
        reader.close();
        return stored;
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }
}
