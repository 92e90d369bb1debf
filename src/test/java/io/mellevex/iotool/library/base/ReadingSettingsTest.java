/*
 * Robolectric tests of how ReadingSettings fills a reading's settings from two sources. The first
 * test writes an XML file for the reading id into the "properties" folder under the app's external
 * data folder, then checks the parsed fields and thresholds. The second test writes no file. It
 * stores a tilde-separated "sensorlist" default preference and passes the sensor service list,
 * then checks the fields for a cloud reading id and for the built-in "Event@Application" id.
 */
package io.mellevex.iotool.library.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ReadingSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void readsThePropertiesFileWithItsThresholds() throws Exception {
        File properties = new File(IoToolUtils.getExternalDataFile(app), "properties");
        // mkdirs creates the whole folder chain, so the FileOutputStream below can open a file
        // inside it.
        properties.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(properties, "Temp@Phone.xml"))) {
            out.write(("<reading><id>Temp@Phone</id><name>Temperature</name><shortname>T</shortname>"
                    + "<unit>C</unit><interval>500</interval><displaynumber>true</displaynumber><decimals>1</decimals>"
                    + "<charttype>Point</charttype><setyrange>true</setyrange><minyrange>-10</minyrange><maxyrange>40</maxyrange>"
                    + "<thresholds><threshold><from>-10</from><to>0</to><color>FF0000FF</color><bgcolor>00000000</bgcolor></threshold>"
                    + "<threshold><from>30</from><to>40</to><color>FFFF0000</color><bgcolor>FF000000</bgcolor></threshold></thresholds>"
                    + "</reading>").getBytes());
        }

        // The file name is this id plus ".xml". The empty service list means every asserted value
        // here must come from the file alone.
        ReadingSettings settings = new ReadingSettings("Temp@Phone", 0, app, new String[0][]);

        assertEquals("Temperature", settings.name);
        assertEquals(500, settings.interval);
        assertEquals("Point", settings.chartType);
        assertEquals(40, settings.maxYRange, 0);
        // Index 1 is the second threshold element, from 30 to 40. The 8-digit hex colors become
        // ARGB ints: FFFF0000 for the text and FF000000 for the background.
        assertArrayEquals(new double[] { 30, 40 }, settings.thresholdRanges[1], 0);
        assertArrayEquals(new int[] { 0xFFFF0000, 0xFF000000 }, settings.thresholdColors[1]);
    }

    @Test
    public void withoutAFileAsksTheSensorServicesReadingsProvider() {
        String[][] services = IoToolUtils.getSensorServiceList(app);
        // The message shows the whole service list if the check fails. The id at 56 names this
        // service after its '@'.
        assertTrue(Arrays.deepToString(services),
                Arrays.asList(services).stream().anyMatch(s -> s[0].equals("IoToolCloudSensors")
                        && s[1].equals("io.mellevex.iotool.extension.iotcloud")));
        // In order, the fields are id, name, short name, unit, interval, "f" display number, chart
        // type, "t" set y range, min, max and decimals. commit() writes synchronously before the
        // constructor reads the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("sensorlist", "Hum@Phone~Humidity~H~%~2000~f~Line~t~0~100~1").commit();

        // The values asserted below come from the stored "Hum@Phone" entry, though this id has the
        // form "Hum!Phone@IoToolCloudSensors".
        ReadingSettings settings = new ReadingSettings("Hum!Phone@IoToolCloudSensors", 0, app, services);

        assertEquals("Humidity", settings.name);
        assertEquals("%", settings.unit);
        assertEquals(2000, settings.interval);
        assertEquals(false, settings.displayNumber);
        assertEquals(true, settings.setYRange);
        assertEquals(1, settings.decimals);

        // "Event@Application" has neither a file nor a list entry, yet it gets its own name and a
        // y minimum of -1.
        ReadingSettings event = new ReadingSettings("Event@Application", 0, app, services);
        assertEquals("Application Event", event.name);
        assertEquals(-1, event.minYRange, 0);
    }
}
