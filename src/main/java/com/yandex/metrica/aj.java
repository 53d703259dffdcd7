package com.yandex.metrica;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Sends what q holds to the report server (MetricaService's "metrica:report:url" meta-data) every dispatch
 * period and at once on b(); what the server accepted leaves q.
 */
final class aj implements Runnable {

    private final p a;
    private final q b;
    private CounterConfiguration c;
    private String d;
    private final ScheduledExecutorService e = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> f;
    private int g;

    aj(p counter, q store, CounterConfiguration configuration) {
        a = counter;
        b = store;
        c = configuration;
        try {
            d = counter.b().getPackageManager().getServiceInfo(new ComponentName(counter.b(), MetricaService.class),
                    PackageManager.GET_META_DATA).metaData.getString("metrica:report:url");
        } catch (Exception x) { }
        a(configuration.getDispatchPeriod());
    }

    synchronized void a(int dispatchPeriod) {
        if (dispatchPeriod != g && dispatchPeriod > 0) {
            if (f != null) {
                f.cancel(false);
            }
            g = dispatchPeriod;
            f = e.scheduleWithFixedDelay(this, g, g, TimeUnit.SECONDS);
        }
    }

    void b() {
        e.execute(this);
    }

    void a(CounterConfiguration configuration) {
        c = configuration;
    }

    void a() {
        e.shutdownNow();
    }

    @Override
    public void run() {
        try {
            JSONArray sessions = new JSONArray();
            long last = b.a(sessions);
            if (last < 0) {
                return;
            }
            JSONObject report = new JSONObject().put("key", a.c()).put("app", a.g()).put("version", c.getAppVersion())
                    .put("sessions", sessions);
            HttpURLConnection connection = (HttpURLConnection) new URL(d).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                b.b(last);
            }
            connection.disconnect();
        } catch (Exception x) { }
    }
}
