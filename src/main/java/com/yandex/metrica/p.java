package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session bookkeeping for one token: session id l, event counter m, start time n and alive time o,
 * all kept in shared preferences.
 */
class p {

    static final class a {
        long a;
        int b;
        long c;
        boolean d;

        public a(long timestamp, int count, long aliveTime) {
            this.a = timestamp;
            this.b = count;
            this.c = aliveTime;
            this.d = false;
        }
    }

    private int k;
    private int i;
    private int j;
    private final Context a_3;
    private String h;
    private String g;
    private CounterConfiguration d;
    private final SharedPreferences e;
    private aj b_4 = null;
    private boolean c = false;
    private q f = null;
    private long n;
    private long o;
    private long l;
    private int m;
    private String p_2 = "UNDEFINED";
    private String q_2 = "UNDEFINED";
    private String r_2 = "UNDEFINED";
    private String s = "UNDEFINED";
    private String t = "UNDEFINED";

    private final q.a u = new q.a() {
        @Override
        public void a() {
            // Example: when j is 5, the buffer resets on counters 5, 10 and so on; a value of zero
            // or less never triggers a reset from the count.
            boolean dispatch = (j > 0 && m > 0) ?
                (m % j == 0) : false;
            boolean resetRequired = dispatch || c;
            if (resetRequired) {
                if (b_4 != null) {
                    b_4.b();
                }
                c = false;
            }
        }
    };

    p(Context context, String token, CounterConfiguration configuration, String apiKey) {
        p_2 = PreferenceKeys.Session.KEY_SESSION_INIT_TIME.forToken(token);
        q_2 = PreferenceKeys.Session.KEY_SESSION_ALIVE_TIME.forToken(token);
        r_2 = PreferenceKeys.Session.KEY_SESSION_ID.forToken(token);
        s = PreferenceKeys.Session.KEY_SESSION_COUNTER.forToken(token);
        t = PreferenceKeys.Session.KEY_SESSION_SLEEP_START.forToken(token);

        a_3 = context;
        g = apiKey;
        h = token;

        a(configuration);

        f = q.a(token, context, u, configuration);
        b_4 = new aj(this, f, configuration);

        e = PreferenceKeys.Session.preferences(context);

        // Older versions stored these values as int; convert them to long.
        if (e.contains(q_2)) {
            try {
                long aliveTime = e.getInt(q_2, -1);
                e.edit().remove(q_2).putLong(q_2, aliveTime).commit();
            } catch (ClassCastException cce) {
                // Nothing to do here.
            }
        }

        if (e.contains(t)) {
            try {
                long sleepStart = e.getInt(t, -1);
                e.edit().remove(t).putLong(t, sleepStart).commit();
            } catch (ClassCastException cce) {
                // Nothing to do here.
            }
        }

        // Keeps the stored start time when there is one; otherwise it stores the current time.
        n = e.getLong(p_2, System.currentTimeMillis());
        e.edit().putLong(p_2, n).commit();
        o = e.getLong(q_2, f());
        e.edit().putLong(q_2, o).commit();
        l = e.getLong(r_2, -1);
        m = e.getInt(s, 0);
    }

    synchronized void a(final String name, final int type, final String value) {
        // A negative age means the clock moved before n, so the session time base is reset.
        if (f() < 0) {
            n = System.currentTimeMillis();
            o = 0l;
            e.edit()
                    .putLong(p_2, n)
                    .putLong(r_2, l)
                    .putLong(t, System.currentTimeMillis() / 1000l)
                    .putInt(s, m)
                    .putLong(q_2, o)
                    .commit();
        }

        // A purge request only flushes the buffer and is never stored as an event.
        boolean isPurgeRequest = EventTypes.Type.EVENT_TYPE_FORCE_PURGE_BUFFER.code() != type ?
                false : true;
        if (isPurgeRequest) {
            b_4.b();
        }
        if (!isPurgeRequest) {
            boolean endOfSession = EventTypes.Type.EVENT_TYPE_ACTIVITY_END.code() != type ?
                    false : true;
            if (endOfSession) {
                k();
            }
            if (!endOfSession) {
                boolean unhandledEvent = false;
                // Unhandled exceptions bypass the session logic and are written straight away with
                // session id -1.
                if (d.isServiceProcessCrash() &&
                    EventTypes.Type.EVENT_TYPE_EXCEPTION_UNHANDLED.code() == type) {
                    c = true;
                    final int counter =
                            e.getInt(s, 0);
                    f.a(name, counter, type, value, f(), -1l);
                    unhandledEvent = true;
                }
                if (!unhandledEvent) {
                    final a sessionState =
                            new a(
                                    e.getLong(r_2, -1),
                                    e.getInt(s, 0) + 1,
                                    o);

                    if (EventTypes.clearsSleepStart(type)) {
                        e.edit().putLong(t, 0l).commit();
                    }

                    sessionState.d =
                            EventTypes.mayOpenSession(type) ? i() : false;

                    // A new session closes the old one with an alive event, then opens with an
                    // activity-start event.
                    if (sessionState.d && !EventTypes.writesSessionOpening(type)) {
                        f.a(
                                EventTypes.Type.EVENT_TYPE_ALIVE.eventName(),
                                sessionState.b,
                                EventTypes.Type.EVENT_TYPE_ALIVE.code(),
                                value,
                                sessionState.c,
                                sessionState.a);
                        final int count = h();
                        f.a(
                                EventTypes.Type.EVENT_TYPE_ACTIVITY_START.eventName(),
                                count,
                                EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code(),
                                value,
                                f(),
                                l);
                        e.edit().putInt(s, count).commit();
                    }
                    if (EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code() != type) {
                        boolean activityStartAfterColdStart =
                                sessionState.d ? false :
                                EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code() != type ?
                                    false : true;
                        if (activityStartAfterColdStart) {
                            k();
                        }
                        if(!activityStartAfterColdStart) {
                            boolean initEventAfterColdStart =
                                    sessionState.d ? false :
                                    EventTypes.Type.EVENT_TYPE_INIT.code() == type ?
                                        true : false;
                            // Stored with counter - 1 so the init event comes before the activity
                            // start that follows it.
                            if (!initEventAfterColdStart && EventTypes.Type.EVENT_TYPE_INIT.code() == type) {
                                initEventAfterColdStart = true;
                                int counter = h();
                                f.a(name, counter - 1, type, value, f(), l);
                                f.a(
                                        EventTypes.Type.EVENT_TYPE_ACTIVITY_START.eventName(),
                                        counter,
                                        EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code(),
                                        value,
                                        f(),
                                        l);
                                e.edit()
                                        .putInt(s, counter)
                                        .commit();
                            }
                            if(!initEventAfterColdStart) {
                                if (EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code() == type) {
                                    f.a(
                                            EventTypes.Type.EVENT_TYPE_ALIVE.eventName(),
                                            sessionState.b,
                                            EventTypes.Type.EVENT_TYPE_ALIVE.code(),
                                            value,
                                            sessionState.c,
                                            sessionState.a);
                                }
                                if (EventTypes.Type.EVENT_TYPE_EXCEPTION_UNHANDLED.code() == type) {
                                    e.edit().putLong(t, 0l).commit();
                                    c = true;
                                }
                                if (EventTypes.Type.EVENT_TYPE_NATIVE_CRASH.code() == type) {
                                    b_4.b();
                                    c = true;
                                }
                                int count = 0;
                                long sessionId = -2l;
                                // When more than k seconds have passed since the last alive time,
                                // the event is stored with count 0 and session id -2.
                                boolean isTimeLimited =
                                        ((f() - o) > (k)) ?
                                            true : false;
                                if (!isTimeLimited) {
                                    count = h();
                                    sessionId = l;
                                    e.edit().putInt(s, count).commit();
                                }
                                f.a(
                                        name,
                                        count,
                                        type,
                                        value,
                                        f(),
                                        sessionId);
                            }
                        }
                    }
                }
            }
        }
    }

