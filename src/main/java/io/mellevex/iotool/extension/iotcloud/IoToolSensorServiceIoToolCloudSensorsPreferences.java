package io.mellevex.iotool.extension.iotcloud;

/**
 * Settings screen for the background IoCloud sensor service.
 */
public class IoToolSensorServiceIoToolCloudSensorsPreferences extends IoToolSyncServiceIoToolCloudPreferences {

	
}
