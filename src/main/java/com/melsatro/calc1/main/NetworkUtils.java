/*
 * Reports the device's active network through Android's ConnectivityManager, and records its state
 * in AppSettings and the default shared preferences when it changes or has not been recorded for
 * 30 minutes.
 */
package com.melsatro.calc1.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class NetworkUtils {

	/**
	 * Maps a connectivity type to the label used in saved state; WiMAX is reported as "WIFIMAX"
	 * and any other type as "UNKNOWN".
	 */
	public static String connectionTypeName(int connType) {
		if(connType == ConnectivityManager.TYPE_WIFI){return "WIFI"; }
		if(connType == ConnectivityManager.TYPE_MOBILE){return "MOBILE";  }
		if(connType == ConnectivityManager.TYPE_WIMAX){return "WIFIMAX";  }
		return "UNKNOWN";
	}
	
	public static NetworkInfo getNetworkInfo(Context context){
		// Gives null when no network is active, which every caller here checks.
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public boolean isWifiConnected(Context context){
		NetworkInfo activeNetwork = getNetworkInfo(context);
		if (activeNetwork != null){
			return(activeNetwork.isConnected() && (connectionTypeName(activeNetwork.getType()).equals("WIFI") || connectionTypeName(activeNetwork.getType()).equals("WIFIMAX")));
		}
		return false;
	}
	
	public boolean isConnected(Context context){
		NetworkInfo activeNetwork = getNetworkInfo(context);
		if (activeNetwork != null){
			return(activeNetwork.isConnected());
		}
		return false;
	}
	
	public void updateNetworkState(Context context) {
		String newNetworkState = getNetworkState(context);
		// 1.8E06 ms equals 30 × 60 × 1000; the single | evaluates both tests, and either one
		// updates the time, the state and both preference keys.
		if (	System.currentTimeMillis() - AppSettings.lastNetworkEventTime > 1.8E06|// S'il s'est passé plus de 30 minutes depuis le dernier ping 
				!AppSettings.lastNetworkState.equals(newNetworkState)) { 										// ou si l'état du réseau a changé							
			AppSettings.lastNetworkEventTime = System.currentTimeMillis();
			AppSettings.lastNetworkState = newNetworkState;
			SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor=prefs.edit();					
			editor.putLong("derEnvoiEventReseau", AppSettings.lastNetworkEventTime);
			editor.putString("derEtatReseau", AppSettings.lastNetworkState);
			editor.commit();
		}
	}
	
	public String getNetworkState(Context context) {
		NetworkInfo activeNetwork = getNetworkInfo(context);
		if (activeNetwork != null && activeNetwork.isConnected()) {
		    return(connectionTypeName(activeNetwork.getType()));
		}
		// "NORESEAU" is returned when no connected network exists, so losing the connection counts
		// as a state change in updateNetworkState.
		return("NORESEAU");
	}
	
}
