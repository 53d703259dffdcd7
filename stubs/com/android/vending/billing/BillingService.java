package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Google Play's billing service, which can't be had here: an in-process binder that
 * answers unpaid. It owns nothing and refuses to sell, unless a test's own call to pay marks an
 * item paid: then it lists that purchase as owned until it is consumed, and its buy screen's
 * intent carries the purchase's data, as the screen would return it.
 */
public class BillingService extends Binder implements IInAppBillingService
{
	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;

	/** Purchase token to {package name, sku, purchase data}. */
	public static final Map<String, String[]> paid = new ConcurrentHashMap<String, String[]>();
	public static final Set<String> consumed = ConcurrentHashMap.newKeySet();

	final Context context;

	public BillingService(Context context)
	{
		this.context = context;
		attachInterface(this, DESCRIPTOR);
	}

	/** A test's call: the user paid for the item; gives the purchase data. */
	public static String pay(String packageName, String sku)
	{
		String token = UUID.randomUUID().toString();
		String data = "{\"packageName\":" + JSONObject.quote(packageName) + ",\"productId\":" + JSONObject.quote(sku)
				+ ",\"purchaseToken\":\"" + token + "\",\"purchaseState\":0}";
		paid.put(token, new String[] { packageName, sku, data });
		return data;
	}

	public static void reset()
	{
		paid.clear();
		consumed.clear();
	}

	public IBinder asBinder()
	{
		return this;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type)
	{
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type)
	{
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> purchase : paid.entrySet())
			if (!consumed.contains(purchase.getKey()) && purchase.getValue()[0].equals(packageName))
			{
				data.add(purchase.getValue()[2]);
				// This stub returns empty signatures, whereas Google Play signs each purchase's
				// data.
				signatures.add("");
			}
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", OK);
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return owned;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type)
	{
		Bundle buy = new Bundle();
		buy.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
		for (Map.Entry<String, String[]> purchase : paid.entrySet())
			if (!consumed.contains(purchase.getKey()) && purchase.getValue()[0].equals(packageName) && purchase.getValue()[1].equals(sku))
			{
				Intent screen = new Intent("com.android.vending.billing.PURCHASE").putExtra("RESPONSE_CODE", OK)
						.putExtra("INAPP_PURCHASE_DATA", purchase.getValue()[2]).putExtra("INAPP_DATA_SIGNATURE", "");
				buy.putInt("RESPONSE_CODE", OK);
				buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			}
		return buy;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
	{
		return paid.containsKey(purchaseToken) && consumed.add(purchaseToken) ? OK : ITEM_NOT_OWNED;
	}
}
