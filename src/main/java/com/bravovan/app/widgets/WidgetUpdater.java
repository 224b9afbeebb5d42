/*
 * Turns stored state into home-screen widget images. For each placed instance of the four card
 * kinds it measures the widget, draws a card bitmap into a Frame through the card classes, and
 * wraps it in RemoteViews. The RemoteViews carry a full-card tap that opens the app at a deep
 * link, plus an optional hit box. Weather cards take their station from WidgetStore.resolve and
 * parse METAR, TAF, aerodrome, NOTAM and radar blobs from the store's response cache, while the
 * study card reads the stored snapshot. Render failures are logged per instance, so one broken
 * widget does not stop the rest.
 */
package com.bravovan.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SizeF;
import android.view.View;
import android.widget.RemoteViews;

import com.bravovan.app.MainActivity;
import com.bravovan.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders widget cards to bitmaps and pushes them as RemoteViews, with a tap
 * zone that opens the app and an optional hit zone for refresh or "next up".
 */
public final class WidgetUpdater {
    private WidgetUpdater() {}

    /**
     * Ordinals feed the PendingIntent request codes in views, so reordering or adding kinds
     * changes those codes.
     */
    enum Kind { METAR, NOTAM, STUDY, RADAR }

    static final String TAG = "EWWidgets";
    public static final String ACTION_REFRESH = "com.bravovan.app.widgets.REFRESH";

    static Class<?> providerFor(Kind k) {
        switch (k) {
            case METAR: return MetarWidgetProvider.class;
            case NOTAM: return NotamWidgetProvider.class;
            case RADAR: return RadarWidgetProvider.class;
            // STUDY falls through to the default branch.
            default:    return StudyWidgetProvider.class;
        }
    }

    static int[] ids(Context c, Kind k) {
        return AppWidgetManager.getInstance(c).getAppWidgetIds(new ComponentName(c, providerFor(k)));
    }

    public static void updateAll(Context c) {
        for (Kind k : Kind.values()) update(c, k, ids(c, k));
    }

    public static void updateStudy(Context c) { update(c, Kind.STUDY, ids(c, Kind.STUDY)); }

    static boolean hasWeatherWidgets(Context c) {
        return ids(c, Kind.METAR).length > 0
                || ids(c, Kind.NOTAM).length > 0
                || ids(c, Kind.RADAR).length > 0;
    }

    /**
     * Each instance is built and pushed inside its own try block; an exception from drawing or
     * parsing only leaves that widget with its previous image.
     */
    static void update(Context c, Kind k, int[] mine) {
        if (mine == null) return;
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        for (int id : mine) {
            try {
                mgr.updateAppWidget(id, build(c, mgr, k, id));
            } catch (Exception e) {
                Log.w(TAG, "render failed for " + k + " #" + id, e);
            }
        }
    }

    /**
     * Draws the card for one widget instance and wraps it in RemoteViews.
     */
    static RemoteViews build(Context c, AppWidgetManager mgr, Kind k, int id) {
        // The reported dp size and the system corner radius define the Frame; density converts to
        // pixels when the hit box padding is computed later.
        float[] sz = sizeDp(c, mgr, id, k);
        float density = c.getResources().getDisplayMetrics().density;
        Frame f = new Frame(sz[0], sz[1], density, cornerRadiusDp(c));
        long now = System.currentTimeMillis();

        String url;
        // Weather cards get a refresh hit zone; the study card's hit zone opens nextUpUrl.
        String nextUpUrl = null;
        boolean refreshable;
        if (k == Kind.STUDY) {
            String json = WidgetStore.studyJson(c);
            JSONObject obj = null;
            // An unparsable snapshot leaves obj null, and both the card and the resume URL are
            // then produced from null.
            if (json != null) { try { obj = new JSONObject(json); } catch (Exception ignored) {} }
            // draw returns the "next up" link, which may be null; views then hides the hit zone
            // for this card.
            nextUpUrl = StudyCard.draw(f, obj, false, now);
            url = new StudyCard.State(obj, now).resumeUrl();
            refreshable = false;
        } else {
            // resolve returns the station and "1" when it follows the home profile, "0" for a
            // pinned override.
            String[] r = WidgetStore.resolve(c, id);
            String icao = r[0];
            boolean fp = "1".equals(r[1]);
            if (k == Kind.RADAR) {
                RadarCard.Data d = radarData(c, icao, fp, f.fam, now);
                RadarCard.draw(f, d, now);
                // The map bitmap is recycled right after drawing because its pixels were already
                // copied into the frame.
                if (d.map != null) d.map.recycle();
                url = "bravovan://practice/radar";
            } else if (k == Kind.METAR) {
                MetarCard.draw(f, metarData(c, icao, fp), false, now);
                url = "bravovan://practice/metar?icao=" + icao;
            } else {
                NotamCard.draw(f, notamData(c, icao, fp), false, now);
                url = "bravovan://practice/notam?loc=" + icao;
            }
            refreshable = true;
        }
        // finish is called only after the card has drawn, because it yields the completed bitmap.
        Bitmap bitmap = f.finish();
        Log.d(TAG, k + " #" + id + " " + f.fam + " " + Math.round(sz[0]) + "x" + Math.round(sz[1])
                + "dp drawn in " + (System.currentTimeMillis() - now) + " ms");

        return views(c, k, id, f, bitmap, url, nextUpUrl, refreshable, density, sz);
    }

