/*
 * Turns each reported event into rows of a per-token EventStore and decides which session the
 * event belongs to and which counter it gets. The constructor loads the start time, alive time,
 * session id and counter from preferences under token-specific keys. reportEvent then updates this
 * state, starting a new session through resumeOrStartSession when the sleep since the last
 * saveSession reaches sessionTimeout seconds. After each stored event, the store calls back
 * storeListener, which has ReportSender send at once on a count boundary or after a crash event.
 */
package com.yandex.metrica;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Session bookkeeping for one token: session id, event counter, start time and alive time,
 * all kept in shared preferences.
 */
class AppSession {

    /**
     * Snapshot of the previous session, taken before resumeOrStartSession may replace it; its
     * counter is already one past the stored one, ready for the closing alive event.
     */
    static final class SessionState {
        long sessionId;
        int counter;
        long aliveTime;
        boolean isNew;

        public SessionState(long sessionId, int count, long aliveTime) {
            this.sessionId = sessionId;
            this.counter = count;
            this.aliveTime = aliveTime;
            this.isNew = false;
        }
    }

    /**
     * Seconds; compared both with secondsSinceStart values and with epoch seconds measured from
     * the sleep start.
     */
    private int sessionTimeout;
    private int dispatchPeriod;
    private int maxReportsCount;
    private final Context context;
    private String token;
    private String apiKey;
    private CounterConfiguration configuration;
    private final SharedPreferences preferences;
    private ReportSender sender = null;
    /**
     * Set by crash events; storeListener sends and clears it after the next stored event.
     */
    private boolean sendRequested = false;
    private EventStore store = null;
    /**
     * Epoch milliseconds of the session's time base; secondsSinceStart measures from it.
     */
    private long startTime;
    /**
     * Seconds after startTime at the last saveSession; an ordinary event more than sessionTimeout
     * past it is stored outside any session.
     */
    private long aliveTime;
    private long currentSessionId;
    /**
     * In-memory counter raised by nextCounter; the callers and saveSession write it back to
     * counterKey.
     */
    private int eventCounter;
    /**
     * These keys stay "UNDEFINED" only until the constructor derives the per-token keys, which
     * happens before any preference is read.
     */
    private String initTimeKey = "UNDEFINED";
    private String aliveTimeKey = "UNDEFINED";
    private String sessionIdKey = "UNDEFINED";
    private String counterKey = "UNDEFINED";
    private String sleepStartKey = "UNDEFINED";

    /**
     * Runs from EventStore.addEvent after each insert, while reportEvent still holds this
     * session's lock.
     */
    private final EventStore.Listener storeListener = new EventStore.Listener() {
        @Override
        public void onEventStored() {
            // Example: when maxReportsCount is 5, the buffer resets on counters 5, 10 and so on; a value
            // of zero or less never triggers a reset from the count.
            boolean dispatch = maxReportsCount > 0 && eventCounter > 0
                && eventCounter % maxReportsCount == 0;
            // A pending crash request forces a send whatever the count, and it is cleared even
            // when the sender is already null after close.
            boolean resetRequired = dispatch || sendRequested;
            if (resetRequired) {
                if (sender != null) {
                    sender.sendNow();
                }
                sendRequested = false;
            }
        }
    };

