/*
 * Buffers numeric samples from one source, broadcasts them in batches, and stores them as rows in
 * a per-logger SQLite table. The expected order is configure, then open, then recordValue or
 * recordEvent, then release. configure takes effect only once until release clears the initialized
 * flag. open needs the database file that configure creates when storing is on. Stored samples are
 * grouped into records by type code, each record covering less than 1000 timestamp units from its
 * first sample; broadcast samples are batched per 200 units unless each one is sent at once.
 */
package io.mellevex.iotool.library.base;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DataLogger {

    private String name = "";
    private Context context = null;
    private boolean flushImmediately = false;
    /**
     * True while pendingValues holds at least one sample not yet broadcast; the first buffered
     * sample also sets startTime.
     */
    private boolean broadcastPending = false;
    /**
     * Semicolon-joined values and their matching timestamps waiting for the next broadcast, kept
     * index-aligned with each other.
     */
    private StringBuilder pendingValues = new StringBuilder();
    private StringBuilder pendingTimes = new StringBuilder();
    /**
     * True while valueSeries holds an unwritten record; lastTimestamp is then that record's first
     * timestamp.
     */
    private boolean recordStarted = false;
    private long lastTimestamp;
    private StringBuilder timeSeries = new StringBuilder();
    private StringBuilder valueSeries = new StringBuilder();
    private int count = 0;
    private SQLiteDatabase database = null;
    private String type;
    private int interval;
    /**
     * Stays true while each gap between P-type samples in the current record equals interval; any
     * other gap makes writeRecord store the record as type T with its full timestamp list.
     */
    private boolean regular = true;
    private long startTime;
    private long lastEventTime = 0;
    private boolean broadcastEnabled = false;
    private boolean storeEnabled = false;
    private File dbDir;
    private boolean running = false;
    private boolean initialized = false;

    /**
     * Creates <path>/<name>.sqlite if absent, with the data table and a timestamp index, then
     * closes it; open later reopens the same path read-write.
     */
    protected static void createDatabase(String name, String path) {
        File db = new File(path.toString() + "/" + name + ".sqlite");
        SQLiteDatabase sqLDB = SQLiteDatabase.openOrCreateDatabase(db, null);
        sqLDB.execSQL("CREATE TABLE IF NOT EXISTS data (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                " type TEXT," +
                " timestamp INTEGER," +
                " count INTEGER," +
                " vals TEXT," +
                " times TEXT" + ");");
        sqLDB.execSQL("CREATE INDEX IF NOT EXISTS idxtime ON data(timestamp ASC);");
        sqLDB.close();
    }

    private void flushRecord() {
        if (recordStarted) {
            writeRecord();
        }
    }

    /**
     * Splits both buffers on semicolons and parses them into parallel arrays, e.g. "1.5;2.0" and
     * "100;150" give {1.5, 2.0} and {100, 150}. Sends them as extras of a broadcast whose action
     * ends with the logger name, then empties the buffers.
     */
    private void broadcastBuffer() {
        if (broadcastPending) {
            String[] v = pendingValues.toString().split(";");
            String[] t = pendingTimes.toString().split(";");
            double[] val = new double[v.length];
            long[] tim = new long[v.length];
            for (int i = 0; i < val.length; i++) {
                val[i] = Double.parseDouble(v[i]);
                tim[i] = Long.parseLong(t[i]);
            }
            Intent intent = new Intent("io.mellevex.iotool.Data" + name);
            intent.putExtra("io.mellevex.iotool.ValueExtra", val);
            intent.putExtra("io.mellevex.iotool.TimeStampExtra", tim);
            context.sendBroadcast(intent);
            pendingValues.setLength(0);
            pendingTimes.setLength(0);
            broadcastPending = false;
        }
    }

    /**
     * Adds a sample to the current record. The first sample fixes lastTimestamp; types T and P
     * also keep each timestamp, and P compares each gap to interval, e.g. with interval 100,
     * samples at 0, 100, 250 set regular to false because 250 - 100 is 150.
     */
    private void appendValue(long ts, double val) {
        if (!recordStarted) {
            lastTimestamp = ts;
            valueSeries.append(val);
            count++;
            if (type.compareTo("T") == 0) {
                timeSeries.append(ts);
            }
            if (type.compareTo("P") == 0) {
                timeSeries.append(ts);
                lastEventTime = ts;
            }
            recordStarted = true;
        } else {
            valueSeries.append(";" + val);
            count++;
            if (type.compareTo("T") == 0) {
                timeSeries.append(";" + ts);
            }
            if (type.compareTo("P") == 0) {
                timeSeries.append(";" + ts);
                if (ts - lastEventTime != interval) {
                    regular = false;
                }
                lastEventTime = ts;
            }
        }
    }

    /**
     * Inserts the current record as one row and resets it. Type S stores no times; regular P
     * stores the interval in the times column; irregular P is stored as T with its timestamp list;
     * T stores its list. Any other type inserts nothing but still discards the buffered values.
     */
    private void writeRecord() {
        if (type.compareTo("S") == 0) {
            database.execSQL("INSERT INTO data VALUES ("
                    + "NULL, '" + type + "', " + lastTimestamp + ", " + count
                    + ", '" + valueSeries.toString() + "', NULL);");
        } else if (type.compareTo("P") == 0) {
            if (regular) {
                database.execSQL("INSERT INTO data VALUES ("
                        + "NULL, '" + type + "', " + lastTimestamp + ", " + count
                        + ", '" + valueSeries.toString() + "', '" + interval + "');");
            } else {
                database.execSQL("INSERT INTO data VALUES ("
                        + "NULL, 'T', " + lastTimestamp + ", " + count
                        + ", '" + valueSeries.toString() + "', '" + timeSeries.toString() + "');");
            }
        } else if (type.compareTo("T") == 0) {
            database.execSQL("INSERT INTO data VALUES ("
                    + "NULL, '" + type + "', " + lastTimestamp + ", " + count
                    + ", '" + valueSeries.toString() + "', '" + timeSeries.toString() + "');");
        }
        // Reset after every call so the next appendValue starts a new record.
        valueSeries.setLength(0);
        count = 0;
        timeSeries.setLength(0);
        recordStarted = false;
        regular = true;
        lastEventTime = 0;
    }

    public void configure(String dataLoggerName,
                          File dbDir,
                          boolean saveToFile,
                          String sensorType,
                          int samplingInterval,
                          boolean realTimeDisplay,
                          boolean syncBroadcast,
                          Context servContext) {
        // Ignored once configured until release resets initialized, so changing settings requires
        // calling release first.
        if (!initialized) {
            name = dataLoggerName;
            context = servContext;
            flushImmediately = syncBroadcast;
            broadcastPending = false;
            pendingValues = new StringBuilder();
            pendingTimes = new StringBuilder();
            recordStarted = false;
            timeSeries = new StringBuilder();
            valueSeries = new StringBuilder();
            count = 0;
            broadcastEnabled = realTimeDisplay;
            storeEnabled = saveToFile;
            this.dbDir = dbDir;
            type = sensorType;
            interval = samplingInterval;
            // The file is created here because open only opens an existing database read-write.
            if (saveToFile == true) {
                if (database == null || !database.isDbLockedByCurrentThread()) {
                    DataLogger.createDatabase(name, dbDir.toString());
                }
            }
            initialized = true;
        }
    }

    /**
     * A batch is broadcast when flushImmediately is set, or when a sample arrives 200 units or
     * more after the batch's first timestamp. For example, with startTime 1000, samples at 1050
     * and 1150 wait, and one at 1200 is sent together with them.
     */
    protected void bufferValue(long ts, double val) {
        if (!broadcastPending) {
            startTime = ts;
            pendingValues.append(val);
            pendingTimes.append(ts);
            broadcastPending = true;
        } else {
            pendingValues.append(";" + val);
            pendingTimes.append(";" + ts);
        }
        if (flushImmediately || ts >= startTime + 200) {
            broadcastBuffer();
        }
    }

    /**
     * Writes any partly filled record before closing so it is kept, then clears both flags so
     * configure applies again.
     */
    public void release() {
        if (database != null) {
            flushRecord();
            try {
                database.close();
                database = null;
            } catch (Exception e) {
            }
        }
        running = false;
        initialized = false;
    }

    /**
     * Has no effect before configure or while already running; opens the database only when
     * storing was enabled.
     */
    public void open() {
        if (initialized) {
            if (!running) {
                running = true;
                if (storeEnabled == true) {
                    database = SQLiteDatabase.openDatabase(
                            dbDir.toString() + "/" + name + ".sqlite",
                            null, SQLiteDatabase.OPEN_READWRITE);
                }
            }
        }
    }

    public boolean isOpen() {
        return running;
    }

    /**
     * Ignored unless configured and opened. Type S writes each sample as its own row at once.
     * Otherwise a sample 1000 or more units after the record's first timestamp first writes that
     * record and then starts the next one. For example, with a record begun at 5000, a sample at
     * 5999 joins it, and one at 6000 writes it and begins a new record at 6000.
     */
    public void recordValue(long ts, double val) {
        if (running && initialized) {
            if (broadcastEnabled == true) {
                bufferValue(ts, val);
            }
            if (storeEnabled == true) {
                if (!recordStarted) {
                    appendValue(ts, val);
                    if (type.compareTo("S") == 0) {
                        writeRecord();
                    }
                } else {
                    if (ts >= (lastTimestamp + 1000)) {
                        writeRecord();
                    }
                    appendValue(ts, val);
                }
            }
        }
    }

    /**
     * Only type J loggers take events. Each event is one row with count 1, and the bound arguments
     * put evt in the vals column and val in the times column.
     */
    public void recordEvent(long ts, double val, String evt) {
        if (running && initialized && (type.compareTo("J") == 0)) {
            if (broadcastEnabled == true) {
                bufferValue(ts, val);
            }
            if (storeEnabled == true) {
                database.execSQL("INSERT INTO data VALUES ("
                                + "NULL, ?, ?, "
                                + 1 + ", ?, "
                                + "?);",
                        new Object[]{type, ts, evt, val});
            }
        }
    }
}
