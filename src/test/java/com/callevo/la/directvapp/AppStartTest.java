/*
 * Boots the app from its launcher intent under Robolectric and checks the start-up chain: the
 * application class, Firebase's default instance, the first page loaded into the Cordova web view,
 * and the registration of the video plugin under its service name.
 */
package com.callevo.la.directvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;

import cordova.videoplayer.withdrmhandling.CordovaVideoPlayerWithDRMHandling;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void launcherStartsFirebaseThenCordovaWithItsLaunchPageAndThePlugin() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup runs create, start, resume and visible, so Cordova has loaded its page before the
		// checks run.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertTrue(context instanceof DTVApplication);
		assertNotNull(FirebaseApp.getInstance());
		SystemWebView view = main.findViewById(100);
		// The shadow records the last URL the view was asked to load, without a real WebView
		// rendering it.
		assertEquals("file:///android_asset/www/index.html", shadowOf(view).getLastLoadedUrl());
		CordovaWebView cordova = view.getCordovaWebView();
		assertTrue(cordova.getPluginManager().getPlugin("CordovaVideoPlayerWithDRMHandling")
				instanceof CordovaVideoPlayerWithDRMHandling);
	}
}
