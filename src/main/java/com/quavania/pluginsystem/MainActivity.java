/*
 * A Unity player activity that hosts the component system. onCreate publishes the activity through
 * BaseComponentClass static fields, and plugin_inicializeComponent creates and registers a
 * component from its class name. Every lifecycle callback is then passed on to each registered
 * component in the order they registered. sendMessageToUnity and getHandler are the targets the
 * component delegates bind to by name, so their names must match the strings used in
 * registerComponent. onCreate also logs any request ids found in the launch intent.
 */
package com.quavania.pluginsystem;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.quavania.basecomponents.BaseComponentClass;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

public class MainActivity extends UnityPlayerActivity
{

	/**
	 * Static, so all instances share one Handler; it is created at class load and bound to the
	 * looper of that thread.
	 */
	public static Handler mHandler = new Handler();

	/**
	 * Returns false both on a version mismatch and on any exception, such as an unknown class name
	 * or a class with no accessible no-argument constructor.
	 */
	public static boolean plugin_inicializeComponent(String componentClassName, String sendObjectName, String sendMethodName, int componentVersion)
	{
		// Integer, not int, must match the boxed parameter of registerComponent; componentVersion
		// is autoboxed when invoked.
		Class<?>[] paramTypes = { String.class, String.class, Integer.class };

		boolean result = false;

		try
		{
			// Get the class type
			Class<?> cls = Class.forName(componentClassName);
			Object instance = cls.newInstance();

			// Get the method information
			Method method = cls.getDeclaredMethod("registerComponent", paramTypes);

			result = (Boolean) method.invoke(instance, sendObjectName, sendMethodName, componentVersion);

			if (!result)
				Log.e("ErrorTag", "Component version mismatch: " + componentClassName);

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	public void sendMessageToUnity(String objectName, String methodName, String message)
	{
		UnityPlayer.UnitySendMessage(objectName, methodName, message);
	}

	public final Handler getHandler()
	{
		return mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must run before any component registers, since registerComponent builds its delegates
		// from this field.
		BaseComponentClass.instanceOfMainActivity = this;
		BaseComponentClass.appName = "test";
		BaseComponentClass.appIconId = R.drawable.app_icon;

		Log.i("MyTag", MainActivity.this.getResources().getString(R.string.app_name)+" "+R.string.app_name);

		Uri data = this.getIntent().getData();
		Bundle extra_data = this.getIntent().getExtras();
// The launch extras are only inspected and logged; nothing from them is stored.
if(extra_data != null)
{
	Log.i("Intent bundle",extra_data.keySet().toString());
	String launchUri = extra_data.getString("extra_launch_uri");
	if(launchUri != null)
	{
		if(launchUri.contains("request_ids"))
			Log.i("TTT","ddd");
		Log.i("Req ID",launchUri);

	}

}
		if (data != null)
		{
			Log.i("Intent data",data.toString());
			// Example: a query of request_ids=12,34 yields "12"; without the parameter the
			// placeholder text is logged.
			String requestIdsString = data.getQueryParameter("request_ids");
			String requestId = "Not setted";

			if (requestIdsString != null)
			{
				String[] requestIds = requestIdsString.split(",");
				requestId = requestIds[0];
			}
			Log.i("FBcomponent", "Request id: " + requestId);
		}
		Log.i("FBcomponent", "after ");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.e("Unity", "Try call Start");

		// The size is read on each pass, so a component registered during a callback is also
		// called in the same pass.
		for (int i=0; i<BaseComponentClass.registredComponents.size(); i++)
		{
			BaseComponentClass.registredComponents.get(i).onStart();
		}
	}

	@Override
	public void onDestroy()
	{
		// Components are torn down before super.onDestroy(), whereas the other callbacks run super
		// first.
		Log.e("Unity", "Try call destroy");

		for (int i=0; i<BaseComponentClass.registredComponents.size(); i++)
		{
			BaseComponentClass.registredComponents.get(i).onDestroy();
		}

		super.onDestroy();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		Log.e("Unity", "Try call pause");

		for (int i=0; i<BaseComponentClass.registredComponents.size(); i++)
		{
			BaseComponentClass.registredComponents.get(i).onPause();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.e("Unity", "Try call Stop");

		for (int i=0; i<BaseComponentClass.registredComponents.size(); i++)
		{
			BaseComponentClass.registredComponents.get(i).onStop();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.e("Unity", "Try call resume");

		for (int i=0; i<BaseComponentClass.registredComponents.size(); i++)
		{
			BaseComponentClass.registredComponents.get(i).onResume();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for (int i=0; i<BaseComponentClass.registredComponents.size(); i++)
		{
			BaseComponentClass.registredComponents.get(i).onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		for (int i=0; i<BaseComponentClass.registredComponents.size(); i++)
		{
			BaseComponentClass.registredComponents.get(i).onSaveInstanceState(outState);
		}
	}

	@Override
	public void onNewIntent(Intent intent){
		super.onNewIntent(intent);
		for (int i=0; i<BaseComponentClass.registredComponents.size(); i++)
		{
			BaseComponentClass.registredComponents.get(i).onNewIntent(intent);
		}
	}
}
