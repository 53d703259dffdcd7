/*
 * Robolectric tests for MainActivity's launch logging, component registration and lifecycle
 * fan-out. RecordingComponent turns each lifecycle callback into an entry tagged with its game
 * object name. One list therefore shows both which calls arrived and in what order across
 * components. clearComponents empties the static registry and the call list before each test,
 * because both outlive a single test. log collects ShadowLog messages under a tag into one string.
 */
package com.quavania.pluginsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.quavania.basecomponents.BaseComponentClass;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** Records each lifecycle call under the name of the game object it was registered for. */
	public static class RecordingComponent extends BaseComponentClass
	{
		/**
		 * Static, so every instance appends to the same list in arrival order.
		 */
		static final List<String> calls = new ArrayList<String>();

		// MainActivity looks registerComponent up among the component's own declared methods.
		public boolean registerComponent(String sendObjectName, String sendMethodName, Integer version)
		{
			return super.registerComponent(sendObjectName, sendMethodName, version);
		}

		public void onStart() { calls.add(sendObjectName + " start"); }
		public void onResume() { calls.add(sendObjectName + " resume"); }
		public void onPause() { calls.add(sendObjectName + " pause"); }
		public void onStop() { calls.add(sendObjectName + " stop"); }
		public void onDestroy() { calls.add(sendObjectName + " destroy"); }
		public void onActivityResult(int requestCode, int resultCode, Intent data) { calls.add(sendObjectName + " result " + requestCode); }
		public void onSaveInstanceState(Bundle outState) { calls.add(sendObjectName + " save"); }
		public void onNewIntent(Intent intent) { calls.add(sendObjectName + " intent"); }
	}

	static final String RECORDING = RecordingComponent.class.getName();

	@Before
	public void clearComponents()
	{
		// Without this, components from an earlier test would also get this test's lifecycle
		// calls, and get(0) could return the wrong component.
		BaseComponentClass.registredComponents.clear();
		RecordingComponent.calls.clear();
	}

	/** The messages logged under the tag, a line each. */
	public static String log(String tag)
	{
		StringBuilder text = new StringBuilder();
		// Each message gets a trailing newline: messages "a" and "b" give "a\nb\n", and no
		// messages give "".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			text.append(item.msg).append('\n');
		return text.toString();
	}

	@Test
	public void launchLogsTheFirstRequestId()
	{
		// The link carries two ids, 12 and 34, but only the first is expected in the log. The same
		// link string is expected under the Req ID tag.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?request_ids=12,34"))
				.putExtra("extra_launch_uri", "game://open?request_ids=12,34");
		Robolectric.buildActivity(MainActivity.class, intent).create();
		assertEquals("Request id: 12\nafter \n", log("FBcomponent"));
		assertEquals("game://open?request_ids=12,34\n", log("Req ID"));
	}

	@Test
	public void launchWithoutRequestIds()
	{
		// Without request_ids the activity logs its fallback text in place of an id.
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("game://open"))).create();
		assertEquals("Request id: Not setted\nafter \n", log("FBcomponent"));
	}

	@Test
	public void registrationBindsTheDelegatesToMainActivity() throws Exception
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		// Registration runs on a separate game thread, as in the game; GameThread.call idles the
		// main looper while that thread waits on it.
		assertTrue(GameThread.call(() -> MainActivity.plugin_inicializeComponent(RECORDING, "Game", "OnMessage", 1)));

		BaseComponentClass component = BaseComponentClass.registredComponents.get(0);
		assertEquals("Game", component.sendObjectName);
		assertEquals("OnMessage", component.sendMethodName);
		// Calling the delegate directly checks that it logs as Object.Method(message) under the
		// UnityPlayer tag.
		component.sendMessageDelegate.sendMessage("Game", "OnMessage", "hello");
		assertEquals("Game.OnMessage(hello)\n", log("UnityPlayer"));
		// The handler delegate must return the activity's own handler instance, not an equal one.
		assertSame(activity.getHandler(), component.getHandlerDelegate.getHandler());
	}

	@Test
	public void registrationRefusesAWrongVersion() throws Exception
	{
		Robolectric.buildActivity(MainActivity.class).create();
		// With version 2 instead of 1, registration returns false, adds nothing and logs the class
		// name under ErrorTag.
		assertFalse(GameThread.call(() -> MainActivity.plugin_inicializeComponent(RECORDING, "Game", "OnMessage", 2)));
		assertTrue(BaseComponentClass.registredComponents.isEmpty());
		assertEquals("Component version mismatch: " + RECORDING + "\n", log("ErrorTag"));
	}

	@Test
	public void lifecycleReachesEachComponentInRegistrationOrder()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		// Registered from the test thread. The order here, first then second, is the order each
		// lifecycle call must follow below.
		MainActivity.plugin_inicializeComponent(RECORDING, "first", "OnMessage", 1);
		MainActivity.plugin_inicializeComponent(RECORDING, "second", "OnMessage", 1);

		controller.start().resume();
		// The controller has no step for activity results, so it is called directly; request code
		// 7 shows up as "result 7".
		controller.get().onActivityResult(7, 0, null);
		controller.newIntent(new Intent()).pause().saveInstanceState(new Bundle()).stop().destroy();

		List<String> expected = new ArrayList<String>();
		// Each step expands to two entries, first then second: 8 steps give 16 entries, starting
		// "first start", "second start", "first resume".
		for (String call : new String[] { "start", "resume", "result 7", "intent", "pause", "save", "stop", "destroy" })
		{
			expected.add("first " + call);
			expected.add("second " + call);
		}
		assertEquals(expected, RecordingComponent.calls);
	}
}
