/*
 * Builds and starts a RequestQueue with a disk cache in the "volley" folder of the app's cache
 * directory. A null stack, which the one-argument form always passes, is chosen by platform level:
 * HurlStack from Gingerbread on, an Apache-client stack with a package/version user agent before
 * that. A stack supplied by the caller is wrapped as given, and every path ends in start.
 */
package d.a.a.w;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.android.volley.Network;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpClientStack;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Factory class for building RequestQueues.
 */
public class Volley {

    public static RequestQueue newRequestQueue(Context c) {
        return newRequestQueue(c, null);
    }
    
    private static RequestQueue start(Context c, Network network){
        File cacheDir = new File(c.getCacheDir(), "volley");
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        // The queue is started before it is returned, so callers can add requests right away.
        queue.start();
        
        return queue;
    }

    public static RequestQueue newRequestQueue(Context c, HttpStack stack) {
        
        Network network = null;
        if (stack == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                network = new BasicNetwork(new HurlStack());
            } else {
                // Older platforms use the Apache HTTP client with a package/version user agent
                String userAgent = "volley/0";
                try {
                    String packageName = c.getPackageName();
                    PackageInfo info = c.getPackageManager().getPackageInfo(packageName, 0);
                    // A failed package lookup leaves "volley/0"; otherwise package p at
                    // versionCode 12 gives "p/12".
                    userAgent = packageName + "/" + info.versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                }

                network = new BasicNetwork(new HttpClientStack(AndroidHttpClient.newInstance(userAgent)));
            }
        }else{
            network = new BasicNetwork(stack);
        }
        
        return start(c, network);
    }
}