    private synchronized int h() {
        ++m;
        return m;
    }

    void a() {
        b_4.a();
        f.close();
        b_4 = null;
        f = null;
    }

    Context b() {
        return a_3;
    }

    String c() {
        return g;
    }

    long d() {
        return i;
    }

    long e() {
        return l;
    }

    public String g() {
        return h;
    }

    /**
     * Starts a session whose id is the current Unix time in seconds, and restarts the counter and
     * the time base.
     */
    private final void j() {
        l = System.currentTimeMillis() / 1000l;
        m = 0;
        f.a(l);
        n = System.currentTimeMillis();
        e.edit().putLong(p_2, n).commit();
    }

    private synchronized void k() {
        o = f();
        e.edit()
                .putLong(r_2, l)
                .putLong(t, System.currentTimeMillis() / 1000l)
                .putInt(s, m)
                .putLong(q_2, o)
                .commit();
    }

    /**
     * Returns true and starts a new session if at least k seconds have passed since the stored
     * sleep start, or if no session id is stored.
     */
    private synchronized boolean i() {
        final long sleepStart = e.getLong(t, 0l);
        // Example: with k = 25, a sleep of 30 seconds starts a new session and a sleep of 20
        // seconds resumes the old one.
        boolean isTimeLimited = ((System.currentTimeMillis() / 1000l) - sleepStart) < (k);
        boolean newSessionStarted = false;
        if (!isTimeLimited) {
            newSessionStarted = true;
            j();
            k();
        }
        if (isTimeLimited) {
            l = e.getLong(r_2, -1);
            m = e.getInt(s, 0);
            e.edit().putLong(t, System.currentTimeMillis() / 1000l).commit();
            boolean saved = (-1l != l);
            if (!saved) {
                newSessionStarted = true;
                j();
                k();
            }
            if (saved) {
                newSessionStarted = false;
            }
        }
        return newSessionStarted;
    }

    /**
     * Seconds since the session started; this goes negative if the wall clock is moved back.
     */
    long f() {
        return (System.currentTimeMillis() - n) / 1000l;
    }

    void a(CounterConfiguration configuration) {
        d = configuration;

        final Context ctx = a_3;
        final String token = h;
        final String apiKey = configuration.getApiKey();

        // The key is persisted only when it is not empty, as checked by Strings.isEmpty.
        if (!Strings.isEmpty(apiKey)) {
            final String apiKeyPrefKey = PreferenceKeys.Startup.KEY_STARTUP_UUID.forToken(token);
            final SharedPreferences sharedPreferences =
                    Preferences.get(ctx,
                            "_startupserviceinfopreferences");
            sharedPreferences.edit().putString(apiKeyPrefKey, apiKey).commit();
        }

        k = configuration.getSessionTimeout();
        j = configuration.getMaxReportsCount();
        i = configuration.getDispatchPeriod();

        // b_4 and f are still null when the constructor calls this, so only later reconfigurations
        // reach them.
        if (b_4 != null) {
            b_4.a(i);
        }

        if (b_4 != null) {
            b_4.a(configuration);
        }

        if (f != null) {
            f.a(d);
        }

        if (f != null && l >= 0l) {
            f.e(l);
        }
    }
}
