/*
 * Serves read-only metadata about the cloud sensors to other apps through a ContentProvider with
 * three paths: properties, profiles and readings. query matches the URI against the static
 * UriMatcher and fills an in-memory MatrixCursor with that path's column set. Properties give one
 * fixed row, profiles give one row per profileRows entry, and readings give one row per sensor
 * record parsed from a string kept in the default shared preferences. Writes are not accepted:
 * insert throws, and update and delete report zero rows.
 */
package io.mellevex.iotool.extension.iotcloud;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.preference.PreferenceManager;

import io.mellevex.iotool.library.base.IoToolUtils;

// Provides the properties, profiles and readings of the cloud sensors
public class IoToolSensorServiceIoToolCloudSensorsProvider extends ContentProvider 
{
   static final String[] propertyColumns = new String[] 
   {
         "_id",
         "id",
         "name",
         "developer",
         "bluetoothmode"
   };
 
   /**
    * Values are positional and must keep the same order and count as propertyColumns, because the
    * whole array is added as a single cursor row.
    */
   static final Object[] propertyValues = new Object[] 
   {
         1,
         "CloudSensors",
         "IoTool Cloud Sensors",
         "Brightwater Devices",
         "None"
   };
   
  static final String[] profileColumns = new String[] 
   {
         "_id",
         "name",
         "readings"
   };
   
   /**
    * Each entry is read as {id, name, String[] readings}, and query casts the third element to
    * String[]. With the array empty, the profiles path returns a cursor that has columns but no
    * rows.
    */
   static final Object[][] profileRows = new Object[][] { } ;
   
   /**
    * Column order must match the array built for each record in query; the trailing comments give
    * the type each value has in the cursor.
    */
   static final String[] sensorColumns = new String[]
   {
      "_id",                     // int
      "id",                      // string
      "name",                    // string
      "shortname",               // string
      "unit",                    // string
      "interval",                // int
      "displaynumber",           // string
      "charttype",               // string
      "setyrange",               // string
      "minyrange",               // double
      "maxyrange",               // double
      "decimals"                 // int
   };

   private static final int idProperties = 1;
   private static final int idProfiles = 2;
   private static final int idReadings = 3;
   
   static final UriMatcher uriMatcher;
   static
   {
      uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
      uriMatcher.addURI("io.mellevex.iotool.extension.iotcloud.IoToolSensorServiceIoToolCloudSensorsProvider", "properties", idProperties);
      uriMatcher.addURI("io.mellevex.iotool.extension.iotcloud.IoToolSensorServiceIoToolCloudSensorsProvider", "profiles", idProfiles);
      uriMatcher.addURI("io.mellevex.iotool.extension.iotcloud.IoToolSensorServiceIoToolCloudSensorsProvider", "readings", idReadings);
   }

   // Implement this to handle requests for the MIME type of the data
   @Override
   public String getType(Uri uri) 
   {
      // Every known path reports a directory (multi-row) type; an unknown URI throws instead of
      // returning null.
      switch (uriMatcher.match(uri))
      {
         case idProperties:
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.iotool.properties";
         case idProfiles:
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.iotool.profiles";
         case idReadings:
            return ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.iotool.readings";
         default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
      }
   }
 
   @Override
   public Uri insert(Uri uri, ContentValues values) 
   {
      // Always throws, so nothing can be written through the provider.
      throw new SQLException("Failed to add a record into " + uri);
   }

   @Override
   public boolean onCreate() 
   {
      return true;
   }
 
   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
   {
      MatrixCursor cursor;
      String sensorListStr;
      int id, i;
      
      switch (uriMatcher.match(uri))
      {
         case idProperties:
            cursor = new MatrixCursor(propertyColumns);
         
            cursor.addRow(propertyValues);
            break;
        
         case idProfiles:
            cursor = new MatrixCursor(profileColumns);
            
            // joinWithHash turns the profile's readings array into one string. An entry whose
            // third element is not a String[] fails with ClassCastException.
            for (i = 0; i < profileRows.length; i++)
            {
               cursor.addRow(new Object[] 
               {
                  profileRows[i][0], // Profile id
                  profileRows[i][1], // Profile name
                  IoToolUtils.joinWithHash((String[]) profileRows[i][2]) // List of readings in this profile
               });
            }
            
            break;
         
         case idReadings:
            cursor = new MatrixCursor(sensorColumns);

            // Reads the application context's default preference store.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
            
            // The list is read again on every query, so a change to the preference shows up
            // without restarting the provider. A missing key gives the empty string, and no rows
            // are added.
            sensorListStr = sp.getString(this.getContext().getString(R.string.preference_key_sensorlist), "");
            
            // If there is at least one defined reading
            if (sensorListStr.length() > 10)
            {
               // Records are separated by "|" and fields by "~", with 11 fields in sensorColumns
               // order after _id. For example, "t1~Temp~T~C~1000~t~line~f~0~50~1" gives id
               // "t1@IoToolCloudSensors", interval 1000, displaynumber from true, setyrange from
               // false, a range of 0.0 to 50.0 and 1 decimal.
               String[] sensorList = sensorListStr.split("\\|");
   
               for (i = 0; i < sensorList.length; i++)
               {
                  String sensor = sensorList[i];
                  String[] sensorArr = sensor.split("~");
   
                  // _id is the record's position in the stored list, so it changes when records
                  // are reordered or removed.
                  id = i;
   
                  // Any "@" in the stored id becomes "!", so the "@" before the suffix is the only
                  // one in the result. Fields 5 and 7 count as true only when they are exactly
                  // "t". A record with fewer than 11 fields, or with text in a numeric field,
                  // throws from the array index or the parse.
                  cursor.addRow(new Object[]
                  {
                     id,
                     sensorArr[0].replace("@", "!") + "@IoToolCloudSensors",
                     sensorArr[1],
                     sensorArr[2],
                     sensorArr[3],
                     Integer.parseInt(sensorArr[4]),
                     IoToolUtils.booleanToString(sensorArr[5].compareTo("t") == 0),
                     sensorArr[6],
                     IoToolUtils.booleanToString(sensorArr[7].compareTo("t") == 0),
                     Double.parseDouble(sensorArr[8]),
                     Double.parseDouble(sensorArr[9]),
                     Integer.parseInt(sensorArr[10])
                  });
               }
               
            }
            
            break;
      
         default:
            throw new IllegalArgumentException("Unknown URI " + uri);
      }
      
      return cursor;
   }
 
   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) 
   {
      return 0; // We don't update anything
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) 
   {
      return 0; // We don't delete anything
   }
}
