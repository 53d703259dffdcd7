/*
 * Collects analytics events and passes them to a bound Metrica service. A single Counter is
 * created by initialize, which first checks the manifest meta-data. Each public report call wraps
 * its data in an Event and queues a SendTask on a single-thread executor, so sends run one at a
 * time in call order. A SendTask sends directly when the connector is connected, adding any
 * pending init, session-start, native-crash or referrer reports. Otherwise it buffers the event
 * and asks for a connection, and flush drains the buffer later. Crashes go through CrashTask, and
 * activity resume and pause drive the connector's unbind timing and a periodic alive report on a
 * Handler.
 */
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

public final class Counter {

    /**
     * Written only by getInstance, under the class lock.
     */
    private static Counter instance = null;
    private final Context appContext;
    private ServiceConnector connector = null;
    /**
     * True until the "_initpreferences" store holds the init marker, so the init event is sent
     * once per installation, not once per launch.
     */
    private boolean initEventPending = false;
    private boolean sessionStartPending = false;
    /**
     * Static so that setReferrer can record a referrer before any Counter exists; the next sent
     * event carries it.
     */
    private static boolean referrerPending = false;
    private boolean nativeCrashesPending = false;
    private static String pendingReferrer = null;
    private CounterConfiguration configuration = new CounterConfiguration();
    /**
     * Makes the check-and-clear of the init and session-start flags a single step for the
     * executor's tasks.
     */
    private Object pendingStartLock = new Object();
    /**
     * A Vector, so adding from one thread while FlushTask copies and clears it on another does not
     * corrupt the list.
     */
    private List<Event> pendingEvents = null;

    /**
     * Single thread: SendTask, FlushTask, CrashTask and native-crash reports never overlap and run
     * in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the Looper of the thread that runs the constructor, which must have one; aliveTask
     * runs on that thread.
     */
    private final Handler handler = new Handler();

    // Periodically reports that the application is still alive while an activity is resumed.
    private final Runnable aliveTask = new Runnable() {
        @Override
        public void run() {
            // Re-posts itself only while ResumedActivities.isEmpty() returns false; once it is true, the
            // alive loop stops.
            if(!ResumedActivities.isEmpty()) {
                report(new Event(
                        EventTypes.Type.EVENT_TYPE_ALIVE.eventName(),
                        EventTypes.Type.EVENT_TYPE_ACTIVITY_END.code()));
                // Example: if configuration.getSessionTimeout() returns 10, the next alive event is sent
                // after 5000 ms.
                handler.postDelayed(this, configuration.getSessionTimeout() * 500);
            }
        }
    };

    /**
     * Captured at class load, before the constructor installs crashHandler, so crashes can be passed on to the
     * previous handler.
     */
    private static final Thread.UncaughtExceptionHandler previousHandler =
            Thread.getDefaultUncaughtExceptionHandler();

