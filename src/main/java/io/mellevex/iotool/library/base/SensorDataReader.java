/*
 * Reads logged sensor samples from a per-sensor SQLite file "<path>/<sensorName>.sqlite", whose
 * rows live in table "data". If the file is missing it is created through DataLogger, and then it
 * is opened read-only. query replaces the cursor. moveToFirst and moveToNext walk it sample by
 * sample, because loadCurrentRow expands each row into parallel value and time arrays according to
 * its "type" column. getTimestamp and getDoubleValue read the sample at the current position. The
 * calls must come in the order construct, query, moveToFirst, then the getters and moveToNext;
 * close releases both the cursor and the database.
 */
package io.mellevex.iotool.library.base;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class SensorDataReader {

    private SQLiteDatabase database = null;

    private String sensorName;
    private Cursor cursor = null;

    /**
     * Parallel to times: the sample at index position is values[position] at times[position].
     */
    private String[] values;
    private String[] times;

    private int position;

    /**
     * Stays -1 until moveToFirst succeeds, then counts each successful move.
     */
    private long readCount;

    /**
     * When true, moveToNext jumps to the next row, so only each row's first sample is read.
     */
    private boolean descending;

    public SensorDataReader(String sensorName, File path){
        this.sensorName = sensorName;

        File dbFile = new File(path.toString() + "/" + this.sensorName + ".sqlite");
        if (dbFile.exists() == false){
            DataLogger.createDatabase(this.sensorName, path.toString());
        }

        database = SQLiteDatabase.openDatabase(path.toString() + "/" + this.sensorName + ".sqlite", null, SQLiteDatabase.OPEN_READONLY);
        readCount = -1;
        descending = false;
    }

    /**
     * Types are handled this way. S is one value, taken before any ';', at the row timestamp. P is
     * a periodic list whose "times" column holds the step; for timestamp 1000, step 50 and vals
     * "1;2;3", the times are 1000, 1050 and 1100. T pairs the split "vals" and "times" lists. J
     * parses a double from "times", falling back to 0. Any other type keeps the previous arrays
     * but still resets position to 0.
     */
    private void loadCurrentRow(){

        String type = cursor.getString(cursor.getColumnIndex("type"));

        position = 0;
        if (type.compareTo("S") == 0){
            String value = cursor.getString(cursor.getColumnIndex("vals"));
            if (value.contains(";")){
                values = new String[]{value.split(";")[0]};
            } else {
                values = new String[] {value};
            }

            times = new String[1];
            times[0] = "" + cursor.getLong(cursor.getColumnIndex("timestamp"));
        } else if (type.compareTo("P") == 0){
            values = cursor.getString(cursor.getColumnIndex("vals")).split(";");
            int timeStep = Integer.parseInt(cursor.getString(cursor.getColumnIndex("times")));
            long time = cursor.getLong(cursor.getColumnIndex("timestamp"));

            times = new String[values.length];
            for (int i =0; i < times.length; i++){
                times[i] = "" + (time + (long) i * timeStep);
            }

        } else if (type.compareTo("T") == 0){
            values = cursor.getString(cursor.getColumnIndex("vals")).split(";");
            times = cursor.getString(cursor.getColumnIndex("times")).split(";");
        } else if (type.compareTo("J") == 0){
            double val = 0;
            try {
                val = Double.parseDouble(cursor.getString(cursor.getColumnIndex("times")));
            } catch (Exception e){}

            values = new String[1];
            values[0] = "" + val;

            times = new String[1];
            times[0] = "" + cursor.getLong(cursor.getColumnIndex("timestamp"));
        }



    }


    public void close(){
        if (database != null){
            try {
                database.close();
            } catch (Exception e){

            }
        }
        if (cursor != null){
            try {
                cursor.close();
            } catch(Exception e){

            }
        }

    }


    /**
     Query sensor data with specific criteria.
     @param sqlCriteria should be in sqlite where pattern , without where prefix
     @param orderBy should be in sqlite orderby pattern
     @param desc if desc is true, only the first value of each row which has multi values is read.
     */
    public void query(String sqlCriteria, String orderBy, boolean desc, long limit){

        if (cursor != null) cursor.close();

        // The SQL is built by plain concatenation; empty parts are omitted, and a limit of 0 or
        // below adds no LIMIT. For example, ("timestamp > 5", "timestamp", false, 10) gives SELECT
        // * FROM data WHERE timestamp > 5 ORDER BY timestamp LIMIT 10.
        String sql = "SELECT * FROM data" + (sqlCriteria.length() > 0? " WHERE " + sqlCriteria:"") + (orderBy.length() > 0? " ORDER BY " + orderBy:"") + (limit > 0? " LIMIT " + limit:"");
        cursor = database.rawQuery(sql, null);
        readCount = -1;
        // No sample is current until moveToFirst loads the first row.
        position = -1;
        values = new String[]{};
        times = new String[]{};
        descending = desc;
    }

    /**
     * Only J rows return their raw "vals" text; every other type returns null.
     */
    public String getJsonValue(){
        String type = cursor.getString(cursor.getColumnIndex("type"));
        if (type.compareTo("J") == 0){
            return cursor.getString(cursor.getColumnIndex("vals"));
        }

        return null;
    }

    /**
     * Returns 0 when no row is found or when any exception occurs.
     */
    public long getMaxTimestamp(){
        long time = 0;

        try {


            String sql = "SELECT MAX(timestamp) AS max FROM data;";
            Cursor tempCursor = database.rawQuery(sql, null);

            if (tempCursor.moveToFirst()){
                time = tempCursor.getLong(tempCursor.getColumnIndex("max"));
            }

            tempCursor.close();

        } catch (Exception e){

        }


        return time;
    }

    /**
     * Computes the time of the last sample in a row that holds the maximum timestamp. For P it
     * adds step*(count-1): timestamp 1000, step 50 and count 3 give 1100. For T it is the final
     * entry of "times". Failures return 0.
     */
    public long getLastTimestamp(){
        long time = 0;
        try {
            long timestamp = getMaxTimestamp();



                String sql = "SELECT * FROM data WHERE timestamp = " + timestamp  + ";";
                Cursor tempCursor = database.rawQuery(sql, null);


                if (tempCursor.moveToFirst()){

                    String type = tempCursor.getString(tempCursor.getColumnIndex("type"));
                    if (type.compareTo("S") == 0){
                        time = tempCursor.getLong(tempCursor.getColumnIndex("timestamp"));
                    } else if (type.compareTo("P") == 0){

                        time = tempCursor.getLong(tempCursor.getColumnIndex("timestamp"));
                        int count = tempCursor.getInt(tempCursor.getColumnIndex("count"));
                        int step = Integer.parseInt(tempCursor.getString(tempCursor.getColumnIndex("times")));
                        time = time + step * (count -1);
                    } else if (type.compareTo("T") == 0){
                        String[] values = tempCursor.getString(tempCursor.getColumnIndex("times")).split(";");
                        time = Long.parseLong(values[values.length -1]);
                    } else if (type.compareTo("J") == 0){
                        time = tempCursor.getLong(tempCursor.getColumnIndex("timestamp"));
                    }
                }

                tempCursor.close();
            } catch (Exception e){

        }

        return time;
    }

    public int getCount(){
        return cursor.getCount();
    }

    public long getId(){
        return cursor.getLong(cursor.getColumnIndex("id"));
    }

    public long getTimestamp(){

        // Valid only after a successful move. Before moveToFirst, position is -1 and the arrays
        // are empty.
        return Long.parseLong(times[position]);
    }

    public double getDoubleValue(){
        return Double.parseDouble(values[position]);
    }

    public boolean moveToFirst(){
        boolean success = false;
        if (cursor != null){
            success = cursor.moveToFirst();
            if(success) loadCurrentRow();
        }
        // The read counter restarts on every successful rewind.
        if (success) readCount = 0;
        return success;
    }

    public boolean moveToNext(){
        boolean success = false;
        boolean loadReader = true;
        if (cursor != null){

            if (descending){
                // Descending mode forces the next row. For example, a row with three values never
                // yields its second or third sample.
                position = values.length;
            } else {
                position++;
            }

            // While samples remain in the current row, the cursor does not move and the row is not
            // reloaded.
            if (position < values.length){
                success = true;
                loadReader = false;
            } else {
                // At the end of the cursor, success is false and the arrays keep the last row's
                // samples.
                success = cursor.moveToNext();
                loadReader = success;
            }
            if(loadReader) this.loadCurrentRow();

        }
        if (success) readCount++;
        return success;
    }

}
