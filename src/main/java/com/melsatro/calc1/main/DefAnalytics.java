/*
 * Keeps one Google Analytics tracker per TrackerId for the whole application and creates each one
 * lazily on its first request.
 */
package com.melsatro.calc1.main;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.melsatro.calc1.free.R;

import java.util.HashMap;

/**
 * Classe pour la gestion des marqueurs Google Analytics
 */
public class DefAnalytics extends Application {
	 //map to hold all the reusable instance of trackers
	 HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();
	 
	 //les différents trackers
	 public enum TrackerId {APP_TRACKER, GLOBAL_TRACKER, E_COMMERCE_TRACKER}

	 //method to return all the instance to call this method from the child activities
	 //tous les trackers utilisent la configuration app_tracker
	 synchronized Tracker getTracker(TrackerId trackerId) {
	  // Each id gets its own Tracker, but all are built from the same R.xml.app_tracker
	  // configuration. synchronized stops two threads from creating two trackers for one id.
	  if (!trackers.containsKey(trackerId)) {
	   Tracker t;	   
	   GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
	   t = analytics.newTracker(R.xml.app_tracker);
	   
	   trackers.put(trackerId, t);
	 
	  }
	  return trackers.get(trackerId);
	 }
}