    AppSession(Context context, String token, CounterConfiguration configuration, String apiKey) {
        // The keys carry the token, so several counters share one preferences file without
        // clashing.
        initTimeKey = PreferenceKeys.Session.KEY_SESSION_INIT_TIME.forToken(token);
        aliveTimeKey = PreferenceKeys.Session.KEY_SESSION_ALIVE_TIME.forToken(token);
        sessionIdKey = PreferenceKeys.Session.KEY_SESSION_ID.forToken(token);
        counterKey = PreferenceKeys.Session.KEY_SESSION_COUNTER.forToken(token);
        sleepStartKey = PreferenceKeys.Session.KEY_SESSION_SLEEP_START.forToken(token);

        this.context = context;
        this.apiKey = apiKey;
        this.token = token;

        // Reads the timeout, report count and dispatch period before the store and the sender are
        // built, and both then receive the same configuration.
        configure(configuration);

        store = EventStore.open(token, context, storeListener, configuration);
        sender = new ReportSender(this, store, configuration);

        preferences = PreferenceKeys.Session.preferences(context);

        // Older versions stored these values as int; convert them to long.
        if (preferences.contains(aliveTimeKey)) {
            try {
                // getInt throws ClassCastException when the value is already a long, so the catch
                // leaves converted values as they are.
                long aliveTime = preferences.getInt(aliveTimeKey, -1);
                preferences.edit().remove(aliveTimeKey).putLong(aliveTimeKey, aliveTime).commit();
            } catch (ClassCastException cce) {
                // Nothing to do here.
            }
        }

        if (preferences.contains(sleepStartKey)) {
            try {
                long sleepStart = preferences.getInt(sleepStartKey, -1);
                preferences.edit().remove(sleepStartKey).putLong(sleepStartKey, sleepStart).commit();
            } catch (ClassCastException cce) {
                // Nothing to do here.
            }
        }

        // On the first run there is no stored init time, so the current time is used and saved,
        // and later runs measure from that same start.
        startTime = preferences.getLong(initTimeKey, System.currentTimeMillis());
        preferences.edit().putLong(initTimeKey, startTime).commit();
        // On the first run the alive time defaults to the current age, about 0 seconds.
        aliveTime = preferences.getLong(aliveTimeKey, secondsSinceStart());
        preferences.edit().putLong(aliveTimeKey, aliveTime).commit();
        // -1 marks that no session was saved; resumeOrStartSession starts a new one when it reads
        // it.
        currentSessionId = preferences.getLong(sessionIdKey, -1);
        eventCounter = preferences.getInt(counterKey, 0);
    }

