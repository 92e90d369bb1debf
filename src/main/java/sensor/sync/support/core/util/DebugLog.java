/*
 * Sends log text as an extra on the SyncMonitorMessage broadcast action, and logMessage first
 * prefixes the current local time, which formatTime renders as 24-hour HH:mm:ss.
 */
package sensor.sync.support.core.util;

import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class DebugLog {
	public static void broadcastMessage(Context appContext, String message) {
		Intent intent = new Intent("io.mellevex.iotool.SyncMonitorMessage");
		intent.putExtra("io.mellevex.iotool.SyncMonitorMessage", message);
		appContext.sendBroadcast(intent);
	}
	
	public static void logMessage(Context appContext, String message) {
		broadcastMessage(appContext, "[" + formatTime(System.currentTimeMillis()) + "] " + message);
	}
	
	public static String formatTime(long ms) {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(ms);
		
		// add padding
		String hour = "" + (c.get(Calendar.HOUR_OF_DAY) < 10 ? "0" : "") + c.get(Calendar.HOUR_OF_DAY);
		// Each field is padded to two digits: hour 7, minute 5 and second 3 give "07:05:03".
		String minute = hour + ":" + (c.get(Calendar.MINUTE) < 10 ? "0" : "") + c.get(Calendar.MINUTE);
		String second = minute + ":" + (c.get(Calendar.SECOND) < 10 ? "0" : "") + c.get(Calendar.SECOND);
		
		return second;
	}
}
