/*
 * Turns EventStore's pending events into one JSON report and posts it, both on a fixed delay and
 * when sendNow asks. readEvents fills the sessions array and returns a value, which is negative
 * when there is nothing to send. That value goes back to removeEvents only after an HTTP 200.
 * Scheduled and immediate runs share one single-thread executor, so two runs never overlap. The
 * report URL is read once, at construction, from the service's meta-data.
 */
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
 * Sends what EventStore holds to the report server (MetricaService's "metrica:report:url" meta-data) every dispatch
 * period and at once on sendNow(); what the server accepted leaves the store.
 */
final class ReportSender implements Runnable {

    private final AppSession session;
    private final EventStore store;
    private CounterConfiguration configuration;
    private String reportUrl;
    /**
     * One thread means an immediate run waits behind a periodic run instead of racing it over the
     * store.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> schedule;
    /**
     * Starts at 0, so the constructor's call schedules whenever the configured period is positive.
     */
    private int dispatchPeriod;

    ReportSender(AppSession session, EventStore store, CounterConfiguration configuration) {
        this.session = session;
        this.store = store;
        this.configuration = configuration;
        try {
            reportUrl = session.getContext().getPackageManager().getServiceInfo(new ComponentName(session.getContext(), MetricaService.class),
                    PackageManager.GET_META_DATA).metaData.getString("metrica:report:url");
        } catch (Exception x) { }
        setDispatchPeriod(configuration.getDispatchPeriod());
    }

    synchronized void setDispatchPeriod(int dispatchPeriod) {
        // Zero, negative or unchanged periods keep the current schedule. For example, 90 then 90
        // schedules once; 90 then 60 cancels and reschedules with a 60-second first delay.
        if (dispatchPeriod != this.dispatchPeriod && dispatchPeriod > 0) {
            if (schedule != null) {
                // cancel(false) lets a run already in progress finish.
                schedule.cancel(false);
            }
            this.dispatchPeriod = dispatchPeriod;
            schedule = executor.scheduleWithFixedDelay(this, dispatchPeriod, dispatchPeriod, TimeUnit.SECONDS);
        }
    }

    void sendNow() {
        executor.execute(this);
    }

    void configure(CounterConfiguration configuration) {
        // Later runs read only the app version from this configuration; the dispatch period
        // changes only through setDispatchPeriod.
        this.configuration = configuration;
    }

    void shutdown() {
        // Interrupts a run in progress and drops queued and periodic runs; the executor cannot be
        // used again.
        executor.shutdownNow();
    }

    @Override
    public void run() {
        try {
            JSONArray sessions = new JSONArray();
            long last = store.readEvents(sessions);
            if (last < 0) {
                return;
            }
            JSONObject report = new JSONObject().put("key", session.getApiKey()).put("app", session.getToken()).put("version", configuration.getAppVersion())
                    .put("sessions", sessions);
            HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
            // Any other status, or any exception above, leaves removeEvents uncalled, so the next
            // run reads those events again.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                store.removeEvents(last);
            }
            connection.disconnect();
        } catch (Exception x) { }
    }
}
