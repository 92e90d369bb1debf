/*
 * Application subclass that adds nothing beyond the platform's default startup behavior.
 */
package io.mellevex.iotool.extension.iotcloud.analytics;

import android.app.Application;

public class IoToolApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
