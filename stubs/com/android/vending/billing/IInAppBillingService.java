package com.android.vending.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for Google Play's billing service interface, which can't be had here: only the calls
 * that IabHelper makes. BillingService implements it.
 */
public interface IInAppBillingService extends IInterface
{
	String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	/** RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST of the owned purchases. */
	Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

	/** RESPONSE_CODE and, when it is 0, BUY_INTENT: the PendingIntent of the buy screen. */
	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type) throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
