/*
 * Takes events from clients that bind to the service and from start intents, and sends both
 * through the synchronized report(). report() rebuilds a CounterConfiguration from the bundle and
 * keys sessions by its package name. It creates an AppSession the first time a package name is
 * seen and reconfigures that session on later calls, then hands the event to it. onDestroy closes
 * every session and empties the map.
 */
package com.yandex.metrica;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the counters' events: one AppSession (session and store) per app token.
 */
public class MetricaService extends Service {

    private final Map<String, AppSession> sessions = new HashMap<String, AppSession>();

    private final IBinder binder = new LocalBinder();

    private final class LocalBinder extends Binder implements IMetricaService {
        @Override
        public void reportEvent(String name, int type, String value, Bundle configuration) {
            report(name, type, value, configuration);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Reports the crash that the counter packed into the start intent when it had no connection.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the event extra, reports nothing. A missing type extra
        // reads as 0, and the value is always empty here.
        if (intent != null && intent.hasExtra("EXTRA_KEY_KEY_START_EVENT")) {
            report(intent.getStringExtra("EXTRA_KEY_KEY_START_EVENT"), intent.getIntExtra("EXTRA_KEY_KEY_START_TYPE", 0),
                    "", intent.getBundleExtra("EXTRA_KEY_LIB_CFG"));
        }
        // If the process is killed, the system does not recreate the service to redeliver this
        // intent.
        return START_NOT_STICKY;
    }

    /**
     * Synchronized together with onDestroy, so a session is never added while the map is being
     * closed and cleared.
     */
    private synchronized void report(String name, int type, String value, Bundle bundle) {
        CounterConfiguration configuration = new CounterConfiguration(bundle);
        String token = configuration.getPackageName();
        AppSession session = sessions.get(token);
        if (session == null) {
            // The API key is passed only when the session is created; later bundles reach the
            // session only through configure.
            session = new AppSession(this, token, configuration, configuration.getApiKey());
            sessions.put(token, session);
        } else {
            session.configure(configuration);
        }
        // Runs inside the lock, so events from all clients reach their sessions one at a time.
        session.reportEvent(name, type, value);
    }

    @Override
    public synchronized void onDestroy() {
        for (AppSession session : sessions.values()) {
            session.close();
        }
        sessions.clear();
    }
}
