/*
 * Runs an Android foreground service that syncs sensor data with a remote server through Volley
 * HTTP POSTs, in one of two modes chosen by the SendData extra in onStartCommand. In send mode,
 * two Handler loops run side by side: saveNewData loads unsynced rows into syncList and posts
 * them, and sendFiles uploads new data files as multipart requests, each loop posting its next
 * pass from its completion path after session.samplePeriod. In receive mode, a broadcast loop
 * ticks every one or two seconds: when every sensor is synced it fetches a time window from the
 * server, otherwise it broadcasts local samples and advances session.lastSyncTime by one second.
 * All loops share the flags running, saving, sendingFiles and requesting, and stopWithReason
 * defers stopping while a save or upload is in flight. Posted tasks and the command receiver reach
 * the service only through weak references.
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
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import d.a.a.w.StringRequest;
import d.a.a.w.Volley;

import io.mellevex.iotool.library.base.IoToolUtils;

import sensor.sync.support.core.util.DebugLog;
import sensor.sync.support.core.util.SensorEntry;
import sensor.sync.support.core.util.SensorList;
import sensor.sync.support.core.util.SyncSession;
import sensor.sync.support.core.util.SyncUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class IoToolSyncServiceIoToolCloud extends Service {
    private CommandReceiver commandReceiver;
    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    /**
     * Cleared by stopWithReason and by saveNewData once a non-live session has no more data; each
     * loop checks it before working and routes to stopWithReason when it is false.
     */
    private boolean running = false;
    /**
     * True from the start of a save pass until onSaveFinished; while set, stopWithReason in send
     * mode only clears running, leaving the actual stop to the save's completion.
     */
    private boolean saving = false;
    /**
     * True while an upload pass has requests outstanding; cleared when pendingUploads returns to
     * zero or when nothing was queued.
     */
    private boolean sendingFiles = false;
    private SensorList syncList;
    private SyncSession session;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so posted tasks run
     * on that thread.
     */
    private Handler saveHandler = new Handler();
    private Handler sendHandler = new Handler();

    /**
     * Set by uploadFiles after a non-live session completes an upload pass without generic errors;
     * saveNewData then ends such a session once no new rows load.
     */
    private boolean noMoreData = false;
    /**
     * Gates scheduleSave and scheduleSend; set only in send mode with storage permission, and
     * cleared when stopWithReason actually stops, so late callbacks post nothing.
     */
    private boolean scheduled = false;
    private String serverUrl = "http://localhost/";
    private String userName = "";
    private String userPass = "";
    private String databaseName = "";
    private RequestQueue requestQueue;
    private boolean sendData = true;
    /**
     * True while a receive-mode server query is in flight; broadcastData neither fetches nor
     * broadcasts while it is set, and the finish callbacks clear it.
     */
    private boolean requesting = false;
    private boolean showNewest = false;
    private boolean checkServerFirst = false;
    private boolean useSsl ;
    private Handler broadcastHandler = new Handler();
    /**
     * Milliseconds of slowed polling left; each scheduleBroadcast call spends 1000 of it and posts
     * at 2000 ms. Set to 9000 when the server is ahead, it gives nine 2-second ticks before
     * returning to 1-second ticks.
     */
    private long retryDelay = 0;
    /**
     * Multipart uploads queued but not yet answered: incremented in uploadFiles, decremented in
     * onFileSendDone, and the send loop resumes only when it reaches zero.
     */
    private int pendingUploads = 0;
    private DataBroadcastTask broadcastTask;
    private SaveTask saveTask;
    private SendTask sendTask;

    /**
     * Handler task for the upload loop; the weak reference keeps a still-queued post from holding
     * the service, and a cleared reference makes the run a no-op.
     */
    private static class SendTask implements Runnable {
        private WeakReference<IoToolSyncServiceIoToolCloud> reference;

        public SendTask(IoToolSyncServiceIoToolCloud service) {
            super();
            this.reference = new WeakReference<IoToolSyncServiceIoToolCloud>(service);
        }

        @Override
        public void run() {
            IoToolSyncServiceIoToolCloud service = reference.get();
            if (service != null) {
                service.sendFiles();
            }
        }
    }

    /**
     * Handler task for the save loop, with the same weak-reference behaviour as SendTask.
     */
    private static class SaveTask implements Runnable {
        private WeakReference<IoToolSyncServiceIoToolCloud> reference;

        public SaveTask(IoToolSyncServiceIoToolCloud service) {
            super();
            this.reference = new WeakReference<IoToolSyncServiceIoToolCloud>(service);
        }

        @Override
        public void run() {
            IoToolSyncServiceIoToolCloud service = reference.get();
            if (service != null) {
                service.saveNewData();
            }
        }
    }

    /**
     * Handler task for the receive-mode broadcast loop, holding the service weakly like the other
     * tasks.
     */
    private static class DataBroadcastTask implements Runnable {
        private WeakReference<IoToolSyncServiceIoToolCloud> reference;

        public DataBroadcastTask(IoToolSyncServiceIoToolCloud service) {
            super();
            this.reference = new WeakReference<IoToolSyncServiceIoToolCloud>(service);
        }

        @Override
        public void run() {
            IoToolSyncServiceIoToolCloud service = reference.get();
            if (service != null) {
                // A tick that finds the service no longer running ends the loop through
                // stopWithReason instead of doing more work.
                if (service.running) {
                    service.broadcastData();
                } else {
                    service.stopWithReason(12);
                }
            }
        }
    }

    /**
     * Queues one multipart POST per name from SyncUtils.getNewFiles, reading each file fully into
     * memory from session.dataDir plus /Data. Replies go to onFileUploaded or onFileError, and
     * both end in onFileSendDone. Files that cannot be opened or read are skipped with a stack
     * trace and leave noErrors true; any other exception clears it. Returns noErrors.
     */
    private boolean uploadFiles() {
        boolean noErrors = true;
        String[] files = SyncUtils.getNewFiles(session,syncList);
        for (final String f : files) {
            // Once running is false the remaining names are skipped, but requests already queued
            // still finish and count down.
            if (running) {
                sendingFiles = true;
                updateForegroundNotice();
                try {
                    String filename = session.dataDir.toString() + "/Data/" + f;
                    File file = new File(filename);
                    // The file is opened through the content resolver using its file URI rather
                    // than a direct file stream.
                    Uri fileUri = Uri.parse(file.toURI().toString());
                    InputStream fis = getContentResolver().openInputStream(fileUri);
                    final byte[] bytes;
                    // The finally block closes the stream even if reading fails partway.
                    try {
                        bytes = readStream(fis);
                    } finally {
                        fis.close();
                    }
                    Request<NetworkResponse> vr = new MultipartRequest(
                            Request.Method.POST, serverUrl + "iotool_v1_ulfile.php",
                            new Response.Listener<NetworkResponse>() {
                                @Override
                                public void onResponse(NetworkResponse response) {
                                    onFileUploaded(new String(response.data), f);
                                }
                            }, new Response.ErrorListener(){
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onFileError(error);
                        }
                    }) {
                        @Override
                        protected Map<String, MultipartRequest.DataPart> getByteData() {
                            Map<String, MultipartRequest.DataPart> params = new HashMap<>();
                            // The part carries the full local path as its file name under the
                            // field uploadedfile.
                            params.put("uploadedfile", new MultipartRequest.DataPart(filename, bytes));
                            return params;
                        }

                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> params = new HashMap<String, String>();
                            params.put("un", userName);
                            params.put("up", userPass);
                            params.put("db", databaseName);
                            return params;
                        }
                    };
                    // Sets an initial timeout of 0 ms and keeps Volley's default retry count and
                    // backoff multiplier.
                    vr.setRetryPolicy(new DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                    requestQueue.add(vr);
                    // Counted only after the request is queued, so a file that failed to read
                    // never adds to the count.
                    pendingUploads++;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    noErrors = false;
                }
            }
        }
        // For a non-live session, an upload pass without generic errors marks the data side as
        // finished, which saveNewData uses to end the session.
        if (session.live == false && noErrors) noMoreData = true;
        if (pendingUploads == 0) {
            // nothing went up this round (no files, or none could be read)
            sendingFiles = false;
            scheduleSend();
        }
        return noErrors;
    }

    /**
     * Asks the server for its latest stored time for this database and user; the reply goes to
     * onServerTime and errors to onCheckError, and both paths end in onServerTimeFailed, which
     * resumes the broadcast loop.
     */
    private void checkServerData() {
        StringRequest sr = new StringRequest(Request.Method.POST, serverUrl + "iotool_v1_get_last_time.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onServerTime(response);
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                onCheckError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("db", databaseName);
                params.put("un", userName);
                params.put("up", userPass);
                return params;
            }
        };
        requestQueue.add(sr);
    }

    private void validateSettings(String url,String db,String user,String pass) {
        if (url.trim().length() < 1) Toast.makeText(IoToolSyncServiceIoToolCloud.this, getResources().getString(R.string.pref_error_enter_url), Toast.LENGTH_SHORT).show();
        if (db.trim().length() < 1) Toast.makeText(IoToolSyncServiceIoToolCloud.this, getResources().getString(R.string.pref_error_enter_database), Toast.LENGTH_SHORT).show();
        if (user.trim().length() < 1) Toast.makeText(IoToolSyncServiceIoToolCloud.this, getResources().getString(R.string.pref_error_enter_databaseuser), Toast.LENGTH_SHORT).show();
        if (pass.trim().length() < 1) Toast.makeText(IoToolSyncServiceIoToolCloud.this, getResources().getString(R.string.pref_error_enter_databasepass), Toast.LENGTH_SHORT).show();
    }

    /**
     * With showNewest on and the cursor more than 40 s behind the wall clock, it first asks the
     * server for its newest time so onNewestTime can jump ahead; otherwise it goes straight to
     * requestData. A cursor 60 s behind triggers the query, one 30 s behind does not.
     */
    private void refreshNewestTime() {
        if (showNewest) {
            if (session.lastSyncTime < System.currentTimeMillis() - 40000) {
                StringRequest sr = new StringRequest(Request.Method.POST, serverUrl + "iotool_v1_get_last_time.php",
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                onNewestTime(response);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onNewestTimeError(error);
                    }
                }) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<>();
                        params.put("db", databaseName);
                        params.put("un", userName);
                        params.put("up", userPass);
                        return params;
                    }
                };

                requestQueue.add(sr);
                // Returns so that requestData runs from onNewestTime, after the cursor may have
                // moved.
                return;
            }
        }
        requestData();
    }

    private void requestData() {
        // request a window around the current time
        long start = session.lastSyncTime - 1000;
        // With lastSyncTime at 100000 the window is 99000 to 110000, one second back and ten
        // seconds forward.
        long stop = session.lastSyncTime + 10000;
        DebugLog.logMessage(this, "Get new data from " + DebugLog.formatTime(start) + " to " + DebugLog.formatTime(stop) + ", server = " + getServerHost() + ", user = " + userName);
        StringRequest sr = new StringRequest(Request.Method.POST, serverUrl + "iotool_v1_data.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onDataReceived(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onDataError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("db", databaseName);
                // Sensors go out as mt0 to mtN-1 in syncList order, and onDataReceived maps reply
                // segments back to sensors by that same index.
                params.put("sensorcount", Integer.toString(syncList.size()));
                params.put("un", userName);
                params.put("up", userPass);
                for (int i = 0; i < syncList.size(); i++) {
                    SensorEntry e = syncList.get(i);
                    params.put("mt" + i, e.getName());
                }
                params.put("start", Long.toString(start));
                params.put("stop", Long.toString(stop));

                return params;
            }
        };
        requestQueue.add(sr);
    }

    /**
     * Reduces a user interval to its digits plus one unit suffix: a trailing m, h or d is kept and
     * anything else becomes s. Digits from anywhere in the text are joined, and a value below 1,
     * no digits, or a digit run too long for an int becomes 10. Examples: 5m stays 5m, 30 becomes
     * 30s, abc becomes 10s, 0h becomes 10h.
     */
    public static String normalizeInterval(String input) {
        boolean minutes = false;
        boolean hours = false;
        boolean days = false;
        if (input.trim().endsWith("m")) {
            minutes = true;
        } else {
            minutes = false;
        }
        if (input.trim().endsWith("h")) {
            hours = true;
        } else {
            hours = false;
        }
        if (input.trim().endsWith("d")) {
            days = true;
        } else {
            days = false;
        }
        Integer out = 0;
        try {
            out = Integer.parseInt(input.replaceAll("[\\D]", ""));
            if (out < 1) out = 10;
        } catch (Exception ex) {
            out = 10;
        }
        String answer = out.toString();
        if (minutes) answer = answer + "m";
        if (hours) answer = answer + "h";
        if (days) answer = answer + "d";
        if ((!minutes) && (!hours) && (!days)) answer = answer + "s";
        return answer;
    }

    /**
     * Logs the failed availability check and resumes the broadcast loop as if the check had found
     * nothing newer.
     */
    public void onCheckError(VolleyError error) {
        DebugLog.logMessage(this, "error: " + error.toString());
        onServerTimeFailed();
    }

    /**
     * Parses the server's newest timestamp, leaving 0 when the reply is not a number. If the
     * cursor is more than 10 s behind it, sessions reset to 9.9 s before the server time and
     * polling slows for nine ticks; for example, server 200000 and cursor 150000 reset to 190100.
     * requestData follows in both cases.
     */
    public void onNewestTime(String response) {
        String result = response.trim();
        long time = 0;
        try {
            time = Long.parseLong(result);
        } catch (Exception ex) {
            // exception: nothing to do here
        }
        if (session.lastSyncTime < time - 10000) {
            retryDelay = 9000;
            SyncUtils.resetSessions(session, syncList, time - 9900);
        }
        requestData();
    }

    /**
     * A failed newest-time query skips the data request and goes straight to ending the request
     * cycle.
     */
    public void onNewestTimeError(VolleyError error) {
        DebugLog.logMessage(this, "error: " + error.toString());
        onRequestFinished();
    }

    /**
     * Expects a reply of the form ok~seg0:seg1:..., one segment per sensor in syncList order, each
     * a message count followed by #-separated messages. Every message has ; replaced by , and is
     * appended to that sensor's pending list. Example: ok~2#a;1#b;2:0# adds a,1 and b,2 to sensor
     * 0 and nothing to sensor 1. A segment whose first # is missing or at position 0, or whose
     * count is 0, adds nothing.
     */
    public void onDataReceived(String response) {
        String[] phps = response.trim().split("~");
        DebugLog.logMessage(this,"Server answer = " + phps[0]);
        if (phps[0].compareTo("ok") == 0) {
            String datas = phps[1];
            String[] sensordata = datas.split(":");
            for (int i = 0; i < syncList.size(); i++) {
                if (sensordata[i].indexOf("#") > 0) {
                    int msgs = Integer.parseInt(sensordata[i].substring(0, sensordata[i].indexOf("#")));
                    if (msgs > 0) {
                        sensordata[i] = sensordata[i].substring(sensordata[i].indexOf("#") + 1);
                        String[] msgdata = sensordata[i].split("#");
                        for (String msg : msgdata) {
                            syncList.get(i).pending.add(msg.replace(";", ","));
                        }
                    }
                }
            }
        }
        // Clears requesting and posts the next tick, which broadcasts the newly pending samples if
        // any arrived.
        onRequestFinished();
    }

    public void onDataError(VolleyError error) {
        DebugLog.logMessage(this, "error: " + error.toString());
        onRequestFinished();
    }

    /**
     * Only the exact reply commit writes the loaded rows back through SyncUtils.writeSyncRows; any
     * other reply records nothing. onSaveFinished follows either way so the save loop continues.
     */
    public void onDataSaved(String response) {
        DebugLog.logMessage(this, "Data sent to server " + getServerHost() + ", user = " + userName + ", server answer = " + response.trim());
        if (response.trim().compareTo("commit") == 0) {
            // Everything went well, data was saved.
            SQLiteDatabase db = SyncUtils.openSyncDb(session);
            SyncUtils.writeSyncRows(syncList, session, db);
            db.close();
        }
        onSaveFinished();
    }

    /**
     * A failed save records nothing and lets the loop try again on its next pass.
     */
    public void onSaveError(VolleyError error) {
        DebugLog.logMessage(this, "error: " + error.toString());
        onSaveFinished();
    }

    /**
     * A failed upload counts down like a finished one, so one error cannot stall the send loop.
     */
    public void onFileError(VolleyError error) {
        DebugLog.logMessage(this, "error: " + error.toString());
        onFileSendDone();
    }

    /**
     * Only a reply of exactly ok records the file through SyncUtils.insertSyncFile; every reply
     * then counts down the pending uploads.
     */
    public void onFileUploaded(String response, String filename) {
        boolean transferSuccess = false;
        if (response.trim().compareTo("ok") == 0) transferSuccess = true;
        DebugLog.logMessage(this, "File transfer " + ((transferSuccess) ? "succesful" : "failed") + ", filename: " + filename);
        if (transferSuccess) {
            SyncUtils.insertSyncFile(session, filename);
        }
        onFileSendDone();
    }

    /**
     * If the server holds data newer than the cursor, polling slows for nine ticks, the sessions
     * jump to 9.9 s before the server time when checkServerFirst is set, and checkServerFirst is
     * cleared so broadcastData moves on to fetching. If not newer, checkServerFirst stays as it
     * was and the next tick checks again. Success shares onServerTimeFailed with the error path.
     */
    public void onServerTime(String response) {
        String result = response.trim();
        long time = 0;
        try {
            time = Long.parseLong(result);
        } catch (Exception ex) {
            // exception: nothing to do here
        }
        if (time > session.lastSyncTime) {
            DebugLog.logMessage(this, "Found new data on server");
            retryDelay = 9000;
            if (checkServerFirst) SyncUtils.resetSessions(session,syncList,time - 9900);
            checkServerFirst = false;
        }
        onServerTimeFailed();
    }

    /**
     * Common end of a data request: clears requesting, refreshes the notice, stops if no longer
     * running, then posts the next broadcast tick.
     */
    public void onRequestFinished() {
        requesting = false;
        refreshNotification();
        if (!running) {
            stopWithReason(11);
        }
        scheduleBroadcast();
    }

    /**
     * Same sequence as onRequestFinished with stop reason 10; the successful onServerTime path
     * ends here as well.
     */
    public void onServerTimeFailed() {
        requesting = false;
        refreshNotification();
        if (!running) {
            stopWithReason(10);
        }
        scheduleBroadcast();
    }

    /**
     * Marks a request in flight before starting it, so overlapping ticks see requesting and do not
     * start a second one.
     */
    public void fetchFromServer() {
        if (running) {
            startForegroundNotice();
            requesting = true;
            refreshNewestTime();
        } else {
            stopWithReason(13);
        }
    }

    /**
     * Starting from retryDelay 9000, nine calls post at 2000 ms, reducing it to 8000, 7000 and so
     * on down to 0; later calls post at 1000 ms.
     */
    public void scheduleBroadcast() {
        if (retryDelay > 0) {
            retryDelay = retryDelay - 1000;
            broadcastHandler.postDelayed(broadcastTask, 2000);
        } else {
            broadcastHandler.postDelayed(broadcastTask, 1000);
        }
    }

    /**
     * Posts the next save pass after session.samplePeriod milliseconds, and only while scheduled
     * is set.
     */
    public void scheduleSave() {
        if (scheduled) saveHandler.postDelayed(saveTask, session.samplePeriod);
    }

    /**
     * Needs both the session's sendFiles setting and scheduled, so with file sending off the
     * upload loop never starts.
     */
    public void scheduleSend() {
        if (session.sendFiles && scheduled) sendHandler.postDelayed(sendTask, session.samplePeriod);
    }

    /**
     * One save pass: makes sure the System folder exists, loads unsynced rows into syncList
     * through SyncUtils.loadNewData, and either posts them or ends the pass. saving stays true
     * until onSaveFinished, which runs from the server callback when data was sent, or directly
     * here otherwise.
     */
    public void saveNewData() {
        if (running) {
            saving = true;
            updateForegroundNotice();
            try {
                // A failure to create the folder is only printed; the pass still continues to open
                // the database.
                File systemPath = new File(session.dataDir.toString() + "/System");
                if (!systemPath.exists()) {
                    systemPath.mkdir();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            SQLiteDatabase db = null;
            try {
                db = SyncUtils.openSyncDb(session);
                Boolean result = SyncUtils.loadNewData(syncList, session, db);
                // The database is closed before any request goes out; onDataSaved opens it again
                // when the server commits.
                db.close();
                if (result) {
                    // new data found, send it to the server
                    sendDataToServer(syncList);
                } else {
                    // no new data found
                    if (session.live) {
                        DebugLog.logMessage(this, "No more data found!");
                    } else {
                        // A non-live session ends only when the upload side has also finished, so
                        // rows and files both get their chance before finished is broadcast.
                        if (noMoreData) {
                            // no new data will arrive, we're done
                            running = false;
                            SyncUtils.broadcastSessionFinished(this, session);
                        }
                    }
                    // No request went out, so the pass ends here instead of in a server callback.
                    onSaveFinished();
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    db.close();
                } catch (Exception ex) {
                    // nothing to do here
                }
                onSaveFinished();
            }
        } else {
            stopWithReason(6);
        }
    }

    /**
     * Posts one request holding every sensor in the list: fields db0, db1 and so on carry sensor
     * names and data0, data1 and so on carry each sensor's pending entries, gzipped and
     * Base64-encoded through SyncUtils.gzipBase64. The reply goes to onDataSaved and errors to
     * onSaveError.
     */
    public void sendDataToServer(SensorList list) {
        // send selected sensors with data to server. if result is commit, confirm to database
        StringRequest sr = new StringRequest(Request.Method.POST, serverUrl + "iotool_v1_savedata.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onDataSaved(response);
                    }
                }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                onSaveError(error);
            }
        }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("db", databaseName);
                params.put("un", userName);
                params.put("up", userPass);
                params.put("sensorcount", Integer.toString(list.size()));
                for (int i = 0; i < list.size(); i++) {
                    SensorEntry e = list.get(i);
                    params.put("db" + i, e.getName());
                    StringBuilder data = new StringBuilder();
                    // Pending entries are joined with #, so a, b and c become a#b#c, and an empty
                    // list gives an empty string.
                    if (e.pending.size() > 0) data.append(e.pending.get(0));
                    for (int j = 1; j < e.pending.size(); j++) {
                        data.append("#" + e.pending.get(j));
                    }
                    String encodeddata = "";
                    try {
                        encodeddata = SyncUtils.gzipBase64(data.toString());
                    } catch (IOException ioe) {
                        // A sensor whose data cannot be encoded is disabled and sent with an empty
                        // data field in this request.
                        list.get(i).enabled = false;
                    }
                    params.put("data" + i, encodeddata);
                }

                return params;
            }
        };
        requestQueue.add(sr);
    }

    /**
     * With an empty user name no upload pass runs and nothing posts the next one, so the send loop
     * ends there.
     */
    public void sendFiles() {
        if (running) {
            // files are only uploaded when a user name is set
            if (userName.length() > 0) {
                uploadFiles();
            }
        } else {
            stopWithReason(8);
        }
    }

    /**
     * Clears running and stops the service when no work is in flight. The reason code is passed
     * along by every caller.
     */
    public void stopWithReason(int reason) {
        running = false;
        if (sendData) {
            // While a save or upload is in flight only running is cleared; onSaveFinished or
            // onFileSendDone later sees running false and calls back here to finish the stop.
            if (!saving && !sendingFiles) {
                scheduled = false;
                try {
                    saveHandler.removeCallbacks(saveTask);
                } catch (Exception e) {

                }
                try {
                    sendHandler.removeCallbacks(sendTask);
                } catch (Exception e) {

                }
                stopForeground(true);
                stopSelf();
            }
        } else {
            try {
                broadcastHandler.removeCallbacks(broadcastTask);
            } catch (Exception e) {

            }
            broadcastTask = null;
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Entry point for the check-first step: shows the info notice, marks a request in flight and
     * asks the server for its latest time.
     */
    public void checkServerAvailability() {
        if (running) {
            DebugLog.logMessage(this, "Checking if data available on server");
            startForegroundNotice();
            requesting = true;
            checkServerData();
        } else {
            stopWithReason(14);
        }
    }

    /**
     * One receive-mode tick. While checkServerFirst is set it only checks the server; otherwise,
     * with every sensor synced it fetches more, and with samples pending it broadcasts them. Ticks
     * that arrive while a request is in flight do nothing and post no next tick, because the
     * request's finish callback posts one.
     */
    public void broadcastData() {
        if (checkServerFirst) {
            if (!requesting) {
                checkServerAvailability();
            }
        } else {
            if (syncList.allSynced()) {
                if (!requesting) {
                    DebugLog.logMessage(this, "No data available for broadcast getting new from server, selected time = " + DebugLog.formatTime(session.lastSyncTime));
                    fetchFromServer();
                }
            } else {
                if (!requesting) {
                    DebugLog.logMessage(this, "Data available for broadcast, time = " + DebugLog.formatTime(session.lastSyncTime));
                    SyncUtils.broadcastSamples(this, session,syncList);
                    // Each broadcast tick advances the cursor by exactly one second of data.
                    session.lastSyncTime += 1000;
                    scheduleBroadcast();
                }
            }
        }
    }

    /**
     * Copies the stream in 1 KB chunks until read returns -1 and returns all bytes; the caller
     * closes the stream.
     */
    public byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int size = 0;
        while ((size = is.read(buffer)) != -1)
            bo.write(buffer, 0, size);
        return bo.toByteArray();
    }

    /**
     * Turns a normalized interval into seconds: 5m gives 300, 2h gives 7200, 1d gives 86400 and
     * 10s gives 10. Text with no digits makes parseInt throw, which normalizeInterval's output
     * always avoids.
     */
    public int parseInterval(String input) {
        Integer out = 0;
        out = Integer.parseInt(input.replaceAll("[\\D]", ""));
        if (input.endsWith("m")) {
            out = out * 60;
        } else if (input.endsWith("h")) {
            out = out * 3600;
        } else if (input.endsWith("d")) {
            out = out * 86400;
        }
        return out;
    }

    /**
     * Compares canonical paths, which resolve dot-dot segments and symbolic links, so a target is
     * judged by where it really points. Adding the separator before the prefix test keeps a
     * sibling such as /storage/ab from matching a base of /storage/a.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    public String getServerHost() {
        String s = serverUrl.substring(serverUrl.indexOf("/") + 2);
        return s.substring(0, s.indexOf("/"));
    }

    /**
     * Shows the info-style foreground notice while a receive-mode request starts.
     */
    public void startForegroundNotice() {
        SyncUtils.notifyInfo(this,notificationManager,notification,contentIntent,"IoToolSyncServiceIoToolCloud",R.string.foreground_service_id);
    }

    /**
     * Switches the foreground notice to the warning style while a save or upload pass is active.
     */
    public void updateForegroundNotice() {
        SyncUtils.notifyWarning(this,notificationManager,notification,contentIntent,"IoToolSyncServiceIoToolCloud",R.string.foreground_service_id);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is registered only on the first start, so it may still be null here.
        if (commandReceiver != null) unregisterReceiver(commandReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, as in a sticky restart, asks the service to stop.
        if (intent == null) {
            stopWithReason(1);
        }

        // Setup runs only when the service is not yet running, so repeated start commands keep the
        // existing session and loops.
        if (!running) {
            try {
                running = true;
                IoToolUtils.createNotificationChannel(this);
                commandReceiver = new CommandReceiver(this);
                registerReceiver(commandReceiver, new IntentFilter("io.mellevex.iotool.ServiceCommand"));

                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                int icon = R.drawable.status_waiting;
                CharSequence tickerText = getResources().getString(R.string.service_sync_notif_started);

                Intent notificationIntent = new Intent();
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                androidx.core.app.NotificationCompat.Builder notificationBuilder =
                        new androidx.core.app.NotificationCompat.Builder(this, getString(R.string.notification_task_services_channel_id));
                notificationBuilder.setContentIntent(contentIntent);
                notificationBuilder.setSmallIcon(icon);
                notificationBuilder.setWhen(System.currentTimeMillis());
                notificationBuilder.setOngoing(true);
                notificationBuilder.setContentText("IoToolSyncServiceIoToolCloud");
                notificationBuilder.setContentTitle(tickerText);
                notification = notificationBuilder.build();

                // The service goes to the foreground before any loop is scheduled, using the same
                // id that the notice helpers update.
                startForeground(R.string.foreground_service_id, notification);
                saveTask = new SaveTask(this);
                sendTask = new SendTask(this);


                // get user preferences

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // store whether tracking is allowed
                boolean analytics = intent.getBooleanExtra("io.mellevex.iotool.AllowAnalytics",true);
                SharedPreferences.Editor editor = prefs.edit();
                // The tracking preference key is looked up by resource name at run time rather
                // than through a generated constant.
                editor.putBoolean(getString(getResources().getIdentifier("preference_key_allowtracking","string",getPackageName())), analytics);
                editor.commit();

                String send_interval = prefs.getString(getString(R.string.preference_key_sendinterval), getString(R.string.preference_default_sendinterval));
                send_interval = normalizeInterval(send_interval);
                // The normalized interval is converted to milliseconds: 5m becomes 300 seconds,
                // that is 300000 ms.
                Integer interval = parseInterval(send_interval) * 1000;
                useSsl = prefs.getBoolean(getString(R.string.preference_key_usessl), getResources().getBoolean(R.bool.preference_default_usessl));
                String sslPass = prefs.getString(getString(R.string.preference_key_sslpass), getString(R.string.preference_default_ssl_pass));
                serverUrl = prefs.getString(getString(R.string.preference_key_serveraddress), getString(R.string.preference_default_serveraddress));
                serverUrl = buildServerUrl(serverUrl, useSsl);
                if (serverUrl.length() == 0) serverUrl = "http://localhost/";
                databaseName = prefs.getString(getString(R.string.preference_key_database), getString(R.string.preference_default_database));
                userName = prefs.getString(getString(R.string.preference_key_databaseuser), getString(R.string.preference_default_databaseuser));
                userPass = prefs.getString(getString(R.string.preference_key_databasepass), getString(R.string.preference_default_databasepass));
                validateSettings(serverUrl, databaseName, userName, userPass);
                boolean sendFiles = prefs.getBoolean(getString(R.string.preference_key_send_files), getResources().getBoolean(R.bool.preference_default_send_files));

                showNewest = prefs.getBoolean(getString(R.string.preference_key_show_newest_data), getResources().getBoolean(R.bool.preference_default_show_newest_data));
                sendData = intent.getBooleanExtra("io.mellevex.iotool.SendData", true);
                boolean live = intent.getBooleanExtra("io.mellevex.iotool.LiveSession",true);

                int sessionId = intent.getIntExtra("io.mellevex.iotool.SessionID",-1);
                long start = 0;
                // The start time is read only when a session id was supplied; otherwise start
                // stays 0.
                if (sessionId >= 0) {
                    start = intent.getLongExtra("io.mellevex.iotool.SessionTimeFrom",0);
                }
                long stop = 0;
                if (live) {
                    Calendar cal = new GregorianCalendar();
                    cal.setTimeInMillis(System.currentTimeMillis());
                    // A live session gets a stop time ten years ahead, so in practice it never
                    // ends by time.
                    cal.add(Calendar.YEAR, 10);
                    stop = cal.getTimeInMillis();
                } else {
                    stop = intent.getLongExtra("io.mellevex.iotool.SessionTimeTo",0);
                    // A non-live session replays a fixed range, so it uses a 500 ms period instead
                    // of the configured interval.
                    interval = 500; // Use fast interval for non-live sessions
                }
                File storageDir = Environment.getExternalStorageDirectory();
                File sensorDir = new File(storageDir.toString() + "/" + intent.getStringExtra("io.mellevex.iotool.FileDirExtra"));
                // The folder extra is resolved against external storage, and a path that
                // canonicalizes outside it ends startup through the exception handler.
                if (!isInsideFolder(storageDir, sensorDir)) {
                    throw new IOException("Data folder is outside of external storage: " + sensorDir);
                }

                if (!sensorDir.exists()) {
                    sensorDir.mkdir();
                }

                // Without a timestamp extra the cursor starts ten seconds before now.
                long defaultTimeStamp = System.currentTimeMillis() - 10000;
                long timeStamp = defaultTimeStamp;
                if (intent.hasExtra("io.mellevex.iotool.TimeStampExtra")) {
                    timeStamp = intent.getLongExtra("io.mellevex.iotool.TimeStampExtra",defaultTimeStamp);
                }

                String[] sensors = intent.getStringArrayExtra("io.mellevex.iotool.SyncListExtra");
                syncList = new SensorList(sensors);
                session = new SyncSession("IoToolSyncServiceIoToolCloud", sensorDir, interval, live, start, stop, sessionId, sendFiles, timeStamp);
                requestQueue = Volley.newRequestQueue(this);

                //Check permissions
                boolean hasPermissionGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission( android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermissionGranted) {
                    // Without write permission the preferences screen opens and no loop is
                    // scheduled, so the service stays in the foreground doing nothing.
                    Intent in = new Intent();
                    in.setClass(this, IoToolSyncServiceIoToolCloudPreferences.class);
                    in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(in);
                } else if (sendData) {
                    // scheduled must be set before the first posts, because both schedule methods
                    // check it.
                    scheduled = true;
                    scheduleSave();
                    scheduleSend();
                } else {
                    // Schedule data broadcasts
                    broadcastTask = new DataBroadcastTask(this);
                    scheduleBroadcast();
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopWithReason(4);
                return Service.START_NOT_STICKY;
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    /**
     * The error-style notice is shown only when neither a save nor an upload pass is active, so a
     * finished pass does not overwrite a still-active one.
     */
    public void refreshNotification() {
        if (!saving && !sendingFiles) {
            SyncUtils.notifyError(this,notificationManager,notification,contentIntent,"IoToolSyncServiceIoToolCloud",R.string.foreground_service_id);
        }
    }

    // handling for database scheduling and reply
    public void onSaveFinished() {
        // Clearing saving first lets a stop requested during the pass complete in the
        // stopWithReason call below.
        saving = false;
        refreshNotification();
        if (!running) {
            stopWithReason(7);
        } else {
            scheduleSave();
        }
    }

    // Sending files is handled separately, let them complete before stopping the service
    public void onFileSendDone() {
        // The last reply of a pass, success or error, clears sendingFiles and either finishes a
        // deferred stop or posts the next pass.
        pendingUploads--;
        if (pendingUploads == 0) {
            sendingFiles = false;
            refreshNotification();
            if (!running) {
                stopWithReason(9);
            } else {
                scheduleSend();
            }
        }
    }

    public String buildServerUrl(String address, boolean secure) {
        String url = "";
        if (secure) {
            url += "https://";
        } else {
            url += "http://";
        }
        url += address;
        url += "/android/";
        return url;
    }

    /**
     * Receives app-wide command broadcasts and applies them to the service through a weak
     * reference, ignoring intents without a command type.
     */
    public static class CommandReceiver extends BroadcastReceiver {
        private WeakReference<IoToolSyncServiceIoToolCloud> reference;

        public CommandReceiver(IoToolSyncServiceIoToolCloud service) {
            super();
            this.reference = new WeakReference<IoToolSyncServiceIoToolCloud>(service);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null && intent.hasExtra("io.mellevex.iotool.ServiceCommandType")) {
                IoToolSyncServiceIoToolCloud service = reference.get();
                if (service != null) {
                    // Both stop commands lead to the same stop with reason 5.
                    if (intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.ServiceCommandStopAllServices")
                            || intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.CommandStopSyncService")) {
                        service.stopWithReason(5);
                    } else if (intent.getStringExtra("io.mellevex.iotool.ServiceCommandType").equals("io.mellevex.iotool.CommandSetTime")) {
                        if (service.running) {
                            // A missing timestamp extra resets the sessions to time 0.
                            long timeStamp = intent.getLongExtra("io.mellevex.iotool.TimeStampExtra",0);
                            SyncUtils.resetSessions(service.session, service.syncList, timeStamp);
                        }
                    }
                }
            }
        }
    }
}
