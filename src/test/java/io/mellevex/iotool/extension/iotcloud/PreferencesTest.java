/*
 * Drives the cloud settings activity under Robolectric. Each test builds the screen through open()
 * and looks preferences up by their string-resource keys through find(). It then calls their click
 * or change listeners directly and checks the resulting toast, stored preference or provider
 * cursor. The fetch tests depend on the server and account state from the base class. The last
 * test feeds a permission result by hand to check that a denial finishes the activity.
 */
package io.mellevex.iotool.extension.iotcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;

public class PreferencesTest extends CloudTestBase {

    /**
     * setup() takes the activity through create, start and resume, so the preference hierarchy and
     * its listeners exist before any find().
     */
    private IoToolSyncServiceIoToolCloudPreferences open() {
        return Robolectric.buildActivity(IoToolSyncServiceIoToolCloudPreferences.class).setup().get();
    }

    private Preference find(IoToolSyncServiceIoToolCloudPreferences screen, int key) {
        // Keys are resource ids, so the lookup goes through getString; findPreference gives null
        // for a key the screen does not hold, which the first test relies on.
        return screen.getPreferenceManager().findPreference(app.getString(key));
    }

    @Test
    public void opensTitledAndFetchesTheCloudSensorsThatTheReadingsProviderServes() throws Exception {
        // One stored row for Temp@Phone gives the server a sensor to list, which the readings
        // provider is expected to expose after the fetch.
        account().rows.put("Temp@Phone", new TreeMap<>(java.util.Map.of(1000L, 1.0)));
        IoToolSyncServiceIoToolCloudPreferences screen = open();
        assertEquals("IoTool Cloud", screen.getSupportActionBar().getTitle());
        // The SSL and database options are expected to be absent from this screen.
        assertNull(find(screen, R.string.preference_key_usessl));
        assertNull(find(screen, R.string.preference_key_database));

        Preference fetch = find(screen, R.string.preference_key_screen_get_cloud_sensors);
        // The listener is called directly instead of clicking a view; the wait below ends once the
        // sensor list key has been stored in the default preferences.
        fetch.getOnPreferenceClickListener().onPreferenceClick(fetch);
        runUntil(() -> PreferenceManager.getDefaultSharedPreferences(app)
                .contains(app.getString(R.string.preference_key_sensorlist)));

        assertEquals(app.getString(R.string.cloud_sensors_updated), ShadowToast.getTextOfLatestToast());
        Cursor readings = app.getContentResolver().query(Uri.parse(
                "content://io.mellevex.iotool.extension.iotcloud.IoToolSensorServiceIoToolCloudSensorsProvider/readings"),
                null, null, null, null);
        assertEquals(1, readings.getCount());
        readings.moveToFirst();
        // The provider id replaces the @ of the name with ! and adds a suffix for the cloud
        // sensors, while name keeps the sensor's own form.
        assertEquals("Temp!Phone@IoToolCloudSensors", readings.getString(readings.getColumnIndex("id")));
        assertEquals("Temp@Phone", readings.getString(readings.getColumnIndex("name")));
        assertEquals(1000, readings.getInt(readings.getColumnIndex("interval")));
        readings.close();
    }

    @Test
    public void aFailedFetchSaysSo() throws Exception {
        // With the server stopped before the screen opens, the fetch must fail; waiting for any
        // toast avoids depending on when it appears.
        server.stop();
        IoToolSyncServiceIoToolCloudPreferences screen = open();
        Preference fetch = find(screen, R.string.preference_key_screen_get_cloud_sensors);
        fetch.getOnPreferenceClickListener().onPreferenceClick(fetch);
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.cloud_sensors_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aSensorListReplyWithoutBarsOrWithAnEntryWithoutFieldsIsNoCrash() {
        IoToolSyncServiceIoToolCloudPreferences screen = open();
        // A reply with no bar separator counts as a failure and is not parsed.
        screen.processSensorList("database error");
        assertEquals(app.getString(R.string.cloud_sensors_failed), ShadowToast.getTextOfLatestToast());

        String entry = "Temp@Phone~Temperature~T~C~1000~t~Line~f~0~0~1";
        // The first bar-separated field is a status and is not stored, and "broken" has no tilde
        // fields and is dropped, so only the well-formed entry reaches the sensor list preference.
        screen.processSensorList("ok|broken|" + entry);
        assertEquals(entry, PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.preference_key_sensorlist), null));
        assertEquals(app.getString(R.string.cloud_sensors_updated), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusesAUserThatIsNoEmailAddressAndNormalisesTheInterval() {
        IoToolSyncServiceIoToolCloudPreferences screen = open();
        Preference user = find(screen, R.string.preference_key_databaseuser);
        // Returning false rejects the value so it is not persisted, and a toast gives the reason.
        assertFalse(user.getOnPreferenceChangeListener().onPreferenceChange(user, "not an address"));
        assertEquals(app.getString(R.string.invalid_database_username), ShadowToast.getTextOfLatestToast());
        assertTrue(user.getOnPreferenceChangeListener().onPreferenceChange(user, "me@example.com"));

        EditTextPreference interval = (EditTextPreference) find(screen, R.string.preference_key_sendinterval);
        // The interval listener rewrites the text itself: spaces are removed (" 5 m" becomes
        // "5m"), a value with no number falls back to "10s", and a zero count becomes 10 with its
        // unit kept ("0h" becomes "10h").
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, " 5 m");
        assertEquals("5m", interval.getText());
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "soon");
        assertEquals("10s", interval.getText());
        interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "0h");
        assertEquals("10h", interval.getText());
    }

    @Test
    public void closesWhenTheStoragePermissionIsDenied() {
        // Denying the permission before the screen opens makes the activity ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IoToolSyncServiceIoToolCloudPreferences screen = open();
        // The request is checked only after 200 ms have been advanced, so it need not be made
        // inside onCreate.
        advance(200);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 69 must be the one the activity uses; a denied result for it is expected to
        // finish the screen.
        screen.onRequestPermissionsResult(69, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        assertTrue(screen.isFinishing());
    }
}
