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
    private static final String SYNC = "content://io.mellevex.iotool.extension.iotcloud.IoToolSyncServiceIoToolCloudProvider/";

    @Test
    public void syncProviderGivesItsPropertiesAndRefusesOtherPaths() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor cursor = resolver.query(Uri.parse(SYNC + "properties"), null, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("IoTool Cloud", cursor.getString(cursor.getColumnIndex("name")));
        cursor.close();
        assertThrows(IllegalArgumentException.class,
                () -> resolver.query(Uri.parse(SYNC + "readings"), null, null, null, null));
    }
}
