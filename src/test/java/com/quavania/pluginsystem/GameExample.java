package com.quavania.pluginsystem;

import android.content.Intent;
import android.net.Uri;

import com.quavania.pluginsystem.flurrycomponent.FlurryComponentClass;
import com.quavania.pluginsystem.gp_in_app_billing_component.GooglePurchaseComponent;
import com.quavania.pluginsystem.gp_in_app_billing_component.GooglePurchaseComponentTest;
import com.quavania.pluginsystem.yandexmetrica.YandexMetricaClass;
import com.yandex.metrica.MetricaTest;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The example: the game's part, played under Robolectric as Android's host. It launches
 * MainActivity from a deep link, registers the components from the game's thread and calls them,
 * and the log shows what reaches them and what they answer.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
	/**
	 * Runs outside a test runner. The exit status is 0 only when every test passed.
	 */
	public static void main(String[] args)
	{
		Result result = JUnitCore.runClasses(GameExample.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void play() throws Exception
	{
		// Sends Robolectric's log to standard output.
		ShadowLog.stream = System.out;
		String link = "pluginsystem://open?request_ids=12,34";
		// The link goes both as the intent data and in "extra_launch_uri", which MainActivity logs
		// under "Req ID".
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).putExtra("extra_launch_uri", link);
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class, intent).setup();

		// Version 1 is accepted. The next call with version 2 shows a refusal.
		System.out.println("Flurry registered: " + GameThread.call(() -> MainActivity.plugin_inicializeComponent(
				"com.quavania.pluginsystem.flurrycomponent.FlurryComponentClass", "Analytics", "OnAnalytics", 1)));
		System.out.println("Flurry with version 2 registered: " + GameThread.call(() -> MainActivity.plugin_inicializeComponent(
				"com.quavania.pluginsystem.flurrycomponent.FlurryComponentClass", "Analytics", "OnAnalytics", 2)));
		GameThread.call(() -> {
			FlurryComponentClass.plugin_callFlurryEvent("level_started");
			FlurryComponentClass.plugin_callFlurryEventWithParams("level_won", new String[] { "level", "stars" },
					new String[] { "3", "2" }, 2);
			return null;
		});

		// Metrica: the report stand-in and Android's binding to MetricaService, then the game's part.
		MetricaTest.connect(game.get().getApplication());
		System.out.println("Metrica registered: " + GameThread.call(() -> MainActivity.plugin_inicializeComponent(
				"com.quavania.pluginsystem.yandexmetrica.YandexMetricaClass", "Analytics", "OnAnalytics", 1)));
		game.pause().resume();
		GameThread.call(() -> {
			YandexMetricaClass.plugin_callMetricaEvent("coins_collected");
			YandexMetricaClass.plugin_callMetricaEvent("boss_defeated");
			return null;
		});

		// Google Play purchases, with the billing and validation stand-ins: nothing is paid, so both buys fail.
		GooglePurchaseComponentTest.standIns(game.get().getApplication());
		System.out.println("Billing registered: " + GameThread.call(() -> MainActivity.plugin_inicializeComponent(
				GooglePurchaseComponent.class.getName(), "Shop", "OnShop", 1)));
		// Registration restores the inventory in the background. Purchase calls answer 0 until
		// RestoreComplete.
		GameThread.idleUntil(() -> ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(item -> item.msg.endsWith("(RestoreComplete)")));
		System.out.println("Not ended coins consumed: " + GameThread.call(() -> {
			System.out.println("sword owned: " + GooglePurchaseComponent.plugin_isPurchaseExist("sword"));
			System.out.println("Buy sword: " + GooglePurchaseComponent.plugin_purchaseNonConcumableItem("sword", true));
			System.out.println("Buy coins: " + GooglePurchaseComponent.plugin_purchaseConsumableItem("coins", false));
			return GooglePurchaseComponent.plugin_consumeNotEndedPurchase("coins");
		}));

		game.pause().resume().pause().stop().destroy();
		// Waits until the report stand-in has printed the session's four events.
		MetricaTest.report(4);
	}
}
