package com.bravovan.app.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for every widget receiver.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>route per-instance repaints ({@link #onAppWidgetOptionsChanged}) and global repaints
 *       ({@link #onUpdate}) onto the concrete {@link WidgetUpdater.Kind};</li>
 *   <li>keep the weather refresh scheduled and delegate the real fetching to {@link WxRefreshWorker};</li>
 *   <li>intercept the <code>REFRESH</code> action (force-refresh weather) before the framework
 *       dispatches it.</li>
 * </ul>
 *
 * <p>All drawing happens on a single shared background thread. Each repaint holds a
 * {@code PendingResult} from {@code goAsync()} until it is done.</p>
 */
abstract class BaseWidgetProvider extends AppWidgetProvider {

    /**
     * Static, so one thread serves every provider subclass and repaints of all kinds run one at a
     * time, in submission order.
     */
    private static final ExecutorService DRAW = Executors.newSingleThreadExecutor();

    /** Which concrete Kind this provider instance owns. */
    abstract WidgetUpdater.Kind kind();

    private void drawAsync(final Context context, final int[] ids) {
        // goAsync must be called before this method returns; the broadcast then stays open until
        // finish().
        final PendingResult result = goAsync();
        // Only the application context goes to the background thread, since the receiver's context
        // belongs to this broadcast.
        final Context app = context.getApplicationContext();
        final WidgetUpdater.Kind kind = kind();
        // finish() sits in finally so the pending broadcast closes even when update throws.
        DRAW.execute(() -> {
            try {
                WidgetUpdater.update(app, kind, ids);
            } finally {
                result.finish();
            }
        });
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        drawAsync(context, ids);
        // Ensure the periodic refresh is scheduled.
        WxRefreshWorker.schedule(context);
        // Non-study widgets pull weather now when any cached weather is stale.
        if (kind() != WidgetUpdater.Kind.STUDY && WxRefreshWorker.anyStale(context)) {
            WxRefreshWorker.refreshNow(context, false);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager manager,
                                          int appWidgetId, Bundle newOptions) {
        // Resize -> repaint just this widget at the new size.
        drawAsync(context, new int[]{ appWidgetId });
    }

    @Override
    public void onEnabled(Context context) {
        // First widget of its kind: make sure the refresh is scheduled.
        WxRefreshWorker.schedule(context);
    }

    @Override
    public void onDeleted(Context context, int[] ids) {
        // Drop the stored state of removed instances.
        for (int id : ids) WidgetStore.forget(context, id);
    }

    @Override
    public void onDisabled(Context context) {
        // The refresh is shared by all kinds, so cancel it only when no widget of any kind is left.
        boolean any = false;
        // Every kind is checked, not just this one, before cancelling the shared refresh.
        for (WidgetUpdater.Kind k : WidgetUpdater.Kind.values())
            any |= WidgetUpdater.ids(context, k).length > 0;
        if (!any) WxRefreshWorker.cancel(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The REFRESH action forces a weather fetch instead of a normal update dispatch.
        if (WidgetUpdater.ACTION_REFRESH.equals(intent.getAction())) {
            // Returning here means REFRESH never reaches the framework's normal dispatch.
            WxRefreshWorker.refreshNow(context, true);
            return;
        }
        super.onReceive(context, intent);
    }
}
