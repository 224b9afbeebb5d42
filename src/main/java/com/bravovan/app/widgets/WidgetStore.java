package com.bravovan.app.widgets;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

import org.json.JSONObject;

/**
 * SharedPreferences store shared by the app bridge and the widgets: home
 * station, API base, study snapshot, per-widget overrides and response cache.
 */
public final class WidgetStore {
    private WidgetStore() {}

    /**
     * The widgets read this same file; renaming it loses every stored value.
     */
    private static final String FILE = "ew_widgets";

    static final String HOME = "ew.home_icao";
    static final String API = "ew.api.flightplanning";
    static final String STUDY = "ew.study.snapshot";

    public static final String FALLBACK_STATION = "VIDP";

    static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /** HOME profile station, or null when unknown. */
    public static String homeStation(Context c) {
        String s = letters(prefs(c).getString(HOME, null));
        // Returns null unless exactly four letters remain after scrubbing, so "vi-dp" yields
        // "VIDP" and "VID" yields null.
        return s.length() == 4 ? s : null;
    }

    public static boolean setHomeStation(Context c, String icao) {
        String v = letters(icao);
        // The comparison is against "" when nothing is stored, so setting an empty station the
        // first time reports no change.
        boolean changed = !v.equals(prefs(c).getString(HOME, ""));
        if (changed) prefs(c).edit().putString(HOME, v).apply();
        return changed;
    }

    public static String apiBase(Context c) {
        String s = prefs(c).getString(API, null);
        // Any value not starting with http(s), including an empty string, falls back to the
        // default base.
        if (s == null || !(s.startsWith("https://") || s.startsWith("http://"))) {
            return "https://api.flightplanning.example/fp";
        }
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static boolean setApiBase(Context c, String base) {
        // Null is stored as "", which apiBase then treats as unset.
        String v = base == null ? "" : base.trim();
        boolean changed = !v.equals(prefs(c).getString(API, ""));
        if (changed) prefs(c).edit().putString(API, v).apply();
        return changed;
    }

    /** Stored study snapshot JSON, or null when none is stored. */
    public static String studyJson(Context c) {
        return prefs(c).getString(STUDY, null);
    }

    /** Replaces the snapshot. Returns whether it changed; null when the JSON is invalid. */
    public static Boolean setStudyJson(Context c, String json) {
        // The JSON is validated before comparing. The comparison is on the exact string, so a
        // whitespace-only difference still counts as a change.
        try { new JSONObject(json); } catch (Exception e) { return null; }
        String prev = prefs(c).getString(STUDY, null);
        if (json.equals(prev)) return false;
        prefs(c).edit().putString(STUDY, json).apply();
        return true;
    }

    public static void clearStudy(Context c) {
        prefs(c).edit().remove(STUDY).apply();
    }

    // ── Per-widget pinned-station override (instance config, not content) ──

    /** Stored override for one widget instance; empty = follow HOME profile. */
    public static String override(Context c, int widgetId) {
        return prefs(c).getString("w." + widgetId + ".icao", "");
    }

    public static void setOverride(Context c, int widgetId, String icao) {
        String v = letters(icao);
        // Anything that is not four letters after scrubbing is stored as "", meaning the widget
        // follows the HOME profile.
        prefs(c).edit().putString("w." + widgetId + ".icao", v.length() == 4 ? v : "").apply();
    }

    public static void forget(Context c, int widgetId) {
        prefs(c).edit().remove("w." + widgetId + ".icao").apply();
    }

    /** Effective station + whether it follows the HOME profile ("1") or an override ("0"). */
    public static String[] resolve(Context c, int widgetId) {
        String ov = override(c, widgetId);
        if (ov.length() == 4) return new String[] {ov, "0"};
        String home = homeStation(c);
        // The fallback station is still flagged "1", so the card shows it as following the
        // profile.
        return new String[] {home != null ? home : FALLBACK_STATION, "1"};
    }

    // ── Response cache ──

    public static void putCache(Context c, String kind, String icao, String json) {
        // A single editor writes the data and the timestamp and clears the failure mark, so all
        // three change together.
        prefs(c).edit()
                .putString("c." + kind + "." + icao, json)
                .putLong("t." + kind + "." + icao, System.currentTimeMillis())
                .remove("f." + kind + "." + icao)
                .apply();
    }

    public static JSONObject cache(Context c, String kind, String icao) {
        String raw = prefs(c).getString("c." + kind + "." + icao, null);
        if (raw == null) return null;
        // Corrupt cached JSON is treated as missing.
        try { return new JSONObject(raw); } catch (Exception e) { return null; }
    }

    public static long cachedAt(Context c, String kind, String icao) {
        // A value of 0 means the entry was never cached.
        return prefs(c).getLong("t." + kind + "." + icao, 0);
    }

    /** Marks a fetch failure timestamp; cleared by the next putCache. */
    public static void markFailed(Context c, String kind, String icao) {
        prefs(c).edit().putLong("f." + kind + "." + icao, System.currentTimeMillis()).apply();
    }

    public static boolean failed(Context c, String kind, String icao) {
        return prefs(c).getLong("f." + kind + "." + icao, 0) > 0;
    }

    /** Uppercase letters-only scrub. */
    static String letters(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        // Locale.ROOT avoids locale-specific uppercasing. Letters outside A–Z, including accented
        // ones, are dropped.
        for (char ch : s.toUpperCase(Locale.ROOT).toCharArray()) {
            if (ch >= 'A' && ch <= 'Z') b.append(ch);
        }
        return b.toString();
    }
}
