/*
 * Writes samples with DataLogger and reads them back with SensorDataReader from the app's files
 * folder. It checks that each record type returns the same time stamps and values and the right
 * last time stamp. logger() configures and opens a logger, write() records stamp and value pairs
 * and releases it, and read() walks a query in a given order. A second test checks how broadcasts
 * batch values.
 */
package io.mellevex.iotool.library.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataLoggerTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir();
    }

    private DataLogger logger(String name, String type, int interval, boolean store, boolean broadcast, boolean atOnce) {
        DataLogger logger = new DataLogger();
        // configure is called before open; its parameter order differs from logger()'s, with the
        // folder and the store flag between name and type.
        logger.configure(name, dir, store, type, interval, broadcast, atOnce, app);
        logger.open();
        return logger;
    }

    private void write(String name, String type, int interval, long... stampsAndValues) {
        DataLogger logger = logger(name, type, interval, true, false, false);
        // Arguments alternate stamp and value and must come in pairs; values pass as long and read
        // back as doubles, as in "1.0".
        for (int i = 0; i < stampsAndValues.length; i += 2) {
            logger.recordValue(stampsAndValues[i], stampsAndValues[i + 1]);
        }
        logger.release();
    }

    private List<String> read(String name, String order, boolean descending) {
        SensorDataReader reader = new SensorDataReader(name, dir);
        reader.query("", order, descending, 0);
        List<String> samples = new ArrayList<>();
        // moveToFirst returns false on an empty result, so the loop also copes with a reader that
        // has no rows.
        for (boolean more = reader.moveToFirst(); more; more = reader.moveToNext()) {
            samples.add(reader.getTimestamp() + "=" + reader.getDoubleValue());
        }
        reader.close();
        return samples;
    }

    private long last(String name) {
        SensorDataReader reader = new SensorDataReader(name, dir);
        long last = reader.getLastTimestamp();
        reader.close();
        return last;
    }

    @Test
    public void recordsOfEachTypeReadBackSampleBySample() {
        write("s", "S", 0, 1000, 1, 1500, 2);
        assertEquals(List.of("1000=1.0", "1500=2.0"), read("s", "id", false));
        assertEquals(1500, last("s"));

        // With interval 100, the P samples at 1000, 1100 and 1200 follow the interval exactly.
        write("p", "P", 100, 1000, 1, 1100, 2, 1200, 3);
        assertEquals(List.of("1000=1.0", "1100=2.0", "1200=3.0"), read("p", "id", false));
        assertEquals(1200, last("p"));

        // An irregular interval is kept with its own time stamps.
        write("q", "P", 100, 1000, 1, 1150, 2);
        assertEquals(List.of("1000=1.0", "1150=2.0"), read("q", "id", false));

        // A T record holds one second: 2500 starts a second record.
        write("t", "T", 0, 1000, 1, 1300, 2, 2500, 3);
        assertEquals(List.of("1000=1.0", "1300=2.0", "2500=3.0"), read("t", "id", false));
        // Descending order lists the two T records newest first and gives only each record's first
        // sample, 2500 and 1000, not all three samples.
        assertEquals(List.of("2500=3.0", "1000=1.0"), read("t", "id DESC", true));
        assertEquals(2500, last("t"));

        DataLogger json = logger("j", "J", 0, true, false, false);
        // An event carries a number and a JSON text; the reader returns the number through
        // getDoubleValue and the text through getJsonValue.
        json.recordEvent(1000, 7, "{\"k\":1}");
        json.release();
        SensorDataReader reader = new SensorDataReader("j", dir);
        reader.query("", "id", false, 0);
        reader.moveToFirst();
        assertEquals("{\"k\":1}", reader.getJsonValue());
        assertEquals(7, reader.getDoubleValue(), 0);
        assertEquals(1000, reader.getLastTimestamp());
        reader.close();
    }

    private List<Intent> broadcasts() {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // The action is the data prefix followed by the sensor name, so only broadcasts for
            // sensor b are kept.
            if (intent.getAction().equals("io.mellevex.iotool.Datab")) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void broadcastsAtOnceWhenAskedElseAfter200Milliseconds() {
        // With storing off and broadcasting on, values are held back: 1000 and 1100 send nothing,
        // and 1200, 200 ms after the first, sends all three in one intent.
        DataLogger buffered = logger("b", "T", 0, false, true, false);
        buffered.recordValue(1000, 1);
        buffered.recordValue(1100, 2);
        assertEquals(0, broadcasts().size());
        buffered.recordValue(1200, 3);
        assertEquals(1, broadcasts().size());
        assertEquals(3, broadcasts().get(0).getDoubleArrayExtra("io.mellevex.iotool.ValueExtra").length);
        assertEquals(1200, broadcasts().get(0).getLongArrayExtra("io.mellevex.iotool.TimeStampExtra")[2]);

        buffered.release();
        // With atOnce set, each value is broadcast straight away, so 1300 alone adds the second
        // intent.
        DataLogger direct = logger("b", "T", 0, false, true, true);
        direct.recordValue(1300, 4);
        assertEquals(2, broadcasts().size());
    }
}
