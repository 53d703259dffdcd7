/*
 * Holds counter settings as typed entries under fixed keys in one Bundle, and every accessor is
 * synchronized on the instance. Getters supply defaults for unset keys: dispatch period 90, max
 * reports 7, session timeout 10, crash reports and reports enabled, and no service-process crash.
 * toBundle hands out a new Bundle built from the held one, and the Bundle constructor wraps a
 * given bundle directly.
 */
package com.yandex.metrica;

import android.content.Context;
import android.os.Bundle;

/**
 * The counter's settings, kept in the Bundle that goes with every event to MetricaService.
 */
public final class CounterConfiguration {

    private final Bundle bundle;

    /**
     * An empty Bundle, so every getter returns its default.
     */
    CounterConfiguration() {
        this(new Bundle());
    }

    /**
     * Keeps the given Bundle itself, for example one made by toBundle; later changes to it show
     * here.
     */
    CounterConfiguration(Bundle bundle) {
        this.bundle = bundle;
    }

    synchronized void setDispatchPeriod(int dispatchPeriod) {
        bundle.putInt("dispatch_period", dispatchPeriod);
    }

    synchronized void setMaxReportsCount(int maxReportsCount) {
        bundle.putInt("max_reports_count", maxReportsCount);
    }

    synchronized void setSessionTimeout(int sessionTimeout) {
        bundle.putInt("session_timeout", sessionTimeout);
    }

    synchronized void setReportCrashesEnabled(boolean reportCrashes) {
        bundle.putBoolean("report_crashes", reportCrashes);
    }

    synchronized void setReportsEnabled(boolean reportsEnabled) {
        bundle.putBoolean("reports_enabled", reportsEnabled);
    }

    synchronized void setTrackLocationEnabled(boolean trackLocation) {
        bundle.putBoolean("track_location", trackLocation);
    }

    // Set when the crash happens in MetricaService's own process.
    synchronized void setServiceProcessCrash(boolean crashInServiceProcess) {
        bundle.putBoolean("service_process_crash", crashInServiceProcess);
    }

    synchronized void setApiKey(Context context, String apiKey) {
        bundle.putString("api_key", apiKey);
    }

    synchronized void setCustomAppVersion(String customAppVersion) {
        bundle.putString("custom_app_version", customAppVersion);
    }

    synchronized void setLocation(double latitude, double longitude) {
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
    }

    synchronized void setPackageName(Context context) {
        bundle.putString("package", context.getPackageName());
    }

    synchronized void setAppVersion(Context context) {
        try {
            // Any failure, such as the package not being found, leaves app_version unset, so
            // getAppVersion may return null.
            bundle.putString("app_version",
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) { }
    }

    synchronized int getDispatchPeriod() {
        return bundle.getInt("dispatch_period", 90);
    }

    synchronized int getMaxReportsCount() {
        return bundle.getInt("max_reports_count", 7);
    }

    synchronized int getSessionTimeout() {
        return bundle.getInt("session_timeout", 10);
    }

    synchronized String getApiKey() {
        return bundle.getString("api_key");
    }

    synchronized String getAppVersion() {
        // A custom version takes precedence over the detected one; null when neither is set.
        return bundle.getString("custom_app_version", bundle.getString("app_version"));
    }

    synchronized boolean isReportCrashesEnabled() {
        return bundle.getBoolean("report_crashes", true);
    }

    // Native crash reports follow the crash reports setting.
    synchronized boolean isReportNativeCrashesEnabled() {
        return isReportCrashesEnabled();
    }

    synchronized boolean isReportsEnabled() {
        return bundle.getBoolean("reports_enabled", true);
    }

    // The app's token: its package name.
    synchronized String getPackageName() {
        return bundle.getString("package");
    }

    synchronized boolean isServiceProcessCrash() {
        // False when the key is unset, since that is Bundle's default for getBoolean.
        return bundle.getBoolean("service_process_crash");
    }

    synchronized boolean hasPackageName() {
        return getPackageName() != null;
    }

    synchronized boolean hasAppVersion() {
        // Checks only the detected version; a custom version alone does not count.
        return bundle.getString("app_version") != null;
    }

    synchronized Bundle toBundle() {
        // A new Bundle built from the held one, so adding or removing keys on either does not
        // change the other.
        return new Bundle(bundle);
    }
}
