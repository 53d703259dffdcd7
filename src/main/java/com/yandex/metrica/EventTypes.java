package com.yandex.metrica;

import static com.yandex.metrica.EventTypes.Type.*;

import java.util.Locale;

final class EventTypes {

    /**
     * Each code is the constant's position plus one, so inserting or reordering constants changes
     * every later code. New types go at the end.
     */
    enum Type {
        EVENT_TYPE_INIT, EVENT_TYPE_REGULAR, EVENT_TYPE_REFERRER, EVENT_TYPE_ALIVE, EVENT_TYPE_ACTIVITY_START,
        EVENT_TYPE_ACTIVITY_END, EVENT_TYPE_SESSION_START_MANUALLY, EVENT_TYPE_EXCEPTION_USER,
        EVENT_TYPE_EXCEPTION_UNHANDLED, EVENT_TYPE_NATIVE_CRASH, EVENT_TYPE_FORCE_PURGE_BUFFER;

        // The type code, e.g. 5 for EVENT_TYPE_ACTIVITY_START.
        int code() {
            return ordinal() + 1;
        }

        // The event name, e.g. "activity_start".
        String eventName() {
            // 11 is the length of "EVENT_TYPE_", so every constant must keep that prefix. For
            // example, EVENT_TYPE_SESSION_START_MANUALLY gives "session_start_manually".
            return name().substring(11).toLowerCase(Locale.US);
        }
    }

    // An event that the pending init or manual session start goes before.
    static boolean sendsPendingStart(int type) {
        return isOneOf(type, EVENT_TYPE_ACTIVITY_START, EVENT_TYPE_REGULAR, EVENT_TYPE_EXCEPTION_USER,
                EVENT_TYPE_EXCEPTION_UNHANDLED);
    }

    // Clears the sleep start, so that a new session opens.
    static boolean clearsSleepStart(int type) {
        return isOneOf(type, EVENT_TYPE_SESSION_START_MANUALLY);
    }

    // May open a new session.
    static boolean mayOpenSession(int type) {
        return isOneOf(type, EVENT_TYPE_ACTIVITY_START, EVENT_TYPE_INIT, EVENT_TYPE_SESSION_START_MANUALLY);
    }

    // Writes its own session opening.
    static boolean writesSessionOpening(int type) {
        return isOneOf(type, EVENT_TYPE_ACTIVITY_START, EVENT_TYPE_INIT);
    }

    /**
     * A code that matches no type, such as 0 from a missing intent extra or 12, is false for every
     * check.
     */
    private static boolean isOneOf(int type, Type... types) {
        for (Type t : types) {
            if (t.code() == type) {
                return true;
            }
        }
        return false;
    }
}
