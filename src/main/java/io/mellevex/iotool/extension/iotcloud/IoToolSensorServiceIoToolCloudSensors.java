/*
 * Android service that polls an HTTP server with Volley for cloud sensor values and per-sensor
 * files, and stores them locally. onStartCommand reads sensor names from intent extra keys and
 * connection settings from shared preferences. It then shows a foreground notification, registers
 * a command receiver and, when storage permission is granted, calls openDatabase, which prepares
 * the SQLite table, one DataLogger per sensor and the first poll. A cycle runs pollCycle,
 * requestSensorData, onSensorDataResponse, requestFileList, onFileListResponse, then finishCycle,
 * which reschedules through the Handler; either error callback jumps straight to finishCycle. The
 * running flag is read by the PollRunnable, the receiver and the callbacks, so that stopSync ends
 * the loop, releases the sensors and stops the service.
 */
package io.mellevex.iotool.extension.iotcloud;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import d.a.a.w.StringRequest;
import d.a.a.w.Volley;

import sensor.sync.support.core.util.DebugLog;
import sensor.sync.support.core.util.SyncUtils;

import io.mellevex.iotool.library.base.DataLogger;
import io.mellevex.iotool.library.base.IoToolUtils;
import io.mellevex.iotool.library.base.SensorDataReader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Background service that periodically fetches cloud sensor data and sensor files from the
 * configured server and stores them locally.
 */
public class IoToolSensorServiceIoToolCloudSensors extends Service {

    /**
     * Set true in onStartCommand and cleared by stopSync or the command receiver; each cycle step
     * checks it before continuing.
     */
    private boolean running = false;
    private boolean useSsl;
    private String serverUrl = "http://localhost/";
    private String dbUser = "";
    private String dbPass = "";
    private File dataDir;
    private String dbName = "";
    /**
     * The delay before the next cycle. The responses switch it between 2000 and 10000 depending on
     * whether the server reported anything.
     */
    private long pollIntervalMs = 2000; // in milliseconds
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs the service,
     * and every poll runs there.
     */
    private Handler handler = new Handler();
    private PollRunnable pollTask;
    /**
     * This flag and setupDb come from the start intent and are only passed on to each DataLogger's
     * configure call.
     */
    private boolean setupBroadcast = false;
    private boolean setupDb = false;
    private Notification notification;
    private PendingIntent pendingIntent;
    private NotificationManager notificationManager;

    /**
     * Holds the syncf table, which maps each sensor name to the timestamp of the last file
     * downloaded for it.
     */
    SQLiteDatabase database;

    private ServiceCommandReceiver receiver;

    // Sensors
    private String[] sensorNames;
    /**
     * sensors and lastTimestamps are parallel to sensorNames; index i is the same sensor in all
     * three and in the mt<i>/ml<i> request parameters.
     */
    private DataLogger[] sensors;
    private long[] lastTimestamps;

    private RequestQueue requestQueue;

