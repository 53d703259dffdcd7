/*
 * Wraps the Google Play billing service for one app. startSetup binds the service and checks API 3
 * support for in-app items; once connected, the bound mService is shared by the inventory query,
 * the buy flow and consumption, and dispose drops it. The buy flow spans two calls:
 * launchPurchaseFlow records the request code and listener, and the activity must pass its result
 * to handleActivityResult, which answers that listener once. Failures in any step, including calls
 * made before the service is connected, come back as an IabResult with HELPER_ERROR rather than as
 * exceptions.
 */
package com.quavania.pluginsystem.gp_in_app_billing_component.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

/**
 * Talks to Google Play's billing service (in-app items, billing API 3): binds it, lists the owned
 * purchases, starts the buy flow and consumes purchases. Service calls that may take time run off
 * the UI thread; every answer reaches its listener on the UI thread.
 */
public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	/**
	 * API is the billing API version passed on every service call; the negative codes are results
	 * made by this helper itself, and 0 means success.
	 */
	static final int API = 3, BILLING_UNAVAILABLE = 3, HELPER_ERROR = -1000, USER_CANCELED = -1005;
	static final String INAPP = "inapp";

	final Context mContext;
	/**
	 * Bound to the main looper, so posts from the worker threads run on the UI thread whichever
	 * thread built the helper.
	 */
	final Handler mUiHandler = new Handler(Looper.getMainLooper());
	boolean mDebug;
	/**
	 * Set only when bindService succeeded, so dispose unbinds only a connection that was actually
	 * made.
	 */
	ServiceConnection mConnection;
	/**
	 * Null until the service connects and again after a disconnect or dispose; a call made while
	 * it is null throws, and the catch blocks turn that into HELPER_ERROR.
	 */
	IInAppBillingService mService;
	/**
	 * mRequestCode and mPurchaseListener form the single pending buy flow that
	 * handleActivityResult matches and then clears.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	// The key is for checking the purchases' signatures, which the component leaves to its validation server.
	public IabHelper(Context context, String base64PublicKey) {
		// Keeps the application context, so the binding and package lookups do not depend on the
		// caller's activity.
		mContext = context.getApplicationContext();
	}

	public void enableDebugLogging(boolean enable) { mDebug = enable; }

	void log(String message) {
		if (mDebug) Log.d("IabHelper", message);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				mService = (IInAppBillingService) binder.queryLocalInterface(IInAppBillingService.DESCRIPTOR);
				IabResult result;
				try {
					// isBillingSupported answers 0 when in-app items are supported for this
					// package; any other code is passed on as the result.
					int response = mService.isBillingSupported(API, mContext.getPackageName(), INAPP);
					result = new IabResult(response, response == 0 ? "In-app billing supported" : "In-app billing not supported");
				} catch (Exception e) {
					result = new IabResult(HELPER_ERROR, "Billing service failed: " + e);
				}
				log("Setup: " + result);
				listener.onIabSetupFinished(result);
			}

			// After a disconnect, later calls fail into their catch blocks until the service
			// connects again.
			public void onServiceDisconnected(ComponentName name) { mService = null; }
		};
		// bindService needs an explicit intent on current Android, so the Play Store package is
		// set.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding fails, the listener is answered at once with BILLING_UNAVAILABLE and
		// mConnection stays null.
		if (mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
			mConnection = connection;
		else
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable"));
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			Inventory inventory = new Inventory();
			IabResult result;
			try {
				Bundle owned = mService.getPurchases(API, mContext.getPackageName(), INAPP);
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				int response = owned.getInt("RESPONSE_CODE");
				// Purchases are added only when the response is 0; otherwise the inventory stays
				// empty and the code is reported. A missing list or a signature list shorter than
				// the data list throws into the catch, and the inventory may then keep the
				// purchases added before the failure.
				for (int i = 0; response == 0 && i < data.size(); i++)
					inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
				result = new IabResult(response, "Owned purchases listed");
			} catch (Exception e) {
				result = new IabResult(HELPER_ERROR, "Listing owned purchases failed: " + e);
			}
			// The lambda needs an effectively final value, and result is assigned in two branches,
			// so it is copied.
			IabResult answer = result;
			mUiHandler.post(() -> listener.onQueryInventoryFinished(answer, inventory));
		}).start();
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		try {
			Bundle buy = mService.getBuyIntent(API, mContext.getPackageName(), sku, INAPP);
			int response = buy.getInt("RESPONSE_CODE");
			// A refused buy intent is answered at once with a null purchase and leaves no pending
			// flow.
			if (response != 0) {
				listener.onIabPurchaseFinished(new IabResult(response, "Buying " + sku + " refused"), null);
				return;
			}
			// Stored before the flow starts so that handleActivityResult can recognise the result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent buyIntent = buy.getParcelable("BUY_INTENT");
			// The result arrives in the activity's onActivityResult, which must forward it to
			// handleActivityResult.
			activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (Exception e) {
			// Clearing the pending listener keeps a later activity result from answering this
			// listener a second time.
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(HELPER_ERROR, "Buy flow failed: " + e), null);
		}
	}

	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Results with other request codes, or with no flow pending, are ignored, so the activity
		// can forward every result here.
		if (requestCode != mRequestCode || listener == null)
			return;
		mPurchaseListener = null;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		Purchase purchase = null;
		IabResult result;
		// RESULT_OK without purchase data is not a cancel: it falls to the last branch and gives
		// HELPER_ERROR with "result -1".
		if (resultCode == Activity.RESULT_OK && purchaseData != null) {
			try {
				// Purchase throws JSONException when productId, packageName or purchaseToken is
				// missing, so purchase stays null and the result is HELPER_ERROR.
				purchase = new Purchase(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(0, "Purchased " + purchase.getSku());
			} catch (Exception e) {
				result = new IabResult(HELPER_ERROR, "Bad purchase data: " + e);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELED, "Purchase canceled by the user");
		} else {
			result = new IabResult(HELPER_ERROR, "Purchase not done, result " + resultCode);
		}
		log("Purchase: " + result);
		listener.onIabPurchaseFinished(result, purchase);
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(() -> {
			IabResult result;
			try {
				int response = mService.consumePurchase(API, mContext.getPackageName(), purchase.getToken());
				result = new IabResult(response, response == 0 ? "Consumed " + purchase.getSku() : "Consuming " + purchase.getSku() + " refused");
			} catch (Exception e) {
				result = new IabResult(HELPER_ERROR, "Consuming failed: " + e);
			}
			IabResult answer = result;
			// The listener gets the same purchase it passed in, whatever the outcome.
			mUiHandler.post(() -> listener.onConsumeFinished(purchase, answer));
		}).start();
	}

	public void dispose() {
		if (mConnection != null)
			mContext.unbindService(mConnection);
		mConnection = null;
		mService = null;
	}
}
