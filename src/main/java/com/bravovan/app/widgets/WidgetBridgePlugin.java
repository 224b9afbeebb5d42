/*
 * Receives widget settings from the web layer through Capacitor plugin calls and writes them to
 * WidgetStore. It redraws widgets or starts an immediate weather refresh only when the stored
 * value actually changed. A new home station redraws every widget kind and refreshes weather if a
 * METAR, NOTAM or radar widget is placed. A new API base only refreshes, and a study snapshot
 * change redraws only the study widgets. Activity and widget-action calls resolve fixed empty
 * results.
 */
package com.bravovan.app.widgets;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The web app's side of the widget features. Stores the home station, API base
 * and study snapshot for the widgets and triggers redraws and weather refreshes
 * when they change. Activity calls are no-ops on Android.
 */
@CapacitorPlugin(name = "WidgetBridge")
public class WidgetBridgePlugin extends Plugin {

    private Context ctx() {
        return getContext().getApplicationContext();
    }

    @PluginMethod
    public void setHomeStation(PluginCall call) {
        // letters uppercases and keeps only A–Z, so " vidp-1 " becomes "VIDP", and a missing icao
        // becomes "". The scrubbed value, not the raw input, is what gets stored and echoed back.
        String icao = WidgetStore.letters(call.getString("icao", ""));
        boolean changed = WidgetStore.setHomeStation(ctx(), icao);
        if (changed) {
            WidgetUpdater.updateAll(ctx());
            // Study-only setups skip the network refresh because no card would show its result.
            if (WidgetUpdater.hasWeatherWidgets(ctx())) WxRefreshWorker.refreshNow(ctx(), true);
        }
        JSObject r = new JSObject();
        r.put("icao", icao);
        r.put("changed", changed);
        call.resolve(r);
    }

    @PluginMethod
    public void setApiBase(PluginCall call) {
        String url = call.getString("url", "");
        boolean changed = WidgetStore.setApiBase(ctx(), url);
        // No redraw is requested here; the only reaction to a new base is the refresh, and only
        // when weather widgets exist.
        if (changed && WidgetUpdater.hasWeatherWidgets(ctx())) {
            WxRefreshWorker.refreshNow(ctx(), true);
        }
        JSObject r = new JSObject();
        r.put("url", url);
        r.put("changed", changed);
        call.resolve(r);
    }

    @PluginMethod
    public void setStudySnapshot(PluginCall call) {
        // No default is given, so a missing key yields null and is rejected before the store is
        // touched.
        String json = call.getString("json");
        if (json == null) {
            call.reject("json required");
            return;
        }
        // Three outcomes: null when the text is not a JSON object, false when it equals the stored
        // snapshot, and true when it was written.
        Boolean changed = WidgetStore.setStudyJson(ctx(), json);
        if (changed == null) {
            call.reject("snapshot does not parse");
            return;
        }
        // Unboxing is reached only after the null case has returned, so it cannot throw here.
        if (changed) WidgetUpdater.updateStudy(ctx());
        JSObject r = new JSObject();
        r.put("changed", changed);
        call.resolve(r);
    }

    @PluginMethod
    public void clearStudySnapshot(PluginCall call) {
        // Study widgets are redrawn even when no snapshot was stored.
        WidgetStore.clearStudy(ctx());
        WidgetUpdater.updateStudy(ctx());
        call.resolve();
    }

    /** Widget taps open the app directly, so there are never queued actions. */
    @PluginMethod
    public void takeWidgetActions(PluginCall call) {
        JSObject r = new JSObject();
        r.put("actions", new JSArray());
        call.resolve(r);
    }

    // ── Activities: not supported on Android, no-ops ──
    @PluginMethod
    public void activityStart(PluginCall call) {
        // A null id with supported false lets the web side detect the platform instead of waiting
        // on an activity that never starts.
        JSObject r = new JSObject();
        r.put("id", null);
        r.put("supported", false);
        call.resolve(r);
    }

    @PluginMethod
    public void activityUpdate(PluginCall call) {
        JSObject r = new JSObject();
        r.put("updated", 0);
        call.resolve(r);
    }

    @PluginMethod
    public void activityEnd(PluginCall call) {
        JSObject r = new JSObject();
        r.put("ended", 0);
        call.resolve(r);
    }

    @PluginMethod
    public void activityList(PluginCall call) {
        JSObject r = new JSObject();
        r.put("items", new JSArray());
        r.put("supported", false);
        call.resolve(r);
    }
}
