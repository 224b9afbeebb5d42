package com.bravovan.app.widgets;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Native widget refresh via WorkManager: a 30-min periodic job with a 10-min
 * flex (battery not low), plus a one-shot refresh on demand. Fetches
 * per-station resources into the disk cache, then repaints all widgets.
 */
public class WxRefreshWorker extends Worker {

    static final String PERIODIC = "ew-widgets-periodic";
    static final String NOW = "ew-widgets-now";

    public WxRefreshWorker(Context ctx, WorkerParameters params) {
        super(ctx, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        // A single timestamp serves every runway due-check in this run.
        long nowMs = System.currentTimeMillis();
        List<String> metars = WidgetUpdater.stationsFor(ctx, WidgetUpdater.Kind.METAR);
        List<String> notams = WidgetUpdater.stationsFor(ctx, WidgetUpdater.Kind.NOTAM);
        List<String> radars = WidgetUpdater.stationsFor(ctx, WidgetUpdater.Kind.RADAR);

        for (String s : metars) {
            WxFetch.fetch(ctx, WxFetch.METAR, s);
            WxFetch.fetch(ctx, WxFetch.TAF, s);
            fetchRunways(ctx, s, nowMs);                // changes rarely → twice-daily cadence
        }
        for (String s : notams) {
            WxFetch.fetch(ctx, WxFetch.NOTAM, s);
            // A station that has both METAR and NOTAM widgets reaches fetchRunways twice in the
            // same run.
            fetchRunways(ctx, s, nowMs);
        }
        for (String s : radars) {
            // A Radar widget's station may not be covered by the METAR pass —
            // fetch its METAR/TAF as well.
            if (!metars.contains(s)) {
                WxFetch.fetch(ctx, WxFetch.METAR, s);
                WxFetch.fetch(ctx, WxFetch.TAF, s);
            }
            WxFetch.fetchRadar(ctx, s);
        }
        WidgetUpdater.updateAll(ctx);   // repaint every placed widget from the fresh cache
        // This reports success even when every fetch failed, so WorkManager does not retry.
        // Failures are recorded per resource by markFailed.
        return Result.success();
    }

    /** Runways rarely change → twice-daily, and only when due. */
    private static void fetchRunways(Context ctx, String station, long nowMs) {
        // 12L * 3600_000L is 43,200,000 ms, which is 12 hours.
        if (nowMs - WidgetStore.cachedAt(ctx, WxFetch.AD, station) > 12L * 3600_000L)
            WxFetch.fetch(ctx, WxFetch.AD, station);
    }

    /** Enroll the periodic job (idempotent — KEEP preserves the existing schedule). */
    static void schedule(Context ctx) {
        // The periodic job has only a battery constraint. Unlike refreshNow, it does not require a
        // connected network.
        Constraints c = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .build();
        // Both values are above WorkManager's minimums of 15 min for the interval and 5 min for
        // the flex.
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(WxRefreshWorker.class,
                30, TimeUnit.MINUTES,       // repeat interval
                10, TimeUnit.MINUTES)       // flex: last 10 min of each window
                .setConstraints(c)
                .build();
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP, req);
    }

    /** Drop the periodic job. */
    static void cancel(Context ctx) {
        WorkManager.getInstance(ctx).cancelUniqueWork(PERIODIC);
    }

    /** One-shot refresh on a connected network; [replace] restarts a pending run. */
    public static void refreshNow(Context ctx, boolean replace) {
        Constraints c = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest req = new OneTimeWorkRequest.Builder(WxRefreshWorker.class)
                .setConstraints(c).build();
        // REPLACE cancels a pending or running NOW job and enqueues this one. KEEP discards this
        // request while one is pending.
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOW,
                replace ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, req);
    }

    /** Does any watched station have data older than 20 minutes? Radar stations
     *  count as stale only when both their radar data and the mosaic are old. */
    static boolean anyStale(Context ctx) {
        long now = System.currentTimeMillis();
        // 20 * 60_000L is 1,200,000 ms, which is 20 minutes.
        long metarTtl = 20 * 60_000L, radarTtl = 20 * 60_000L;
        for (String s : WidgetUpdater.stationsFor(ctx, WidgetUpdater.Kind.METAR))
            if (now - WidgetStore.cachedAt(ctx, WxFetch.METAR, s) > metarTtl) return true;
        for (String s : WidgetUpdater.stationsFor(ctx, WidgetUpdater.Kind.NOTAM))
            if (now - WidgetStore.cachedAt(ctx, WxFetch.NOTAM, s) > 20 * 60_000L) return true;
        for (String s : WidgetUpdater.stationsFor(ctx, WidgetUpdater.Kind.RADAR))
            if (now - WidgetStore.cachedAt(ctx, WxFetch.RADAR, s) > radarTtl
                    && now - WidgetStore.cachedAt(ctx, WxFetch.MOSAIC, "IN")
                    > radarTtl) return true;
        return false;
    }
}
