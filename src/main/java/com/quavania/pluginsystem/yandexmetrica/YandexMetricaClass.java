/*
 * Connects the host component framework to the Metrica counter. Registration reads a debug flag,
 * two API keys and a session value from string resources. It then initializes the counter on the
 * UI thread and blocks the calling thread on the main activity's monitor until that is done. After
 * that, onResume and onPause forward to the counter, and the static event method reports named
 * events. All state is static, so every instance shares one counter.
 */
package com.quavania.pluginsystem.yandexmetrica;

import android.content.Context;

import com.quavania.basecomponents.BaseComponentClass;
import com.yandex.metrica.Counter;

public class YandexMetricaClass extends BaseComponentClass {
	
	/**
	 * Set when the class loads, so BaseComponentClass.instanceOfMainActivity must already be set
	 * before this class is first touched.
	 */
	public static Context mContext = BaseComponentClass.instanceOfMainActivity.getApplicationContext();
	public static boolean isDebugMode;
	public static String debugAppId;
	public static String AppId;
	public static int secondsBeforeEndSession;
	public static boolean isSystemInitialized = false;
	public static Counter MetricaInstance;
	
	public static YandexMetricaClass componentInstance;
	
	@Override
	public boolean registerComponent(String parentObjName,String registerCallbackFunctionName, Integer requairedComponentVersion) {
		// If base registration fails, it returns before any static state is set or the counter is
		// started.
		if(!super.registerComponent(parentObjName, registerCallbackFunctionName,requairedComponentVersion)) {
			return false;
		}
		componentInstance = this;
		// The debug key is used only when the resource string is exactly "1"; "true" or "01"
		// select the release key.
		isDebugMode = instanceOfMainActivity.getResources().getString(R.string.is_metrica_debug_mode).compareTo("1") == 0;
		debugAppId = instanceOfMainActivity.getString(R.string.metrica_app_id_debug);
		AppId = instanceOfMainActivity.getString(R.string.metrica_app_id);
		// Integer.parseInt throws NumberFormatException if the resource is not a plain integer,
		// and registration then fails with that exception.
		secondsBeforeEndSession = Integer.parseInt(instanceOfMainActivity.getString(R.string.before_end_session));
		
		// Metrica has to be initialized on the UI thread; the caller waits until it is done.
		Runnable metricaInitialize = new Runnable() {
			@Override
			public void run() {
				Counter.initialize(mContext);
				MetricaInstance = Counter.sharedInstance();
				if(isDebugMode) {
					MetricaInstance.setApiKey(debugAppId);
				}
				else {
					MetricaInstance.setApiKey(AppId);
				}
				MetricaInstance.setTrackLocationEnabled(false);
				// With a timeout of 25, the counter's alive loop posts every 25 * 500 = 12500 ms
				// while an activity is resumed.
				MetricaInstance.setSessionTimeout(25);
				// Marks the counter ready and wakes the registering thread that waits on the same
				// activity monitor.
				synchronized (BaseComponentClass.instanceOfMainActivity) {
					isSystemInitialized = true;
					BaseComponentClass.instanceOfMainActivity.notify();
				}
			}
		};
		instanceOfMainActivity.runOnUiThread(metricaInitialize);
		synchronized (instanceOfMainActivity) {
			try {
				// Waits until the runnable has marked the counter ready; on the UI thread it has already run.
				while (!isSystemInitialized) {
					instanceOfMainActivity.wait();
				}
				return true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				// If the wait is interrupted, the trace is printed and it still returns true,
				// although the counter may not be set up yet.
				return true;
			}
		}
	}
	
	@Override
	public int getComponentVersion() {
		// Writes the inherited COMPONENT_VERSION field before returning it, so later reads of the
		// field see 1.
		COMPONENT_VERSION = 1;
		return COMPONENT_VERSION;
	}
	
	@Override
	public void onResume() {
		// MetricaInstance stays null until the UI-thread runnable has run, so lifecycle calls made
		// before that are ignored.
		if (MetricaInstance != null) {
			MetricaInstance.onResumeActivity(instanceOfMainActivity);
		}
	}
	
	@Override
	public void onPause() {
		if(MetricaInstance != null) {
			MetricaInstance.onPauseActivity(instanceOfMainActivity);
		}
	}
	
	/**
	 * Static entry point for the host; events sent before initialization are silently dropped, not
	 * queued.
	 */
	public static void plugin_callMetricaEvent(String EventName) {
		if (MetricaInstance != null)
			MetricaInstance.reportEvent(EventName);
	}
	
	/**
	 * Logs at warning level under the tag "Unity", whatever the message's severity.
	 */
	public static void Log(String message) {
		android.util.Log.w("Unity", message);
	}
	
}
