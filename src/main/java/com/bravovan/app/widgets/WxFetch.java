package com.bravovan.app.widgets;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native fetch+cache for widget data. Fetches JSON from the API base and
 * writes the raw body into WidgetStore's cache; also downloads radar images
 * into the app's files directory.
 */
final class WxFetch {

    static final String METAR = "metar";
    static final String TAF = "taf";
    static final String NOTAM = "notam";
    static final String AD = "ad";          // aerodrome feed — runway data
    static final String RADAR = "radar";
    static final String MOSAIC = "mosaic";

    private WxFetch() {}

    /** GET a path against the API base, bounded timeouts, parsed JSON.
     *  @throws Exception on network failure or non-2xx (caller counts the failure). */
    static JSONObject get(Context ctx, String path) throws Exception {
        URL url = new URL(WidgetStore.apiBase(ctx) + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(15000);
        conn.setRequestProperty("Accept", "application/json");
        try {
            int code = conn.getResponseCode();
            // A non-2xx status throws before the body is read, so fetch() records a failure rather
            // than caching an error payload.
            if (code < 200 || code >= 300) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // A body that is not a JSON object also throws here, so it never reaches the
                // cache.
                return new JSONObject(out.toString("UTF-8"));
            }
        } finally {
            // This runs on success, on an HTTP error and on a parse failure alike.
            conn.disconnect();
        }
    }

    /** Endpoint path for a resource; anything unrecognised maps to the NOTAM endpoint. */
    static String path(String what, String station) {
        switch (what) {
            case METAR: return "/met/metar?stations=" + station;
            case TAF: return "/met/taf?stations=" + station;
            case NOTAM: return "/notams?location=" + station;
            case AD: return "/aerodromes/" + station;
            case RADAR: return "/wx/widget.json?icao=" + station;
            case MOSAIC: return "/radar/mosaic";
            default: return "/notams?location=" + station;
        }
    }

    /** Fetch one resource and write its raw body to cache.
     *  @return true on success; false marks a failure. */
    static boolean fetch(Context ctx, String what, String station) {
        try {
            JSONObject body = get(ctx, path(what, station));
            // What is stored is the parsed object serialised again, so its spacing can differ from
            // the bytes received.
            WidgetStore.putCache(ctx, what, station, body.toString());
            return true;
        } catch (Exception e) {
            // Any exception, including a bad URL or unparseable JSON, marks this resource and
            // station as failed.
            WidgetStore.markFailed(ctx, what, station);
            return false;
        }
    }

    /** Radar image file in the files dir for [station] ("sq", "wide" or "mosaic" suffix). */
    static File mapFile(Context ctx, String station, String suffix) {
        File dir = new File(ctx.getFilesDir(), "ew_radar");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // For example, station "IN" with suffix "mosaic" gives ew_radar/IN_mosaic.png.
        return new File(dir, station + "_" + suffix + ".png");
    }

    /** Download a radar image to [dest] atomically (temp + rename).
     *  @return true when a fresh image replaced (or created) dest. */
    static boolean download(Context ctx, String pathAndQuery, File dest) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(WidgetStore.apiBase(ctx) + pathAndQuery);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            int code = conn.getResponseCode();
            String ct = conn.getContentType();
            // Requiring an "image/" content type keeps a JSON or HTML reply with a 2xx status from
            // overwriting the image.
            if (code < 200 || code >= 300 || ct == null || !ct.startsWith("image/")) return false;
            // Bytes go to dest plus ".part" first, so a partial download never replaces the last
            // complete image.
            File tmp = new File(dest.getPath() + ".part");
            try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[16384];
                int n;
                long total = 0;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // Past 4,000,000 bytes the download stops and dest is left as it was.
                    if (total > 4_000_000) return false; // sanity cap
                    out.write(buf, 0, n);
                }
            }
            return tmp.renameTo(dest);
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Refresh one station's radar set: widget.json and the two
     *  wx/widget.png statics (square 340×340 / wide 600×300). */
    static void fetchRadar(Context ctx, String station) {
        boolean jsonOk = fetch(ctx, RADAR, station);
        if (jsonOk) {
            // Dark theme when the station reports night.
            JSONObject body = WidgetStore.cache(ctx, RADAR, station);
            String theme = "light";
            // Dark applies only when is_day is present, not null and false. A missing or null
            // is_day keeps the light theme.
            if (body != null && body.has("is_day") && !body.isNull("is_day")
                    && !body.optBoolean("is_day"))
                theme = "dark";
            download(ctx, "/wx/widget.png?icao=" + station + "&w=340&h=340&theme=" + theme,
                    mapFile(ctx, station, "sq"));
            download(ctx, "/wx/widget.png?icao=" + station + "&w=600&h=300&theme=" + theme,
                    mapFile(ctx, station, "wide"));
        }
        // Fall back to the India mosaic when no wide static is available.
        if (!jsonOk || !mapFile(ctx, station, "wide").exists()) fetchMosaic(ctx);
    }

    /** Fetch the mosaic frame list and download its latest frame. */
    static void fetchMosaic(Context ctx) {
        // The mosaic is cached under the station key "IN".
        if (!fetch(ctx, MOSAIC, "IN")) return;
        JSONObject body = WidgetStore.cache(ctx, MOSAIC, "IN");
        JSONArray frames = body == null ? null : body.optJSONArray("frames");
        if (frames == null || frames.length() == 0) return;
        // The last element of frames is taken as the latest frame.
        JSONObject latest = frames.optJSONObject(frames.length() - 1);
        String url = latest == null ? null : latest.optString("url", null);
        if (url == null) return;
        // The frame url is appended to the API base, so it must be a path and query relative to
        // that base.
        download(ctx, url, mapFile(ctx, "IN", "mosaic"));
    }
}
