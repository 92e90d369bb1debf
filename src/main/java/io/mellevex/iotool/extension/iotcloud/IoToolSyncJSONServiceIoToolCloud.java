/*
 * Runs a foreground service that keeps JSON sensor blobs in sync with a remote server through
 * Volley POST requests. onStartCommand loads the settings, creates the Json and JsonUp folders and
 * the sync table, then startSync seeds lastTimestamp and posts SyncTask on the handler. Each cycle
 * downloads one blob newer than lastTimestamp. onDownloadResponse stores and broadcasts it, then
 * queues at most one upload per local sensor file. pendingRequests counts requests in flight, and
 * when it reaches zero onRequestFinished either schedules the next cycle after retryDelayMs or
 * stops, depending on the running flag that SyncTask and CommandReceiver also read.
 */
package io.mellevex.iotool.extension.iotcloud;

import android.Manifest;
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import sensor.sync.support.core.util.DebugLog;
import sensor.sync.support.core.util.SyncUtils;

import io.mellevex.iotool.library.base.DataLogger;
import io.mellevex.iotool.library.base.SensorDataReader;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class IoToolSyncJSONServiceIoToolCloud extends Service
{
   /**
    * Set only when syncing is enabled, so onDestroy unregisters it only if it was registered.
    */
   private CommandReceiver commandReceiver;
   private NotificationManager notificationManager;
   private Notification notification;
   private PendingIntent pendingIntent;

   /**
    * Cleared by stopSync and by CommandReceiver. SyncTask, runSyncCycle and onRequestFinished read
    * it to choose between another cycle and stopping.
    */
   private boolean running = false;
   private RequestQueue requestQueue;
   /**
    * Holds table sync(sensor, last), which stores the id of the last record the server confirmed
    * for each sensor.
    */
   SQLiteDatabase database;
   private File baseDir;
   /**
    * Downloaded blobs are written into jsonDir, and records are uploaded from the sensor files in
    * jsonUpDir.
    */
   private File jsonDir;
   private File jsonUpDir;
   
   private String serverUrl = "http://localhost/";
   private String userName = "";
   private String password = "";
   private String databaseName = "";
   /**
    * Delay before the next cycle. It is 1000 ms normally and 60000 ms after a "no data found"
    * answer, unless an upload was queued in the same cycle.
    */
   private long retryDelayMs = 1000;
   
   /**
    * Created with no Looper argument, so it uses the looper of the thread that constructs the
    * service, and SyncTask runs on that thread.
    */
   private Handler handler = new Handler();
   private SyncTask syncTask;
   
   /**
    * Newest blob timestamp known locally, sent as "last" so the server returns something newer.
    * startSync only raises it, and onDownloadResponse sets it from each "ok" answer.
    */
   private long lastTimestamp = 0;
   
   private boolean useSsl;
   
   /**
    * Requests queued but not yet answered in the current cycle; the cycle ends only when this
    * drops back to zero.
    */
   private int pendingRequests = 0;
   
   /**
    * Only shows a toast for each setting that is blank after trimming. Syncing goes on with the
    * values as they are.
    */
   private void validateSettings(String serverUrl, String database, String userName, String password)
   {
      if (serverUrl.trim().length() < 1)
      {
         Toast.makeText(this, getResources().getString(R.string.pref_error_enter_url), Toast.LENGTH_SHORT).show();
      }
      
      if (database.trim().length() < 1)
      {
         Toast.makeText(this, getResources().getString(R.string.pref_error_enter_database), Toast.LENGTH_SHORT).show();
      }
      
      if (userName.trim().length() < 1)
      {
         Toast.makeText(this, getResources().getString(R.string.pref_error_enter_databaseuser), Toast.LENGTH_SHORT).show();
      }
   
      if (password.trim().length() < 1)
      {
         Toast.makeText(this, getResources().getString(R.string.pref_error_enter_databasepass), Toast.LENGTH_SHORT).show();
      }
   }
   
   /**
    * Resolves jsonDir/name canonically and accepts it only if its parent is jsonDir itself. "t1@x"
    * passes, while "a/b" or "../x" fail, and any IOException counts as outside.
    */
   private boolean isInsideJsonDir(String name)
   {
      try
      {
         File target = new File(jsonDir, name).getCanonicalFile();

         return jsonDir.getCanonicalFile().equals(target.getParentFile());
      }
      catch (IOException e)
      {
         return false;
      }
   }

   /**
    * Queues the cycle's single download. Both callbacks end in onRequestFinished, and Volley
    * delivers them on the main thread, so the increment below comes before either can run.
    */
   private void requestBlobs()
   {
      // request a blob from the server with a timestamp higher than lastTimestamp
      StringRequest throttledRequest = new StringRequest
         (Request.Method.POST, serverUrl + "iotool_v1_blob.php",
          new Response.Listener<String>()
          {
             @Override
             public void onResponse(String response)
             {
                onDownloadResponse(response);
             }
          },
          new Response.ErrorListener()
          {
             @Override
             public void onErrorResponse(VolleyError error)
             {
                onDownloadError(error);
             }
          }
          )
      {
         @Override
         protected Map<String, String> getParams()
         {
            Map<String, String> params = new HashMap<String, String>();
            
            params.put("db", databaseName);
            params.put("un", userName);
            params.put("up", password);
            params.put("last", Long.toString(lastTimestamp));
            
            return params;
         }
      };

      // add a request to download blob data
      requestQueue.add(throttledRequest);
      pendingRequests++;
   }
   
   private void uploadPendingBlobs()
   {
      // Accepts names that end in ".sqlite" and contain "@", except the cloud sensors' own files.
      SensorFileFilter filter = new SensorFileFilter("@", ".sqlite");

      // Get a list with sensor files containing data to upload
      String[] sensorFilesToUpload = jsonUpDir.list(filter);
      
      if (sensorFilesToUpload != null)
      {
         // One request for each sensor
         for (int sensorIndex = 0; sensorIndex < sensorFilesToUpload.length; sensorIndex++)
         {
            final long lastId;
            Cursor cursor;
            final String sensorName = sensorFilesToUpload[sensorIndex].substring(0, sensorFilesToUpload[sensorIndex].length() - 7);
            
            // A sensor seen for the first time gets a sync row with last = 0, so its upload starts
            // from its first record.
            cursor = database.rawQuery("SELECT * FROM sync WHERE sensor=? LIMIT 1;", new String[] { sensorName });
            
            if (cursor.moveToFirst())
            {
               lastId = cursor.getLong(cursor.getColumnIndex("last"));
            }
            else
            {
               lastId = 0;
               database.execSQL("INSERT INTO sync VALUES (?, 0);", new Object[] { sensorName });
            }
            
            cursor.close();
            
            final SensorDataReader sensorReader = new SensorDataReader(sensorName, jsonUpDir);
            
            // Only one record per sensor
            sensorReader.query("id > " + lastId, "id ASC", false, 1);
            
            // Only the oldest unconfirmed record is sent each cycle. sync.last advances only on a
            // "commit" answer, so a failed or rejected record is sent again in the next cycle.
            if (sensorReader.getCount() >= 1)
            {
               sensorReader.moveToFirst();
               
               final int sensorCount = 1;
               final long id = sensorReader.getId(); 
               final String json = sensorReader.getJsonValue();
               final long timestamp = sensorReader.getTimestamp();
               
               StringRequest throttledRequest =
                  new StringRequest
                     (
                        Request.Method.POST,
                        serverUrl + "iotool_v1_saveblob.php",
                        new Response.Listener<String>()
                        {
                           @Override
                           public void onResponse(String response)
                           {
                              onUploadResponse(response, id, sensorName);
                           }
                        },
                        new Response.ErrorListener()
                        {
                           @Override
                           public void onErrorResponse(VolleyError error)
                           {
                              onUploadError(error);
                           }
                        }
                     )
               {
                  @Override
                  protected Map<String, String> getParams()
                  {
                     Map<String, String> params = new HashMap<String, String>();
                     
                     params.put("db", databaseName);
                     params.put("un", userName);
                     params.put("up", password);

                     params.put("sensorcount", Integer.toString(sensorCount));

                     for (int i = 0; i < sensorCount; i++)
                     {
                        params.put("db" + Integer.toString(i), sensorName);
                        
                        // Encodes the JSON bytes in the platform default charset. Base64.DEFAULT
                        // also inserts line breaks into longer output.
                        params.put("data" + Integer.toString(i), Base64.encodeToString(json.getBytes(), Base64.DEFAULT));
                        params.put("ts" + Integer.toString(i), timestamp + "");
                     }
                     
                     return params;
                  }
               };
               
               // Add a request to upload blob data
               requestQueue.add(throttledRequest);
               pendingRequests++;
               // Any queued upload resets the delay, so the next cycle follows after about a
               // second even after "no data found".
               retryDelayMs = 1000;
            }
            
            sensorReader.close();
         }
      }
   }

   public String getServerHost()
   {
      int startServerPos = serverUrl.indexOf("/") + 2;
      
      String serverTmp = serverUrl.substring(startServerPos);
      
      int endServerPos = serverTmp.indexOf("/");
      
      return serverTmp.substring(0, endServerPos);
   }

   public void startSync()
   {
      String[] fileList;
      
      fileList = jsonDir.list
      (
         new FilenameFilter()
         {
            @Override
            public boolean accept(File dir, String filename)
            {
                  return filename.endsWith(".sqlite");
            }
         }
      );
      
      // Takes the newest timestamp across all local JSON files. If t1.sqlite ends at 500 and
      // t2.sqlite at 800, lastTimestamp becomes 800, so only newer blobs are requested.
      for (String sensorName : fileList)
      {
         String sensor;
         long timestamp;
         SensorDataReader reader;
         
         // Crop string to JSON sensor name
         sensor = sensorName.substring(0, sensorName.indexOf(".sqlite", 0));
         
         reader = new SensorDataReader(sensor, jsonDir);
         
         timestamp = reader.getLastTimestamp();
         
         // Get the timestamp closer to now
         if (lastTimestamp < timestamp)
         {
            lastTimestamp = timestamp;
         }
         
         reader.close();
      }
      
      // The task must exist before scheduleSync posts it; stopSync sets it back to null.
      syncTask = new SyncTask(this);
      
      // Fire up recurring sync task
      scheduleSync();
   }

   public void startForegroundCompat()
   {
      // Passes the shared notification, intent and the same id used with startForeground. It is
      // called at the start of every cycle.
      SyncUtils.notifyInfo
      (
         this,
         notificationManager,
         notification,
         pendingIntent,
         IoToolSyncJSONServiceIoToolCloud.class.getSimpleName(),
         R.string.foreground_service_id_json
      );
   }
   
   public void stopForegroundCompat()
   {
      SyncUtils.notifyError
      (
         this,
         notificationManager,
         notification,
         pendingIntent,
         IoToolSyncJSONServiceIoToolCloud.class.getSimpleName(),
         R.string.foreground_service_id_json
      );
   }
   
   public void onRequestFinished()
   {
      // Pre-decrement, so only the last answer of a cycle goes on. With a download and two
      // uploads, the counter moves 1, 3, 2, 1, 0, and only the final step schedules or stops.
      if (--pendingRequests == 0)
      { 
         stopForegroundCompat();
         
         if (!running)
         {
            stopSync();
         }
         else
         {
            scheduleSync();
         }
      }
   }
   
   public String buildServerUrl(String serverAddress, boolean useSsl)
   {
      String newUrl = "";
      
      if (useSsl)
      {
         newUrl += "https://";
      }
      else
      {
         newUrl += "http://";
      }
      
      newUrl += serverAddress + "/android/";
      
      return newUrl;
   }
   
   public void onDownloadError(VolleyError error)
   {
      DebugLog.logMessage
      (
         this,
         "error: " + error.toString()
      );
   
      onRequestFinished();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();

      // Unregister broadcast receiver
      if (commandReceiver != null)
      {
         // The receiver and notification exist only if onStartCommand got as far as enabling sync,
         // hence the null checks.
         unregisterReceiver(commandReceiver);
      }
      
      if (notification != null)
      {
         notificationManager.cancel(R.string.foreground_service_id_json);
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      int req;
      
      // A null intent is how the system restarts a service without data; syncing is stopped first.
      if (intent == null )
      {
         stopSync();
      }
 
      // Setup runs only while not already running, so repeated start commands do nothing.
      if (!running)
      {
         SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

         String sharedPreferenceStatus = getString(R.string.preference_key_sync_json); 

         boolean preferenceEnabled = sp.getBoolean(sharedPreferenceStatus, getResources().getBoolean(R.bool.preference_default_sync_json));

         if (preferenceEnabled)
         {
            running = true;

            io.mellevex.iotool.library.base.IoToolUtils.createNotificationChannel(this);

            // Register broadcast receiver
            this.commandReceiver = new CommandReceiver(this);
            this.registerReceiver(this.commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"));

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String text = getResources().getString(R.string.started);

            pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);

            NotificationCompat.Builder nbuilder = new NotificationCompat.Builder(this,getString(R.string.notification_task_services_channel_id));
            nbuilder.setContentIntent(pendingIntent);
            nbuilder.setSmallIcon(R.drawable.status_waiting);
            nbuilder.setWhen(System.currentTimeMillis());
            nbuilder.setOngoing(true);
            nbuilder.setContentText("IoToolSyncJSONServiceIoToolCloud");
            nbuilder.setContentTitle(text);
            notification = nbuilder.build();

            // Goes to the foreground before the file and database setup that follows.
            startForeground(R.string.foreground_service_id_json, notification);

            // The folder below external storage comes from the caller's intent extra. Json, JsonUp
            // and System sit inside it.
            baseDir = new File(Environment.getExternalStorageDirectory().toString() + "/" + intent.getStringExtra("io.mellevex.iotool.FileDirExtra"));

            if(!baseDir.exists()) baseDir.mkdir();

            jsonDir = new File(baseDir.getAbsolutePath() + "/Json");

            if(!jsonDir.exists()) jsonDir.mkdir();

            jsonUpDir = new File(baseDir.getAbsolutePath() + "/JsonUp");

            if(!jsonUpDir.exists()) jsonUpDir.mkdir();

            // Propagate allowtracking value
            sp.edit().putBoolean(getString(getResources().getIdentifier("preference_key_allowtracking", "string", getPackageName())), intent.getBooleanExtra("io.mellevex.iotool.AllowAnalytics", true)).commit();

            // The SSL flag decides the URL scheme. sslPassword is read but not used further here.
            useSsl = sp.getBoolean(getString(R.string.preference_key_usessl), getResources().getBoolean(R.bool.preference_default_usessl));

            String sslPassword = sp.getString(getString(R.string.preference_key_sslpass), getString(R.string.preference_default_ssl_pass));

            serverUrl = buildServerUrl
            (
               sp.getString(getString(R.string.preference_key_serveraddress), getString(R.string.preference_default_serveraddress)),
               useSsl
            );

            // Set default if problem
            if (serverUrl.length() == 0)
            {
               serverUrl = "http://localhost/";
            }

            databaseName = sp.getString(getString(R.string.preference_key_database), getString(R.string.preference_default_database));
            userName = sp.getString(getString(R.string.preference_key_databaseuser), getString(R.string.preference_default_databaseuser));
            password = sp.getString(getString(R.string.preference_key_databasepass), getString(R.string.preference_default_databasepass));

            validateSettings(serverUrl, databaseName, userName, password);

            requestQueue = Volley.newRequestQueue(this);

            // Before API 23 the permission is granted at install. If it is denied, the preferences
            // screen opens instead, and no database or sync is started.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
               req = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            else
            {
               req = PackageManager.PERMISSION_GRANTED;
            }

            if (req != PackageManager.PERMISSION_GRANTED)
            {
               Intent i = new Intent();

               i.setClass(this, IoToolSyncServiceIoToolCloudPreferences.class);
               i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(i);
            }
            else
            {
               // Creates the table and its index only when missing, so existing upload progress
               // survives restarts.
               database = SQLiteDatabase.openOrCreateDatabase(new File(baseDir.toString() + "/System/IoToolSyncJSONServiceIoToolCloud.sqlite"), null);

               database.execSQL
               (
                  "CREATE TABLE IF NOT EXISTS sync (" +
                     "sensor TEXT, " +
                     "last INTEGER" +
                  ");"
               );

               database.execSQL
               (
                  "CREATE INDEX IF NOT EXISTS idxsync ON sync (sensor);"
               );

               startSync();
            }
         }
         else
         {
            stopSelf();
         }
      }
      // START_NOT_STICKY: the system does not restart the service after a kill unless a new start
      // intent arrives.
      return Service.START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent)
   {
      return null;
   }
   
   public void onUploadError(VolleyError error)
   {
      DebugLog.logMessage
      (
         this,
         "error: " + error.toString()
      );
   
      onRequestFinished();
   }

   public void onDownloadResponse(String response)
   {
      // Expected forms are "ok~<timestamp>#<base64 JSON>#<sensor name>" or a plain status such as
      // "no data found". Only "ok" stores data or moves lastTimestamp.
      String[] requestResultOuter = response.trim().split("~");

      if (requestResultOuter[0].compareTo("ok") == 0)
      {
         String[] requestResultInner = requestResultOuter[1].split("#");
         
         // Set timestamp
         final long timestamp = Long.parseLong(requestResultInner[0]);
         
         // Decode blob
         final String json = new String(Base64.decode(requestResultInner[1], Base64.DEFAULT), Charset.forName("UTF-8"));
         
         // Get sensor name from the received data
         final String sensorName = requestResultInner[2];
         
         // Writes and broadcasts only names that resolve directly inside jsonDir, but
         // lastTimestamp still advances, so a rejected blob is not requested again.
         if (isInsideJsonDir(sensorName))
         {
            // Write to the local JSON sensor file
            DataLogger sensorJSON;

            sensorJSON = new DataLogger();
            sensorJSON.configure(sensorName, jsonDir, true, "J", 0, false, false, this);
            sensorJSON.open();
            sensorJSON.recordEvent(timestamp, 1, json);
            sensorJSON.release();
            
            final Intent jsonIntent;

            // Broadcast the received data
            jsonIntent = new Intent("io.mellevex.iotool.JSONData");
            
            jsonIntent.putExtra("io.mellevex.iotool.IDExtra", sensorName);
            jsonIntent.putExtra("io.mellevex.iotool.ValueExtra", json);
            jsonIntent.putExtra("io.mellevex.iotool.TimeStampExtra", timestamp);
            sendBroadcast(jsonIntent);
         }
         
         // Set lastTimestamp for next download
         lastTimestamp = timestamp;
      }
      
      DebugLog.logMessage
      (
         this,
         "Receiving blob data from server " + getServerHost() + ", user = " + userName + ", server answer = " + requestResultOuter[0]
      );
      
      // Check result from server
      if (requestResultOuter[0].compareTo("no data found") == 0)
      {
         // Wait longer before the next cycle
         retryDelayMs = 60000;
      }
      else
      {
         // Any answer other than "no data found", including error text, keeps the short delay.
         // uploadPendingBlobs runs after this and may reset it anyway.
         retryDelayMs = 1000;
      }

      // Queue the uploads first, so the next cycle is scheduled even when there is nothing to upload
      uploadPendingBlobs();

      onRequestFinished();
   }
   
   public void onUploadResponse(String response, long lastId, String sensorName)
   {
   
      // Only an exact "commit" stores lastId as the sensor's progress, so the next query starts
      // after it.
      if (response.trim().compareTo("commit") == 0)
      {
         database.execSQL("UPDATE sync SET last=? WHERE sensor=?;", new Object[] { lastId, sensorName });
      }
   
      DebugLog.logMessage
      (
         this,
         "Sending blob data to server " + getServerHost() + ", user = " + userName + ", server answer = " + response.trim()
      );
   
      onRequestFinished();
   }
   
   public void runSyncCycle()
   {
      // Called from SyncTask. Uploads are queued only from onDownloadResponse, so a download error
      // skips the uploads for that cycle.
      if (running)
      {
         // Foreground mode only while the requests are running
         startForegroundCompat();

         // First download
         requestBlobs();

         // onDownloadResponse will start the uploads asynchronously
      }
      else
      {
         stopSync();
      }
   }
   
   /**
    * Posts the shared syncTask. After startSync it is called only when a cycle's last request
    * finishes, so a new cycle is posted only after the previous one has ended.
    */
   public void scheduleSync()
   {
      // Schedule a new download/upload cycle after retryDelayMs
      handler.postDelayed(syncTask, retryDelayMs);
   }
   
   public void stopSync()
   {
      // Reached from SyncTask, runSyncCycle, onRequestFinished, CommandReceiver and
      // onStartCommand. Each teardown step is wrapped so that it can run before setup has
      // finished.
      running = false;
      
      // no more download/upload cycles
      try
      {
         handler.removeCallbacks(syncTask);
      }
      catch (Exception e)
      {
         // Not running?
      }
      
      syncTask = null;
      
      try
      {
         database.close();   
      }
      catch (Exception e)
      {
         // Not open?
      }
      
      // true also removes the ongoing notification before stopSelf ends the service.
      stopForeground(true);

      stopSelf();
   }
   
   private class SensorFileFilter implements FilenameFilter
   {
      private String nameFragment;
      private String suffix;
      
      public SensorFileFilter(String nameFragmentSet, String suffixSet)
      {
         nameFragment = nameFragmentSet;
         suffix = suffixSet;
      }
      
      @Override
      public boolean accept(File dir, String name)
      {
         // Skip the cloud sensors' own files
         return (!name.endsWith("IoToolCloudSensors" + suffix) && name.endsWith(suffix) && name.contains(nameFragment));
      }
   }
   
   private static class SyncTask implements Runnable
   {
      /**
       * A weak reference, so the posted runnable does not keep the service reachable; if the
       * service is gone, run does nothing.
       */
      private WeakReference<IoToolSyncJSONServiceIoToolCloud> cloudRef;

      public SyncTask(IoToolSyncJSONServiceIoToolCloud cloud)
      {
         cloudRef = new WeakReference<>(cloud);
      }

      @Override
      public void run()
      {
         IoToolSyncJSONServiceIoToolCloud cloud = cloudRef.get();
         if (cloud != null)
         {
            if (cloud.running)
            {
               cloud.runSyncCycle();
            }
            else
            {
               cloud.stopSync();
            }
         }
      }
   }


   /**
    *  Receives service commands. The stop-all-services and stop-sync-service commands stop this service.
    */
   public class CommandReceiver extends BroadcastReceiver
   {
      private WeakReference<IoToolSyncJSONServiceIoToolCloud> cloudRef;

      public CommandReceiver(IoToolSyncJSONServiceIoToolCloud cloud)
      {
         cloudRef = new WeakReference<>(cloud);
      }
      
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Ignores broadcasts without the command type extra. Only the two stop commands below
         // act; others are ignored.
         if ((intent != null) && intent.hasExtra("io.mellevex.iotool.ServiceCommandType"))
         {
            IoToolSyncJSONServiceIoToolCloud cloud = cloudRef.get();
            if (cloud != null)
            {
               // Check intent for command
               if (
                     (
                           intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals
                           (
                              "io.mellevex.iotool.ServiceCommandStopAllServices"
                           ) == true
                     ) ||
                     (
                           intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals
                           (
                              "io.mellevex.iotool.CommandStopSyncService"
                           ) == true
                     )
                  )
               {  
                  // running is cleared first, so any later callback or scheduled task stops
                  // instead of starting a new cycle. With requests in flight, the last answer
                  // stops the service, so the database is still open when they are answered.
                  cloud.running = false;
                  if (cloud.pendingRequests == 0)
                  {
                     stopSync();
                  }
               }
            }
				}
			}
	}
}
