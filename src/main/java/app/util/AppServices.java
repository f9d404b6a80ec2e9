/*
 * Keeps one lazily created Volley RequestQueue for the whole process, built from the application
 * context rather than the caller's context.
 */
package app.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Application-wide singleton that lazily creates and keeps the shared service instance.
 */

public class AppServices {

    private RequestQueue service;
    private static AppServices instance;
    private static Context appContext;

    private AppServices(Context context) {
        appContext = context;
        // appContext must be assigned before this call, because getService() builds the queue from
        // it.
        service = getService();
    }

    public static synchronized AppServices getInstance(Context context) {
        if (instance == null) {
            instance = new AppServices(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getService() {
        if (service == null) {
            service = Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return service;
    }

}
