/*
 * Sets up the crash handler singleton with this application as soon as the process starts.
 */
package com.torvenix.bamenshenqi.hostandpluginnews;

import android.app.Application;

import com.torvenix.bamenshenqi.hostandpluginnews.bean.MyCrashHandler;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MyCrashHandler.getInstance(0).init(this);
    }
}
