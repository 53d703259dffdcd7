package com.quavania.pluginsystem.gp_in_app_billing_component.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase made from the purchase data (JSON) and the signature that Google Play returns; the signature is not checked here. */
public class Purchase {
	final String mSku, mPackageName, mToken;

	/**
	 * Throws JSONException if productId, packageName or purchaseToken is missing. The signature is
	 * accepted but not kept.
	 */
	public Purchase(String purchaseData, String signature) throws JSONException {
		JSONObject data = new JSONObject(purchaseData);
		mSku = data.getString("productId");
		mPackageName = data.getString("packageName");
		mToken = data.getString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String getPackageName() { return mPackageName; }
	public String getToken() { return mToken; }
}
