/*
 * Maps each sku to its owned Purchase; IabHelper fills it from the owned-purchases list, and a
 * purchase whose sku is already present replaces the earlier one.
 */
package com.quavania.pluginsystem.gp_in_app_billing_component.util;

import java.util.HashMap;
import java.util.Map;

/** The owned purchases by sku. */
public class Inventory {
	final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) { return mPurchases.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
	public void erasePurchase(String sku) { mPurchases.remove(sku); }
	public void addPurchase(Purchase purchase) { mPurchases.put(purchase.getSku(), purchase); }
}
