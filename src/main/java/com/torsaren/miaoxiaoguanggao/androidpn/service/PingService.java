/*
 * Android service that creates a PingChecker on creation, keeps the default start handling and
 * returns no binder from onBind. A helper loads Properties from a raw resource named androidpn.
 */
package com.torsaren.miaoxiaoguanggao.androidpn.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import app.task.PingChecker;

import java.util.Properties;

public class PingService extends Service {

    Properties config;

    PingChecker pushClient;


    @Override
    public void onCreate() {
        pushClient = new PingChecker();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    private Properties loadConfig() {
        Properties properties = new Properties();

        try {
            // getIdentifier looks the resource up by name at run time and returns 0 when none
            // exists, so openRawResource then throws and the catch below leaves the properties
            // empty.
            int id = getResources().getIdentifier("androidpn", "raw",
                    getPackageName());
            properties.load(getResources().openRawResource(id));
        } catch (Exception e) {
            Log.e("quniam", "Could not find the properties file.", e);
        }


        return properties;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
