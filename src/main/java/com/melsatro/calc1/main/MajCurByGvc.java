/*
 * A started service that refreshes currency exchange rates in one pass and cannot be bound. It
 * loads the saved settings into AppSettings, passes them to a CurrencyManager, requests rates for
 * AppSettings.currencyList, then stops itself.
 */
package com.melsatro.calc1.main;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class MajCurByGvc extends Service{

	final Context serviceContext = MajCurByGvc.this;
	
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
	
    @Override public void onCreate() {
    	
    	AppSettings parametres = new AppSettings(getBaseContext());
    	// Loading has to come first, because the CurrencyManager arguments below are read from
    	// AppSettings static fields.
    	parametres.loadPreferences();
    	
    	CurrencyManager teauxDevises = new CurrencyManager(this.serviceContext,
    			AppSettings.currencyUpdateTime,
    			AppSettings.currencyList,
    			AppSettings.defaultCurrency,
    			AppSettings.defaultCurrency,
    			"");
		teauxDevises.fetchRates(AppSettings.currencyList);
		
		//fin service
		stopSelf();
    }
}
