/*
 * Static helpers for syncing per-sensor SQLite data. loadNewData resets each SensorEntry and fills
 * it from the sync table, which records per session and sensor the id ranges (hi, lo) read so far.
 * writeSyncRows then stores the new bounds back to that table. broadcastSamples sends pending
 * samples older than lastSyncTime, and resetSessions clears the pending samples and moves that
 * cutoff. A separate path lists data files not yet recorded in the files database, and
 * insertSyncFile records each one.
 */
package sensor.sync.support.core.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import io.mellevex.iotool.library.base.SensorDataReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * <P>Helpers for syncing sensor data files and the stored sync state.</p>
 */
public class SyncUtils {
	/**
	 * Gzips the platform-default bytes of data and returns Base64 text. Base64.DEFAULT wraps lines.
	 */
	public static String gzipBase64(String data) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(data.length());
		GZIPOutputStream zipStream = new GZIPOutputStream(byteStream);
		zipStream.write(data.getBytes());
		// Closing the gzip stream first finishes the deflater and writes the gzip trailer; reading
		// byteStream earlier would give incomplete data.
		zipStream.close();
		byte[] gzipBytes = byteStream.toByteArray();
		byteStream.close();
		
		return new String(Base64.encode(gzipBytes, Base64.DEFAULT));
	}
	
	/**
	 * Each sensor is broadcast on "io.mellevex.iotool.Data" plus its name, with values and
	 * timestamps as parallel arrays; a sensor with nothing to send still gets empty arrays.
	 */
	public static void broadcastSamples(Context context, SyncSession syncSession, SensorList sensors) {
		for (int i = 0; i < sensors.size(); ++i) {
			SensorEntry entry = sensors.get(i);
			
			Intent intent = new Intent("io.mellevex.iotool.Data" + entry.getName());
			ArrayList<String> samples = new ArrayList<String>();
			
			// Stops at the first sample whose timestamp is not below lastSyncTime, so that sample
			// and all after it stay pending.
			while (entry.pending.size() > 0
					&& parseTimestamp(entry.pending.get(0)) < syncSession.lastSyncTime) {
				samples.add(entry.pending.get(0));
				entry.pending.remove(0);
			}
			
			int samplesCount = samples.size();
			double[] values = new double[samplesCount];
			long[] stamps = new long[samplesCount];
			
			for (int j = 0; j < samplesCount; ++j) {
				values[j] = Double.parseDouble(samples.get(j).split(",")[1]);
				stamps[j] = Long.parseLong(samples.get(j).split(",")[0]);
			}
			
			intent.putExtra("io.mellevex.iotool.ValueExtra", values);
			intent.putExtra("io.mellevex.iotool.TimeStampExtra", stamps);
			
			context.sendBroadcast(intent);
		}
	}
	
	public static void broadcastSessionFinished(Context context, SyncSession syncSession) {
		Intent intent = new Intent("io.mellevex.iotool.ServiceCommand");
		intent.putExtra("io.mellevex.iotool.ServiceCommandType",
				"io.mellevex.iotool.CommandSessionTransferFinished");
		intent.putExtra("io.mellevex.iotool.SessionID", syncSession.sessionId);
		
		context.sendBroadcast(intent);
	}
	
	public static String[] listDataFiles(SyncSession syncSession) {
		File dir = new File(syncSession.dataDir.toString() + "/Data");
		return dir.exists() ? dir.list() : new String[0];
	}
	
	/**
	 * Appends matching rows as "timestamp,value" strings within the session's inclusive time
	 * window and records the highest and lowest id read; with no rows both stay 0.
	 */
	private static void queryRange(SyncSession syncSession, String sensorName, long maxEntries, String minIdClause, SensorEntry sensor, boolean isNew) {
		SensorDataReader reader = new SensorDataReader(sensorName, syncSession.dataDir);
		reader.query(minIdClause + " AND timestamp >= " + syncSession.startTime + " AND timestamp <= " + syncSession.endTime, "id DESC", false, maxEntries);
		
		long lo = 0;
		long hi = 0;
		
		// Rows come newest first: the first id is the highest, the last one the lowest
		if (reader.moveToFirst()) {
			hi = reader.getId();
			
			do {
				sensor.pending.add(reader.getTimestamp() + "," + reader.getDoubleValue());
				lo = reader.getId();
			} while (reader.moveToNext());
		}
		
		reader.close();
		
		// A new range needs both bounds, but the older gap only needs its lowest id, which
		// writeSyncRows compares with olderHi.
		if (isNew) {
			sensor.newLast = lo;
			sensor.newFirst = hi;
		} else {
			sensor.olderLast = lo;
		}
	}
	
	public static Long parseTimestamp(String val) {
		return Long.parseLong(val.split(",")[0]);
	}
	
	/**
	 * Opens or creates the System/<name>Files.sqlite database listing files recorded by
	 * insertSyncFile; the caller must close it.
	 */
	public static SQLiteDatabase openFilesDb(SyncSession syncSession) {
		SQLiteDatabase fdb = SQLiteDatabase.openOrCreateDatabase(
				new File(syncSession.dataDir.toString()
						+ "/System/" + syncSession.name
						+ "Files.sqlite"), null);
		
		fdb.execSQL("CREATE TABLE IF NOT EXISTS syncf (filename TEXT);");
		fdb.execSQL("CREATE INDEX IF NOT EXISTS idxfn ON syncf (filename);");
		
		return fdb;
	}
	
	public static String[] getNewFiles(SyncSession syncSession, SensorList sensors) {
		return filterNewFiles(syncSession, sensors, listDataFiles(syncSession));
	}
	
	public static String[] filterNewFiles(SyncSession syncSession, SensorList sensors, String[] files) {
		ArrayList<String> newFiles = new ArrayList<String>();
		SQLiteDatabase fdb = openFilesDb(syncSession);
		
		for (String item : files) {
			// Names must look like sensor-timestamp-rest: "Temp-1500-a" gives sensor "Temp" and
			// timestamp 1500; a name with fewer than two '-' makes substring or parseLong throw.
			if (sensors.containsName(item.substring(0, item.indexOf("-")))) {
				long timestamp = Long.parseLong(
						item.substring(item.indexOf("-") + 1, item.indexOf("-", item.indexOf("-") + 1)));
				
				if (timestamp >= syncSession.startTime
						&& timestamp <= syncSession.endTime) {
					Cursor fileCursor = fdb.rawQuery(
							"SELECT filename FROM syncf WHERE filename=?;", new String[] { item });
					
					if (fileCursor.getCount() == 0) {
						boolean useFile = true;
						File file = new File(syncSession.dataDir.toString() + "/Data/" + item);
						
						// While live, skip files changed within the last 30 seconds
						if (syncSession.live
								&& System.currentTimeMillis() <= (file.lastModified() + 30000)) {
							useFile = false;
						}
						
						if (useFile) {
							newFiles.add(item);
						}
					}
					
					fileCursor.close();
				}
			}
		}
		
		fdb.close();
		return newFiles.toArray(new String[newFiles.size()]);
	}
	
	/**
	 * The sync table keeps each range as hi (upper id) and lo (lower id); the index serves
	 * loadNewData's hi-ordered lookups. The caller must close the database.
	 */
	public static SQLiteDatabase openSyncDb(SyncSession syncSession) {
		SQLiteDatabase cdb = SQLiteDatabase.openOrCreateDatabase(
				new File(syncSession.dataDir.toString()
						+ "/System/" + syncSession.name
						+ ".sqlite"), null);
		
		cdb.execSQL("CREATE TABLE IF NOT EXISTS sync (session INTEGER DEFAULT 0, sensor TEXT, hi INTEGER, lo INTEGER);");
		cdb.execSQL("CREATE INDEX IF NOT EXISTS idxsync ON sync (session, sensor, hi);");
		
		return cdb;
	}
	
	public static String queryProperty(Context appContext, String extraPath, String appName) {
		String uri;
		
		uri = "content://" + appName + "." + extraPath + "Provider/properties";
		Cursor cursor = appContext.getContentResolver().query(
				Uri.parse(uri), null, null, null, null);
		
		String results = "";
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				results = cursor.getString(cursor.getColumnIndex("name"));
			}
			
			cursor.close();
		}
		
		return results;
	}
	
	/**
	 * Must run after loadNewData in the same cycle, because it reads the bounds that loadNewData
	 * resets and fills.
	 */
	public static void writeSyncRows(SensorList sensors, SyncSession syncSession, SQLiteDatabase cdb) {
		for (int i = 0; i < sensors.size(); ++i) {
			SensorEntry entry = sensors.get(i);
			
			if (!entry.enabled) {
				continue;
			}
			
			// A gap of more than one id starts a separate range: syncedHi 100, newLast 120,
			// newFirst 150 inserts hi 150, lo 120.
			if (entry.newLast - entry.syncedHi > 1) {
				cdb.execSQL("INSERT INTO sync VALUES (" + syncSession.sessionId + ", ?, "
						+ entry.newFirst + ", " + entry.newLast + ");", new Object[] { entry.getName() });
			}
			
			// Adjacent ids extend the current range instead: syncedHi 100, newLast 101, newFirst
			// 150 raise that row's hi to 150.
			if (entry.newLast - entry.syncedHi == 1) {
				cdb.execSQL("UPDATE sync SET hi=" + entry.newFirst + " WHERE session=" + syncSession.sessionId
						+ " AND sensor=? AND hi=" + entry.syncedHi + " AND lo="	+ entry.syncedLo	+ ";",
						new Object[] { entry.getName() });
				// The row's hi has changed, so the lo updates below must match the new value in
				// their WHERE clause.
				entry.syncedHi = entry.newFirst;
			}
			
			if (entry.olderLast > 0) {
				// If the gap was read down to just above olderHi, the current range takes the
				// older one's lo: olderHi 50, olderLo 10, olderLast 51 set lo to 10; otherwise lo
				// drops to olderLast.
				if (entry.olderLast - entry.olderHi == 1) {
					cdb.execSQL("UPDATE sync SET lo=" + entry.olderLo + " WHERE session=" + syncSession.sessionId	+ " AND sensor=?"
							+ " AND hi=" + entry.syncedHi + " AND lo=" + entry.syncedLo + ";", new Object[] { entry.getName() });
				} else {
					cdb.execSQL("UPDATE sync SET lo=" + entry.olderLast	+ " WHERE session=" + syncSession.sessionId + " AND sensor=?"
							+ " AND hi=" + entry.syncedHi + " AND lo=" + entry.syncedLo + ";", new Object[] { entry.getName() });
				}
			}
		}
	}
	
	public static void insertSyncFile(SyncSession syncSession, String sampleFile) {
		SQLiteDatabase fdb = openFilesDb(syncSession);
		
		fdb.execSQL("INSERT INTO syncf VALUES (?);", new Object[] { sampleFile });
		fdb.close();
	}
	
	/**
	 * Posts an ongoing notification with the app name string as channel id; reusing nid replaces
	 * the earlier one. The warning and error variants differ only in title and icon.
	 */
	public static void notifyInfo(Context appContext, NotificationManager nm, Notification notification, PendingIntent contentIntent, String infoText, int nid) {
		String infoTitle = appContext.getResources().getString(NotificationStrings.infoTitle);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, appContext.getString(NotificationStrings.appName));
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(NotificationIcons.iconInfo);
		builder.setWhen(System.currentTimeMillis());
		builder.setOngoing(true);
		builder.setContentText(infoText);
		builder.setContentTitle(infoTitle);
		
		nm.notify(nid, builder.build());
	}
	
	public static void notifyWarning(Context appContext, NotificationManager nm, Notification notification, PendingIntent contentIntent, String warningText, int nid) {
		String warningTitle = appContext.getResources().getString(NotificationStrings.warningTitle);
		
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(appContext, appContext.getString(NotificationStrings.appName));
		mNotifyBuilder.setContentIntent(contentIntent);
		mNotifyBuilder.setSmallIcon(NotificationIcons.iconWarning);
		mNotifyBuilder.setWhen(System.currentTimeMillis());
		mNotifyBuilder.setOngoing(true);
		mNotifyBuilder.setContentText(warningText);
		mNotifyBuilder.setContentTitle(warningTitle);
		nm.notify(nid, mNotifyBuilder.build());
	}
	
	public static void notifyError(Context appContext, NotificationManager nm, Notification notification, PendingIntent contentIntent, String errorText, int nid) {
		String errorTitle = appContext.getResources().getString(NotificationStrings.errorTitle);
		
		NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(appContext, appContext.getString(NotificationStrings.appName));
		mNotifyBuilder.setContentIntent(contentIntent);
		mNotifyBuilder.setSmallIcon(NotificationIcons.iconError);
		mNotifyBuilder.setWhen(System.currentTimeMillis());
		mNotifyBuilder.setOngoing(true);
		mNotifyBuilder.setContentText(errorText);
		mNotifyBuilder.setContentTitle(errorTitle);
		nm.notify(nid, mNotifyBuilder.build());
	}
	
	public static boolean loadNewData(SensorList sensors, SyncSession syncSession, SQLiteDatabase cdb) {
		Boolean hasPending = false;
		
		for (int i = 0; i < sensors.size(); ++i) {
			SensorEntry sensor = sensors.get(i);
			
			sensor.reset();
			
			if (!new File(syncSession.dataDir + "/" + sensor.getName() + ".sqlite").exists()) {
				continue;
			}
			
			// Integer division: a samplePeriod of 5000 gives 15 entries, and any period below 1000
			// gives 0.
			long maxEntries = ((syncSession.samplePeriod / 1000) * 3);
			
			// When not live, use a fixed batch size
			if (!syncSession.live) {
				maxEntries = 200;
			}
			
			Cursor lastCursor = cdb.rawQuery("SELECT * FROM sync WHERE session=" + syncSession.sessionId
					+ " AND sensor=? ORDER BY hi DESC LIMIT 1;", new String[] { sensor.getName() });
			
			if (lastCursor.moveToFirst()) {
				sensor.syncedHi = lastCursor.getLong(lastCursor.getColumnIndex("hi"));
				sensor.syncedLo = lastCursor.getLong(lastCursor.getColumnIndex("lo"));
			} else {
				// With no row for this session the placeholder (hi 0, lo 0) keeps syncedHi 0, so
				// every id above 0 counts as new.
				cdb.execSQL("INSERT INTO sync VALUES ("	+ syncSession.sessionId + ", ?, 0, 0);",
						new Object[] { sensor.getName() });
			}
			
			queryRange(syncSession, sensor.getName(), 2 * maxEntries, "id > " + sensor.syncedHi, sensor, true);
			
			// Only a lo above 1 can leave ids below the current range; with no lower range olderHi
			// stays 0 and the gap reaches down to id 1.
			if (sensor.syncedLo > 1) {
				lastCursor.close();
				lastCursor = cdb.rawQuery("SELECT * FROM sync WHERE session=" + syncSession.sessionId
						+ " AND sensor=? AND hi < " + sensor.syncedLo + " ORDER BY hi DESC LIMIT 1;",
						new String[] { sensor.getName() });
				
				if (lastCursor.moveToFirst()) {
					sensor.olderHi = lastCursor.getLong(lastCursor.getColumnIndex("hi"));
					sensor.olderLo = lastCursor.getLong(lastCursor.getColumnIndex("lo"));
				}
				
				queryRange(syncSession, sensor.getName(), maxEntries,	"id > " + sensor.olderHi + " AND id < " + sensor.syncedLo, sensor, false);
			}
			
			lastCursor.close();
			
			if (sensor.pending.size() > 0) {
				hasPending = true;
			}
		}
		
		return hasPending;
	}
	
	/**
	 * Moves the cutoff that broadcastSamples compares timestamps against.
	 */
	public static void resetSessions(SyncSession syncSession, SensorList sensors, long syncTime) {
		for (int i = 0; i < sensors.size(); ++i) {
			sensors.get(i).pending.clear();
		}
		
		syncSession.lastSyncTime = syncTime;
	}
}