    // ── Per-kind card data, parsed from the native cache blobs ──

    static MetarCard.Data metarData(Context c, String icao, boolean fp) {
        MetarCard.Data d = new MetarCard.Data();
        d.icao = icao;
        d.followsProfile = fp;
        // cache returns null when nothing is stored or the blob does not parse, so the parsers
        // receive null for empty stations.
        d.metar = Wx.parseMetar(WidgetStore.cache(c, WxFetch.METAR, icao), icao);
        d.taf = Wx.parseTaf(WidgetStore.cache(c, WxFetch.TAF, icao));
        d.runways = Wx.parseRunways(WidgetStore.cache(c, WxFetch.AD, icao));
        return d;
    }

    static RadarCard.Data radarData(Context c, String icao, boolean fp, Frame.Fam fam, long now) {
        RadarCard.Data d = new RadarCard.Data();
        d.icao = icao;
        d.followsProfile = fp;
        JSONObject m = WidgetStore.cache(c, WxFetch.METAR, icao);
        d.metar = Wx.parseMetar(m, icao);
        d.taf = Wx.parseTaf(WidgetStore.cache(c, WxFetch.TAF, icao));
        try {
            // A missing METAR blob or path throws here and is swallowed, leaving lat and lon null.
            JSONObject obs = m.getJSONArray("items").getJSONObject(0)
                    .getJSONObject("decoded").getJSONObject("observed");
            d.lat = Wx.optDouble(obs, "lat");
            d.lon = Wx.optDouble(obs, "lon");
        } catch (Exception ignored) {}
        // Airport coordinates are saved before applyInfo, which can overwrite or clear them.
        Double airLat = d.lat, airLon = d.lon;
        d.night = Wx.lightFor(Wx.localHour(icao, now)) == Wx.Light.NIGHT;
        JSONObject ri = WidgetStore.cache(c, WxFetch.RADAR, icao);
        // SMALL frames prefer the square layer and other sizes the wide one, each falling back to
        // the other shape when only that file exists.
        boolean sq = fam == Frame.Fam.SMALL;
        File layer = WxFetch.mapFile(c, icao, sq ? "sq" : "wide");
        if (!layer.exists()) {
            File other = WxFetch.mapFile(c, icao, sq ? "wide" : "sq");
            if (other.exists()) layer = other;
        }
        if (ri != null) RadarCard.applyInfo(d, ri);
        // Station verdict before any fallback render.
        boolean layerTrusted = d.radarOK;
        // A station layer is used only when radar info is cached and a file exists; airport
        // coordinates fill any that the info cleared.
        if (ri != null && layer.exists()) {
            if (d.lat == null) d.lat = airLat;
            if (d.lon == null) d.lon = airLon;
            d.map = BitmapFactory.decodeFile(layer.getPath());
            // decodeFile gives null for an unreadable file, so layered stays false and the
            // fallback below still runs.
            d.layered = d.map != null;
        }
        if (d.map == null && d.lat != null && d.lon != null) {
            // No station layer: render the basemap with the cached mosaic over it.
            JSONObject base = WidgetStore.cache(c, WxFetch.MOSAIC, "IN");
            File mf = WxFetch.mapFile(c, "IN", "mosaic");
            Bitmap mosaic;
            if (mf.exists()) {
                mosaic = BitmapFactory.decodeFile(mf.getPath());
            } else {
                mosaic = null;
            }
            // These defaults remain if the mosaic blob is missing or malformed; fields parsed
            // before an exception keep their new values.
            double baseS = 5.0, baseW = 65.0, baseN = 40.0, baseE = 100.0;
            try {
                JSONArray bounds = base.getJSONArray("bounds");
                baseS = bounds.getJSONArray(0).getDouble(0);
                baseW = bounds.getJSONArray(0).getDouble(1);
                baseN = bounds.getJSONArray(1).getDouble(0);
                baseE = bounds.getJSONArray(1).getDouble(1);
                JSONArray frames = base.getJSONArray("frames");
                // The newest frame is the last array element, and its time becomes radarAt.
                d.radarAt = Wx.iso(frames.getJSONObject(frames.length() - 1).optString("time", null));
                d.radarStale = base.optBoolean("stale", false);
            } catch (Exception ignored) {}
            // Small frames get a 340×340 map and the others 600×300.
            int mw = sq ? 340 : 600;
            int mh = sq ? 340 : 300;
            RadarMapAndroid.Built b = RadarMapAndroid.render(
                    c, d.lat, d.lon, mw, mh, RadarCard.SPAN_LON_DEG, d.night,
                    mosaic, baseS, baseW, baseN, baseE,
                    222.24);
            if (mosaic != null) mosaic.recycle();
            d.map = b.image;
            d.layered = false;
            // A positive station verdict is only replaced by a positive fallback render.
            if (b.radarOK || !layerTrusted) {
                // A fallback hit also needs a known radar frame time, so radarAt of 0 keeps
                // radarOK false.
                d.radarOK = b.radarOK && d.radarAt > 0L;
                d.outside = b.outside;
                d.coveredButDry = b.coveredButDry;
                // Kilometres become nautical miles by dividing by 1.852, so 185.2 km becomes 100
                // nm.
                d.nearestNm = b.nearestKm == null ? null : b.nearestKm / 1.852;
                d.bearing = b.bearing;
                d.searchNm = 120.0;
            }
        }
        return d;
    }

