/*
 * Resolves the display and logging settings of one reading and exposes them through the public
 * fields. Construction stores defaults, then tries the reading's XML properties file under the
 * external data folder. If that file is absent or a required part fails to parse, the settings are
 * rebuilt from the defaults and overridden by the matching row of the sensor's readings content
 * provider. An empty or null id becomes XXXDEF, which receives the defaults only. The id
 * Event@Application gets a fixed point-chart setup instead of a provider lookup.
 */
package io.mellevex.iotool.library.base;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public class ReadingSettings {
    private String defaultName;                // Default
    private String defaultShortName;
    private String defaultUnit;
    private int defaultInterval;            // Data logging interval
    /**
     * Not reset by loadFromProvider; after initialize only a non-null provider column or the XML
     * file changes it.
     */
    private boolean calculateVirtualInterval;
    private boolean defaultDisplayNumber;   // Display digits
    private int defaultDecimals;            // Number of decimals
    private String defaultChartType;        // Line or point chart
    private boolean defaultSetYRange;       // Set custom vertical range on chart
    private double defaultMinY;             // Custom minimum value for vertical range
    private double defaultMaxY;             // Custom maximum value for vertical range
    private boolean defaultMarkMissing;
    private int missingColor;               // Missing readings ![00,ff][00-ff][00-ff][00 - ff]
    private double[][] defaultThresholds;    // Defines ranges for value display color [[min,max]]
    private int[][] defaultThresholdColors; // [[TextColor,BackgroundColor]]
    /*
    <threshold><from></from><to></to><color></color><bgcolor></bgcolor></threshold>
    */
    public String name;                    // Custom
    public String shortName;
    public String unit;
    public int interval;                // Data logging interval
    public boolean displayNumber;       // Display digits
    public int decimals;                // Number of decimals
    public String chartType;            // Line or point chart
    public boolean setYRange;           // Set custom vertical range on chart
    public double minYRange;            // Custom minimum value for vertical range
    public double maxYRange;            // Custom maximum value for vertical range
    public double[][] thresholdRanges;        // Defines ranges for value display color [[min,max]]
    public int[][] thresholdColors;        // [[TextColor,BackgroundColor]]
    /**
     * Becomes the text color entry of the single default threshold row.
     */
    private int index;
    /**
     * Set to XXXDEF for an empty id, and replaced by the XML file's /reading/id when the file is
     * read.
     */
    private String sensorId;
    private String[][] serviceTable;
    private File propertiesDir;
    private Context context;

    /**
     * Properties files are looked up under the external data folder given by
     * IoToolUtils.getExternalDataFile.
     */
    public ReadingSettings(String id, int index, Context context, String[][] serviceTable) {
        initialize(id, index, context, IoToolUtils.getExternalDataFile(context), serviceTable);
    }

    /**
     * Resets every public field to its default first, so values half-read by a failed XML load are
     * discarded; the threshold fields always keep the defaults here.
     */
    private void loadFromProvider() {
        name = defaultName;
        shortName = defaultShortName;
        unit = defaultUnit;
        interval = defaultInterval;
        displayNumber = defaultDisplayNumber;
        decimals = defaultDecimals;
        chartType = defaultChartType;
        setYRange = defaultSetYRange;
        minYRange = defaultMinY;
        maxYRange = defaultMaxY;
        thresholdRanges = defaultThresholds;
        thresholdColors = defaultThresholdColors;
        // XXXDEF keeps the defaults, and Event@Application gets fixed values without any provider
        // lookup.
        if (sensorId.compareTo("XXXDEF") != 0) {
            if (sensorId.compareTo("Event@Application") == 0) {
                name = "Application Event";
                shortName = "AppEvent";
                chartType = "Point";
                setYRange = true;
                minYRange = -1;
                maxYRange = 2;
            } else {
                // Read properties from the sensor's readings provider
                Cursor c = IoToolUtils.queryReadings(context,
                        sensorId.substring(sensorId.indexOf("@") + 1),
                        serviceTable);
                // The query above picks the provider from the text after the first '@', e.g.
                // Temp@Foo asks sensor Foo, and uses the whole id when there is no '@'. A null
                // cursor leaves the defaults in place.
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            // Only a row whose id equals the full sensorId is applied. Each column
                            // is read only if the provider has it, and a null value falls back to
                            // the default.
                            if (sensorId.compareTo(c.getString(c.getColumnIndex("id"))) == 0) {
                                if (c.getColumnIndex("name") > -1)
                                    name = c.isNull(c.getColumnIndex("name")) ?
                                            defaultName : c.getString(c.getColumnIndex("name"));
                                if (c.getColumnIndex("shortname") > -1)
                                    shortName = c.isNull(c.getColumnIndex("shortname")) ?
                                            defaultShortName : c.getString(c.getColumnIndex("shortname"));
                                if (c.getColumnIndex("unit") > -1)
                                    unit = c.isNull(c.getColumnIndex("unit")) ?
                                            defaultUnit : c.getString(c.getColumnIndex("unit"));
                                if (c.getColumnIndex("interval") > -1)
                                    interval = c.isNull(c.getColumnIndex("interval")) ?
                                            defaultInterval : c.getInt(c.getColumnIndex("interval"));
                                if (c.getColumnIndex("decimals") > -1)
                                    decimals = c.isNull(c.getColumnIndex("decimals")) ?
                                            defaultDecimals : c.getInt(c.getColumnIndex("decimals"));
                                // Flag columns go through stringToBoolean, so only "0" reads as
                                // false.
                                if (c.getColumnIndex("displaynumber") > -1)
                                    displayNumber = c.isNull(c.getColumnIndex("displaynumber")) ?
                                            defaultDisplayNumber : (Boolean) IoToolUtils.stringToBoolean(c.getString(c.getColumnIndex("displaynumber")));
                                // Unlike the other columns, a null here keeps the current value
                                // rather than restoring a default.
                                if (c.getColumnIndex("calculatevirtualinterval") > -1)
                                    if (!c.isNull(c.getColumnIndex("calculatevirtualinterval")))
                                        calculateVirtualInterval = (Boolean) IoToolUtils.stringToBoolean(c.getString(c.getColumnIndex("calculatevirtualinterval")));
                                if (c.getColumnIndex("charttype") > -1)
                                    chartType = c.isNull(c.getColumnIndex("charttype")) ?
                                            defaultChartType : c.getString(c.getColumnIndex("charttype"));
                                if (c.getColumnIndex("setyrange") > -1)
                                    setYRange = c.isNull(c.getColumnIndex("setyrange")) ?
                                            defaultSetYRange : (Boolean) IoToolUtils.stringToBoolean(c.getString(c.getColumnIndex("setyrange")));
                                if (c.getColumnIndex("minyrange") > -1)
                                    minYRange = c.isNull(c.getColumnIndex("minyrange")) ?
                                            defaultMinY : c.getDouble(c.getColumnIndex("minyrange"));
                                if (c.getColumnIndex("maxyrange") > -1)
                                    maxYRange = c.isNull(c.getColumnIndex("maxyrange")) ?
                                            defaultMaxY : c.getDouble(c.getColumnIndex("maxyrange"));
                                // Stops at the first matching row, so later rows with the same id
                                // are ignored.
                                break;
                            }
                        } while (c.moveToNext());
                    }
                    // Closed whether or not a row matched.
                    c.close();
                }
            }
        }
    }

    /**
     * Stores the defaults both loaders fall back to, and normalizes the id before loadFromXml
     * runs, since the file path is built from sensorId.
     */
    private void initialize(String id, int index, Context context, File propDir, String[][] serviceTable) {
        this.context = context;
        this.serviceTable = serviceTable;
        this.index = index;

        defaultName = "<empty>";
        defaultShortName = "";
        defaultUnit = "";
        defaultInterval = 1000;        // Defaults
        calculateVirtualInterval = false;
        defaultDisplayNumber = true;
        defaultDecimals = 0;
        defaultChartType = "Line";
        defaultSetYRange = false;
        defaultMinY = 0;
        defaultMaxY = 0;
        defaultMarkMissing = true;
        missingColor = 0xFF7F7F7F;
        defaultThresholds = new double[][]{{Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY}};
        // One range covering every value, with the index as its first color and 0 as its second.
        defaultThresholdColors = new int[][]{{index, 0x00000000}};

        propertiesDir = propDir;
        // A null id throws on length() and is caught, so it also becomes XXXDEF.
        try {
            sensorId = id;
            if (sensorId.length() < 1) sensorId = "XXXDEF";
        } catch (Exception e) {
            sensorId = "XXXDEF";
        }

        loadFromXml();
    }

    /**
     * XPath string results are empty for missing elements. A missing interval, decimals or
     * threshold number therefore makes parseInt or parseDouble throw and sends the whole load to
     * loadFromProvider, while missing boolean elements simply read as false. Fields inside their
     * own try blocks use local fallbacks instead.
     */
    private void loadFromXml() {
        try {
            if (hasPropertiesFile()) {
                DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
                Document document = documentBuilder.parse(new File(getPropertiesPath()));
                XPathFactory xpathFactory = XPathFactory.newInstance();
                XPath xpath = xpathFactory.newXPath();
                // Replaces sensorId with the file's id before reading the other fields, so a later
                // failure makes loadFromProvider look up this id.
                sensorId = (String) xpath.evaluate("/reading/id", document, XPathConstants.STRING);
                name = (String) xpath.evaluate("/reading/name", document, XPathConstants.STRING);
                shortName = (String) xpath.evaluate("/reading/shortname", document, XPathConstants.STRING);
                unit = (String) xpath.evaluate("/reading/unit", document, XPathConstants.STRING);
                interval = Integer.parseInt((String) xpath.evaluate("/reading/interval", document, XPathConstants.STRING));
                try {
                    calculateVirtualInterval = Boolean.parseBoolean((String) xpath.evaluate("/reading/calculatevirtualinterval", document, XPathConstants.STRING));
                } catch (Exception e) {
                }
                // Boolean.parseBoolean gives true only for "true", ignoring case, unlike the
                // provider's "0" rule.
                displayNumber = Boolean.parseBoolean((String) xpath.evaluate("/reading/displaynumber", document, XPathConstants.STRING));
                decimals = Integer.parseInt((String) xpath.evaluate("/reading/decimals", document, XPathConstants.STRING));
                try {
                    chartType = (String) xpath.evaluate("/reading/charttype", document, XPathConstants.STRING);
                } catch (Exception e) {
                    chartType = "Line";
                }
                // The three range fields succeed or fail together; a missing minimum or maximum
                // resets all three.
                try {
                    setYRange = Boolean.parseBoolean((String) xpath.evaluate("/reading/setyrange", document, XPathConstants.STRING));
                    minYRange = Double.parseDouble((String) xpath.evaluate("/reading/minyrange", document, XPathConstants.STRING));
                    maxYRange = Double.parseDouble((String) xpath.evaluate("/reading/maxyrange", document, XPathConstants.STRING));
                } catch (Exception e) {
                    setYRange = false;
                    minYRange = 0;
                    maxYRange = 0;
                }
                try {
                    defaultMarkMissing = Boolean.parseBoolean((String) xpath.evaluate("/reading/markmissingdata", document, XPathConstants.STRING));
                } catch (Exception e) {
                }
                try {
                    // Hex text is parsed as a long and narrowed, so eight digits with the top bit
                    // set still fit, e.g. "FF000000" gives the int 0xFF000000.
                    missingColor = (int) Long.parseLong((String) xpath.evaluate("/reading/missingdatacolor", document, XPathConstants.STRING), 16);
                } catch (Exception e) {
                }
                // Get threshold colors
                int t = Integer.parseInt((String) xpath.evaluate("count(/reading/thresholds/threshold)", document, XPathConstants.STRING));
                // The XPath count comes back as text, e.g. "2", so two thresholds give 2-by-2
                // arrays, and zero thresholds give empty arrays.
                thresholdRanges = new double[t][2];
                thresholdColors = new int[t][2];
                // Threshold j is read from the (j+1)th child of thresholds, since XPath positions
                // start at 1; colors use the same hex parsing as missingdatacolor.
                for (int j = 0; j < t; j++) {
                    thresholdRanges[j][0] = Double.parseDouble((String) xpath.evaluate("/reading/thresholds/*[" + (j + 1) + "]/from", document, XPathConstants.STRING));
                    thresholdRanges[j][1] = Double.parseDouble((String) xpath.evaluate("/reading/thresholds/*[" + (j + 1) + "]/to", document, XPathConstants.STRING));
                    thresholdColors[j][0] = (int) Long.parseLong((String) xpath.evaluate("/reading/thresholds/*[" + (j + 1) + "]/color", document, XPathConstants.STRING), 16);
                    thresholdColors[j][1] = (int) Long.parseLong((String) xpath.evaluate("/reading/thresholds/*[" + (j + 1) + "]/bgcolor", document, XPathConstants.STRING), 16);
                }
            } else {
                loadFromProvider();
            }
        } catch (Exception ex) {
            loadFromProvider();
        }
    }

    public String getPropertiesPath() {
        return propertiesDir.toString() + "/properties/" + sensorId + ".xml";
    }

    /**
     * Checks only that the path exists; parse errors are left to loadFromXml.
     */
    public boolean hasPropertiesFile() {
        return (new File(getPropertiesPath())).exists();
    }
}
