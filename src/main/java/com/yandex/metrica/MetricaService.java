package com.yandex.metrica;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Takes the counters' events: one p (session and store) per app token.
 */
public class MetricaService extends Service {

    private final Map<String, p> a = new HashMap<String, p>();

    private final IBinder b = new c();

    private final class c extends Binder implements IMetricaService {
        @Override
        public void reportEvent(String name, int type, String value, Bundle configuration) {
            a(name, type, value, configuration);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return b;
    }

    // Reports the crash that the counter packed into the start intent when it had no connection.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("EXTRA_KEY_KEY_START_EVENT")) {
            a(intent.getStringExtra("EXTRA_KEY_KEY_START_EVENT"), intent.getIntExtra("EXTRA_KEY_KEY_START_TYPE", 0),
                    "", intent.getBundleExtra("EXTRA_KEY_LIB_CFG"));
        }
        return START_NOT_STICKY;
    }

    private synchronized void a(String name, int type, String value, Bundle bundle) {
        CounterConfiguration configuration = new CounterConfiguration(bundle);
        String token = configuration.getPackageName();
        p counter = a.get(token);
        if (counter == null) {
            counter = new p(this, token, configuration, configuration.getApiKey());
            a.put(token, counter);
        } else {
            counter.a(configuration);
        }
        counter.a(name, type, value);
    }

    @Override
    public synchronized void onDestroy() {
        for (p counter : a.values()) {
            counter.a();
        }
        a.clear();
    }
}
