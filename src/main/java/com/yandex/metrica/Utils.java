/*
 * Static helpers for argument checks, stack-trace text, class probing and process identity. The
 * process checks find the current pid's name in ActivityManager's running processes and compare it
 * with names declared in the manifest.
 */
package com.yandex.metrica;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

final class Utils {

    static void checkNotNull(Object argument, String name) {
        if (argument == null) {
            throw new IllegalArgumentException(name + " is null");
        }
    }

    static String stackTrace(String message, Throwable error) {
        StringWriter text = new StringWriter();
        error.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    static boolean classExists(String className) {
        try {
            // Catching Throwable also covers linkage and initializer errors raised while loading
            // the class.
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    // Whether this is the process that MetricaService runs in.
    static boolean isServiceProcess(Context context) {
        try {
            // Any exception, such as a null process name or a service missing from the manifest,
            // gives false.
            return processName(context).equals(context.getPackageManager().getServiceInfo(
                    new ComponentName(context, MetricaService.class), 0).processName);
        } catch (Exception e) {
            return false;
        }
    }

    // Whether this is the app's main process.
    static boolean isMainProcess(Context context) {
        // ApplicationInfo.processName is the app's default process name, which is the package name
        // unless the manifest sets another.
        return context.getApplicationInfo().processName.equals(processName(context));
    }

    private static String processName(Context context) {
        // Returns null when the current pid is not among the listed processes.
        for (ActivityManager.RunningAppProcessInfo process : ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getRunningAppProcesses()) {
            if (process.pid == Process.myPid()) {
                return process.processName;
            }
        }
        return null;
    }
}
