/*
 * Drives the Metrica counter end to end under Robolectric: registering YandexMetricaClass through
 * MainActivity creates the Counter, MetricaService is bound in process, and a loopback
 * ReportServer logs whatever reaches it. Tests read that log back through reported() as "session:
 * #counter [type] name = value" strings, so they can assert counters, event types and session ids
 * in order. Each test starts as a fresh process, because newApp clears the Counter singleton, and
 * @After destroys any service that connect built. Waiting is done by idling the main looper, by
 * GameThread.idleUntil and by drain, which blocks on the counter's executor.
 */
package com.yandex.metrica;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.quavania.basecomponents.BaseComponentClass;
import com.quavania.pluginsystem.GameThread;
import com.quavania.pluginsystem.MainActivity;
import com.quavania.pluginsystem.yandexmetrica.YandexMetricaClass;
import com.yandex.metrica.server.ReportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class MetricaTest {

    Application app;
    ActivityController<MainActivity> activity;
    /**
     * Null until connect runs in a test; start connects only while it is null, so a test that
     * calls newProcess keeps one bound service across both counters.
     */
    ServiceController<MetricaService> service;

    /** Starts the report stand-in and lets bindService reach MetricaService (Android's part). */
    public static ServiceController<MetricaService> connect(Application app) throws Exception {
        ComponentName name = new ComponentName(app, MetricaService.class);
        ReportServer.start(app.getPackageManager().getServiceInfo(name, PackageManager.GET_META_DATA)
                .metaData.getString("metrica:report:url"));
        ServiceController<MetricaService> service = Robolectric.buildService(MetricaService.class).create();
        // The binder is taken once here from onBind(null), and every bindService for the intent
        // ServiceIntent.create builds is answered with it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ServiceIntent.create(app), name, service.get().onBind(null));
        return service;
    }

    /** The events that the report stand-in logged, as "session: #counter [type] name = value", once n came. */
    public static List<String> report(int n) throws Exception {
        // n counts event lines only, not the header or session lines; the result is a fresh parse
        // and may hold more than n events.
        GameThread.idleUntil(() -> reported().size() >= n);
        return reported();
    }

    static List<String> reported() {
        List<String> events = new ArrayList<String>();
        String session = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReportServer")) {
            if (item.msg.startsWith("session ")) {
                // A line such as "session 42, started ..." splits on space and comma into
                // [session, 42, , started, ...], so index 1 is the id whether or not the start
                // part is present.
                session = item.msg.split("[ ,]")[1];
            } else if (item.msg.startsWith("  #")) {
                // substring(2) drops the two-space indent, giving "#0 [1] init"; an event logged
                // before any session line would be prefixed with "null".
                events.add(session + ": " + item.msg.substring(2));
            }
        }
        return events;
    }

    static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's runtime class, not its superclasses, and the
        // cast is unchecked, so a wrong T surfaces only where the caller uses the value.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /** The app's process starts anew: no counter yet. */
    static void newProcess() throws Exception {
        Field counter = Counter.class.getDeclaredField("instance");
        counter.setAccessible(true);
        // With the static instance null, sharedInstance throws IllegalStateException until the
        // next registration, as refusals checks; the bound service and stored data are left as
        // they are.
        counter.set(null, null);
    }

    @Before
    public void newApp() throws Exception {
        newProcess();
        // The list is static, so activities left resumed by an earlier test are cleared here.
        ResumedActivities.activities.clear();
        // Only created here; each test starts and resumes it itself, which the counter reports as
        // activity_start.
        activity = Robolectric.buildActivity(MainActivity.class).create();
        app = RuntimeEnvironment.getApplication();
        // Set before any registration, since YandexMetricaClass reads its context from this static
        // field.
        YandexMetricaClass.mContext = app;
    }

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    boolean register() throws Exception {
        // The registry is static; clearing it makes each registration start empty, including the
        // second one in initAndReferrerAreSentOnce.
        BaseComponentClass.registredComponents.clear();
        // Runs on the game thread and hands back plugin_inicializeComponent's boolean.
        return GameThread.call(() -> MainActivity.plugin_inicializeComponent(
                YandexMetricaClass.class.getName(), "Analytics", "OnAnalytics", 1));
    }

    /** Registers the component, connected to the service, with each stored event sent at once. */
    void start() throws Exception {
        if (service == null) {
            service = connect(app);
        }
        register();
        // Must follow register, because sharedInstance throws until the counter exists.
        Counter.sharedInstance().setMaxReportsCount(1);
        ((ServiceConnector) field(Counter.sharedInstance(), "connector")).connect();
        // Delivers the bind callback queued on the main looper, so the counter is connected before
        // start returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the counter's worker has handed over what it was given. */
    static void drain() throws Exception {
        ((ExecutorService) field(Counter.sharedInstance(), "executor")).submit(() -> { }).get();
    }

    SharedPreferences sessions() {
        return PreferenceKeys.Session.preferences(app);
    }

    long session() {
        // -1 when no session id is stored for this package.
        return sessions().getLong(PreferenceKeys.Session.KEY_SESSION_ID.forToken(app.getPackageName()), -1);
    }

    @Test
    public void registrationInitializesTheCounter() throws Exception {
        assertTrue(register());
        CounterConfiguration configuration = field(Counter.sharedInstance(), "configuration");
        assertEquals("metrica-release-key", configuration.getApiKey());
        assertEquals(25, configuration.getSessionTimeout());
        assertTrue(YandexMetricaClass.isSystemInitialized);
        // On the UI thread the initialization runs at once, and registration still returns.
        YandexMetricaClass.isSystemInitialized = false;
        // Watchdog: if the call below blocks the UI thread, after 5000 ms it interrupts that
        // thread, so the test fails instead of hanging.
        Thread ui = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(5000);
                ui.interrupt();
            } catch (InterruptedException e) { }
        });
        watchdog.start();
        assertTrue(MainActivity.plugin_inicializeComponent(YandexMetricaClass.class.getName(), "Analytics", "OnAnalytics", 1));
        // Stops the watchdog once the call has returned; its sleep ends with InterruptedException
        // and it exits without touching the UI thread.
        watchdog.interrupt();
        assertTrue(YandexMetricaClass.isSystemInitialized);
    }

    @Test
    public void eventsReachTheReportServerInTheirSession() throws Exception {
        start();
        activity.start().resume();
        YandexMetricaClass.plugin_callMetricaEvent("level_started");
        Counter.sharedInstance().reportError("oops", new RuntimeException("boom"));
        drain();
        // While reports are disabled an event takes no counter: "dropped" never appears, and
        // level_won follows as #4.
        Counter.sharedInstance().setReportsEnabled(false);
        YandexMetricaClass.plugin_callMetricaEvent("dropped");
        drain();
        Counter.sharedInstance().setReportsEnabled(true);
        YandexMetricaClass.plugin_callMetricaEvent("level_won");
        // Five events: init, activity_start, level_started, the error and level_won.
        List<String> events = report(5);
        long s = session();
        // The error's value ends in a stack trace whose lines vary, so it is checked by prefix and
        // removed before the rest are compared.
        assertTrue(events.remove(3).startsWith(s + ": #3 [8] oops = java.lang.RuntimeException: boom\n\tat "));
        assertEquals(asList(s + ": #0 [1] init", s + ": #1 [5] activity_start", s + ": #2 [2] level_started",
                s + ": #4 [2] level_won"), events);
        // The first ReportServer line is the report header carrying app, key and version.
        assertEquals("report from com.quavania.pluginsystem, key metrica-release-key, version 1.0",
                ShadowLog.getLogsForTag("ReportServer").get(0).msg);
        // What the server accepted leaves the store.
        SQLiteDatabase store = app.openOrCreateDatabase("events_" + app.getPackageName(), 0, null);
        // Rows leave the store only after the server has answered, so the test polls here instead
        // of checking at once.
        GameThread.idleUntil(() -> DatabaseUtils.queryNumEntries(store, "events") == 0);
        assertEquals(0, DatabaseUtils.queryNumEntries(store, "events"));
    }

    @Test
    public void sessionsOpenAndClose() throws Exception {
        start();
        activity.start().resume();
        report(2);
        long s1 = session();
        // A pause and resume within the 25-second timeout stays in s1.
        activity.pause().resume();
        YandexMetricaClass.plugin_callMetricaEvent("within");
        activity.pause();
        drain();
        // The app slept past the timeout of 25 seconds.
        sessions().edit().putLong(PreferenceKeys.Session.KEY_SESSION_SLEEP_START.forToken(app.getPackageName()),
                System.currentTimeMillis() / 1000 - 26).commit();
        // A sleep start 26 s ago is past the 25 s timeout, so this resume closes s1 with alive
        // (#3) and opens s2, whose first event is #1 and is named MainActivity.
        activity.resume();
        report(5);
        long s2 = session();
        // Closes s2 with alive (#2) and opens s3; counters in later sessions begin at #1, since #0
        // is the init of the first session.
        Counter.sharedInstance().startNewSessionManually();
        YandexMetricaClass.plugin_callMetricaEvent("manual");
        List<String> events = report(8);
        long s3 = session();
        // Each session holds one ACTIVITY_START [5]: the resume within the timeout writes none.
        assertEquals(asList(s1 + ": #0 [1] init", s1 + ": #1 [5] activity_start", s1 + ": #2 [2] within",
                s1 + ": #3 [4] alive", s2 + ": #1 [5] MainActivity", s2 + ": #2 [4] alive",
                s3 + ": #1 [5] activity_start", s3 + ": #2 [2] manual"), events);
    }

    @Test
    public void initAndReferrerAreSentOnce() throws Exception {
        // Sent before any registration; idling delivers it, and the referrer is later reported as
        // type 3 in the first session.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        shadowOf(Looper.getMainLooper()).idle();
        start();
        activity.start().resume();
        report(3);
        long s1 = session();
        // Second process: same service and store but a new counter, which sends neither init nor
        // the referrer again.
        newProcess();
        start();
        // In the new process this yields only alive for s1 and one activity_start in the current
        // session.
        activity.pause().resume();
        List<String> events = report(5);
        assertEquals(asList(s1 + ": #0 [1] init", s1 + ": #1 [5] activity_start", s1 + ": #2 [3] utm_source=ad",
                s1 + ": #3 [4] alive", session() + ": #1 [5] activity_start"), events);
        // Once sent, the referrer is removed from its preferences.
        assertNull(Preferences.get(app, "_referrerpreferences").getString("PREF_KEY_REFERRER", null));
    }

    @Test
    public void eventsWaitForTheService() throws Exception {
        // No connect: the counter has no service to bind to.
        register();
        activity.start().resume();
        YandexMetricaClass.plugin_callMetricaEvent("first");
        drain();
        shadowOf(Looper.getMainLooper()).idle();
        // init, activity_start and first, 3 entries, wait in pendingEvents while unbound.
        assertEquals(3, ((List<?>) field(Counter.sharedInstance(), "pendingEvents")).size());
        service = connect(app);
        // Set here because start, which normally sets it, is not used in this test.
        Counter.sharedInstance().setMaxReportsCount(1);
        YandexMetricaClass.plugin_callMetricaEvent("second");
        // The held events go out first and in order, and second follows as #3.
        List<String> events = report(4);
        long s = session();
        assertEquals(asList(s + ": #0 [1] init", s + ": #1 [5] activity_start", s + ": #2 [2] first",
                s + ": #3 [2] second"), events);
    }

    @Test
    public void refusals() throws Exception {
        // newApp cleared the instance, so nothing is initialized yet.
        assertThrows(IllegalStateException.class, Counter::sharedInstance);
        assertThrows(IllegalArgumentException.class, () -> Counter.initialize(null));
        register();
        assertEquals("Event Name is null", assertThrows(IllegalArgumentException.class,
                () -> Counter.sharedInstance().reportEvent(null)).getMessage());
    }

    @Test
    public void crashesAreReported() throws Exception {
        // A dump already present at start is reported as the third event (#2), native_crash of
        // type 10, with the file's text as its value.
        File dump = new File(NativeCrashesHelper.folder(app), "1.dmp");
        dump.getParentFile().mkdirs();
        Files.write(dump.toPath(), "SIGSEGV in libgame.so".getBytes("UTF-8"));
        start();
        activity.start().resume();
        String crash = report(3).get(2);
        long s = session();
        assertEquals(s + ": #2 [10] native_crash = SIGSEGV in libgame.so", crash);
        Counter.sharedInstance().reportUnhandledException(new IllegalStateException("crash"));
        assertTrue(report(4).get(3).startsWith(s + ": #3 [9] java.lang.IllegalStateException: crash\n"));
        // The dump file is deleted once it has been reported.
        assertFalse(dump.exists());
        // Unbound a while after the pause, the counter packs the crash into the service's start intent.
        activity.pause();
        drain();
        // 11 s of main-looper time pass after the pause, long enough for the unbinding the comment
        // above expects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Forgets earlier startService intents, so the next one is the crash's.
        shadowOf(app).clearStartedServices();
        Counter.sharedInstance().reportUnhandledException(new IllegalStateException("later"));
        drain();
        // Robolectric records started services without running them, so the intent is passed by
        // hand to the still-created service, with startId 1.
        service.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        assertTrue(report(5).get(4).startsWith(s + ": #4 [9] java.lang.IllegalStateException: later\n"));
    }
}
