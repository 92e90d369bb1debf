/*
 * Queries the two content providers of the cloud extension through the application's
 * ContentResolver and checks the fixed rows each one answers. The sync provider gives its
 * properties, and the sensors provider gives properties, an empty profile list and empty readings.
 * Each provider must reject a path it does not serve with IllegalArgumentException.
 */
package io.mellevex.iotool.extension.iotcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
    /**
     * Each authority is the provider's class name; the tests append the path segment that selects
     * what is queried.
     */
    private static final String SYNC = "content://io.mellevex.iotool.extension.iotcloud.IoToolSyncServiceIoToolCloudProvider/";
    private static final String SENSORS = "content://io.mellevex.iotool.extension.iotcloud.IoToolSensorServiceIoToolCloudSensorsProvider/";

    @Test
    public void syncProviderGivesItsPropertiesAndRefusesOtherPaths() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(SYNC + "properties"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("IoTool Cloud", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
        // readings is served only by the sensors provider, so the sync provider throws for it
        // instead of returning null or an empty cursor.
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse(SYNC + "readings"), null, null, null, null));
    }

    @Test
    public void cloudSensorsProviderGivesPropertiesNoProfilesAndRefusesOtherPaths() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor properties = resolver.query(Uri.parse(SENSORS + "properties"), null, null, null, null);
        properties.moveToFirst();
        assertEquals("CloudSensors", properties.getString(properties.getColumnIndex("id")));
        // The sensors provider reports no Bluetooth mode.
        assertEquals("None", properties.getString(properties.getColumnIndex("bluetoothmode")));
        properties.close();
        Cursor profiles = resolver.query(Uri.parse(SENSORS + "profiles"), null, null, null, null);
        // No profiles are offered, yet a cursor is still returned rather than null.
        assertEquals(0, profiles.getCount());
        profiles.close();
        Cursor readings = resolver.query(Uri.parse(SENSORS + "readings"), null, null, null, null);
        // Before any fetch from the server, the readings cursor is empty.
        assertEquals(0, readings.getCount());
        readings.close();
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse(SENSORS + "settings"), null, null, null, null));
    }
}
