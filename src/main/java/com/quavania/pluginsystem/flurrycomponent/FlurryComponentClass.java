/*
 * Connects Flurry analytics to the component system. A successful registration stores the instance
 * in a static field, sets Flurry options and opens a session. The start and stop hooks open and
 * close sessions as the activity starts and stops. The is_flurry_debug_mode resource chooses
 * between the debug and release app ids. Two static methods log events, the second building a
 * parameter map from parallel arrays.
 */
package com.quavania.pluginsystem.flurrycomponent;

import com.flurry.android.FlurryAgent;
import com.quavania.basecomponents.BaseComponentClass;

import java.util.HashMap;
import java.util.Map;

public class FlurryComponentClass extends BaseComponentClass
{
	public static FlurryComponentClass componentInstance;
	
	/**
	 * Declaring it on this class is what lets the getDeclaredMethod lookup in MainActivity find
	 * it.
	 */
	public boolean registerComponent(String SendObjectName, String sendMethodName, Integer requairedVersion)
	{
		if(super.registerComponent(SendObjectName, sendMethodName, requairedVersion))
		{
			FlurryComponentClass.componentInstance = this;		
			FlurryAgent.setReportLocation(false);
			// A session continues if the app restarts within 25000 ms, that is 25 seconds.
			FlurryAgent.setContinueSessionMillis(25000);
		
			// Only the exact string "1" picks the debug id; any other value, including "true",
			// uses the release id.
			if(instanceOfMainActivity.getResources().getString(R.string.is_flurry_debug_mode).compareTo("1") == 0)
				FlurryAgent.onStartSession(instanceOfMainActivity, instanceOfMainActivity.getString(R.string.flurry_app_id_debug));
			else
				FlurryAgent.onStartSession(instanceOfMainActivity, instanceOfMainActivity.getString(R.string.flurry_app_id));
			
			return true;
		}
		
		return false;
	}
	
	public int getComponentVersion()
	{
		// Resets the field to 1 on every call, so registration always checks against 1 whatever
		// the field held before.
		COMPONENT_VERSION = 1;
		return COMPONENT_VERSION;
	}
	
	@Override
	public void onStart()
	{
        super.onStart();
		
		if(instanceOfMainActivity.getResources().getString(R.string.is_flurry_debug_mode).compareTo("1") == 0)
			FlurryAgent.onStartSession(instanceOfMainActivity, instanceOfMainActivity.getString(R.string.flurry_app_id_debug));
		else
			FlurryAgent.onStartSession(instanceOfMainActivity, instanceOfMainActivity.getString(R.string.flurry_app_id));
    }
	
	@Override
	public void onStop()
	{
        super.onStop();

        // Closes the session opened in onStart().
        FlurryAgent.onEndSession(instanceOfMainActivity);
    }
	
	public static void plugin_callFlurryEvent(String eventId) 
	{
        FlurryAgent.logEvent(eventId);
    }
	
	public static void plugin_callFlurryEventWithParams(String eventId, String[] arg, String[] params, int len_arg)
	{
		Map <String,String> newMap = new HashMap<String,String>(); 
		// len_arg bounds the loop, so both arrays need at least len_arg elements; a repeated key
		// keeps its last value, e.g. arg {"a","a"} with params {"1","2"} gives {a=2}.
		for(int i=0; i<len_arg; i++)
		{
			newMap.put(arg[i], params[i]);
		}
		
		FlurryAgent.logEvent(eventId, newMap);
    }
}