    /**
     * Sorts the event by type: a purge sends at once, an activity end saves the session, a crash
     * in the service process is stored outside any session, and every other type may open a
     * session before it is stored.
     */
    synchronized void reportEvent(final String name, final int type, final String value) {
        // A negative age means the clock moved before the start time, so the session time base is
        // reset.
        if (secondsSinceStart() < 0) {
            // Example: a startTime 10 seconds in the future gives -10; the reset makes the age 0
            // and saves the state with a fresh sleep start.
            startTime = System.currentTimeMillis();
            aliveTime = 0l;
            preferences.edit()
                    .putLong(initTimeKey, startTime)
                    .putLong(sessionIdKey, currentSessionId)
                    .putLong(sleepStartKey, System.currentTimeMillis() / 1000l)
                    .putInt(counterKey, eventCounter)
                    .putLong(aliveTimeKey, aliveTime)
                    .commit();
        }

        boolean isPurgeRequest = EventTypes.Type.EVENT_TYPE_FORCE_PURGE_BUFFER.code() == type;
        if (isPurgeRequest) {
            // A purge only sends; nothing is stored for it.
            sender.sendNow();
        }
        if (!isPurgeRequest) {
            boolean endOfSession = EventTypes.Type.EVENT_TYPE_ACTIVITY_END.code() == type;
            if (endOfSession) {
                // saveSession sets the sleep start to now, so a session-opening event within
                // sessionTimeout resumes this session.
                saveSession();
            }
            if (!endOfSession) {
                boolean unhandledEvent = false;
                if (configuration.isServiceProcessCrash() &&
                    EventTypes.Type.EVENT_TYPE_EXCEPTION_UNHANDLED.code() == type) {
                    // Set before addEvent, so the listener that addEvent calls sends this crash
                    // right away.
                    sendRequested = true;
                    final int counter =
                            preferences.getInt(counterKey, 0);
                    // Keeps the stored counter unchanged and uses session id -1, so the crash row
                    // belongs to no session.
                    store.addEvent(name, counter, type, value, secondsSinceStart(), -1l);
                    unhandledEvent = true;
                }
                if (!unhandledEvent) {
                    // Built before resumeOrStartSession, which overwrites sessionIdKey and
                    // counterKey when it starts a session, so the snapshot keeps the previous
                    // session's id and its next counter.
                    final SessionState sessionState =
                            new SessionState(
                                    preferences.getLong(sessionIdKey, -1),
                                    preferences.getInt(counterKey, 0) + 1,
                                    aliveTime);

                    if (EventTypes.clearsSleepStart(type)) {
                        // A zero sleep start makes the elapsed sleep equal the whole epoch time,
                        // so resumeOrStartSession, if called for this type, starts a new session.
                        preferences.edit().putLong(sleepStartKey, 0l).commit();
                    }

                    sessionState.isNew =
                            EventTypes.mayOpenSession(type) && resumeOrStartSession();

                    // A new session that the type does not open itself first closes the previous
                    // one with ALIVE and then opens the new one. Example: old session 500 with
                    // stored counter 4 gives ALIVE with counter 5 in session 500, and
                    // ACTIVITY_START gets counter 1 because startSession reset the counter to 0.
                    if (sessionState.isNew && !EventTypes.writesSessionOpening(type)) {
                        store.addEvent(
                                EventTypes.Type.EVENT_TYPE_ALIVE.eventName(),
                                sessionState.counter,
                                EventTypes.Type.EVENT_TYPE_ALIVE.code(),
                                value,
                                sessionState.aliveTime,
                                sessionState.sessionId);
                        final int count = nextCounter();
                        store.addEvent(
                                EventTypes.Type.EVENT_TYPE_ACTIVITY_START.eventName(),
                                count,
                                EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code(),
                                value,
                                secondsSinceStart(),
                                currentSessionId);
                        preferences.edit().putInt(counterKey, count).commit();
                    }
                    // A manual session start stores nothing beyond the session opening above.
                    if (EventTypes.Type.EVENT_TYPE_SESSION_START_MANUALLY.code() != type) {
                        boolean activityStartAfterColdStart = !sessionState.isNew
                                && EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code() == type;
                        if (activityStartAfterColdStart) {
                            // A resumed activity start stores no event; it only saves the session.
                            saveSession();
                        }
                        if(!activityStartAfterColdStart) {
                            boolean initEventAfterColdStart = !sessionState.isNew
                                    && EventTypes.Type.EVENT_TYPE_INIT.code() == type;
                            // An INIT that reaches here opened a new session, because a resumed
                            // INIT was marked above and is dropped. The init row takes the counter
                            // just before its ACTIVITY_START: with eventCounter 0 it gets 0 and
                            // ACTIVITY_START gets 1.
                            if (!initEventAfterColdStart && EventTypes.Type.EVENT_TYPE_INIT.code() == type) {
                                initEventAfterColdStart = true;
                                int counter = nextCounter();
                                store.addEvent(name, counter - 1, type, value, secondsSinceStart(), currentSessionId);
                                store.addEvent(
                                        EventTypes.Type.EVENT_TYPE_ACTIVITY_START.eventName(),
                                        counter,
                                        EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code(),
                                        value,
                                        secondsSinceStart(),
                                        currentSessionId);
                                preferences.edit()
                                        .putInt(counterKey, counter)
                                        .commit();
                            }
                            if(!initEventAfterColdStart) {
                                // ACTIVITY_START reaches here only with a new session, and ALIVE
                                // records how long the previous session was alive.
                                if (EventTypes.Type.EVENT_TYPE_ACTIVITY_START.code() == type) {
                                    store.addEvent(
                                            EventTypes.Type.EVENT_TYPE_ALIVE.eventName(),
                                            sessionState.counter,
                                            EventTypes.Type.EVENT_TYPE_ALIVE.code(),
                                            value,
                                            sessionState.aliveTime,
                                            sessionState.sessionId);
                                }
                                if (EventTypes.Type.EVENT_TYPE_EXCEPTION_UNHANDLED.code() == type) {
                                    // A zero sleep start makes the next session-opening event
                                    // start a new session, and sendRequested has the listener send
                                    // once this event is stored.
                                    preferences.edit().putLong(sleepStartKey, 0l).commit();
                                    sendRequested = true;
                                }
                                if (EventTypes.Type.EVENT_TYPE_NATIVE_CRASH.code() == type) {
                                    // Sends what is queued before this crash is stored, and
                                    // sendRequested sends again after it is stored.
                                    sender.sendNow();
                                    sendRequested = true;
                                }
                                int count = 0;
                                long sessionId = -2l;
                                // When more than sessionTimeout seconds have passed since the last alive
                                // time, the event is stored with count 0 and session id -2.
                                boolean isTimeLimited =
                                        (secondsSinceStart() - aliveTime) > sessionTimeout;
                                if (!isTimeLimited) {
                                    count = nextCounter();
                                    sessionId = currentSessionId;
                                    preferences.edit().putInt(counterKey, count).commit();
                                }
                                store.addEvent(
                                        name,
                                        count,
                                        type,
                                        value,
                                        secondsSinceStart(),
                                        sessionId);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same lock as reportEvent; the callers write the new value to preferences.
     */
    private synchronized int nextCounter() {
        ++eventCounter;
        return eventCounter;
    }

    void close() {
        // After close, sender and store are null, and configure skips them.
        sender.shutdown();
        store.close();
        sender = null;
        store = null;
    }

    Context getContext() {
        return context;
    }

    String getApiKey() {
        return apiKey;
    }

    long getDispatchPeriod() {
        return dispatchPeriod;
    }

    long getSessionId() {
        return currentSessionId;
    }

    public String getToken() {
        return token;
    }

    private final void startSession() {
        // The session id is the epoch second; a second session started in the same second reuses
        // the id, and the store's INSERT OR IGNORE keeps the first start.
        currentSessionId = System.currentTimeMillis() / 1000l;
        eventCounter = 0;
        store.startSession(currentSessionId);
        // Resetting startTime makes secondsSinceStart count from 0 for the new session.
        startTime = System.currentTimeMillis();
        preferences.edit().putLong(initTimeKey, startTime).commit();
    }

    private synchronized void saveSession() {
        // The alive time becomes the session's age, and the sleep start is saved in epoch seconds,
        // the unit resumeOrStartSession subtracts from.
        aliveTime = secondsSinceStart();
        preferences.edit()
                .putLong(sessionIdKey, currentSessionId)
                .putLong(sleepStartKey, System.currentTimeMillis() / 1000l)
                .putInt(counterKey, eventCounter)
                .putLong(aliveTimeKey, aliveTime)
                .commit();
    }

    /**
     * Returns true and starts a new session if at least sessionTimeout seconds have passed since the
     * stored sleep start, or if no session id is stored.
     */
    private synchronized boolean resumeOrStartSession() {
        // 0 when nothing was saved, so the difference equals the current epoch seconds and a new
        // session starts.
        final long sleepStart = preferences.getLong(sleepStartKey, 0l);
        // Example: with sessionTimeout = 25, a sleep of 30 seconds starts a new session and a sleep of
        // 20 seconds resumes the old one.
        boolean isTimeLimited = (System.currentTimeMillis() / 1000l) - sleepStart < sessionTimeout;
        boolean newSessionStarted = false;
        if (!isTimeLimited) {
            newSessionStarted = true;
            startSession();
            saveSession();
        }
        if (isTimeLimited) {
            // A resumed session reloads its id and counter from what saveSession last wrote and
            // refreshes the sleep start to now.
            currentSessionId = preferences.getLong(sessionIdKey, -1);
            eventCounter = preferences.getInt(counterKey, 0);
            preferences.edit().putLong(sleepStartKey, System.currentTimeMillis() / 1000l).commit();
            // A stored -1 means no session was ever saved, so a new one starts even after a short
            // sleep.
            boolean saved = (-1l != currentSessionId);
            if (!saved) {
                newSessionStarted = true;
                startSession();
                saveSession();
            }
            if (saved) {
                newSessionStarted = false;
            }
        }
        return newSessionStarted;
    }

    /**
     * Integer division truncates: 2,999 ms gives 2 seconds.
     */
    long secondsSinceStart() {
        return (System.currentTimeMillis() - startTime) / 1000l;
    }

    void configure(CounterConfiguration configuration) {
        this.configuration = configuration;

        final String apiKey = configuration.getApiKey();

        // The key is persisted only when it is not empty, as checked by Strings.isEmpty.
        if (!Strings.isEmpty(apiKey)) {
            final String apiKeyPrefKey = PreferenceKeys.Startup.KEY_STARTUP_UUID.forToken(token);
            final SharedPreferences sharedPreferences =
                    Preferences.get(context,
                            "_startupserviceinfopreferences");
            sharedPreferences.edit().putString(apiKeyPrefKey, apiKey).commit();
        }

        sessionTimeout = configuration.getSessionTimeout();
        maxReportsCount = configuration.getMaxReportsCount();
        dispatchPeriod = configuration.getDispatchPeriod();

        // The sender and the store are still null when the constructor calls this, so only later
        // reconfigurations reach them.
        if (sender != null) {
            sender.setDispatchPeriod(dispatchPeriod);
        }

        if (sender != null) {
            sender.configure(configuration);
        }

        if (store != null) {
            store.configure(configuration);
        }

        // -1 means no session is known yet; otherwise the reconfigured store is told the current
        // session again.
        if (store != null && currentSessionId >= 0l) {
            store.continueSession(currentSessionId);
        }
    }
}
