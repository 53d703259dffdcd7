/*
 * Registers plug-in components against the single main activity and gives them the hooks it later
 * calls. registerComponent checks the caller's version against getComponentVersion(), then adds
 * the instance to a static list, stores the Unity target names and binds two callback interfaces
 * to the activity in instanceOfMainActivity. That static field must be set before any
 * registration, because the delegates are built from it. Subclasses override the empty lifecycle
 * methods, and the activity calls them on every registered component.
 */
package com.quavania.basecomponents;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.lordjoe.csharp.Delegator;

import java.util.ArrayList;
import java.util.List;

public class BaseComponentClass {	
	
	public interface ISendUnityMessage
	{
		void sendMessage(String objectName, String methodName, String message);
	}
	
	public interface IGetMainActivityHandler
	{
		Handler getHandler();
	}
	
	public static String appName;
	public static int appIconId;
	
	/**
	 * Shared by every component; duplicates are not checked, so an instance registered twice gets
	 * each lifecycle call twice.
	 */
	public static List<BaseComponentClass> registredComponents = new ArrayList<BaseComponentClass>();
	public ISendUnityMessage sendMessageDelegate;
    public IGetMainActivityHandler getHandlerDelegate;
	public static Activity instanceOfMainActivity;
	
	public String sendObjectName;
	public String sendMethodName;
	
	/**
	 * The registration check calls getComponentVersion() rather than reading this field, so a
	 * subclass that overrides that method decides the version.
	 */
	public int COMPONENT_VERSION = 1;
	public int getComponentVersion()
	{
		return this.COMPONENT_VERSION;
	}
	
	public boolean registerComponent(String SendObjectName, String sendMethodName, Integer requairedVersion)	
	{		
		// requairedVersion is unboxed here, so a null argument throws NullPointerException.
		// Example: a required 2 against version 1 returns false and leaves the component out of
		// the list.
		if (requairedVersion.intValue() != this.getComponentVersion())
		{
			return false;
		}
		
		registredComponents.add(this);
		this.sendObjectName = SendObjectName;		
		this.sendMethodName = sendMethodName;		
		// Bind the delegates to the main activity's methods by name
		this.sendMessageDelegate = (ISendUnityMessage) sendMessageBuilder.build(instanceOfMainActivity, "sendMessageToUnity");
		this.getHandlerDelegate = (IGetMainActivityHandler) getHandlerBuilder.build(instanceOfMainActivity, "getHandler");
		return true;
	}
	
	public static final Delegator sendMessageBuilder = new Delegator(ISendUnityMessage.class);
	public static final Delegator getHandlerBuilder	 = new Delegator(IGetMainActivityHandler.class);
	
	
	
	/**
	 * Default no-op hooks, so a subclass overrides only the ones it needs.
	 */
	public void onStart() { }	
	public void onDestroy() { }	
	public void onPause() { }
	public void onStop() { }
	public void onResume() {	}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {	}
	public void onSaveInstanceState(Bundle outState) { }
	public void onNewIntent(Intent intent) { }
	
}