    /**
     * Installed as the process-wide default by the constructor and by
     * setReportCrashesEnabled(true).
     */
    private Thread.UncaughtExceptionHandler crashHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // When configuration.isReportCrashesEnabled() is false, the exception is not passed to the
            // previous handler at all.
            if (configuration.isReportCrashesEnabled()) {
                // Both branches report the exception; Utils.isServiceProcess(appContext) only decides
                // whether configuration.setServiceProcessCrash(true) is set first.
                if (Utils.isServiceProcess(appContext)) {
                    configuration.setServiceProcessCrash(true);
                    reportCrash(ex);
                }
                else {
                    reportCrash(ex);
                }
                previousHandler.uncaughtException(thread, ex);
            }
        }
    };

    /**
     * Private: the only caller is getInstance, so it runs at most once per process.
     */
    private Counter(Context context) {
        Log.println(
            Log.INFO,
            "{Metrica for Apps}:{Log}",
            new StringBuilder("Initializing of Metrica").
                    append(", Release type").
                    append(", Version 1.2").
                    append(", API Level 4").
                    append(", Dated 30.01.2014.").toString());
        // Keeps the application context, not the argument, so an Activity passed to initialize is
        // not held by the singleton.
        appContext = context.getApplicationContext();
        pendingEvents = new Vector<Event>();

        // Replaces the global handler after previousHandler was captured, so crashes reach
        // crashHandler first.
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        connector = new ServiceConnector(appContext);
        connector.setCounter(this);
        configuration.setPackageName(appContext);
        configuration.setAppVersion(appContext);

        // In any other process the init and session-start flags stay false, so those events are
        // never added there.
        if (Utils.isMainProcess(context)) {
            initEventPending = (Preferences.get(
                        appContext,
                        "_initpreferences").
                    getString("init_event_pref_key", null) == null);
            // A referrer set through setReferrer before construction takes precedence over the
            // stored one.
            if (!referrerPending) {
                String referrer = Preferences.get(
                        appContext,
                        "_referrerpreferences").
                        getString("PREF_KEY_REFERRER", null);
                if (!Strings.isEmpty(referrer)) {
                    Counter.setReferrer(referrer);
                }
            }
            // Set on every construction in the main process, so each launch produces one
            // session-start report before its first qualifying event.
            sessionStartPending = true;
            nativeCrashesPending = NativeCrashesHelper.isAvailable();
            if (nativeCrashesPending) {
                // Called before the NativeCrashesHelper.prepareFolder(context) check; if that check fails, no
                // native-crash work is scheduled.
                NativeCrashesHelper.setCaptureEnabled(false);
                // When the folder can't be prepared, nativeCrashesPending is cleared so no
                // ReportTask is ever queued.
                if (!NativeCrashesHelper.prepareFolder(context)) {
                    nativeCrashesPending = false;
                }
            }
        }
    }

    /**
     * After the next event is sent, the referrer is reported once and the stored
     * "PREF_KEY_REFERRER" entry is removed.
     */
    static final void setReferrer(final String referrer) {
        referrerPending = true;
        Counter.pendingReferrer = referrer;
    }

    /**
     * Queued event: its name, its type code and its value, which defaults to "".
     */
    static class Event {
        private final String name;
        private final int type;
        private String value;

        public Event(String name, int type) {
            this.name = name;
            this.type = type;
            this.value = "";
        }

        /**
         * The value comes first: Event(trace, message, type) stores the message as name and the
         * trace as value.
         */
        public Event(String value, String name, int type) {
            this(name, type);
            this.value = value;
        }
    }

    /**
     * Sends one event. Any pending start event goes out before it, and any pending referrer goes
     * out after it.
     */
    private final class SendTask implements Runnable {
        private final Event event;

        public SendTask(Event event) {
            this.event = event;
        }

        @Override
        public void run() {
            // When configuration.isReportsEnabled() is false, the event is dropped without being queued.
            if (configuration.isReportsEnabled()) {
                try {
                    if (connector.isConnected()) {
                        IMetricaService service = connector.getService();
                        if (service != null) {
                            // Package name and app version are filled in only when missing, so a
                            // failure at construction is retried on each send.
                            if (!configuration.hasPackageName()) {
                                configuration.setPackageName(appContext);
                            }
                            if (!configuration.hasAppVersion()) {
                                configuration.setAppVersion(appContext);
                            }
                            // The init event has priority over the session-start event; sending
                            // init also clears sessionStartPending, so only one of them goes out.
                            if ((initEventPending || sessionStartPending) && EventTypes.sendsPendingStart(event.type)) {
                                synchronized(pendingStartLock) {
                                    if (initEventPending) {
                                        service.reportEvent(
                                                EventTypes.Type.EVENT_TYPE_INIT.eventName(),
                                                EventTypes.Type.EVENT_TYPE_INIT.code(),
                                                "",
                                                configuration.toBundle());
                                        Preferences.get(
                                                appContext,
                                                "_initpreferences").edit()
                                                .putString("init_event_pref_key",
                                                        "DONE").commit();
                                        initEventPending = false;
                                        sessionStartPending = false;
                                    } else if (sessionStartPending) {
                                        service.reportEvent(
                                                EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.eventName(),
                                                EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code(),
                                                "",
                                                configuration.toBundle());
                                        sessionStartPending = false;
                                    }
                                }
                            }
                            // The native-crash report is queued behind this task on the same
                            // executor, so it runs only after this send finishes.
                            if (nativeCrashesPending && configuration.isReportNativeCrashesEnabled()) {
                                executor.execute(new NativeCrashesHelper.ReportTask(appContext, Counter.this));
                                nativeCrashesPending = false;
                            }
                            // Goes after the pending start events, so the service sees init or
                            // session start before the first qualifying event.
                            service.reportEvent(
                                    event.name,
                                    event.type,
                                    event.value,
                                    configuration.toBundle());
                            if (referrerPending) {
                                service.reportEvent(pendingReferrer,
                                        EventTypes.Type.EVENT_TYPE_REFERRER.code(),
                                        "",
                                        configuration.toBundle());
                                referrerPending = false;
                                pendingReferrer = null;
                                Preferences.get(
                                        appContext,
                                        "_referrerpreferences").edit().
                                        remove("PREF_KEY_REFERRER").commit();
                            }
                        }
                    } else {
                        // Not connected: the event is kept in pendingEvents and a connection is requested;
                        // flush() sends them once the service is reachable.
                        pendingEvents.add(event);
                        connector.connect();
                    }
                } catch (Exception e) {
                    // Any failure only triggers a reconnect attempt, and the event being handled
                    // is not put back in pendingEvents.
                    connector.connect();
                }
            }
        }
    }

    /**
     * Sends the buffered events in the same order and with the same extras as SendTask. Unlike
     * SendTask, it does not check isReportsEnabled and does not reconnect on failure.
     */
    private final class FlushTask implements Runnable {
        @Override
        public void run() {
            IMetricaService service = connector.getService();
            try {
                // Without the service the events stay in pendingEvents until the next connection flushes them.
                if (service == null) {
                    return;
                }
                // Copies pendingEvents and then clears it so events added during the flush are not lost;
                // the list is a Vector, so each call is synchronized.
                final List<Event> eventList = new ArrayList<Event>(pendingEvents);
                pendingEvents.clear();
                // An exception ends the loop; events left in the copied list are not put back,
                // because pendingEvents was already cleared.
                for (Event event : eventList) {
                    if (service != null) {
                        if (!configuration.hasPackageName()) {
                            configuration.setPackageName(appContext);
                        }
                        if (!configuration.hasAppVersion()) {
                            configuration.setAppVersion(appContext);
                        }
                        if ((initEventPending || sessionStartPending) && EventTypes.sendsPendingStart(event.type)) {
                            synchronized(pendingStartLock) {
                                if (initEventPending) {
                                    service.reportEvent(
                                            EventTypes.Type.EVENT_TYPE_INIT.eventName(),
                                            EventTypes.Type.EVENT_TYPE_INIT.code(),
                                            "",
                                            configuration.toBundle());
                                    Preferences.get(
                                            appContext,
                                            "_initpreferences").edit()
                                            .putString("init_event_pref_key",
                                                    "DONE").commit();
                                    initEventPending = false;
                                    sessionStartPending = false;
                                } else if (sessionStartPending) {
                                    service.reportEvent(
                                            EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.eventName(),
                                            EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code(),
                                            "",
                                            configuration.toBundle());
                                    sessionStartPending = false;
                                }
                            }
                        }
                        if (nativeCrashesPending && configuration.isReportNativeCrashesEnabled()) {
                            executor.execute(new NativeCrashesHelper.ReportTask(appContext, Counter.this));
                            nativeCrashesPending = false;
                        }
                        service.reportEvent(
                                event.name,
                                event.type,
                                event.value,
                                configuration.toBundle());
                        if (referrerPending) {
                            service.reportEvent(pendingReferrer,
                                    EventTypes.Type.EVENT_TYPE_REFERRER.code(),
                                    "",
                                    configuration.toBundle());
                            referrerPending = false;
                            pendingReferrer = null;
                            Preferences.get(
                                    appContext,
                                    "_referrerpreferences").edit().
                                    remove("PREF_KEY_REFERRER").commit();
                        }
                    }
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Reports an unhandled exception as its stack-trace text, over the bound service or, without a
     * connection, through a started service.
     */
    private final class CrashTask implements Runnable {
        private final Throwable exception;

        public CrashTask(Throwable exception) {
            this.exception = exception;
        }

        @Override
        public void run() {
            String errorMsg = Utils.stackTrace(null, exception);
            if (connector.isConnected()) {
                // Asks the connector to schedule an unbind before the crash is sent over the bound
                // service.
                connector.scheduleUnbind();
                IMetricaService service = connector.getService();
                if (service != null) {
                    try {
                        // Two-argument constructor: the stack trace becomes the event name and the
                        // value stays "".
                        final Event event =
                                new Event(
                                        errorMsg,
                                        EventTypes.Type.EVENT_TYPE_EXCEPTION_UNHANDLED.code());
                        if (!configuration.hasPackageName()) {
                            configuration.setPackageName(appContext);
                        }
                        if (!configuration.hasAppVersion()) {
                            configuration.setAppVersion(appContext);
                        }
                        if ((initEventPending || sessionStartPending) && EventTypes.sendsPendingStart(event.type)) {
                            synchronized(pendingStartLock) {
                                if (initEventPending) {
                                    service.reportEvent(
                                            EventTypes.Type.EVENT_TYPE_INIT.eventName(),
                                            EventTypes.Type.EVENT_TYPE_INIT.code(),
                                            "",
                                            configuration.toBundle());
                                    Preferences.get(
                                            appContext,
                                            "_initpreferences").edit().
                                            putString("init_event_pref_key",
                                                    "DONE").commit();
                                    initEventPending = false;
                                    sessionStartPending = false;
                                } else if (sessionStartPending) {
                                    service.reportEvent(
                                            EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.eventName(),
                                            EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code(),
                                            "",
                                            configuration.toBundle());
                                    sessionStartPending = false;
                                }
                            }
                        }
                        if (nativeCrashesPending && configuration.isReportNativeCrashesEnabled()) {
                            executor.execute(new NativeCrashesHelper.ReportTask(appContext, Counter.this));
                            nativeCrashesPending = false;
                        }
                        service.reportEvent(
                                event.name,
                                event.type,
                                event.value,
                                configuration.toBundle());
                        if (referrerPending) {
                            service.reportEvent(pendingReferrer,
                                    EventTypes.Type.EVENT_TYPE_REFERRER.code(),
                                    "",
                                    configuration.toBundle());
                            referrerPending = false;
                            pendingReferrer = null;
                            Preferences.get(
                                    appContext,
                                    "_referrerpreferences").edit().
                                    remove("PREF_KEY_REFERRER").commit();
                        }
                    } catch (Exception e) { }
                }
            } else {
                // Without a binding, the crash goes to a started service instead. The intent
                // carries the trace, the unhandled-exception type code and the configuration
                // bundle.
                if (!configuration.hasPackageName()) {
                    configuration.setPackageName(appContext);
                }
                if (!configuration.hasAppVersion()) {
                    configuration.setAppVersion(appContext);
                }
                Intent intent = ServiceIntent.create(appContext);
                intent.putExtra("EXTRA_KEY_KEY_START_EVENT",
                        errorMsg);
                intent.putExtra("EXTRA_KEY_KEY_START_TYPE",
                        EventTypes.Type.EVENT_TYPE_EXCEPTION_UNHANDLED.code());
                intent.putExtra("EXTRA_KEY_LIB_CFG", configuration.toBundle());
                appContext.startService(intent);
            }
        }
    }

    static void b() {
    }

    /**
     * Synchronized, so concurrent calls create one instance; repeated calls return without
     * changes. Throws IllegalStateException if CounterConfiguration can't be found by name, or if
     * the service's meta-data lacks a matching API level.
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
        // Any failure here (service not declared, no meta-data bundle, wrong type) is caught and
        // leaves apiLevel false. Example: a "metrica:api:level" of 4 passes because
        // getLibraryApiLevel returns 4, while 3 or a missing key throws below.
        try {
            ComponentName componentName =
                new ComponentName(context, MetricaService.class);
            Bundle metaData = context.getPackageManager().getServiceInfo(
                componentName,
                PackageManager.GET_META_DATA).metaData;
            apiLevel = (
                metaData.containsKey("metrica:api:level") &&
                metaData.getInt("metrica:api:level") == Counter.getLibraryApiLevel());
        } catch (Exception e) { }
        if (!apiLevel) {
            throw new IllegalStateException(
                    "\n" + "Please check the metrica:api:level attribute."
                            + "\n" + "It should be equal to " + Counter.getLibraryApiLevel());
        }
        Counter.getInstance(context);
    }

    /**
     * Creates the counter lazily on first call; later contexts are ignored.
     */
    private static synchronized Counter getInstance(Context context) {
        if (instance == null) {
            instance = new Counter(context);
        }
        return instance;
    }

    /**
     * Not synchronized; it throws until initialize has run, and afterwards it returns the same
     * instance.
     */
    public static Counter sharedInstance() {
        if (instance == null) {
            throw new IllegalStateException(
                    "Counter isn't initialized. Use initialize(Context) method to initialize.");
        }
        return instance;
    }

    /**
     * Every event path goes through the single executor, so callers never block on the service.
     */
    void report(final Event event) {
        executor.execute(new SendTask(event));
    }

    /**
     * Cancels any scheduled unbind and starts the alive loop after timeout * 500 ms. It reports an
     * activity-start event, and a buffer-purge event only when ResumedActivities.add returns true.
     */
    public void onResumeActivity(Activity activity) {
        Utils.checkNotNull(activity, "Activity");
        connector.cancelUnbind();
        handler.postDelayed(aliveTask,
                configuration.getSessionTimeout()*500);
        report(new Event(activity.getClass().getSimpleName(),
                EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code()));
        if (ResumedActivities.add(activity)) {
            report(new Event(
                    EventTypes.Type.EVENT_TYPE_FORCE_PURGE_BUFFER.eventName(),
                    EventTypes.Type.EVENT_TYPE_FORCE_PURGE_BUFFER.code()));
        }
    }

    /**
     * Schedules an unbind and removes every pending aliveTask post. It then reports an
     * activity-end event and takes the activity off the resumed set.
     */
    public void onPauseActivity(Activity activity) {
        Utils.checkNotNull(activity, "Activity");
        connector.scheduleUnbind();
        handler.removeCallbacks(aliveTask);
        report(new Event(activity.getClass().getSimpleName(),
                EventTypes.Type.EVENT_TYPE_ACTIVITY_END.code()));
        ResumedActivities.remove(activity);
    }

    /**
     * Cancels a scheduled unbind so the connection stays up while this event is sent.
     */
    public void reportEvent(String name) {
        Utils.checkNotNull(name, "Event Name");
        connector.cancelUnbind();
        report(new Event(name,
                EventTypes.Type.EVENT_TYPE_REGULAR.code()));
    }

    /**
     * Sends the caller's message as the event name and the error's stack trace as its value.
     */
    public void reportError(String message, Throwable error) {
        Utils.checkNotNull(message, "Message");
        Utils.checkNotNull(error, "Error");
        connector.cancelUnbind();
        report(new Event(Utils.stackTrace(null, error), message,
                EventTypes.Type.EVENT_TYPE_EXCEPTION_USER.code()));
    }

    /**
     * Depends only on isReportsEnabled, not on the crash-report flag, and is reported through
     * CrashTask like an uncaught crash.
     */
    public void reportUnhandledException(Throwable exception) {
        Utils.checkNotNull(exception, "Exception");
        if (configuration.isReportsEnabled()) {
            reportCrash(exception);
        }
    }

    void reportNativeCrash(String crashDescription) {
        report(new Event(crashDescription,
                EventTypes.Type.EVENT_TYPE_NATIVE_CRASH.eventName(),
                EventTypes.Type.EVENT_TYPE_NATIVE_CRASH.code()));
    }

    void reportCrash(Throwable exception) {
        executor.execute(new CrashTask(exception));
    }

    /**
     * Queues a FlushTask only when something is buffered; an empty buffer schedules nothing.
     */
    void flush() {
        if (!pendingEvents.isEmpty()) {
            executor.execute(new FlushTask());
        }
    }

    /**
     * Also sets the alive period: a timeout of 10 gives alive reports every 5000 ms.
     */
    public void setSessionTimeout(int sessionTimeout) {
        configuration.setSessionTimeout(sessionTimeout);
    }

    public void startNewSessionManually() {
        report(new Event(
                EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.eventName(),
                EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code()));
    }

    public void setMaxReportsCount(int maxCount) {
        configuration.setMaxReportsCount(maxCount);
    }

    public void setDispatchPeriod(int dispatchPeriod) {
        configuration.setDispatchPeriod(dispatchPeriod);
    }

    /**
     * When disabled, SendTask drops each event without buffering it.
     */
    public void setReportsEnabled(boolean reportData) {
        configuration.setReportsEnabled(reportData);
    }

    /**
     * Passing false installs previousHandler again as the process default, so later crashes skip
     * crashHandler.
     */
    public void setReportCrashesEnabled(boolean reportCrashes) {
        Thread.setDefaultUncaughtExceptionHandler(
                reportCrashes ? crashHandler : previousHandler);
        configuration.setReportCrashesEnabled(reportCrashes);
    }

    public void setApiKey(String apiKey) {
        configuration.setApiKey(appContext, apiKey);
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

    /**
     * Must equal the "metrica:api:level" meta-data value, or initialize throws.
     */
    public static int getLibraryApiLevel() {
        return 4;
    }

    /**
     * Delegates to Utils.isServiceProcess, the same test that crashHandler uses to mark
     * service-process crashes.
     */
    public static boolean isMetricaProcess(Context context) {
        return Utils.isServiceProcess(context);
    }

}
