package com.yandex.metrica;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

// The resumed activities.
final class o {

    static final Set<Activity> a = new HashSet<Activity>();

    // True when the app comes to the foreground.
    static synchronized boolean a(Activity activity) {
        boolean foreground = a.isEmpty();
        a.add(activity);
        return foreground;
    }

    static synchronized void b(Activity activity) {
        a.remove(activity);
    }

    static synchronized boolean a() {
        return a.isEmpty();
    }
}
