/*
 * Tests the analytics component through what it logs under the FlurryAgent tag: the settings and
 * session start on registration, session start and end following the activity's start and stop,
 * and events with parameters. Each test starts from an emptied registry and a newly created
 * MainActivity. Tests that check later behavior clear the log first, so registration's lines drop
 * out.
 */
package com.quavania.pluginsystem.flurrycomponent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quavania.basecomponents.BaseComponentClass;
import com.quavania.pluginsystem.GameThread;
import com.quavania.pluginsystem.MainActivity;
import com.quavania.pluginsystem.MainActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryComponentClassTest
{
	ActivityController<MainActivity> controller;

	@Before
	public void registerFlurry() throws Exception
	{
		// Components from earlier tests would otherwise also receive this activity's lifecycle
		// calls.
		BaseComponentClass.registredComponents.clear();
		controller = Robolectric.buildActivity(MainActivity.class).create();
		assertTrue(GameThread.call(() -> MainActivity.plugin_inicializeComponent(
				FlurryComponentClass.class.getName(), "Analytics", "OnAnalytics", 1)));
	}

	static String flurryLog()
	{
		return MainActivityTest.log("FlurryAgent");
	}

	@Test
	public void registrationStartsASessionWithTheReleaseId()
	{
		// The order is checked exactly: two settings, then the session start with the release key.
		assertEquals("setReportLocation false\nsetContinueSessionMillis 25000\nonStartSession flurry-release-key\n", flurryLog());
	}

	@Test
	public void startAndStopStartAndEndSessions()
	{
		// Drops the registration lines, so only the lifecycle's session calls remain.
		ShadowLog.clear();
		controller.start().resume().pause().stop();
		assertEquals("onStartSession flurry-release-key\nonEndSession\n", flurryLog());
	}

	@Test
	public void eventsReachFlurry()
	{
		ShadowLog.clear();
		FlurryComponentClass.plugin_callFlurryEvent("level_started");
		// All three pairs are read because the count is 3. The repeated "level" keeps its last
		// value, so 3 then 4 gives level=4.
		FlurryComponentClass.plugin_callFlurryEventWithParams("level_won", new String[] { "level", "stars", "level" },
				new String[] { "3", "2", "4" }, 3);
		assertEquals("logEvent level_started\nlogEvent level_won {level=4, stars=2}\n", flurryLog());
	}
}
