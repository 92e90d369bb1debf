/*
 * Static helpers shared by the library: setting up a notification channel, finding installed
 * sensor services and querying their content providers, locating the external data folder, and
 * converting booleans and string arrays to and from stored text. getSensorServiceList builds the
 * two-column table of sensor name and package. findPackageName, queryReadings and queryProperties
 * then look names up in that table.
 */
package io.mellevex.iotool.library.base;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Environment;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IoToolUtils {
    public static void createNotificationChannel(Context context) {
        // Notification channels exist only from API 26, so on older versions nothing is created.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = context.getSystemService(NotificationManager.class);

            // Create the NotificationChannel
            NotificationChannel mChannel = new NotificationChannel(
                    context.getString(StringIds.channelId),
                    context.getString(StringIds.channelName),
                    NotificationManager.IMPORTANCE_LOW);

            mChannel.setDescription(context.getString(StringIds.channelDescription));
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Scans every installed package's services and keeps those whose simple class name starts with
     * the prefix, with the prefix removed. For example, a.b.IoToolSensorServiceFoo in package p
     * becomes the row {"Foo", "p"}. Rows are sorted case-insensitively by name.
     */
    public static String[][] getSensorServiceList(Context context) {
        List<String> service = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_SERVICES);
        for (PackageInfo pi : list) {
            ServiceInfo[] sis = pi.services;
            if (sis != null) {
                for (ServiceInfo si : sis) {
                    String name = si.name.substring(si.name.lastIndexOf(".") + 1);
                    String prefix = "IoToolSensorService";
                    if (name.startsWith(prefix)) {
                        name = name.substring(prefix.length());
                        // A name is listed once, with the first package that declares it.
                        boolean listed = false;
                        for (String entry : service) {
                            if (entry.startsWith(name + " ##### ")) {
                                listed = true;
                            }
                        }
                        if (!listed) {
                            service.add(name + " ##### " + si.packageName);
                        }
                    }
                }
            }
        }

        // Each entry holds name, separator and package joined together, so one sort orders names
        // with their packages, and the split below restores the two columns.
        Collections.sort(service, String.CASE_INSENSITIVE_ORDER);

        String[][] serviceTable = new String[service.size()][2];
        for (int i = 0; i < service.size(); i++) {
            String[] currentService = service.get(i).split(" ##### ");
            serviceTable[i][0] = currentService[0];
            serviceTable[i][1] = currentService[1];
        }

        return serviceTable;
    }

    /**
     * The folder name comes from a string resource and sits directly under the external storage
     * root.
     */
    public static File getExternalDataFile(Context context) {
        return new File(Environment.getExternalStorageDirectory().toString()
                + "/" + getDataFolderName(context));
    }

    public static String getDataFolderName(Context context) {
        return context.getResources().getString(StringIds.dataFolderName);
    }

    public static Cursor queryReadings(Context context,
                                       String sensorId,
                                       String[][] serviceTable) {
        String query = "content://" + findPackageName(context, sensorId, serviceTable) + "."
                + buildServiceName(sensorId) + "Provider/readings";
        ContentResolver resolver = context.getContentResolver();
        Uri table = Uri.parse(query);
        return resolver.query(table, null, null, null, null);
    }

    /**
     * Same authority as queryReadings, with the properties path instead.
     */
    public static Cursor queryProperties(Context context,
                                         String sensorId,
                                         String[][] serviceTable) {
        String query = "content://" + findPackageName(context, sensorId, serviceTable) + "."
                + buildServiceName(sensorId) + "Provider/properties";
        ContentResolver resolver = context.getContentResolver();
        Uri table = Uri.parse(query);
        return resolver.query(table, null, null, null, null);
    }

    public static String buildServiceName(String sensorName) {
        return "IoToolSensorService" + sensorName;
    }

    /**
     * Returns the package of the first row whose name equals sensorName exactly, case included, or
     * an empty string when none does; context is not used.
     */
    public static String findPackageName(Context context, String sensorName, String[][] serviceTable) {
        for (int i = 0; i < serviceTable.length; i++) {
            if (serviceTable[i][0].compareTo(sensorName) == 0) {
                return serviceTable[i][1];
            }
        }
        return "";
    }

    public static boolean isValidEmail(String target) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Sets a 32-bit RGBA window format and turns on dithering.
     */
    public static void configureWindow(Activity a){
        Window window = a.getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    }

    /**
     * Gives null for null, "0" for false and "1" for true; a non-Boolean argument throws
     * ClassCastException.
     */
    public static String booleanToString(Object b) {
        return (b == null) ? null : ((((Boolean) b).booleanValue() == false) ? "0" : "1");
    }

    /**
     * Joins elements with '#', e.g. {"a", "b"} gives "a#b"; an empty array gives "" and null gives
     * null.
     */
    public static String joinWithHash(String[] e) {
        String ret = null;
        if (e != null) {
            ret = "";
            for (int i = 0; i < e.length; i++) {
                if (i > 0) ret += "#";
                ret += e[i];
            }
        }
        return ret;
    }

    /**
     * Only "0" maps to false; any other string, including "false", maps to true, and null stays
     * null.
     */
    public static Object stringToBoolean(String s) {
        return (s == null ? null : (Object) (s.compareTo("0") != 0));
    }

}