    /**
     * Each blank value only shows a short toast; the service carries on with whatever was given.
     */
    private void validateSettings(String localServerUrl, String localDbName,
                                  String localUser, String localPass) {
        // Simple checks
        if (localServerUrl.trim().length() < 1) {
            Resources resources = this.getResources();
            Toast.makeText(this, resources.getString(R.string.pref_error_enter_url),
                    Toast.LENGTH_SHORT).show();
        }
        if (localDbName.trim().length() < 1) {
            Resources resources = this.getResources();
            Toast.makeText(this, resources.getString(R.string.pref_error_enter_database),
                    Toast.LENGTH_SHORT).show();
        }
        if (localUser.trim().length() < 1) {
            Resources resources = this.getResources();
            Toast.makeText(this, resources.getString(R.string.pref_error_enter_databaseuser),
                    Toast.LENGTH_SHORT).show();
        }
        if (localPass.trim().length() < 1) {
            Resources resources = this.getResources();
            Toast.makeText(this, resources.getString(R.string.pref_error_enter_databasepass),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts form parameters to the sensor data script under serverUrl. Volley builds the
     * parameters through getParams when it sends, so they reflect lastTimestamps at that moment.
     */
    private void requestSensorData() {
        StringRequest sr = new StringRequest(Request.Method.POST,
                this.serverUrl + "iotool_v1_sensordata.php", 
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onSensorDataResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onSensorDataError(error);
                    }
                }
            ) {
                @Override
                protected Map<String, String> getParams() {
                
                    Map<String, String> params = new HashMap<String, String>();
                    
                    params.put("db", dbName);
                    params.put("un", dbUser);
                    params.put("up", dbPass);
                    // sensorcount tells the server how many mt/ml pairs follow.
                    params.put("sensorcount", Integer.toString(sensors.length));
    
                    for (int i = 0; i < sensors.length; i++) {
                        String mtKey = "mt" + i;
                        // mt<i> is the sensor name up to its first "@", with "!" turned into "@".
                        // For example, "temp!a@x" becomes "temp@a".
                        params.put(mtKey, sensorNames[i].substring(0, sensorNames[i].indexOf("@")).replace("!", "@"));
                        String mlKey = "ml" + i;
                        // ml<i> is the newest value timestamp this sensor already holds, so the
                        // server can return only newer entries.
                        String mlVal = "" + lastTimestamps[i];
                        params.put(mlKey, mlVal);
                    }
                    
                    return params;
                }
            };
        
        this.requestQueue.add(sr);
    }
    
    /**
     * Same parameter shape as requestSensorData, but ml<i> is the last file timestamp kept in
     * syncf rather than the last value timestamp.
     */
    private void requestFileList() {

        StringRequest sr = new StringRequest(Request.Method.POST,
                this.serverUrl + "iotool_v1_sensorfiles.php", 
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onFileListResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onFileListError(error);
                    }
                }
            ) {
                @Override
                protected Map<String, String> getParams() {
                
                    Map<String, String> params = new HashMap<String, String>();
                    
                    params.put("db", dbName);
                    params.put("un", dbUser);
                    params.put("up", dbPass);
                    params.put("sensorcount", Integer.toString(sensors.length));
    
                    for (int i = 0; i < sensors.length; i++) {
                        long mlVal = 0L;
                        Cursor queryResult = database
                                .rawQuery("SELECT * FROM syncf WHERE sensor=? LIMIT 1;",
                                        new String[]{sensorNames[i]});
                        // moveToFirst is false when the sensor has no row yet. A row with last = 0
                        // is then inserted, so the UPDATE after a download has a row to change.
                        if(queryResult.moveToFirst()) {
                            mlVal = queryResult.getLong(queryResult.getColumnIndex("last"));
                        }
                        else {
                            database.execSQL("INSERT INTO syncf VALUES (?, 0);", new Object[]{sensorNames[i]});
                        }
                        // Each per-sensor cursor is closed before the next query.
                        queryResult.close();
                        
                        String mtKey = "mt" + i;
                        params.put(mtKey, sensorNames[i].substring(0, sensorNames[i].indexOf("@")).replace("!", "@"));
                        String mlKey = "ml" + i;
                        String mlValue = "" + mlVal;
                        params.put(mlKey, mlValue);
                        
                    }
                    
                    return params;
                }
            };
        
