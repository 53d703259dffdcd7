package com.yandex.metrica;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single process-wide counter: events are queued onto one worker thread and handed to the
 * Metrica service, or kept in a list until the service connects.
 */
public final class Counter {

    private static Counter b = null;
    private final Context a_3;
    private ServiceConnector connector = null;
    private boolean d = false;
    private boolean g = false;
    /**
     * Static, so a referrer recorded before the instance exists is still sent with the first
     * delivered event.
     */
    private static boolean e = false;
    private boolean h = false;
    private static String f = null;
    private CounterConfiguration configuration = new CounterConfiguration();
    private Object k = new Object();
    private List<c> l = null;

    /**
     * A single thread, so queued events reach the service in the order they were submitted.
     */
    private final ExecutorService m = Executors.newSingleThreadExecutor();

    private final Handler n = new Handler();

    // Periodically reports that the application is still alive while an activity is resumed.
    private final Runnable o_2 = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself only while ResumedActivities.isEmpty() returns false; once it is true, the alive loop
            // stops.
            if(!ResumedActivities.isEmpty()) {
                a(new c(
                        EventTypes.Type.EVENT_TYPE_ALIVE.eventName(),
                        EventTypes.Type.EVENT_TYPE_ACTIVITY_END.code()));
                // Example: if configuration.getSessionTimeout() returns 10, the next alive event is sent after 5000 ms.
                n.postDelayed(this, configuration.getSessionTimeout() * 500);
            }
        }
    };

    /**
     * Captured at class load, before line 185 installs p, so crashes can be passed on to the
     * previous handler.
     */
    private static final Thread.UncaughtExceptionHandler j =
            Thread.getDefaultUncaughtExceptionHandler();

    private Thread.UncaughtExceptionHandler p = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // When configuration.isReportCrashesEnabled() is false, the exception is not passed to the previous handler at all.
            if (configuration.isReportCrashesEnabled()) {
                // Both branches report the exception; Utils.isServiceProcess(a_3) only decides whether configuration.setServiceProcessCrash(true) is
                // set first.
                if (Utils.isServiceProcess(a_3)) {
                    configuration.setServiceProcessCrash(true);
                    a(ex);
                }
                else {
                    a(ex);
                }
                j.uncaughtException(thread, ex);
            }
        }
    };

    private Counter(Context context) {
        Log.println(
            Log.INFO,
            "{Metrica for Apps}:{Log}",
            new StringBuilder("Initializing of Metrica").
                    append(", Release type").
                    append(", Version 1.2").
                    append(", API Level 4").
                    append(", Dated 30.01.2014.").toString());
        a_3 = context.getApplicationContext();
        l = new Vector<c>();

        // Installed in the constructor, so crash capture is active as soon as the counter is first
        // created.
        Thread.setDefaultUncaughtExceptionHandler(p);
        connector = new ServiceConnector(a_3);
        connector.setCounter(this);
        configuration.setPackageName(a_3);
        configuration.setAppVersion(a_3);

        if (Utils.isMainProcess(context)) {
            // No stored init flag means this is the first run, so an init event must be sent
            // before the next qualifying event.
            d = (Preferences.get(
                        a_3,
                        "_initpreferences").
                    getString("init_event_pref_key", null) == null);
            // Only loads the stored referrer when none was set earlier in this process.
            if (!e) {
                String referrer = Preferences.get(
                        a_3,
                        "_referrerpreferences").
                        getString("PREF_KEY_REFERRER", null);
                if (!Strings.isEmpty(referrer)) {
                    Counter.a(referrer);
                }
            }
            // Every new instance starts a session, which the worker marks with a
            // manual-session-start event.
            g = true;
            h = NativeCrashesHelper.isAvailable();
            if (h) {
                // Called before the NativeCrashesHelper.prepareFolder(context) check; if that check fails, no
                // native-crash work is scheduled.
                NativeCrashesHelper.setCaptureEnabled(false);
                if (!NativeCrashesHelper.prepareFolder(context)) {
                    h = false;
                }
            }
        }
    }

    static final void a(final String referrer) {
        e = true;
        Counter.f = referrer;
    }

    /**
     * Queued event: a is the name, b is the type code and c is the value, which defaults to "".
     */
    static class c {
        private final String a;
        private final int b;
        private String c;

        public c(String name, int type) {
            this.a = name;
            this.b = type;
            this.c = "";
        }

        public c(String value, String name, int type) {
            this(name, type);
            this.c = value;
        }
    }

    private final class d implements Runnable {
        private final c b;

        public d(c event) {
            this.b = event;
        }

        @Override
        public void run() {
            // When configuration.isReportsEnabled() is false, the event is dropped without being queued.
            if (configuration.isReportsEnabled()) {
                try {
                    if (connector.isConnected()) {
                        IMetricaService service = connector.getService();
                        if (service != null) {
                            if (!configuration.hasPackageName()) {
                                configuration.setPackageName(a_3);
                            }
                            if (!configuration.hasAppVersion()) {
                                configuration.setAppVersion(a_3);
                            }
                            // The init event has priority over the session-start event; sending
                            // init also clears g, so only one of them goes out.
                            if ((d || g) && EventTypes.sendsPendingStart(b.b)) {
                                synchronized(k) {
                                    if (d) {
                                        service.reportEvent(
                                                EventTypes.Type.EVENT_TYPE_INIT.eventName(),
                                                EventTypes.Type.EVENT_TYPE_INIT.code(),
                                                "",
                                                configuration.toBundle());
                                        // The stored "DONE" flag keeps the init event from being
                                        // sent again after a restart.
                                        Preferences.get(
                                                a_3,
                                                "_initpreferences").edit()
                                                .putString("init_event_pref_key",
                                                        "DONE").commit();
                                        d = false;
                                        g = false;
                                    } else if (g) {
                                        service.reportEvent(
                                                EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.eventName(),
                                                EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code(),
                                                "",
                                                configuration.toBundle());
                                        g = false;
                                    }
                                }
                            }
                            if (h && configuration.isReportNativeCrashesEnabled()) {
                                m.execute(new NativeCrashesHelper.ReportTask(a_3, Counter.this));
                                h = false;
                            }
                            service.reportEvent(
                                    b.a,
                                    b.b,
                                    b.c,
                                    configuration.toBundle());
                            // The referrer is sent once, after the first delivered event, and then
                            // removed from storage.
                            if (e) {
                                service.reportEvent(f,
                                        EventTypes.Type.EVENT_TYPE_REFERRER.code(),
                                        "",
                                        configuration.toBundle());
                                e = false;
                                f = null;
                                Preferences.get(
                                        a_3,
                                        "_referrerpreferences").edit().
                                        remove("PREF_KEY_REFERRER").commit();
                            }
                        }
                    } else {
                        // Not connected: the event is kept in l and a connection is requested; a()
                        // flushes l once the service is reachable.
                        l.add(b);
                        connector.connect();
                    }
                } catch (Exception e) {
                    // Any failure only triggers a reconnect attempt, and the event being handled
                    // is not put back in l.
                    connector.connect();
                }
            }
        }
    }

    private final class a implements Runnable {
        @Override
        public void run() {
            IMetricaService service = connector.getService();
            try {
                // Without the service the events stay in l until the next connection flushes them.
                if (service == null) {
                    return;
                }
                // Copies l and then clears it so events added during the flush are not lost; l is
                // a Vector, so each call is synchronized.
                final List<c> eventList = new ArrayList<c>(l);
                l.clear();
                for (c event : eventList) {
                    if (service != null) {
                        if (!configuration.hasPackageName()) {
                            configuration.setPackageName(a_3);
                        }
                        if (!configuration.hasAppVersion()) {
                            configuration.setAppVersion(a_3);
                        }
                        if ((d || g) && EventTypes.sendsPendingStart(event.b)) {
                            synchronized(k) {
                                if (d) {
                                    service.reportEvent(
                                            EventTypes.Type.EVENT_TYPE_INIT.eventName(),
                                            EventTypes.Type.EVENT_TYPE_INIT.code(),
                                            "",
                                            configuration.toBundle());
                                    Preferences.get(
                                            a_3,
                                            "_initpreferences").edit()
                                            .putString("init_event_pref_key",
                                                    "DONE").commit();
                                    d = false;
                                    g = false;
                                } else if (g) {
                                    service.reportEvent(
                                            EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.eventName(),
                                            EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code(),
                                            "",
                                            configuration.toBundle());
                                    g = false;
                                }
                            }
                        }
                        if (h && configuration.isReportNativeCrashesEnabled()) {
                            m.execute(new NativeCrashesHelper.ReportTask(a_3, Counter.this));
                            h = false;
                        }
                        service.reportEvent(
                                event.a,
                                event.b,
                                event.c,
                                configuration.toBundle());
                        if (e) {
                            service.reportEvent(f,
                                    EventTypes.Type.EVENT_TYPE_REFERRER.code(),
                                    "",
                                    configuration.toBundle());
                            e = false;
                            f = null;
                            Preferences.get(
                                    a_3,
                                    "_referrerpreferences").edit().
                                    remove("PREF_KEY_REFERRER").commit();
                        }
                    }
                }
            } catch (Exception e) { }
        }
    }

    private final class b implements Runnable {
        private final Throwable b;

        public b(Throwable exception) {
            this.b = exception;
        }

        @Override
        public void run() {
            String errorMsg = Utils.stackTrace(null, b);
            // With a live connection the crash is reported directly; otherwise it is packed into a
            // service start intent so it survives the process dying.
            if (connector.isConnected()) {
                connector.scheduleUnbind();
                IMetricaService service = connector.getService();
                if (service != null) {
                    try {
                        final c event =
                                new c(
                                        errorMsg,
                                        EventTypes.Type.EVENT_TYPE_EXCEPTION_UNHANDLED.code());
                        if (!configuration.hasPackageName()) {
                            configuration.setPackageName(a_3);
                        }
                        if (!configuration.hasAppVersion()) {
                            configuration.setAppVersion(a_3);
                        }
                        if ((d || g) && EventTypes.sendsPendingStart(event.b)) {
                            synchronized(k) {
                                if (d) {
                                    service.reportEvent(
                                            EventTypes.Type.EVENT_TYPE_INIT.eventName(),
                                            EventTypes.Type.EVENT_TYPE_INIT.code(),
                                            "",
                                            configuration.toBundle());
                                    Preferences.get(
                                            a_3,
                                            "_initpreferences").edit().
                                            putString("init_event_pref_key",
                                                    "DONE").commit();
                                    d = false;
                                    g = false;
                                } else if (g) {
                                    service.reportEvent(
                                            EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.eventName(),
                                            EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code(),
                                            "",
                                            configuration.toBundle());
                                    g = false;
                                }
                            }
                        }
                        if (h && configuration.isReportNativeCrashesEnabled()) {
                            m.execute(new NativeCrashesHelper.ReportTask(a_3, Counter.this));
                            h = false;
                        }
                        service.reportEvent(
                                event.a,
                                event.b,
                                event.c,
                                configuration.toBundle());
                        if (e) {
                            service.reportEvent(f,
                                    EventTypes.Type.EVENT_TYPE_REFERRER.code(),
                                    "",
                                    configuration.toBundle());
                            e = false;
                            f = null;
                            Preferences.get(
                                    a_3,
                                    "_referrerpreferences").edit().
                                    remove("PREF_KEY_REFERRER").commit();
                        }
                    } catch (Exception e) { }
                }
            } else {
                if (!configuration.hasPackageName()) {
                    configuration.setPackageName(a_3);
                }
                if (!configuration.hasAppVersion()) {
                    configuration.setAppVersion(a_3);
                }
                Intent intent = ServiceIntent.create(a_3);
                intent.putExtra("EXTRA_KEY_KEY_START_EVENT",
                        errorMsg);
                intent.putExtra("EXTRA_KEY_KEY_START_TYPE",
                        EventTypes.Type.EVENT_TYPE_EXCEPTION_UNHANDLED.code());
                intent.putExtra("EXTRA_KEY_LIB_CFG", configuration.toBundle());
                a_3.startService(intent);
            }
        }
    }

    /**
     * Intentionally empty.
     */
    static void b() {
    }

    /**
     * Fails fast when the configuration class has been stripped or when the service meta-data
     * level is not 4.
     */
    public static synchronized void initialize(Context context) {
        Utils.checkNotNull(context, "App Context");
        if (!Utils.classExists("com.yandex.metrica.CounterConfiguration")) {
            throw new IllegalStateException(
                    "\n" + "Class com.yandex.metrica.CounterConfiguration isn't found." +
                            "\n" + "Perhaps this is due to obfuscation." + "\n" +
                            "If you build your application with ProGuard," + "\n" +
                            "you need to keep the Metrica for Apps." + "\n" +
                            "Please try to use the following lines of code:" +
                            "\n##########################################" +
                            "\n-keep class com.yandex.metrica.** { *; }" +
                            "\n-dontwarn com.yandex.metrica.**" +
                            "\n##########################################"
            );
        }
        boolean apiLevel = false;
        try {
            ComponentName componentName =
                new ComponentName(context, MetricaService.class);
            Bundle metaData = context.getPackageManager().getServiceInfo(
                componentName,
                PackageManager.GET_META_DATA).metaData;
            // A missing service entry, missing meta-data or a wrong type lands in the catch block
            // and fails the same check.
            apiLevel = (
                metaData.containsKey("metrica:api:level") &&
                metaData.getInt("metrica:api:level") == Counter.getLibraryApiLevel());
        } catch (Exception e) { }
        if (!apiLevel) {
            throw new IllegalStateException(
                    "\n" + "Please check the metrica:api:level attribute."
                            + "\n" + "It should be equal to " + Counter.getLibraryApiLevel());
        }
        // Repeated calls reuse the existing instance, and the first context wins.
        Counter.a(context);
    }

    private static synchronized Counter a(Context context) {
        if (b == null) {
            b = new Counter(context);
        }
        return b;
    }

    /**
     * Never creates the instance; initialize must have been called first.
     */
    public static Counter sharedInstance() {
        if (b == null) {
            throw new IllegalStateException(
                    "Counter isn't initialized. Use initialize(Context) method to initialize.");
        }
        return b;
    }

    void a(final c event) {
        m.execute(new d(event));
    }

    public void onResumeActivity(Activity activity) {
        Utils.checkNotNull(activity, "Activity");
        connector.cancelUnbind();
        // Posted on every resume; onPauseActivity removes it, so an unpaired resume can leave two
        // alive loops running.
        n.postDelayed(o_2,
                configuration.getSessionTimeout()*500);
        String reportString = activity.getClass().getSimpleName();
        a(new c(reportString,
                EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code()));
        if (ResumedActivities.add(activity)) {
            a(new c(
                    EventTypes.Type.EVENT_TYPE_FORCE_PURGE_BUFFER.eventName(),
                    EventTypes.Type.EVENT_TYPE_FORCE_PURGE_BUFFER.code()));
        }
    }

    public void onPauseActivity(Activity activity) {
        Utils.checkNotNull(activity, "Activity");
        connector.scheduleUnbind();
        // Stops the alive loop that the matching resume started.
        n.removeCallbacks(o_2);
        String reportString = activity.getClass().getSimpleName();
        a(new c(reportString,
                EventTypes.Type.EVENT_TYPE_ACTIVITY_END.code()));
        ResumedActivities.remove(activity);
    }

    public void reportEvent(String name) {
        Utils.checkNotNull(name, "Event Name");
        connector.cancelUnbind();
        a(new c(name,
                EventTypes.Type.EVENT_TYPE_REGULAR.code()));
    }

    public void reportError(String message, Throwable error) {
        Utils.checkNotNull(message, "Message");
        Utils.checkNotNull(error, "Error");
        final String errMessage = Utils.stackTrace(null, error);
        connector.cancelUnbind();
        a(new c(errMessage, message,
                EventTypes.Type.EVENT_TYPE_EXCEPTION_USER.code()));
    }

    public void reportUnhandledException(Throwable exception) {
        Utils.checkNotNull(exception, "Exception");
        // When reporting is off, the exception is dropped here instead of being queued.
        if (configuration.isReportsEnabled()) {
            a(exception);
        }
    }

    void b(String crashDescription) {
        a(new c(crashDescription,
                EventTypes.Type.EVENT_TYPE_NATIVE_CRASH.eventName(),
                EventTypes.Type.EVENT_TYPE_NATIVE_CRASH.code()));
    }

    void a(Throwable exception) {
        m.execute(new b(exception));
    }

    /**
     * Starts a flush only when events are waiting.
     */
    void a() {
        if (!l.isEmpty()) {
            m.execute(new a());
        }
    }

    public void setSessionTimeout(int sessionTimeout) {
        configuration.setSessionTimeout(sessionTimeout);
    }

    public void startNewSessionManually() {
        a(new c(
                EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.eventName(),
                EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code()));
    }

    public void setMaxReportsCount(int maxCount) {
        configuration.setMaxReportsCount(maxCount);
    }

    public void setDispatchPeriod(int dispatchPeriod) {
        configuration.setDispatchPeriod(dispatchPeriod);
    }

    public void setReportsEnabled(boolean reportData) {
        configuration.setReportsEnabled(reportData);
    }

    public void setReportCrashesEnabled(boolean reportCrashes) {
        // Switching off restores the handler that was present when the class was loaded.
        Thread.setDefaultUncaughtExceptionHandler(
                reportCrashes ? p : j);
        configuration.setReportCrashesEnabled(reportCrashes);
    }

    public void setApiKey(String apiKey) {
        configuration.setApiKey(a_3, apiKey);
    }

    public void setCustomAppVersion(String customAppVersion) {
        configuration.setCustomAppVersion(customAppVersion);
    }

    public void setLocation(double latitude, double longitude) {
        configuration.setLocation(latitude, longitude);
    }

    public void setTrackLocationEnabled(boolean trackLocation) {
        configuration.setTrackLocationEnabled(trackLocation);
    }

    public static String getLibraryVersion() {
        return "1.2";
    }

    public static int getLibraryApiLevel() {
        return 4;
    }

    public static boolean isMetricaProcess(Context context) {
        return Utils.isServiceProcess(context);
    }

}
