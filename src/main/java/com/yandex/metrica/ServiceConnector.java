/*
 * Keeps a single binding to MetricaService for the counter. connect binds on first use, and
 * onServiceConnected stores the binder and makes the counter flush. Once bound, connect flushes at
 * once. setCounter must run before either path, since both call the counter. The unbind runnable
 * runs on the main looper, and cancelUnbind drops it, so a resume within ten seconds keeps the
 * binding.
 */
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
final class ServiceConnector implements ServiceConnection {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Counter counter;
    /**
     * Volatile, so a read on any thread sees the latest binder or null.
     */
    private volatile IMetricaService service;

    private final Runnable unbind = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                // Cleared before unbinding, so isConnected turns false at once and the next
                // connect binds again.
                service = null;
                context.unbindService(ServiceConnector.this);
            }
        }
    };

    ServiceConnector(Context context) {
        this.context = context;
    }

    void setCounter(Counter counter) {
        this.counter = counter;
    }

    // Binds, or when already connected hands the waiting events over.
    void connect() {
        if (service == null) {
            context.bindService(ServiceIntent.create(context), this, Context.BIND_AUTO_CREATE);
        } else {
            counter.flush();
        }
    }

    boolean isConnected() {
        return service != null;
    }

    IMetricaService getService() {
        return service;
    }

    // Unbinds once the activities have stayed paused a while.
    void scheduleUnbind() {
        handler.removeCallbacks(unbind);
        // 10000 ms. Removing the callback first means each call restarts the delay instead of
        // queuing a second unbind.
        handler.postDelayed(unbind, 10000);
    }

    void cancelUnbind() {
        handler.removeCallbacks(unbind);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Only the in-process LocalBinder implements IMetricaService; any other binder leaves the
        // service null and flushes nothing.
        if (service instanceof IMetricaService) {
            this.service = (IMetricaService) service;
            counter.flush();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
