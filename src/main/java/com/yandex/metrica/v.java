package com.yandex.metrica;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The counter's connection to MetricaService.
 */
final class v implements ServiceConnection {

    private final Context a;
    private final Handler b = new Handler(Looper.getMainLooper());
    private Counter c;
    private volatile IMetricaService d;

    private final Runnable e = new Runnable() {
        @Override
        public void run() {
            if (d != null) {
                d = null;
                a.unbindService(v.this);
            }
        }
    };

    v(Context context) {
        a = context;
    }

    void a(Counter counter) {
        c = counter;
    }

    // Binds, or when already connected hands the waiting events over.
    void a() {
        if (d == null) {
            a.bindService(ServiceIntent.create(a), this, Context.BIND_AUTO_CREATE);
        } else {
            c.a();
        }
    }

    boolean c() {
        return d != null;
    }

    IMetricaService g() {
        return d;
    }

    // Unbinds once the activities have stayed paused a while.
    void d() {
        b.removeCallbacks(e);
        b.postDelayed(e, 10000);
    }

    void e() {
        b.removeCallbacks(e);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof IMetricaService) {
            d = (IMetricaService) service;
            c.a();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        d = null;
    }
}
