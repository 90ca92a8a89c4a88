/*
 * Connects to the store's in-app billing service, starts purchase flows, and copies owned items
 * into AppSettings and the default shared preferences. One shared instance holds the Activity, the
 * service stub and its connection. setActivity must run before bindBillingService, because
 * binding, buying and restoring all go through that Activity. When the bind completes,
 * onServiceConnected stores the stub and calls restorePurchases at once. purchaseItem and
 * restorePurchases do nothing until then, and again after a disconnect clears the stub.
 */
package com.melsatro.calc1.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class InAppBilling {
	
	//singleton
	private static InAppBilling instance = new InAppBilling();
    /**
     * The constructor is private, so getInstance always returns the one eagerly created instance,
     * which keeps the same state for every caller.
     */
    private InAppBilling() { }						
    public static InAppBilling getInstance() { return instance; }
	
	/**
	 * Null until the connection callback runs and again after a disconnect; both billing calls
	 * check it first.
	 */
	IInAppBillingService billingService;
	ServiceConnection serviceConnection;
	private Activity activity;
	
	//initialise le service qui permet d'acheter depuis l'application
	public void bindBillingService(){
		serviceConnection = new ServiceConnection(){
	    	
	        @Override
	        public void onServiceConnected(ComponentName name, IBinder service) {
	        	billingService = IInAppBillingService.Stub.asInterface(service);	
	        	restorePurchases();
			}
	
	        @Override
	        public void onServiceDisconnected(ComponentName name) {
	        	billingService = null;//pas de service
	        }
	    };
	    // The intent names its package explicitly because the platform rejects binding a service
	    // through an implicit intent from Android 5.0 on.
	    Intent serviceIntent =new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    serviceIntent.setPackage("com.android.vending");
	    activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	}
	
	//fixer l'activite
	public void setActivity(Activity inActivity){
		activity = inActivity;
	}
	
	//payer
	protected void purchaseItem(String payementName){
		if(billingService != null){
			try{
				// Uses billing API version 3; the returned bundle may hold a PendingIntent under
				// BUY_INTENT, and when it is absent nothing is shown.
				Bundle buyIntentBundle = billingService.getBuyIntent(3,
						activity.getPackageName(),
						payementName,
						"inapp",
						"bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The purchase screen's result comes back to the Activity's onActivityResult with
				// request code 1001; remote and send failures are only logged.
				if (pendingIntent == null){return; }
				
				//activité pour payer
				 activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
						 1001,
						 new Intent(),
						 Integer.valueOf(0).intValue(),
						 Integer.valueOf(0).intValue(),
						 Integer.valueOf(0).intValue());
			}catch (RemoteException e) {
				e.printStackTrace();
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}
	
	//recuperer tous les achats
	protected void restorePurchases(){
		if(billingService != null){
			try {
				Bundle ownedItems = billingService.getPurchases(3,
						activity.getPackageName(),
						"inapp",
						null);
				// 0 is the billing API's success code; any other code leaves the stored list
				// untouched.
				int quoi = ownedItems.getInt("RESPONSE_CODE");
				if (quoi == 0) {
					AppSettings parametres = new AppSettings(activity.getApplicationContext());
			    	parametres.checkPurchases();
					ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			    	for(int i = 0 ;i < ownedSkus.size(); ++i){
						String string =  ownedSkus.get(i);
						// Entries are stored as the item name followed by ';', so an item is
						// appended only if 'name;' is not already present: with 'a;' stored and
						// owned items a and b, the list becomes 'a;b;'.
						if (!AppSettings.inAppPurchasesList.contains(string+";")){
			    			AppSettings.inAppPurchasesList =
			    					AppSettings.inAppPurchasesList + string+";";
			    		}
					}
					//stocker les achats
					SharedPreferences defaultSharedPreferences =
							PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor maj = defaultSharedPreferences.edit(); 
			    	maj.putString("achatsInApp", AppSettings.inAppPurchasesList); 
			    	// commit writes synchronously, so the merged list is saved under achatsInApp
			    	// before the log line runs.
			    	maj.commit();
			    	Log.w("ACHATS","Achats effectués 1 :"+AppSettings.inAppPurchasesList);
				}
		    	
			}catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
}
