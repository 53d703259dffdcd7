package com.quavania.pluginsystem.gp_in_app_billing_component;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.quavania.basecomponents.BaseComponentClass;
import com.quavania.pluginsystem.gp_in_app_billing_component.util.IabHelper;
import com.quavania.pluginsystem.gp_in_app_billing_component.util.IabResult;
import com.quavania.pluginsystem.gp_in_app_billing_component.util.Inventory;
import com.quavania.pluginsystem.gp_in_app_billing_component.util.Purchase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePurchaseComponent extends BaseComponentClass {

	IabHelper mHelper;
	boolean isPurchaseComponentFullInicialized = false;
	public static boolean isLastPurchaseIsConsumable = false;
	public static boolean isNeedVerifyPurchase = false;
	public static boolean isOnlyConsume = false;
	public static boolean isDebugBuild = false;
	public static String validationUrl = "http://203.0.113.10:502/gpvalidation/"; // VerifyTask posts purchases here
	static final int PurchaseRequestCode = 10001;//Code for purchase request
    public static GooglePurchaseComponent componentInstance; // public componentInstance for static methods access
    Inventory purchasedList; // list off purchased and not consumed items
    static Purchase lastPurchase; //store last item for consume purchase requests and for not consumed purchases initial save it

    @Override
    public boolean registerComponent(String objName, String methId, Integer version) {
		if (super.registerComponent(objName, methId, version)) {
			componentInstance = this;
			// Debug mode only when the resource is exactly "1".
			if (instanceOfMainActivity.getResources().getString(R.string.gp_debug_build).compareTo("1") == 0) {
				isDebugBuild = true;
			} else {
				isDebugBuild = false;
			}
			// public key is read from resources
			mHelper = new IabHelper(instanceOfMainActivity, instanceOfMainActivity.getString(R.string.base64));
			mHelper.enableDebugLogging(false);
			// Start setup. This is asynchronous and the specified listener will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(final IabResult result) {
					Log.d("PluginSystem", "Setup finished.");
					if (!result.isSuccess()) {
                        Log.i("PluginSystem", "Problem setting up in-app billing: " + result);
                        return;
                    }
					Log.d("PluginSystem", "Setup successful. Querying inventory.");
					// Runs only after a successful setup; if setup fails the ready flag stays
					// false and every plugin_ call reports not ready.
					mHelper.queryInventoryAsync(mGotInventoryListener); // restore list of all not consumed purchases
				}
			});
			return true;
		} else {
			return false;
		}
	}

    /**
     * We check is our Inventory of all purchased but not consumed items.
     * Send message "RestoreComplete" to unity side after inventory restored
     * After that we ready to make and check our purchases
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) { // Error
            	// purchasedList is left unassigned here, which is why every caller checks the
            	// ready flag before touching it.
            	isPurchaseComponentFullInicialized = false;
            	return;
            } else { //success
            	isPurchaseComponentFullInicialized = true;
            	purchasedList = inventory;
            	componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, componentInstance.sendMethodName, "RestoreComplete");
            }
        }
    };
    /**
     * If purchase succeeded we validate purchase if needed and add it to inventory list
     * In other way we finish purchase or consume purchase but already have it
     * For consume purchase when we already have it we send to unity data for this already purchased consumable item
     * And we proceed to consume without calling purchase flow
     * Note that for consumable purchase u call mHelper.consumeAsync in 2 cases:
     * 1. Consumable item that we already have but part of game no fully get this sku;
     * 2. Purchase the item and then consume it;
     * Solutions for the both cases are same
     */
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if(result.isFailure()) {
            	if (result.getResponse() == -1005) { // user cancelled
            		componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, componentInstance.sendMethodName, "PurchaseCanceled"); // send message to Unity about error
            	} else {
            		componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, componentInstance.sendMethodName, "PurchaseFailed");
            	}
                return;
            } else { //purchase success
            	lastPurchase = purchase;
            	new VerifyTask().execute(isNeedVerifyPurchase ? "NeedVerify" : "NoNeedVerify", getUrlParameters(lastPurchase));
            }
        }
    };
    
    /**
     * If CONSUME successful we send message to unity and remove this purchase from our Inventory obj
     * If CONSUME is wrong we send message to unity about error
     * After that we reset lastPurchase Purchase obj to null
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	if (result.isSuccess()) {
        		if (isDebugBuild)
        			Log.i("Unity3D", "CONSUME complete " + purchase.getSku());
        		// send message about consumed purchase that enable us to track it!
        		componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, "CompletedPurchaseReceiver", purchase.getSku());
        		componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, componentInstance.sendMethodName, "PurchaseComplete");
        		// Removing the sku lets plugin_purchaseConsumableItem start a fresh purchase flow
        		// for it next time instead of re-consuming.
        		purchasedList.erasePurchase(purchase.getSku());
        	} else {
        		componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, componentInstance.sendMethodName, "PurchaseFailed");
        	}
        	// Cleared whether the consume succeeded or not.
        	lastPurchase = null;
        }
    };

    /**
     * Release memory from helper obj
     */
    @Override
	public void onDestroy() {
		if (mHelper != null) mHelper.dispose();
		// Nulled so a repeated onDestroy does not dispose the helper twice.
		mHelper = null;
	}

    @Override
    public int getComponentVersion() {
    	// Assigned on every call so the shared field always reports this component's version.
    	COMPONENT_VERSION = 1;
    	return COMPONENT_VERSION;
    }
    
    /**
     * This function takes bundleId of non consumable purchase to buy, and verify flag (is need verify or not)
     * as parameters, check availability of specified purchase in local obj, and buy it
     * If we already have this purchase we don't start a new purchase
     * @param purchaseBundleId
     * @param verifyFlag
     * @return 0 if plugin doesn't initialized
     * 1 if purchase already owned
     * 2 if purchase have been started
     */	
	public static int plugin_purchaseNonConcumableItem(final String purchaseBundleId, final boolean verifyFlag){ //<----CALL FROM UNITY
		// componentInstance must already be set by registerComponent; until the inventory query
		// succeeds this returns 0.
		if (componentInstance.isPurchaseComponentFullInicialized) {
			if (componentInstance.purchasedList.hasPurchase(purchaseBundleId)) { // item already purchased
				return 1;
			} else { //item not yet purchased
				isNeedVerifyPurchase = verifyFlag;
				isLastPurchaseIsConsumable = false;
				isOnlyConsume= false;
				//purchase request need to run in main thread
				Runnable purchaseQuery = new Runnable(){
	        		public void run() {
	        			componentInstance.mHelper.launchPurchaseFlow(instanceOfMainActivity, purchaseBundleId, PurchaseRequestCode, componentInstance.mPurchaseFinishedListener);
	        		}
	        	};
	        	instanceOfMainActivity.runOnUiThread(purchaseQuery);
				return 2;
			}
		} else { //helper doesn't ready yet
			return 0;
		}
	}
	/**
	 * This function used to make and consume consumable purchase item
	 * If we already have this purchase we verify and consume it without a new purchase flow
	 * @param purchaseBundleId
	 * @return 0 if helper doesnt ready yet
	 * 2 if we start consume of owned item or make purchase flow
	 */
	public static int plugin_purchaseConsumableItem(final String purchaseBundleId, boolean virifyFlag){ //----CALL FROM UNITY----
		// Stays 0 when the component is not ready; both other paths return 2.
		int res = 0;
		if (componentInstance.isPurchaseComponentFullInicialized) {
			isLastPurchaseIsConsumable = true;
			isNeedVerifyPurchase = virifyFlag;
			isOnlyConsume = false;
			if (componentInstance.purchasedList.hasPurchase(purchaseBundleId)) { // we already have this item, just consume it
				lastPurchase = componentInstance.purchasedList.getPurchase(purchaseBundleId);
        		// Owned consumables skip the purchase flow and go straight to verification, then
        		// consumption in onPostExecute.
        		componentInstance.new VerifyTask().execute(isNeedVerifyPurchase ? "NeedVerify" : "NoNeedVerify", getUrlParameters(lastPurchase));
				res = 2;
			} else { // item is new, make purchase flow
				componentInstance.mHelper.launchPurchaseFlow(instanceOfMainActivity, purchaseBundleId, 
						PurchaseRequestCode, componentInstance.mPurchaseFinishedListener);
				res = 2; 
			}
		} // returns 0
		return res;
	}
	
	public static boolean plugin_isPurchaseExist(String pBundle){
		if (componentInstance.isPurchaseComponentFullInicialized) {
			if (componentInstance.purchasedList.hasPurchase(pBundle))
				return true;
		}
		return false;
	}
	
	public static boolean plugin_consumeNotEndedPurchase(String pBundle){	
		if (componentInstance.isPurchaseComponentFullInicialized) {
			if (componentInstance.purchasedList.hasPurchase(pBundle)) {
				isLastPurchaseIsConsumable = true;						
				isNeedVerifyPurchase = true;								
				// Verification is forced on for this path whatever the caller wants.
				isOnlyConsume = true;									
	    		lastPurchase = componentInstance.purchasedList.getPurchase(pBundle);
	    		componentInstance.new VerifyTask().execute(isNeedVerifyPurchase ? "NeedVerify" : "NoNeedVerify", getUrlParameters(lastPurchase));		
			}	
		}
		// Returns true even when the component is not ready or the sku is not owned, so the result
		// does not tell whether a consume started.
		return true;
	}
	
	
	/**
	 * This is how Activity result receive data from mHelper
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, so PurchaseRequestCode must match what
        // launchPurchaseFlow was given.
        if (requestCode == PurchaseRequestCode) {
        	mHelper.handleActivityResult(requestCode, resultCode, data);
        }
	}
	
	/**
	 * Converting purchase data to parameters string that used to validation this sku on the validation server
	 * @param pSource
	 * @return string of url parameters
	 */
	static String getUrlParameters(Purchase pSource) {
		// Stays empty only if encoding throws, which cannot happen for UTF-8 since every JVM
		// supports it.
		String params = "";
		try {
			// Example: package "com.example.app", sku "gold_100", token "ab c", non-debug build
			// gives
			// "package_name=com.example.app&product_id=gold_100&purchase_token=ab+c&debug_purchase=0".
			params = "package_name=" + URLEncoder.encode(pSource.getPackageName(), "UTF-8")
					+ "&product_id=" + URLEncoder.encode(pSource.getSku(), "UTF-8")
					+ "&purchase_token=" + URLEncoder.encode(pSource.getToken(), "UTF-8")
					+ "&debug_purchase=" + URLEncoder.encode((isDebugBuild ? "1" : "0"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if (isDebugBuild)
			Log.i("Unity3D", "Request params: " + params);
		return params;
	}
	
	/**
	 * Non-static inner class, so static callers create it through componentInstance.
	 */
	public class VerifyTask extends AsyncTask<String, Void, Boolean> {
		 
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean verifyResult = false;
			// Only the exact string "NeedVerify" triggers the server check; any other first
			// argument, including "NoNeedVerify", counts as verified without touching the network.
			if (params[0].equals("NeedVerify")) {
		        String response = "";
		        String urlParameters = params[1];
		        // excutePost returns null on any exception, which the empty check below treats as
		        // a failed validation.
		        response = excutePost(validationUrl, urlParameters);
		        try {
					if (response != null && !response.isEmpty()) {
						if (isDebugBuild)
							Log.i("Unity3D", "verifyResult " + response);
						JSONObject respJSON = new JSONObject(response);
						if (respJSON != null) {
							if (   respJSON.has("result") 
								&& respJSON.getString("result").equals("success") 
								&& respJSON.has("response")) {
								
								JSONObject verifyJSONResult = respJSON.getJSONObject("response");
								// Accepted only when both fields are exactly 0; a missing field
								// throws JSONException and ends as not verified.
								if (verifyJSONResult != null && 
										verifyJSONResult.getInt("purchaseState") == 0 &&
										verifyJSONResult.getInt("consumptionState") == 0) {
									verifyResult = true;
									Log.i("Unity3D", "Validated!");
								}
							}
						}
					} else {
						verifyResult = false;
	        			Log.i("Unity3D", "This is BAD");
					}
				} catch (JSONException e) {
					Log.i("Unity3D", "Json error");
					verifyResult = false;
					e.printStackTrace();
				}
			} else { //no need for verify
				verifyResult = true;
			}
			return verifyResult;
		}
 
        @Override
        protected void onPostExecute(Boolean verifyResult) {
        	if (isDebugBuild)
        		Log.i("Unity3D", "On post execute " + verifyResult);
            if (verifyResult) {
            	// Skip adding when the sku is already listed, as when an owned consumable is
            	// re-verified, so the inventory never holds it twice before the consume removes
            	// it.
            	if (!componentInstance.purchasedList.hasPurchase(lastPurchase.getSku()))
                	purchasedList.addPurchase(lastPurchase);
    			// The branch is chosen from the static flags as they stand when the task finishes,
    			// so they reflect whichever plugin_ call set them most recently.
    			if (isLastPurchaseIsConsumable) {//consumable purchase
            		if (!isOnlyConsume)//just consume purchase
            			componentInstance.mHelper.consumeAsync(lastPurchase, componentInstance.mConsumeFinishedListener);
            		else // consume not ended
            			componentInstance.mHelper.consumeAsync(lastPurchase, componentInstance.mConsumeNotEndedPurchaseFinishedListener);
            	} else { //just purchase
				   	componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, "CompletedPurchaseReceiver", lastPurchase.getSku());
				   	componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, componentInstance.sendMethodName, "PurchaseComplete");
				}
    		} else {// not validated
    			if (isDebugBuild)
    				Log.i("Unity3D", "Failed purchase validation");
    			// Dropping lastPurchase keeps an unverified purchase out of purchasedList.
    			lastPurchase = null;
    			componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, componentInstance.sendMethodName, "PurchaseFailed");
    		}
        }
	}
	
    IabHelper.OnConsumeFinishedListener mConsumeNotEndedPurchaseFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	if (result.isSuccess()) {
        		componentInstance.sendMessageDelegate.sendMessage(componentInstance.sendObjectName, "CompletedPurchaseReceiver", purchase.getSku());
        		// Unlike mConsumeFinishedListener, this sends only "CompletedPurchaseReceiver",
        		// never "PurchaseComplete", sends nothing on failure and leaves lastPurchase set.
        		purchasedList.erasePurchase(purchase.getSku());
        	} 
        }
    };
	
	
	public static String excutePost(String targetURL, String urlParameters) {
		String excPostResult = null;
	    URL url;
	    HttpURLConnection connection = null;  
	    try {
	      //Create connection
	      url = new URL(targetURL);
	      connection = (HttpURLConnection)url.openConnection();
	      connection.setRequestMethod("POST");
	      connection.setDoInput(true);
	      connection.setDoOutput(true);
	      
	      //Send request
	      DataOutputStream wr = new DataOutputStream (
	          connection.getOutputStream ());
	      // writeBytes keeps only the low byte of each char; this is lossless here because the
	      // parameters are URL-encoded ASCII.
	      wr.writeBytes (urlParameters);
	      wr.flush ();
	      wr.close ();

	      //Get Response  
	      InputStream is = connection.getInputStream();
	      // Decodes with the platform default charset.
	      BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	      String line;
	      StringBuffer response = new StringBuffer(); 
	      while((line = rd.readLine()) != null) {
	        response.append(line);
	        // Original line breaks are replaced by '\r', so a body of one or more lines always
	        // yields a non-empty string.
	        response.append('\r');
	      }
	      rd.close();
	      excPostResult = response.toString();
	    } catch (Exception e) {
	      e.printStackTrace();
	      excPostResult = null;
	    } finally {
	      if(connection != null) {
	        connection.disconnect(); 
	      }
	    }
	    return excPostResult;
	  }
}