    static NotamCard.Data notamData(Context c, String icao, boolean fp) {
        NotamCard.Data d = new NotamCard.Data();
        d.icao = icao;
        d.followsProfile = fp;
        JSONObject raw = WidgetStore.cache(c, WxFetch.NOTAM, icao);
        // A missing blob keeps notams null rather than parsing, so the card can tell "nothing
        // cached" from a parsed result.
        d.notams = raw == null ? null : Wx.parseNotams(raw);
        d.runways = Wx.parseRunways(WidgetStore.cache(c, WxFetch.AD, icao));
        return d;
    }

    // ── RemoteViews assembly ──

    private static RemoteViews views(Context c, Kind k, int id, Frame f, Bitmap bmp,
                                     String url, String nextUpUrl, boolean refreshable,
                                     float density, float[] sz) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.ew_widget);
        rv.setImageViewBitmap(R.id.ew_card, bmp);
        rv.setContentDescription(R.id.ew_card, f.description);
        // The request code id*4+ordinal is distinct for each instance and kind: widget 7 gets 28
        // as METAR and 31 as RADAR.
        rv.setOnClickPendingIntent(R.id.ew_card,
                openApp(c, url, id * 4 + k.ordinal()));

        // toDp yields null when the card drew no refresh rectangle, and then the hit view is
        // hidden.
        RectF hitDp = f.toDp(f.refresh);
        if (hitDp != null && (refreshable || nextUpUrl != null)) {
            // Scale from the frame's drawn dp size to the widget's reported dp size.
            float sx = sz[0] / (f.wPx / f.pxPerDp);
            float sy = sz[1] / (f.hPx / f.pxPerDp);
            int pl = Math.round(hitDp.left * sx * density);
            int pt = Math.round(hitDp.top * sy * density);
            int pr = Math.round((sz[0] - hitDp.right * sx) * density);
            int pb = Math.round((sz[1] - hitDp.bottom * sy) * density);
            rv.setViewPadding(R.id.ew_hitbox, Math.max(0, pl), Math.max(0, pt),
                    Math.max(0, pr), Math.max(0, pb));
            rv.setViewVisibility(R.id.ew_hit, View.VISIBLE);
            if (refreshable) {
                Intent intent = new Intent(c, providerFor(k))
                        .setAction(ACTION_REFRESH).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
                // Offsets 10000 and 20000 keep refresh and next-up intents from sharing request
                // codes with the card tap. FLAG_UPDATE_CURRENT replaces the extras of an existing
                // matching intent.
                rv.setOnClickPendingIntent(R.id.ew_hit,
                        PendingIntent.getBroadcast(c, id + 10000, intent,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                rv.setContentDescription(R.id.ew_hit, "Refresh");
                return rv;
            }
            rv.setOnClickPendingIntent(R.id.ew_hit, openApp(c, nextUpUrl, id + 20000));
            rv.setContentDescription(R.id.ew_hit, "Open next up");
            return rv;
        }
        rv.setViewVisibility(R.id.ew_hit, View.GONE);
        return rv;
    }

    /**
     * The explicit activity class routes the deep link into the app. NEW_TASK is required when
     * starting an activity from a widget context, and SINGLE_TOP reuses an instance already on
     * top.
     */
    static PendingIntent openApp(Context c, String url, int requestCode) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(c, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, requestCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Widget size in dp. Prefers the reported sizes list (API 31+), then the
        min/max options for the current orientation, then a per-kind default. */
    static float[] sizeDp(Context c, AppWidgetManager mgr, int id, Kind k) {
        Bundle opts = mgr.getAppWidgetOptions(id);
        boolean portrait = c.getResources().getConfiguration().orientation
                != android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        int minW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // On API 31 and later the launcher may report several sizes; the largest along the
        // screen's long axis is chosen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            List<SizeF> sizes = opts.getParcelableArrayList(
                    AppWidgetManager.OPTION_APPWIDGET_SIZES);
            if (sizes != null && !sizes.isEmpty()) {
                SizeF best = sizes.get(0);
                for (SizeF s : sizes) {
                    // Largest size along the current orientation's long axis.
                    boolean grows = portrait ? s.getHeight() > best.getHeight()
                            : s.getWidth() > best.getWidth();
                    if (grows) best = s;
                }
                if (best.getWidth() > 0 && best.getHeight() > 0) {
                    return new float[] {best.getWidth(), best.getHeight()};
                }
            }
        }
        // Portrait uses min width with max height and landscape uses max width with min height.
        float w = portrait ? minW : maxW;
        float h = portrait ? maxH : minH;
        // Zero options fall back to 360×180 for weather cards and 180×180 for the study card.
        if (w <= 0 || h <= 0) {
            return k == Kind.RADAR ? new float[] {360, 180}
                : k == Kind.STUDY ? new float[] {180, 180} : new float[] {360, 180};
        }
        return new float[] {w, h};
    }

    /**
     * The system widget radius is converted from pixels to dp; 22 dp is used before API 31 or if
     * the lookup throws.
     */
    static float cornerRadiusDp(Context c) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                return c.getResources().getDimension(
                        android.R.dimen.system_app_widget_background_radius) / c.getResources().getDisplayMetrics().density;
            } catch (Exception ignored) {}
        }
        return 22;
    }

    /** Unique stations across all instances of one kind. */
    static List<String> stationsFor(Context c, Kind k) {
        // Stations keep first-seen order, and duplicates from instances sharing a station are
        // dropped.
        List<String> out = new ArrayList<>();
        for (int id : ids(c, k)) {
            String icao = WidgetStore.resolve(c, id)[0];
            if (!out.contains(icao)) out.add(icao);
        }
        return out;
    }

}
