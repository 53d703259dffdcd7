package com.yandex.metrica;

import android.content.Context;
import android.os.Bundle;

/**
 * The counter's settings, kept in the Bundle that goes with every event to MetricaService.
 */
public final class CounterConfiguration {

    private final Bundle a;

    CounterConfiguration() {
        this(new Bundle());
    }

    CounterConfiguration(Bundle bundle) {
        a = bundle;
    }

    synchronized void a(int dispatchPeriod) {
        a.putInt("dispatch_period", dispatchPeriod);
    }

    synchronized void b(int maxReportsCount) {
        a.putInt("max_reports_count", maxReportsCount);
    }

    synchronized void c(int sessionTimeout) {
        a.putInt("session_timeout", sessionTimeout);
    }

    synchronized void a(boolean reportCrashes) {
        a.putBoolean("report_crashes", reportCrashes);
    }

    synchronized void b(boolean reportsEnabled) {
        a.putBoolean("reports_enabled", reportsEnabled);
    }

    synchronized void c(boolean trackLocation) {
        a.putBoolean("track_location", trackLocation);
    }

    // Set when the crash happens in MetricaService's own process.
    synchronized void d(boolean crashInServiceProcess) {
        a.putBoolean("service_process_crash", crashInServiceProcess);
    }

    synchronized void a(Context context, String apiKey) {
        a.putString("api_key", apiKey);
    }

    synchronized void c(String customAppVersion) {
        a.putString("custom_app_version", customAppVersion);
    }

    synchronized void a(double latitude, double longitude) {
        a.putDouble("latitude", latitude);
        a.putDouble("longitude", longitude);
    }

    synchronized void a(Context context) {
        a.putString("package", context.getPackageName());
    }

    synchronized void b(Context context) {
        try {
            a.putString("app_version",
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) { }
    }

    synchronized int a() {
        return a.getInt("dispatch_period", 90);
    }

    synchronized int b() {
        return a.getInt("max_reports_count", 7);
    }

    synchronized int c() {
        return a.getInt("session_timeout", 10);
    }

    synchronized String d() {
        return a.getString("api_key");
    }

    synchronized String e() {
        return a.getString("custom_app_version", a.getString("app_version"));
    }

    synchronized boolean f() {
        return a.getBoolean("report_crashes", true);
    }

    // Native crash reports follow the crash reports setting.
    synchronized boolean g() {
        return f();
    }

    synchronized boolean h() {
        return a.getBoolean("reports_enabled", true);
    }

    // The app's token: its package name.
    synchronized String i() {
        return a.getString("package");
    }

    synchronized boolean o() {
        return a.getBoolean("service_process_crash");
    }

    synchronized boolean p() {
        return i() != null;
    }

    synchronized boolean q() {
        return a.getString("app_version") != null;
    }

    synchronized Bundle r() {
        return new Bundle(a);
    }
}
