// Stand-in for Google Play's in-app billing service (AIDL), which no registry serves.
// It answers unpaid: it owns nothing and gives no buy intent. Only a test's own call to
// Stub.setOwnedItemsForTest may give it owned items.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final ArrayList<String> owned = new ArrayList<String>();

        /** Test hook: the items the stand-in owns from now on. */
        public static void setOwnedItemsForTest(ArrayList<String> items) {
            owned.clear();
            owned.addAll(items);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub() {
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            // It gives a fixed code 3 and no BUY_INTENT for any arguments, whereas Play can return
            // a buy intent.
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned));
            return bundle;
        }
    }
}
