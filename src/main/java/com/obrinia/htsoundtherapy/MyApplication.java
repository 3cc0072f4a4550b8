package com.obrinia.htsoundtherapy;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context so classes without a context of their own can reach resources.
 */
public class MyApplication extends Application {

    private static Context context;

    /**
     * Returns null until this application's onCreate has run.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        MyApplication.context = getApplicationContext();
    }

    public static Context getAppContext() {
        return MyApplication.context;
    }
}
