/*
 * Tracks, in one static set shared by all callers, the activities between resume and pause, so
 * callers can tell when the app comes to or leaves the foreground.
 */
package com.yandex.metrica;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

// The resumed activities.
final class ResumedActivities {

    static final Set<Activity> activities = new HashSet<Activity>();

    // True when the app comes to the foreground.
    static synchronized boolean add(Activity activity) {
        // Checked before the add, so only the first resume after the set empties returns true.
        boolean foreground = activities.isEmpty();
        activities.add(activity);
        return foreground;
    }

    static synchronized void remove(Activity activity) {
        activities.remove(activity);
    }

    static synchronized boolean isEmpty() {
        return activities.isEmpty();
    }
}
