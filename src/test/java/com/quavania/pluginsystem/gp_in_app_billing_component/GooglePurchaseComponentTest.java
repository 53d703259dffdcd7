/*
 * Tests the purchase component end to end under Robolectric. standIns routes the billing bind
 * intent to the test's BillingService and points verification at a local ValidationServer.
 * BillingService.pay marks an item as paid, so the service will sell or restore it. Purchases are
 * driven from a game thread, and the buy screen's answer is fed back through onActivityResult with
 * the request code the helper used. Results are read as the messages the component sends to the
 * game, logged under the UnityPlayer tag. The tests expect 0 before restore finishes, 1 for a
 * non-consumable already owned, and 2 once a purchase or consumption is under way.
 */
package com.quavania.pluginsystem.gp_in_app_billing_component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.BillingService;
import com.quavania.basecomponents.BaseComponentClass;
import com.quavania.gpvalidation.ValidationServer;
import com.quavania.pluginsystem.GameThread;
import com.quavania.pluginsystem.MainActivity;
import com.quavania.pluginsystem.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GooglePurchaseComponentTest
{
	ActivityController<MainActivity> controller;
	MainActivity activity;
	String pkg;

	/** Android's part: binding Google Play's billing service reaches the billing stand-in; VerifyTask posts to the validation stand-in. */
	public static void standIns(Application application) throws Exception
	{
		// Robolectric answers a bindService for this exact action and package with the given
		// component and service object, so the helper's binding succeeds in the test.
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), new BillingService(application));
		// A static field, so every verification after this call goes to this server's URL.
		GooglePurchaseComponent.validationUrl = ValidationServer.start();
	}

	@Before
	public void setUp() throws Exception
	{
		BaseComponentClass.registredComponents.clear();
		// BillingService state is static (consumed is read statically below), so it is reset
		// before each test.
		BillingService.reset();
		standIns(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
		pkg = activity.getPackageName();
	}

	static String messages()
	{
		return MainActivityTest.log("UnityPlayer");
	}

	/** Waits (bounded) for the game's messages to be these, then clears them. */
	static void expect(String expected) throws Exception
	{
		// idleUntil gives up after five seconds; the assert then shows what actually arrived.
		GameThread.idleUntil(() -> messages().equals(expected));
		assertEquals(expected, messages());
		// Clearing means each expect sees only the messages sent after the previous one.
		ShadowLog.clear();
	}

	void register() throws Exception
	{
		assertTrue(GameThread.call(() -> MainActivity.plugin_inicializeComponent(GooglePurchaseComponent.class.getName(), "Shop", "OnShop", 1)));
		// The restore runs asynchronously and ends with RestoreComplete; calls made before it
		// answer 0 or false.
		expect("Shop.OnShop(RestoreComplete)\n");
	}

	/** The buy screen that the helper started answers the activity under the request code it was started with. */
	void buyScreenAnswers(int resultCode, Intent data)
	{
		// The request code comes from the last intent-sender launch, which is the one the helper
		// started for this purchase.
		activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, resultCode, data);
	}

	Intent buyScreen()
	{
		// Robolectric hands out started intents one at a time, so each call returns the next one;
		// here it becomes the buy screen's result data.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void answersZeroBeforeTheInventoryIsRestored() throws Exception
	{
		BillingService.pay(pkg, "sword");
		// Asked in the same game-thread call as registration, before the restore completes, so
		// each query answers 0 or false even though sword is paid.
		assertEquals("true 0 0 false", GameThread.call(() -> MainActivity.plugin_inicializeComponent(GooglePurchaseComponent.class.getName(), "Shop", "OnShop", 1)
				+ " " + GooglePurchaseComponent.plugin_purchaseNonConcumableItem("sword", false)
				+ " " + GooglePurchaseComponent.plugin_purchaseConsumableItem("sword", false)
				+ " " + GooglePurchaseComponent.plugin_isPurchaseExist("sword")));
		expect("Shop.OnShop(RestoreComplete)\n");
	}

	@Test
	public void registrationRestoresThePaidItems() throws Exception
	{
		BillingService.pay(pkg, "sword");
		register();
		// The restored sword is owned and shield is not. Buying the owned non-consumable answers 1
		// and starts no buy flow.
		assertEquals("true false 1", GameThread.call(() -> GooglePurchaseComponent.plugin_isPurchaseExist("sword")
				+ " " + GooglePurchaseComponent.plugin_isPurchaseExist("shield")
				+ " " + GooglePurchaseComponent.plugin_purchaseNonConcumableItem("sword", false)));
	}

	@Test
	public void paidPurchaseCompletesWithAndWithoutVerification() throws Exception
	{
		register();
		// The same flow runs once without and once with server verification, on different items,
		// so the first run doesn't make the second item already owned.
		for (boolean verify : new boolean[] { false, true })
		{
			String sku = verify ? "shield" : "sword";
			BillingService.pay(pkg, sku);
			// 2 means the buy flow started; the purchase completes only after the buy screen
			// answers.
			assertEquals(2, (int) GameThread.call(() -> GooglePurchaseComponent.plugin_purchaseNonConcumableItem(sku, verify)));
			buyScreenAnswers(Activity.RESULT_OK, buyScreen());
			// On success the game first gets the item's CompletedPurchaseReceiver message, then
			// PurchaseComplete.
			expect("Shop.CompletedPurchaseReceiver(" + sku + ")\nShop.OnShop(PurchaseComplete)\n");
			assertTrue(GooglePurchaseComponent.plugin_isPurchaseExist(sku));
		}
	}

	@Test
	public void consumablePurchasesAreConsumed() throws Exception
	{
		BillingService.pay(pkg, "gems");
		register();
		// Owned already: verified and consumed without a buy flow.
		assertEquals(2, (int) GameThread.call(() -> GooglePurchaseComponent.plugin_purchaseConsumableItem("gems", true)));
		expect("Shop.CompletedPurchaseReceiver(gems)\nShop.OnShop(PurchaseComplete)\n");
		BillingService.pay(pkg, "coins");
		assertEquals(2, (int) GameThread.call(() -> GooglePurchaseComponent.plugin_purchaseConsumableItem("coins", false)));
		buyScreenAnswers(Activity.RESULT_OK, buyScreen());
		expect("Shop.CompletedPurchaseReceiver(coins)\nShop.OnShop(PurchaseComplete)\n");
		// Both gems and coins reached the billing service's consume call, and neither remains
		// owned.
		assertEquals(2, BillingService.consumed.size());
		assertFalse(GooglePurchaseComponent.plugin_isPurchaseExist("gems") || GooglePurchaseComponent.plugin_isPurchaseExist("coins"));
	}

	@Test
	public void userCancelsTheBuyScreen() throws Exception
	{
		register();
		// Paid first, so the cancel alone decides the outcome.
		BillingService.pay(pkg, "sword");
		GameThread.call(() -> GooglePurchaseComponent.plugin_purchaseNonConcumableItem("sword", false));
		buyScreenAnswers(Activity.RESULT_CANCELED, null);
		expect("Shop.OnShop(PurchaseCanceled)\n");
	}

	@Test
	public void refusedPurchasesFail() throws Exception
	{
		register();
		// The billing service refuses to sell an unpaid item.
		GameThread.call(() -> GooglePurchaseComponent.plugin_purchaseNonConcumableItem("sword", false));
		expect("Shop.OnShop(PurchaseFailed)\n");
		// The validation server refuses a purchase that was not paid.
		BillingService.pay(pkg, "sword");
		GameThread.call(() -> GooglePurchaseComponent.plugin_purchaseNonConcumableItem("sword", true));
		// Purchase data with an unknown token. Verification is on, so the server's refusal fails
		// the purchase.
		buyScreenAnswers(Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA",
				"{\"packageName\":\"" + pkg + "\",\"productId\":\"sword\",\"purchaseToken\":\"forged\"}"));
		expect("Shop.OnShop(PurchaseFailed)\n");
		// The buy screen answers OK without the purchase data.
		GameThread.call(() -> GooglePurchaseComponent.plugin_purchaseNonConcumableItem("sword", false));
		buyScreenAnswers(Activity.RESULT_OK, null);
		expect("Shop.OnShop(PurchaseFailed)\n");
		// None of the three failed attempts leaves sword owned.
		assertFalse(GooglePurchaseComponent.plugin_isPurchaseExist("sword"));
	}

	@Test
	public void notEndedPurchaseIsConsumed() throws Exception
	{
		BillingService.pay(pkg, "coins");
		register();
		// A paid, restored consumable is consumed on request. The game gets only
		// CompletedPurchaseReceiver, without PurchaseComplete.
		assertTrue(GameThread.call(() -> GooglePurchaseComponent.plugin_consumeNotEndedPurchase("coins")));
		expect("Shop.CompletedPurchaseReceiver(coins)\n");
		assertFalse(GooglePurchaseComponent.plugin_isPurchaseExist("coins"));
	}

	@Test
	public void destroyDisposesTheHelper() throws Exception
	{
		register();
		// After registration the helper holds exactly one binding.
		assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());
		controller.destroy();
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
		// destroy also clears the helper on the static component instance.
		assertNull(GooglePurchaseComponent.componentInstance.mHelper);
	}
}
