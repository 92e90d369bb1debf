/*
 * Settings screen for the cloud sync extension. It loads the preference XML, hides the SSL and
 * database entries, and hooks listeners that check the user name, normalize the send interval and
 * fetch the sensor list. A fetch runs on a pool thread that queues a Volley POST built from the
 * stored server and credential preferences. processSensorList parses the reply and stores it as
 * one '|'-joined string under the sensor-list key. Each nested helper holds the activity only
 * through a WeakReference and does nothing once it is gone; leaving runs saveSettings, and
 * resuming asks for storage write permission.
 */
package io.mellevex.iotool.extension.iotcloud;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import sensor.sync.support.core.util.SyncUtils;
import io.mellevex.iotool.library.base.IoToolUtils;
import io.mellevex.iotool.library.base.ReadingSettings;
import io.mellevex.iotool.library.base.ToolbarPreferenceActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class IoToolSyncServiceIoToolCloudPreferences extends ToolbarPreferenceActivity {

	//Preferences
	private EditTextPreference databaseUserPreference = null;
	/**
	 * Set by bindPreferences and null until onCreate has run it, so the listeners and saveSettings
	 * depend on that order.
	 */
	private EditTextPreference sendIntervalPreference = null;
	private PreferenceManager preferenceManager = null;
	private PreferenceScreen cloudSensorsScreen = null;

	/**
	 * Runs saveSettings off the main thread after destroy; the weak reference lets the activity be
	 * collected first, in which case nothing is saved.
	 */
	private static class SaveSettingsTask extends AsyncTask<Void, Void, Void> {

		private WeakReference<IoToolSyncServiceIoToolCloudPreferences> preferencesRef;

		public SaveSettingsTask(IoToolSyncServiceIoToolCloudPreferences activity) {
			preferencesRef = new WeakReference<>(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {

			IoToolSyncServiceIoToolCloudPreferences activity = preferencesRef.get();

			if (activity != null) {
				activity.saveSettings();
			}
			return null;
		}
	}

	private static class DatabaseUserChangeListener implements Preference.OnPreferenceChangeListener {

		private WeakReference<IoToolSyncServiceIoToolCloudPreferences> preferencesRef;

		public DatabaseUserChangeListener(IoToolSyncServiceIoToolCloudPreferences activity) {
			preferencesRef = new WeakReference<>(activity);
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			IoToolSyncServiceIoToolCloudPreferences activity = preferencesRef.get();

			if (activity != null) {
				// Returning false rejects the typed value, so the stored user name stays as it was
				// and only a toast is shown; true lets the preference persist it.
				if (!IoToolUtils.isValidEmail(newValue.toString())) {
					Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.invalid_database_username),
							Toast.LENGTH_SHORT).show();
					return false;
				}
				return true;
			}
			// With the activity gone, the change is refused.
			return false;
		}
	}

	private static class FetchSensorsClickListener implements Preference.OnPreferenceClickListener {

		private WeakReference<IoToolSyncServiceIoToolCloudPreferences> preferencesRef;

		public FetchSensorsClickListener(IoToolSyncServiceIoToolCloudPreferences activity) {
			preferencesRef = new WeakReference<>(activity);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {

			IoToolSyncServiceIoToolCloudPreferences activity = preferencesRef.get();

			if (activity != null) {
				// executeOnExecutor puts the fetch on the shared pool instead of the serial
				// executor, so it does not wait behind another queued AsyncTask such as the save
				// task.
				new FetchSensorsTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return true;
			}
			return false;
		}
	}

	private static class FetchSensorsTask extends AsyncTask<Void, Void, String> {

		private WeakReference<IoToolSyncServiceIoToolCloudPreferences> preferencesRef;

		public FetchSensorsTask(IoToolSyncServiceIoToolCloudPreferences activity) {
			preferencesRef = new WeakReference<>(activity);
		}

		@Override
		protected String doInBackground(Void... params) {

			IoToolSyncServiceIoToolCloudPreferences activity = preferencesRef.get();

			// loadCloudSensors only queues the request and the reply arrives later through Volley,
			// so this task's result is null and unused.
			if (activity != null)
				activity.loadCloudSensors();

			return null;
		}
	}

	private static class SendIntervalChangeListener implements Preference.OnPreferenceChangeListener {

		public SendIntervalChangeListener(IoToolSyncServiceIoToolCloudPreferences activity) {
			preferencesRef = new WeakReference<>(activity);
		}

		private WeakReference<IoToolSyncServiceIoToolCloudPreferences> preferencesRef;

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {

			IoToolSyncServiceIoToolCloudPreferences activity = preferencesRef.get();

			if (activity != null)
				((EditTextPreference)preference).setText(IoToolSyncServiceIoToolCloud.normalizeInterval(newValue.toString()));

			return false;
		}
	}

	/**
	 * Builds the base URL from the stored SSL flag and server address, falling back to resource
	 * defaults, and queues a POST to the sensor-list script on that base.
	 */
	private void loadCloudSensors ()
	{
		final RequestQueue queue = Volley.newRequestQueue(this);
		final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		boolean useSSLState = mPrefs.getBoolean(
				getString(R.string.preference_key_usessl),
				getResources().getBoolean(R.bool.preference_default_usessl));

		String urlWithBase = buildServerUrl(mPrefs.getString(
				getString(R.string.preference_key_serveraddress),
				getString(R.string.preference_default_serveraddress)), useSSLState);

		if (urlWithBase.length() == 0)
			urlWithBase = "http://localhost/";

		final String fullURL = urlWithBase + "iotool_v1_sensorlist.php";

		StringRequest postRequest = new StringRequest(Request.Method.POST, fullURL,
				new Response.Listener<String>() {
					@Override
					public void onResponse (final String response) {
						// Volley delivers replies on the main thread, which lets processSensorList
						// show toasts and write preferences directly.
						processSensorList(response);
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onFetchError(error);
					}
				}
		) {
			// Volley calls getParams when it builds the request body, so the database name, user
			// and password are read from preferences then and sent as form fields db, un and up.
			@Override
			protected Map<String, String> getParams()
			{
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("db", mPrefs.getString(getString(R.string.preference_key_database),
						getString(R.string.preference_default_database)));
				params.put("un", mPrefs.getString(getString(R.string.preference_key_databaseuser),
						getString(R.string.preference_default_databaseuser)));
				params.put("up", mPrefs.getString(getString(R.string.preference_key_databasepass),
						getString(R.string.preference_default_databasepass)));

				return params;
			}
		};
		queue.add (postRequest);
	}

	/**
	 * Must run after addPreferencesFromResource; it fills the three fields that onCreate later
	 * hooks up, while the other lookups stay local.
	 */
	private void bindPreferences() {
		EditTextPreference serverAddressPreference = (EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_serveraddress));
		EditTextPreference databasePreference = (EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_database));
		databaseUserPreference = (EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_databaseuser));
		EditTextPreference databasePasswordPreference = (EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_databasepass));

		CheckBoxPreference showNewestDataPreference = (CheckBoxPreference) preferenceManager.findPreference(getString(R.string.preference_key_show_newest_data));
		sendIntervalPreference = (EditTextPreference) preferenceManager.findPreference(getString(R.string.preference_key_sendinterval));
		cloudSensorsScreen = (PreferenceScreen) preferenceManager.findPreference(getString(R.string.preference_key_screen_get_cloud_sensors));
	}

	private void setupPreferences() {
	}

	/**
	 * Checks the user name, showing a toast if it is not an e-mail, and restores the default send
	 * interval when the stored text is empty; the text preferences persist their own values. Any
	 * exception, such as one from a null preference text, is logged and swallowed.
	 */
	private void saveSettings() {
		try {

			if (!IoToolUtils.isValidEmail(databaseUserPreference.getText().toString()))
				Toast.makeText(
						getApplicationContext(),
						getString(R.string.invalid_database_username),
						Toast.LENGTH_LONG)
						.show();

			if (sendIntervalPreference.getText().toString().toUpperCase().equals(""))
				sendIntervalPreference.setText(getString(R.string.preference_default_sendinterval));

			System.gc();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.e("IoTool Log", "Error stack trace on save:" + ex.getMessage());
		}
	}

	public String buildServerUrl(String dataServerAddress, boolean useSSL)
	{
		String fullURL = "";

		//protocol
		if (useSSL)
		{
			fullURL += "https://";
		}
		else
		{
			fullURL += "http://";
		}

		//server address
		fullURL += dataServerAddress;

		//type
		fullURL += "/android/";

		return fullURL;
	}

	public void onFetchError (VolleyError error)
	{
		Toast.makeText(
				this,
				this.getString(R.string.cloud_sensors_failed),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Example: "ok|7~~x|9~Temp~T~C" gives status "ok" and the entries "7~~x" and "9~Temp~T~C". The
	 * second is stored as sent; the first has an empty name field and is rebuilt from local
	 * ReadingSettings for id 7.
	 */
	public void processSensorList (final String response)
	{
		String removeTrailingAndLeading = response.trim();

		// The reply must look like "ok|entry|entry..."; a reply without a '|' is taken whole as the
		// answer, so an error text counts as a failure.
		String requestResponse = removeTrailingAndLeading.split("\\|")[0];
		if (requestResponse.compareTo("ok") == 0)
		{
			String serverSensorList = removeTrailingAndLeading.substring(removeTrailingAndLeading.indexOf("|") + 1);
			String[] serverSensorsList = serverSensorList.split("\\|");

			String validSensors[][] = IoToolUtils.getSensorServiceList(getApplicationContext());

			String storeSensorList = "";
			for (int i = 0; i < serverSensorsList.length; i++) {
				// An entry without a '~', such as the empty one of "ok|", holds no sensor.
				if (!serverSensorsList[i].contains("~"))
					continue;

				// Adds the separator only once something has been stored, so the saved list has no
				// leading '|'.
				if (storeSensorList.length() > 1)
					storeSensorList += "|";

				// Each entry is '~'-separated. An empty second field means the server sent only an
				// id, so local ReadingSettings fill in the rest.
				String[] line = serverSensorsList[i].split("~");
				if (line[1].length() == 0) {
					ReadingSettings rdsRowSettings = new ReadingSettings(line[0],
							0, getApplicationContext(), validSensors);

					// Rebuilt entries follow the layout id~name~short name~unit~interval~number
					// flag~chart type~range flag~min~max~decimals, with booleans written as t or
					// f; an "<empty>" name falls back to the id.
					storeSensorList +=
							line[0] + "~" +
									(rdsRowSettings.name.compareTo("<empty>") == 0 ? line[0] : rdsRowSettings.name) + "~" +
									rdsRowSettings.shortName + "~" +
									rdsRowSettings.unit + "~" +
									rdsRowSettings.interval + "~" +
									(rdsRowSettings.displayNumber ? "t" : "f") + "~" +
									rdsRowSettings.chartType + "~" +
									(rdsRowSettings.setYRange ? "t" : "f") + "~" +
									rdsRowSettings.minYRange + "~" +
									rdsRowSettings.maxYRange + "~" +
									rdsRowSettings.decimals;
				}
				else
					storeSensorList += serverSensorsList[i];
			}

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			// commit writes synchronously before the success toast; a list with no usable entries
			// still overwrites the stored one with an empty string.
			prefs.edit().putString(getString(R.string.preference_key_sensorlist), storeSensorList).commit();

			Toast.makeText(
					this,
					this.getString(R.string.cloud_sensors_updated),
					Toast.LENGTH_SHORT).show();
		}
		else
		{
			// Any status other than exactly ok, after trimming, leaves the stored list untouched.
			Toast.makeText(
					this,
					this.getString(R.string.cloud_sensors_failed),
					Toast.LENGTH_SHORT).show();
		}
	}


	@Override
	public void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		IoToolUtils.configureWindow(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Back saves at once, and onDestroy then queues another save, so saveSettings can run
		// twice when the screen is left.
		saveSettings();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(SyncUtils.queryProperty(
				this,
				"IoToolSyncServiceIoToolCloud",
				getPackageName()));

		addPreferencesFromResource(R.xml.datatransferservicepreferences);
		preferenceManager = getPreferenceManager();
		// bindPreferences must follow addPreferencesFromResource. The SSL flag, SSL password and
		// database name are then removed from the server category, so loadCloudSensors uses their
		// stored or default values.
		bindPreferences();
		((PreferenceCategory)preferenceManager.findPreference(getString(R.string.preference_key_category_server_connectivity_settings))).removePreference(
				preferenceManager.findPreference(getString(R.string.preference_key_usessl)));
		((PreferenceCategory)preferenceManager.findPreference(getString(R.string.preference_key_category_server_connectivity_settings))).removePreference(
				preferenceManager.findPreference(getString(R.string.preference_key_sslpass)));
		((PreferenceCategory)preferenceManager.findPreference(getString(R.string.preference_key_category_server_connectivity_settings))).removePreference(
				preferenceManager.findPreference(getString(R.string.preference_key_database)));

		sendIntervalPreference.setOnPreferenceChangeListener(new SendIntervalChangeListener(this));
		databaseUserPreference.setOnPreferenceChangeListener(new DatabaseUserChangeListener(this));

		setupPreferences();

		cloudSensorsScreen.setOnPreferenceClickListener(new FetchSensorsClickListener(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// saveSettings runs on the AsyncTask background thread; if the activity has already been
		// collected by then, nothing is saved.
		new SaveSettingsTask(this).execute();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			// The request code that onResume passes to requestPermissions.
			case 69:
				boolean permissionDenied = false;

				// An empty result array, as when the request is interrupted, counts as denial, as
				// does any entry that is not granted; on denial a toast is shown and the screen
				// closes.
				if (grantResults.length > 0) {
					for (int i : grantResults)
						if (i != PackageManager.PERMISSION_GRANTED)
							permissionDenied = true;
				} else {
					permissionDenied = true;
				}

				if (permissionDenied) {
					Toast.makeText(
							getApplicationContext(),
							"IoToolSyncServiceIoToolCloud " + getString(R.string.request_permission_explanation),
							Toast.LENGTH_LONG)
							.show();
					finish();
				}

				return;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// On API 23 and later, without storage write permission, the request is posted 100 ms
		// later on the main looper, and its result returns to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Repeats the version check so the call that exists only from M onward
						// stays inside a guarded block.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							requestPermissions(new String[]{
											Manifest.permission.WRITE_EXTERNAL_STORAGE},
									69);
						}
					}
				}, 100);
			}
		}
	}
}
