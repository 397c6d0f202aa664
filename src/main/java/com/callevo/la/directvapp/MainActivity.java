/*
 * Launch activity of the Cordova app: it loads the configured start page into the web view, then
 * turns on Crashlytics crash reporting through Fabric.
 */
package com.callevo.la.directvapp;

import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);

        Fabric.with(this, new Crashlytics());
    }
}