        this.requestQueue.add(sr);
    }

    /**
     * Static, with only a weak reference to the service, so a post still queued on the Handler
     * does not keep a destroyed service reachable.
     */
    private static class PollRunnable implements Runnable {

        private WeakReference<IoToolSensorServiceIoToolCloudSensors> service;

        public PollRunnable(IoToolSensorServiceIoToolCloudSensors service) {
            this.service = new WeakReference<IoToolSensorServiceIoToolCloudSensors>(service);
        }

        @Override
        public void run() {
            IoToolSensorServiceIoToolCloudSensors localService = service.get();

            if (localService != null) {
                // A poll that fires after the flag was cleared stops the service instead of
                // starting a cycle.
                if (localService.running) {
                    localService.pollCycle();
                } else {
                    localService.stopSync();
                }
            }
        }
        
    }

    /**
     * Broadcast receiver that receives command to control this background service.
     */
    public class ServiceCommandReceiver extends BroadcastReceiver {

        /**
         * Weak so that the registered receiver does not keep the service reachable.
         */
        private WeakReference<IoToolSensorServiceIoToolCloudSensors> service;

        /**
         * Creates a new command receiver for this service.
         *
         * @param serviceRef the service this receiver should reference
         */
        public ServiceCommandReceiver(IoToolSensorServiceIoToolCloudSensors serviceRef) {
            this.service = new WeakReference<IoToolSensorServiceIoToolCloudSensors>(serviceRef);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without the command type extra are ignored.
            if (intent != null && intent.hasExtra("io.mellevex.iotool.ServiceCommandType")) {
                // Make sure the service exists.
                IoToolSensorServiceIoToolCloudSensors localService = this.service.get();

                if (localService != null) {
                    String commandType = intent.getStringExtra("io.mellevex.iotool.ServiceCommandType");
                    // Only these two command strings act; any other command type is ignored.
                    if (commandType
                            .equals("io.mellevex.iotool.ServiceCommandStopAllServices")
                            || commandType.equals(
                            "io.mellevex.iotool.CommandStopSyncService")) {
                        // Plan a stop.
                        localService.running = false;
                        // Unqualified, so this runs the enclosing service's stopSync.
                        stopSync();
                    }
                }

            }
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    public void openDatabase() {
        // The database file lives in a System folder under dataDir, which onStartCommand must set
        // before this call.
        this.database = SQLiteDatabase.openOrCreateDatabase(new File(this.dataDir.toString() + "/"
                + "System/" + "IoToolSensorServiceIoToolCloudSensors.sqlite"), null);

        // Ensure that the table exists
        String sql = "CREATE TABLE IF NOT EXISTS syncf (sensor TEXT, last INTEGER);";
        database.execSQL(sql);
        String idxsql = "CREATE INDEX IF NOT EXISTS idxsyncf ON syncf (sensor);";
        // The index on sensor serves the per-sensor lookups done while building each file-list
        // request.
        database.execSQL(idxsql);
        
        // Open the sensors
        this.sensors = new DataLogger[sensorNames.length];
        this.lastTimestamps = new long[sensorNames.length];
        for (int i = 0; i < sensors.length; i++) {
            sensors[i] = new DataLogger();
            sensors[i].configure(
                    this.sensorNames[i],
                    this.dataDir,
                    this.setupDb,
                    "T",
                    0,
                    this.setupBroadcast,
                    true,
                    this);
            sensors[i].open();
            // Starts at 0 and adopts the reader's last stored timestamp only if it is larger, so
            // requests resume after the newest value already stored locally.
            lastTimestamps[i] = 0;
            SensorDataReader lastTsReader = new SensorDataReader(sensorNames[i], dataDir);
            long lastTs = lastTsReader.getLastTimestamp();
            if (lastTimestamps[i] < lastTs) {
                lastTimestamps[i] = lastTs;
            }
            lastTsReader.close();
        }

        // Open the poll timer.
        this.pollTask = new PollRunnable(this);
        this.schedulePoll();
    }

    public void startForegroundNotification() {
        // Called at the start of every cycle, while stopForegroundNotification is called from
        // finishCycle at the end of each cycle.
        SyncUtils.notifyInfo(this, notificationManager, notification, pendingIntent,
                "IoToolSensorServiceIoToolCloudSensors", R.string.foreground_service_id_cloudsensors);
    }

    public void stopForegroundNotification() {
        SyncUtils.notifyError(this, notificationManager, notification, pendingIntent,
                "IoToolSensorServiceIoToolCloudSensors", R.string.foreground_service_id_cloudsensors);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Stop polling and release the sensors and the database, as stopSync does.
        this.stopSync();
        
        // Stop receiving commands.
        if (this.receiver != null) {
            // Unregisters the receiver that onStartCommand registered.
            unregisterReceiver(this.receiver);
        }
        
        if(this.sensors != null){
            for (int i = 0; i < this.sensors.length; i++) {
                this.sensors[i] = null;
            }
            this.sensors = null;
        }
        
        // Stop displaying the foreground note.
        if (this.notification != null) {
            // Cancels using the same id that startForeground used.
            this.notificationManager.cancel(R.string.foreground_service_id_cloudsensors);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check the intent data
        if (intent == null) {
            // Without an intent there are no sensor names or directory to read, so the service
            // stops.
            this.stopSync();
            return Service.START_NOT_STICKY;
        }

        // Only start when necessary.
        if (this.running) {
            return Service.START_NOT_STICKY;
        }

        Context context = this.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        this.running = true;

        // Set the notification channel
        IoToolUtils.createNotificationChannel(this);

        // Start listening to commands.
        this.receiver = new ServiceCommandReceiver(this);
        registerReceiver(this.receiver,
                new IntentFilter("io.mellevex.iotool.ServiceCommand"));

        // Setup the info that can show the service is running.
        this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        
        String text = this.getResources().getString(R.string.started);
        // The notification's content intent wraps an empty Intent.
        this.pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.notification_task_services_channel_id));
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.status_waiting);
        builder.setWhen(System.currentTimeMillis());
        builder.setOngoing(true);
        builder.setContentText("IoToolSensorServiceIoToolCloudSensors");
        builder.setContentTitle(text);
        
        notification = builder.build();
        
        // The string resource id doubles as the notification id; the SyncUtils calls and cancel
        // use the same one.
        this.startForeground(R.string.foreground_service_id_cloudsensors, notification);

        this.setupBroadcast = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupBroadcast",
                false);
        this.setupDb = intent.getBooleanExtra("io.mellevex.iotool.ServiceSetupDB", false);

        // The data directory is the external storage root plus the directory name passed in the
        // start intent.
        this.dataDir = new File(Environment.getExternalStorageDirectory().toString() + "/"
                + intent.getStringExtra("io.mellevex.iotool.FileDirExtra"));

        if (!this.dataDir.exists()) {
            // mkdir creates only the last directory level.
            this.dataDir.mkdir();
        }

        // Save whether analytics is allowed or not
        SharedPreferences.Editor editor = prefs.edit();
        // Analytics defaults to allowed when the extra is absent. The preference key is looked up
        // by resource name at runtime.
        boolean allowTrack = intent.getBooleanExtra("io.mellevex.iotool.AllowAnalytics", true);
        editor.putBoolean(getString(getResources().getIdentifier("preference_key_allowtracking",
                "string", getPackageName())), allowTrack);
        editor.commit();

        // Get the enabled sensors
        this.readSensorNames(intent);

        // Get preferences
        this.useSsl = prefs.getBoolean(getString(R.string.preference_key_usessl),
                getResources().getBoolean(R.bool.preference_default_usessl));
        String securityPassword = prefs.getString(getString(R.string.preference_key_sslpass),
                getString(R.string.preference_default_ssl_pass));
        this.serverUrl = buildServerUrl(prefs.getString(getString(R.string.preference_key_serveraddress),
                getString(R.string.preference_default_serveraddress)), this.useSsl);
        // Verify the URL.
        if (this.serverUrl.length() == 0) {
            this.serverUrl = "http://localhost/";
        }
        this.dbName = prefs.getString(getString(R.string.preference_key_database),
                getString(R.string.preference_default_database));
        this.dbUser = prefs.getString(getString(R.string.preference_key_databaseuser),
                getString(R.string.preference_default_databaseuser));
        this.dbPass = prefs.getString(getString(R.string.preference_key_databasepass),
                getString(R.string.preference_default_databasepass));

        // Validate the settings
        validateSettings(this.serverUrl, this.dbName, this.dbUser, this.dbPass);

        // Prepare the volley request queue.
        this.requestQueue = Volley.newRequestQueue(this);

        boolean permissionsOk = true;
        // Below API level 23 the permission is granted at install time, so permissionsOk stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int hasWriteExternalStorage =
                    checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            permissionsOk = hasWriteExternalStorage == PackageManager.PERMISSION_GRANTED;
        }

        // In this branch openDatabase is not called, so no poll is scheduled. The service stays in
        // the foreground with running true until a stop command arrives.
        if (!permissionsOk) {
            // We do not have the right permissions. Switch to the settings
            // screen.
            Intent intent2 = new Intent();
            intent2.setClass(this, IoToolSyncServiceIoToolCloudPreferences.class);
            // A Service context can start an activity only with NEW_TASK.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent2);
        } else {
            // Permissions are OK. Open the database.
            openDatabase();
        }

        // Tells the system not to recreate the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    /**
     * Ends every cycle, whether it succeeded or failed: it either stops the service or posts the
     * next poll.
     */
    public void finishCycle() {
        this.stopForegroundNotification();

        if (!this.running) {
            this.stopSync();
        } else {
            this.schedulePoll();
        }
    }

    /**
     * Each extra key that starts with the data prefix adds one sensor, named by the key minus its
     * 23-character prefix. The order of the bundle's key set fixes the index i used throughout.
     */
    public void readSensorNames(Intent intent) {

        // Get the list of sensors.
        this.sensorNames = new String[0];

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            List<String> localSensors = new ArrayList<String>();
            for (String key : bundle.keySet()) {
                if (key.startsWith("io.mellevex.iotool.Data")) {
                    localSensors.add(key.substring(23));
                }
            }
            this.sensorNames = new String[localSensors.size()];
            for (int i = 0; i < this.sensorNames.length; i++) {
                this.sensorNames[i] = localSensors.get(i);
            }
        }

    }

    public String buildServerUrl(String setting, boolean useSsl) {
        String url = "";

        if (useSsl) {
            url += "https://";
        } else {
            url += "http://";
        }

        url += setting;

        url += "/android/";

        return url;
    }

    /**
     * Starts a cycle. Only the sensor data request is sent here; the file-list request follows
     * from its response.
     */
    public void pollCycle() {
        // Only do if the service is running.
        if (this.running) {
            this.startForegroundNotification();
            this.requestSensorData();
        } else {
            this.stopSync();
        }
    }
    
    /**
     * A failed value request skips the file-list step for this cycle.
     */
    public void onSensorDataError(VolleyError error) {
        DebugLog.logMessage(this, "error: " + error.toString());
        
        finishCycle();
    }
    
    public void onFileListError(VolleyError error) {
        DebugLog.logMessage(this, "error: " + error.toString());
        
        finishCycle();
    }
    
    /**
     * An "ok" answer looks like "ok~" followed by one colon-separated field per sensor, each
     * "count#ts;value#ts;value". For example, "ok~2#100;1.5#200;2.0:0" records (100, 1.5) and
     * (200, 2.0) for sensor 0 and leaves lastTimestamps[0] at 200. Sensor 1's field "0" has no
     * "#", so it is skipped.
     */
    public void onSensorDataResponse(String response) {
        // An answer that comes after stopSync finds the sensors released.
        if (!this.running) {
            // A reply that arrives after stopSync would find the loggers released, so it is
            // dropped.
            return;
        }
        String[] answer = response.trim().split("~");
        
        if (answer[0].compareTo("ok") == 0) {
            String[] sensorData = answer[1].split(":");

            for (int i = 0; i < this.sensors.length; i++) {
                // indexOf("#") > 0 requires a count before the "#".
                if (sensorData[i].indexOf("#") > 0) {
                    // Get the number of items available.
                    String itemCountS = sensorData[i].substring(0, sensorData[i].indexOf("#"));

                    int itemCount = Integer.parseInt(itemCountS);
                    if (itemCount > 0) {
                        sensorData[i] = sensorData[i].substring(sensorData[i].indexOf("#") + 1);
                        String[] entries = sensorData[i].split("#");
                        
                        for (String entry : entries) {
                            String[] item = entry.split(";");
                            // Each entry overwrites the timestamp, so the last entry's timestamp
                            // is what the next request sends.
                            this.lastTimestamps[i] = Long.parseLong(item[0]);
                            
                            this.sensors[i].recordValue(this.lastTimestamps[i], Double.parseDouble(item[1]));
                        }
                        
                    }
                }
            }
        }
        DebugLog.logMessage(this,
                "Receiving cloud sensor data from server " + this.getServerHost() + ", user = " + this.dbUser + 
                ", server answer = " + answer[0]);
        // "no data found" stretches the wait to 10 s; any other answer, including an error text,
        // sets 2 s.
        if (answer[0].compareTo("no data found") == 0) {
            this.pollIntervalMs = 10000; // 10 seconds
        } else {
            this.pollIntervalMs = 2000; // 2 seconds
        }

        // Now do the file list part of this cycle.
        this.requestFileList();
    }
    
    /**
     * An "ok" answer looks like "ok~" followed by '#'-separated per-sensor fields, each
     * "ts*fileurl". A field of length 0 or 1 means that sensor has no new file.
     */
    public void onFileListResponse(String response) {
        if (!this.running) {
            return;
        }
        
        String[] serverAnswer = response.trim().split("~");
        
        if (serverAnswer[0].compareTo("ok") == 0) {
            String[] fileList = serverAnswer[1].split("#");
            for (int ix = 0; ix < this.sensors.length; ix++) {
                if (fileList[ix].length() > 1) {
                    // lastts reaches syncf only after the download finishes, so a failed download
                    // is asked for again next cycle with the old timestamp.
                    long lastts = Long.parseLong(fileList[ix].split("\\*")[0]);
                    String fileurl = fileList[ix].split("\\*")[1];
                    String originalFilename = fileurl.substring(fileurl.lastIndexOf("/") + 1);
                    // The local name is the sensor name plus the server filename from its first
                    // "-" on. For example, "x-001.dat" for sensor "temp@s" becomes
                    // "temp@s-001.dat".
                    String realFilename = this.sensorNames[ix] + originalFilename.substring(originalFilename.indexOf("-")); 
                    try {
                        int count;
                        byte data[] = new byte[1024];

                        // input stream to read file - with 8k buffer
                        InputStream input = new BufferedInputStream(new URL(fileurl).openStream(), 8192);

                        // Output stream to write file
                        OutputStream output = new FileOutputStream(this.dataDir.getAbsolutePath() + "/Data/" + realFilename);

                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while ((count = input.read(data)) != -1) {
                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();

                        // closing streams
                        output.close();
                        input.close();
                        
                        // Records the new file timestamp only after both streams have closed
                        // without error.
                        database.execSQL("UPDATE syncf SET last=? WHERE sensor=?;",
                                new Object[]{lastts, this.sensorNames[ix]});
                    } catch (Exception e) {
                        // Tried again next cycle.
                        e.printStackTrace();
                        // continue skips the success log for this sensor and moves to the next
                        // one.
                        continue;
                    }
                    DebugLog.logMessage(this,
                            "File download succesful, filename: " + realFilename);
                }
            }
        } else {
            DebugLog.logMessage(this, 
                "No files downloaded from server, server answer = " + serverAnswer[0]);
        }
        
        // Only "no files found" keeps the interval set by the value response. So the 10 s wait
        // survives only when both answers report nothing new.
        if (serverAnswer[0].compareTo("no files found") != 0) {
            this.pollIntervalMs = 2000;
        }
        
        this.finishCycle();
    }

    /**
     * Posts the single pollTask; each cycle ends by posting it again through finishCycle.
     */
    public void schedulePoll() {
        // Schedule the next poll cycle.
        this.handler.postDelayed(this.pollTask, this.pollIntervalMs);
    }

    /**
     * Clears running first so that any callback or queued poll that still runs sees the stop.
     */
    public void stopSync() {
        this.running = false;
        

        // Finish any remaining operations.
        try {
            handler.removeCallbacks(pollTask);
        } catch(Exception e) {
            
        }
        // Dropping pollTask means a later schedulePoll has nothing valid to post.
        this.pollTask = null;

        try {
            // Wrapped in a try block because the database may never have been opened, for example
            // when the storage permission was missing.
            this.database.close();
        } catch(Exception e) {
            
        }
        
        
        // Stop the sensors
        if (this.sensors != null) {
            for (int i = 0; i < this.sensors.length; i++) {
                // Releases only loggers that exist and are still open, so a second call does
                // nothing here.
                if (this.sensors[i] != null && this.sensors[i].isOpen()) {
                    this.sensors[i].release();
                }
            }
        }

        // Finish the service.
        stopForeground(true);
        stopSelf();
    }

    public String getServerHost() {
        String address = this.serverUrl.substring(this.serverUrl.indexOf("/") + 2);
        address = address.substring(0, address.indexOf("/"));
        return address;
    }
}
