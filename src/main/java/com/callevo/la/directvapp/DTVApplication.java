/*
 * Initializes Firebase when the application process starts, before any activity is created.
 */
package com.callevo.la.directvapp;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class DTVApplication extends Application{

  @Override
  public void onCreate() {
    super.onCreate();
    
    // Initialize FirebaseApp
    FirebaseApp.initializeApp(this);
  }
}
