/*
 * Turns weather and notice JSON into plain values the widgets can render. A METAR observation
 * becomes a Metar with a flight category and a derived Sky scene, and a TAF becomes ordered
 * category Bands. Runway lists plus the METAR wind pick a favoured runway end, and NOTAM rows
 * become ranked NotamItems gathered into a NotamState. The scene, with a Light phase taken from
 * the station's approximate local hour, selects a three-colour sky gradient, and the formatting
 * helpers turn numbers into short labels. Most absent, null or unreadable fields become null, zero
 * or an empty list, and later steps read a zero time as not stated.
 */
package com.bravovan.app.widgets;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Data shaping for the widgets: METAR/TAF/NOTAM JSON in, render model out.
 * No Android types, no view code, no network.
 */
public final class Wx {

    /**
     * Only static members and nested types are used, so the private constructor stops the holder
     * from being instantiated.
     */
    private Wx() {}

    // ---------- flight category ----------

    public enum Cat {
        /**
         * Constants are declared best to worst. from() and Taf.worst() treat a higher ordinal as
         * worse conditions, so reordering or inserting constants changes which category wins.
         */
        VFR("VFR"), MVFR("MVFR"), IFR("IFR"), LIFR("LIFR");

        /**
         * Published text that parse() compares against, ignoring case.
         */
        public final String code;

        Cat(String code) {
            this.code = code;
        }

        /** Parse a published flight_category; null when unknown. */
        static Cat parse(String value) {
            // The trimmed value is compared with each code ignoring case, so " mvfr " gives MVFR.
            // Any other text gives null, which lets the caller fall back to computing a category.
            if (value == null) {
                return null;
            }
            for (Cat c : values()) {
                if (c.code.equalsIgnoreCase(value.trim())) {
                    return c;
                }
            }
            return null;
        }

        /** Categories by visibility and ceiling. Null when both are unknown. */
        public static Cat from(Integer visibilityM, Integer ceilingFt) {
            // With only one input known, the other stays VFR and cannot worsen the result. For
            // example, 6000 m gives MVFR by visibility and 800 ft gives IFR by ceiling, so the
            // result is IFR.
            if (visibilityM == null && ceilingFt == null) {
                return null;
            }
            Cat byVis = VFR, byCeil = VFR;
            if (visibilityM != null) {
                // Visibility bounds are exclusive: 1608 m is LIFR, 1609 m is IFR, 4828 m is MVFR,
                // and 8047 m or more stays VFR.
                if (visibilityM < 1609) {
                    byVis = LIFR;
                } else if (visibilityM < 4828) {
                    byVis = IFR;
                } else if (visibilityM < 8047) {
                    byVis = MVFR;
                }
            }
            if (ceilingFt != null) {
                // Ceiling bounds mix strict and inclusive tests: 499 ft is LIFR, 999 ft is IFR,
                // exactly 3000 ft is still MVFR, and 3001 ft is VFR.
                if (ceilingFt < 500) {
                    byCeil = LIFR;
                } else if (ceilingFt < 1000) {
                    byCeil = IFR;
                } else if (ceilingFt <= 3000) {
                    byCeil = MVFR;
                }
            }
            // The worse of the two. Enum order is best-first, so worse = later.
            return byVis.ordinal() > byCeil.ordinal() ? byVis : byCeil;
        }

        /**
         * LIFR is the only constant left for the default branch.
         */
        public String meaning() {
            switch (this) {
                case VFR: return "Good visual conditions";
                case MVFR: return "Marginal, little margin left";
                case IFR: return "Below VFR minima";
                default: return "Very low cloud or visibility";
            }
        }
    }

    /** Category badge colour: VFR green, MVFR blue, IFR red, LIFR magenta. */
    public static int catColor(Cat c) {
        // A null category, which from() returns when nothing is known, gets a fixed fallback
        // colour. LIFR reaches the default.
        if (c == null) {
            return 0xFF94A3B8;
        }
        switch (c) {
            case VFR: return 0xFF22C55E;
            case MVFR: return 0xFF3B82F6;
            case IFR: return 0xFFEF4444;
            default: return 0xFFD946EF;
        }
    }

    // ---------- derived scene ----------

    public enum Sky {
        /**
         * label is the display word condition() starts from; it is lower-cased there when an
         * intensity prefix is added.
         */
        CLEAR("Clear"),
        PARTLY("Partly cloudy"),
        CLOUDY("Cloudy"),
        OVERCAST("Overcast"),
        RAIN("Rain"),
        THUNDER("Thunderstorm"),
        SNOW("Snow"),
        FOG("Fog"),
        HAZE("Haze");

        public final String label;

        Sky(String label) {
            this.label = label;
        }
    }

    /**
     * Unanchored regex search, compiled on every call, so a code anywhere in the text matches,
     * such as "SN" inside "-SHSN".
     */
    private static boolean find(String s, String pattern) {
        return Pattern.compile(pattern).matcher(s).find();
    }

    /** Derive the render scene from the raw groups we already have. */
    public static Sky deriveScene(String weather, String phenomena, List<String> layerCovers,
                                   Integer verticalVisibilityFt, Integer visibilityM) {
        // Weather and phenomena are joined, upper-cased, and tested in a fixed order where the
        // first hit wins: thunder, frozen precipitation, liquid precipitation, fog, obscured sky,
        // haze, then cloud cover. So "TSRA" is THUNDER and "SHSN" is SNOW, because those tests run
        // before the rain test.
        String wx = ((weather == null ? "" : weather) + " " + (phenomena == null ? "" : phenomena)).toUpperCase(Locale.ROOT);
        if (wx.contains("TS")) {
            return Sky.THUNDER;
        }
        if (find(wx, "SN|SG|PL|GS|GR")) {
            return Sky.SNOW;
        }
        if (find(wx, "RA|DZ|SH|UP")) {
            return Sky.RAIN;
        }
        // Mist (BR) counts as fog only below 2000 m. An unknown visibility is treated as 9999, so
        // mist alone falls through to the HAZE test below.
        if (wx.contains("FG") || (wx.contains("BR") && (visibilityM == null ? 9999 : visibilityM) < 2000)) {
            return Sky.FOG;
        }
        // Any vertical visibility value makes the scene fog, even with no weather code.
        if (verticalVisibilityFt != null) {
            return Sky.FOG; // sky obscured
        }
        if (find(wx, "HZ|FU|DU|SA|VA|BR")) {
            return Sky.HAZE;
        }
        // Covers are upper-cased and nulls skipped. The heaviest cover present decides, and a list
        // with none of OVC, BKN, SCT or FEW yields CLEAR.
        List<String> covers = new ArrayList<>();
        if (layerCovers != null) {
            for (String c : layerCovers) {
                if (c != null) {
                    covers.add(c.toUpperCase(Locale.ROOT));
                }
            }
        }
        if (covers.contains("OVC")) {
            return Sky.OVERCAST;
        }
        if (covers.contains("BKN")) {
            return Sky.CLOUDY;
        }
        if (covers.contains("SCT") || covers.contains("FEW")) {
            return Sky.PARTLY;
        }
        return Sky.CLEAR;
    }

    // ---------- sky palettes ----------

    public enum Light {NIGHT, DAWN, DAY, DUSK}

    // Approximate UTC offsets by ICAO prefix for the airport's local clock. DST is not handled.
    private static final Map<String, Double> UTC_OFFSET = new HashMap<>();

    static {
        // Keys are the first two letters of the code, upper-case. Values are hours and may be
        // fractional, 5.75 meaning 5 h 45 min.
        for (String s : new String[]{"VA", "VE", "VI", "VO", "VC"}) UTC_OFFSET.put(s, 5.5);
        UTC_OFFSET.put("VR", 5.0);
        UTC_OFFSET.put("VN", 5.75);
        UTC_OFFSET.put("VG", 6.0);
        UTC_OFFSET.put("VQ", 6.0);
        UTC_OFFSET.put("VY", 6.5);
        for (String s : new String[]{"VD", "VL", "VT", "VV"}) UTC_OFFSET.put(s, 7.0);
        UTC_OFFSET.put("VH", 8.0);
        UTC_OFFSET.put("VM", 8.0);
        UTC_OFFSET.put("OP", 5.0);
        UTC_OFFSET.put("OA", 4.5);
        UTC_OFFSET.put("OM", 4.0);
        UTC_OFFSET.put("OO", 4.0);
        for (String s : new String[]{"OB", "OE", "OK", "OT"}) UTC_OFFSET.put(s, 3.0);
    }

    /** Fractional hour (0 <= h < 24) of the station's local clock for the given instant. */
    public static double localHour(String icao, long utcMillis) {
        // Reads hour and minute in UTC, adds the prefix offset, and wraps into 0 to 24, ignoring
        // seconds. With prefix VA (5.5) at 20:30 UTC, 20.5 + 5.5 = 26.0 wraps to 2.0. A null,
        // short or unknown code adds nothing, giving the UTC hour.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(utcMillis);
        double h = cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) / 60.0;
        String prefix = icao != null && icao.length() >= 2 ? icao.substring(0, 2).toUpperCase(Locale.ROOT) : "";
        Double off = UTC_OFFSET.get(prefix);
        h += off != null ? off : 0.0;
        // Adding 24 before the modulo keeps a negative sum in range, as well as one past midnight.
        h = (h + 24.0) % 24.0;
        return h;
    }

    /** Dawn / day / dusk / night for an hour of the local clock. */
    public static Light lightFor(double localHour) {
        // Windows are half-open: 5.0 up to 7.0 is dawn, 7.0 up to 17.5 is day, 17.5 up to 19.5 is
        // dusk. Everything else, including exactly 19.5 and any hour before 5.0, is night.
        if (localHour >= 5.0 && localHour < 7.0) {
            return Light.DAWN;
        }
        if (localHour >= 7.0 && localHour < 17.5) {
            return Light.DAY;
        }
        if (localHour >= 17.5 && localHour < 19.5) {
            return Light.DUSK;
        }
        return Light.NIGHT;
    }

    /**
     * Sky palette for a scene and light.
     * Returns three gradient colours.
     */
    public static int[] skyColors(Sky sky, Light light) {
        // Each branch builds a fresh three-element array, so callers may change it. Every inner
        // switch ends in a default return, which is why the outer cases never fall through into
        // each other.
        switch (light) {
            case DAY: {
                switch (sky) {
                    case CLEAR: return new int[]{0xFF1463DB, 0xFF3D8EEB, 0xFF8CC6F7};
                    case PARTLY: return new int[]{0xFF2569CC, 0xFF5598E2, 0xFFA6CDF2};
                    case CLOUDY: return new int[]{0xFF4A5D80, 0xFF7586A4, 0xFFA9B6CA};
                    case OVERCAST: return new int[]{0xFF434D5C, 0xFF646F80, 0xFF8E99A8};
                    case RAIN: return new int[]{0xFF26344D, 0xFF3F5170, 0xFF627592};
                    case THUNDER: return new int[]{0xFF1A1830, 0xFF342F58, 0xFF564A78};
                    case SNOW: return new int[]{0xFF5F779C, 0xFF98AECB, 0xFFD5E0EE};
                    case FOG: return new int[]{0xFF5E6670, 0xFF8C939B, 0xFFBAC0C5};
                    // Only HAZE reaches this default.
                    default: return new int[]{0xFF7A6447, 0xFFA88E66, 0xFFD9C49A};
                }
            }
            case DAWN:
            case DUSK: {
                switch (sky) {
                    case CLEAR:
                    case PARTLY:
                        // Dawn and dusk share every palette except clear and partly cloudy, which
                        // get a separate dusk set here.
                        if (light == Light.DUSK) return new int[]{0xFF23285E, 0xFFA2477A, 0xFFF5A04E};
                        return new int[]{0xFF2A3A78, 0xFFC0678A, 0xFFF7C46A};
                    case CLOUDY:
                    case OVERCAST:
                    case HAZE: return new int[]{0xFF3A3654, 0xFF82626A, 0xFFCF9762};
                    case RAIN:
                    case THUNDER: return new int[]{0xFF1B1A31, 0xFF443652, 0xFF85565A};
                    case FOG: return new int[]{0xFF4A4957, 0xFF857873, 0xFFC4A387};
                    // Only SNOW reaches this default.
                    default: return new int[]{0xFF47557A, 0xFF9C8FA6, 0xFFE2C2B2};
                }
            }
            default: { // NIGHT
                switch (sky) {
                    case CLEAR: return new int[]{0xFF040A1E, 0xFF0B1A3D, 0xFF1B2F5E};
                    case PARTLY: return new int[]{0xFF07112A, 0xFF13254A, 0xFF26406E};
                    case CLOUDY:
                    case OVERCAST: return new int[]{0xFF121824, 0xFF212A3B, 0xFF334055};
                    case RAIN: return new int[]{0xFF0A1020, 0xFF162139, 0xFF243452};
                    case THUNDER: return new int[]{0xFF090615, 0xFF1C1433, 0xFF30235A};
                    case FOG:
                    case HAZE: return new int[]{0xFF1C2027, 0xFF2D333C, 0xFF464D57};
                    // Only SNOW reaches this default here too.
                    default: return new int[]{0xFF182133, 0xFF2B3852, 0xFF445273};
                }
            }
        }
    }

    // ---------- parsing ----------

    /** Read a field as an int, however the feed spelled its number. Null when absent. */
    static Integer optInt(JSONObject o, String name) {
        // A missing key or JSON null gives null. Numbers round half up, so 12.5 gives 13. Anything
        // else goes through its string form, so "7" or "7.6" still parse (7 and 8), while text
        // such as "M" gives null.
        if (o == null || !o.has(name) || o.isNull(name)) {
            return null;
        }
        Object v = o.opt(name);
        if (v instanceof Number) {
            return (int) Math.round(((Number) v).doubleValue());
        }
        try {
            return (int) Math.round(Double.parseDouble(String.valueOf(v)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Missing, JSON null and empty values all become null, so callers only test for null.
     * Whitespace-only strings are kept.
     */
    static String optStr(JSONObject o, String name) {
        if (o == null || !o.has(name) || o.isNull(name)) {
            return null;
        }
        String v = o.optString(name, null);
        return (v == null || v.isEmpty()) ? null : v;
    }

    /**
     * Unlike optInt, only a real JSON number is accepted; a numeric string yields null.
     */
    static Double optDouble(JSONObject o, String name) {
        if (o == null || !o.has(name) || o.isNull(name)) {
            return null;
        }
        Object v = o.opt(name);
        return v instanceof Number ? ((Number) v).doubleValue() : null;
    }

    /**
     * ISO-8601 UTC (optionally with a numeric offset and fractional seconds) to epoch
     * millis. A missing or unparseable value is 0, which the caller reads as "not stated".
     */
    private static final Pattern ISO = Pattern.compile(
            "^(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.\\d+)?)?(Z|[+-]\\d{2}:?\\d{2})?$");

    /**
     * The pattern accepts a T or a space between date and time, optional seconds, fractional
     * seconds that are then ignored, and an optional Z or ±hh[:]mm offset. Anything else,
     * including a bare date, returns 0.
     */
    public static long iso(String text) {
        if (text == null) {
            return 0L;
        }
        Matcher m = ISO.matcher(text.trim());
        if (!m.matches()) {
            return 0L;
        }
        // Build the UTC fields first, then apply any explicit offset.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() drops the milliseconds and other fields that getInstance filled from the current
        // time, so only the parsed fields count.
        cal.clear();
        // Calendar months are zero-based, hence the minus one.
        cal.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                Integer.parseInt(m.group(5)), m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long t = cal.getTimeInMillis();
        String off = m.group(7);
        // Local time minus the offset gives UTC. "10:00+05:30" becomes "+0530", which is 330
        // minutes, so 5.5 h is subtracted to give 04:30 UTC. A "-" offset adds instead.
        if (off != null && !off.equals("Z")) {
            String v = off.replace(":", "");
            int sign = v.charAt(0) == '-' ? -1 : 1;
            long mins = Integer.parseInt(v.substring(1, 3)) * 60L + Integer.parseInt(v.substring(3, 5));
            t -= sign * mins * 60_000L;
        }
        return t;
    }

    /** METAR: the first observation, decoded. Returns null when the station has none. */
    public static Metar parseMetar(JSONObject body, String station) {
        // Only the first element of items is read. Visibility, wind, temperatures, weather and
        // clouds come from decoded.observed; the flight category and phenomena come from
        // decoded.structured. station must be non-null, because it is upper-cased before optString
        // decides whether the observation's own station is present.
        JSONArray items = body == null ? null : body.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return null;
        }
        JSONObject obs = items.optJSONObject(0);
        if (obs == null) {
            return null;
        }
        JSONObject decoded = obs.optJSONObject("decoded");
        JSONObject o = decoded == null ? null : decoded.optJSONObject("observed");
        JSONObject structured = decoded == null ? null : decoded.optJSONObject("structured");

        Metar m = new Metar();
        m.station = obs.optString("station", station.toUpperCase(Locale.ROOT));
        m.raw = obs.optString("raw", "");
        // A missing or unreadable time becomes 0, which ageMinutes later reports as null.
        m.observedAt = iso(optStr(obs, "observed_at"));

        JSONObject vis = o == null ? null : o.optJSONObject("visibility");
        // Unlimited visibility is stored as 10000 m, which visText shows as "10km+" and from()
        // treats as VFR.
        m.visM = vis != null && vis.optBoolean("unlimited", false) ? Integer.valueOf(10000) : optInt(vis, "metres");
        // When the observed object exists, its ceiling is used even if absent there. structured is
        // consulted only when there is no observed object at all.
        m.ceilingFt = o != null ? optInt(o, "ceiling_ft") : optInt(structured, "ceiling_ft");

        JSONObject wind = o == null ? null : o.optJSONObject("wind");
        // Without a wind object, all wind fields stay null and variable stays false, which
        // favouredRunway reads as no usable wind.
        if (wind != null) {
            m.windDir = optInt(wind, "direction_deg");
            m.windKt = optInt(wind, "speed_kt");
            m.gustKt = optInt(wind, "gust_kt");
            m.variable = wind.optBoolean("variable", false);
        }

        // A published category wins. The computed one is only a fallback and may itself be null
        // when neither visibility nor ceiling is known.
        m.cat = Cat.parse(optStr(structured, "flight_category"));
        if (m.cat == null) {
            m.cat = Cat.from(m.visM, m.ceilingFt);
        }

        m.tempC = optInt(o, "temp_c");
        m.dewC = optInt(o, "dewpoint_c");
        m.qnh = optInt(o, "altimeter_hpa");
        m.weather = optStr(o, "weather");
        m.phenomena = optStr(structured, "phenomena");
        m.vertVisFt = optInt(o, "vertical_visibility_ft");
        m.name = optStr(o, "name");
        m.cavok = o != null && o.optBoolean("cavok", false);

        // Layers keep feed order, and entries without a cover, including non-object entries, are
        // skipped. Covers are upper-cased for deriveScene, but type is kept as sent.
        JSONArray clouds = o == null ? null : o.optJSONArray("clouds");
        if (clouds != null) {
            for (int i = 0; i < clouds.length(); i++) {
                JSONObject c = clouds.optJSONObject(i);
                String cover = optStr(c, "cover");
                if (cover == null) {
                    continue;
                }
                Layer layer = new Layer();
                layer.cover = cover.toUpperCase(Locale.ROOT);
                layer.baseFt = optInt(c, "base_ft");
                layer.type = optStr(c, "type");
                m.layers.add(layer);
            }
        }
        return m;
    }

    /**
     * A period's flight category from its visibility and ceiling (or vertical visibility);
     * null when neither is given.
     */
    private static Cat periodCat(JSONObject p) {
        // Vertical visibility stands in for a missing ceiling, so a period with 200 ft vertical
        // visibility and no ceiling rates LIFR.
        JSONObject vis = p.optJSONObject("visibility");
        Integer vM = vis != null && vis.optBoolean("unlimited", false) ? Integer.valueOf(10000) : optInt(vis, "metres");
        Integer ceil = optInt(p, "ceiling_ft");
        if (ceil == null) {
            ceil = optInt(p, "vertical_visibility_ft");
        }
        if (vM == null && ceil == null) {
            return null;
        }
        return Cat.from(vM, ceil);
    }

    private static boolean isTransient(JSONObject p) {
        // TEMPO and any change starting with PROB, such as PROB30 or PROB40 TEMPO, are transients,
        // matched case-insensitively. The isNull test makes a JSON-null change count as no change.
        String ch = p.optString("change", "").toUpperCase(Locale.ROOT);
        if (p.isNull("change")) {
            ch = "";
        }
        return ch.equals("TEMPO") || ch.startsWith("PROB");
    }

    /** TAF: the sequential bands in order across the validity, plus the TEMPO/PROB transients. */
    public static Taf parseTaf(JSONObject body) {
        JSONArray items = body == null ? null : body.optJSONArray("items");
        if (items == null || items.length() == 0) {
            return null;
        }
        JSONObject taf = items.optJSONObject(0);
        if (taf == null) {
            return null;
        }
        Taf t = new Taf();
        // The feed's validity times here are epoch seconds, possibly fractional, converted to
        // millis. Missing values become 0.
        double validFrom = taf.optDouble("valid_from", 0);
        double validTo = taf.optDouble("valid_to", 0);
        t.validFrom = (long) (validFrom * 1000);
        t.validTo = (long) (validTo * 1000);

        JSONArray periods = taf.optJSONArray("periods");
        List<JSONObject> seq = new ArrayList<>();
        if (periods != null) {
            for (int i = 0; i < periods.length(); i++) {
                JSONObject p = periods.optJSONObject(i);
                if (p == null) {
                    continue;
                }
                if (isTransient(p)) {
                    Band b = new Band();
                    // A transient's own from and to, in seconds, default to the whole validity
                    // when absent.
                    b.from = (long) (p.optDouble("from", t.validFrom / 1000.0) * 1000);
                    b.to = (long) (p.optDouble("to", t.validTo / 1000.0) * 1000);
                    b.cat = periodCat(p);
                    b.transient_ = true;
                    Integer prob = optInt(p, "probability");
                    // A probability field takes precedence for the label: probability 30 gives
                    // "PROB30" whatever change says.
                    b.label = prob != null ? "PROB" + prob : p.optString("change", "TEMPO").toUpperCase(Locale.ROOT);
                    t.transients.add(b);
                } else {
                    seq.add(p);
                }
            }
        }

        // Sequential periods are sorted by start, a missing start counting as 0. Each band then
        // runs from its own start to the next period's start, and the last one ends at validTo.
        // With starts at 0, 6 and 18 h and a validity ending at 24 h, the bands are 0–6, 6–18 and
        // 18–24 h.
        Collections.sort(seq, (a, b) -> Double.compare(a.optDouble("from", 0), b.optDouble("from", 0)));
        Cat last = null;
        for (int i = 0; i < seq.size(); i++) {
            JSONObject p = seq.get(i);
            Cat c = periodCat(p);
            if (c != null) {
                last = c;
            }
            long from = (long) (p.optDouble("from", t.validFrom / 1000.0) * 1000);
            long to = (i + 1 < seq.size())
                    ? (long) (seq.get(i + 1).optDouble("from", t.validTo / 1000.0) * 1000)
                    : t.validTo;
            // Empty or reversed spans are dropped, such as the first of two periods sharing a
            // start. The category of a dropped period has still updated last.
            if (to <= from) {
                continue;
            }
            Band b = new Band();
            b.from = from;
            b.to = to;
            b.cat = c != null ? c : last; // carry the prevailing category across a shift
            // A missing or null change reads as the initial forecast.
            b.label = p.isNull("change") ? "INITIAL" : p.optString("change", "INITIAL").toUpperCase(Locale.ROOT);
            t.bands.add(b);
        }
        return t;
    }

    // ---------- runway compass ----------

    /** "05L" / "23" → heading in degrees; null outside 01–36. */
    public static Integer headingFromIdent(String ident) {
        // Accepts one or two digits with an optional L, R, C or G suffix, after trimming and
        // upper-casing. "05L" gives 50 and "9" gives 90, while "00", "37" or "09X" give null.
        if (ident == null) {
            return null;
        }
        Matcher m = Pattern.compile("^(\\d{1,2})[LRCG]?$").matcher(ident.trim().toUpperCase(Locale.ROOT));
        if (!m.matches()) {
            return null;
        }
        int n = Integer.parseInt(m.group(1));
        return n >= 1 && n <= 36 ? n * 10 : null;
    }

    public static final class Runway {
        /**
         * The two end idents, upper-cased by parseRunways. heading() and favouredRunway read them
         * through headingFromIdent.
         */
        public String le;
        public String he;
        public Integer lengthFt;
        public boolean closed;

        /**
         * The low end's heading is preferred. Otherwise the high end's is turned round, so "23"
         * gives (230 + 180) % 360 = 50. The result is null when neither ident is numeric.
         */
        public Integer heading() {
            Integer h = headingFromIdent(le);
            if (h != null) {
                return h;
            }
            h = headingFromIdent(he);
            return h == null ? null : (h + 180) % 360;
        }
    }

    public static List<Runway> parseRunways(JSONObject body) {
        // Returns an empty list, never null, when runways is absent. An entry missing either
        // ident, or one that is not an object, is skipped.
        List<Runway> out = new ArrayList<>();
        JSONArray list = body == null ? null : body.optJSONArray("runways");
        if (list == null) {
            return out;
        }
        for (int i = 0; i < list.length(); i++) {
            JSONObject r = list.optJSONObject(i);
            String le = optStr(r, "le_ident");
            String he = optStr(r, "he_ident");
            if (le == null || he == null) {
                continue;
            }
            Runway run = new Runway();
            run.le = le.toUpperCase(Locale.ROOT);
            run.he = he.toUpperCase(Locale.ROOT);
            run.lengthFt = optInt(r, "length_ft");
            run.closed = r.optBoolean("closed", false);
            out.add(run);
        }
        return out;
    }

    public static final class Favoured {
        public Runway runway;
        public String ident;
        public int heading;
        /**
         * Headwind component in knots, negative for a tailwind; 0 when there is no usable wind.
         */
        public double head;
        /**
         * Crosswind magnitude, never negative; the side is kept in crossFrom.
         */
        public double cross;
        /**
         * Side the crosswind comes from, or empty when it is below 0.5 or no wind is usable.
         */
        public String crossFrom = "";
    }

    /**
     * The open runway end with the most headwind; without a usable wind, the first open end.
     * Null when there are no runways.
     */
    public static Favoured favouredRunway(List<Runway> runways, Metar m) {
        // Wind counts only with a direction, a non-variable report and a speed above zero.
        // m.variable is read only after windDir is non-null, which already means m is non-null.
        // Without usable wind every head stays 0, so the first open end with a numeric ident wins.
        // A list where every runway is closed or unreadable also gives null.
        Integer windDir = m == null ? null : m.windDir;
        int windKt = m == null || m.windKt == null ? 0 : m.windKt;
        boolean hasWind = windDir != null && !m.variable && windKt > 0;
        if (runways == null) {
            return null;
        }
        Favoured best = null;
        for (Runway r : runways) {
            if (r.closed) {
                continue;
            }
            String[] idents = {r.le, r.he};
            for (String ident : idents) {
                Integer h = headingFromIdent(ident);
                if (h == null) {
                    continue;
                }
                Favoured c = new Favoured();
                c.runway = r;
                c.ident = ident;
                c.heading = h;
                if (hasWind) {
                    // The wind-minus-heading difference is folded into the range -180 to 180
                    // degrees. For wind 300 at 20 kt on heading 270, the difference is 30: head 20
                    // cos 30 ≈ 17.3, cross 10 from the right. The opposite end, heading 90, gets
                    // -150, a head of about -17.3 and cross from the left.
                    double rad = Math.toRadians((((windDir - h) + 540) % 360) - 180);
                    c.head = windKt * Math.cos(rad);
                    double cross = windKt * Math.sin(rad);
                    c.crossFrom = Math.abs(cross) < 0.5 ? "" : cross > 0 ? "right" : "left";
                    c.cross = Math.abs(cross);
                }
                if (best == null || c.head > best.head + 0.01) {
                    best = c; // strict > so ties keep the first indexed
                }
            }
        }
        return best;
    }

    /** A "350V040" style wind variation, or null. */
    public static int[] windVariation(String raw) {
        // Returns only the first word-bounded pair of three-digit groups joined by V, so "35010KT
        // 350V040" gives {350, 40}. The values are not range-checked.
        if (raw == null) {
            return null;
        }
        Matcher m = Pattern.compile("\\b(\\d{3})V(\\d{3})\\b").matcher(raw);
        return m.find() ? new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))} : null;
    }

    // ---------- readable formatting ----------

    public static String visText(Integer m) {
        // 9999 and above, including the 10000 used for unlimited, shows as "10km+". From 5000
        // whole kilometres are truncated, so 7800 gives "7 km". From 1000 there is one decimal, so
        // 2500 gives "2.5 km". Below that it shows metres.
        if (m == null) {
            return "—";
        }
        if (m >= 9999) {
            return "10km+";
        }
        if (m >= 5000) {
            return (m / 1000) + " km";
        }
        if (m >= 1000) {
            return String.format(Locale.ROOT, "%.1f km", m / 1000.0);
        }
        return m + " m";
    }

    /**
     * Uses US grouping whatever the device locale, so 12345 gives "12,345".
     */
    public static String grouped(int n) {
        return String.format(Locale.US, "%,d", n);
    }

    /** "just now", "17 min ago", "2 h 5 min ago", "5 h ago". */
    public static String ageText(Integer minutes) {
        // Under 3 hours, a minute remainder of 5 or more is shown, so 125 gives "2 h 5 min ago".
        // Otherwise hours are rounded, so 62 gives "1 h ago", 200 gives "3 h ago" and 210 gives "4
        // h ago".
        if (minutes == null) {
            return "time not stated";
        }
        if (minutes < 2) {
            return "just now";
        }
        if (minutes < 60) {
            return minutes + " min ago";
        }
        int h = minutes / 60;
        int mm = minutes % 60;
        if (h < 3 && mm >= 5) {
            return h + " h " + mm + " min ago";
        }
        return Math.round(minutes / 60.0) + " h ago";
    }

    /**
     * m must be non-null, and CAVOK overrides everything. With nightClear set, a thunder scene
     * returns its plain label with no intensity or CB note. Otherwise the scene label is adjusted
     * for intensity and then possibly replaced.
     */
    public static String condition(Metar m, boolean nightClear) {
        if (m.cavok) {
            return "CAVOK";
        }
        Sky sky = m.scene();
        if (nightClear && sky == Sky.THUNDER) {
            return "Thunderstorm";
        }
        String wx = ((m.weather == null ? "" : m.weather) + " "
                + (m.phenomena != null ? m.phenomena : "")).toUpperCase(Locale.ROOT);
        String base = sky.label;
        // Any "+" marks heavy whatever the scene, while "-" marks light only for rain or snow. So
        // "-RA" gives "Light rain" and "+TSRA" gives "Heavy thunderstorm".
        if (wx.contains("+")) {
            base = "Heavy " + base.toLowerCase(Locale.ROOT);
        } else if (wx.contains("-") && (sky == Sky.RAIN || sky == Sky.SNOW)) {
            base = "Light " + base.toLowerCase(Locale.ROOT);
        }
        // These overrides replace the whole label, including any prefix: "-DZ" first becomes
        // "Light rain", then "Drizzle".
        if (sky == Sky.HAZE && wx.contains("BR") && !wx.contains("HZ")) {
            base = "Mist";
        }
        if (sky == Sky.RAIN && wx.contains("DZ") && !wx.contains("RA")) {
            base = "Drizzle";
        }
        // A layer typed exactly "CB" adds a note unless the scene is already thunder.
        boolean hasCb = false;
        for (Layer l : m.layers) {
            if ("CB".equals(l.type)) {
                hasCb = true;
            }
        }
        if (hasCb && sky != Sky.THUNDER) {
            return base + ", CB about";
        }
        return base;
    }

    // ---------- records ----------

    public static final class Metar {
        public String station = "";
        public String raw = "";
        /**
         * Epoch millis from iso(); 0 when unknown.
         */
        public long observedAt;
        public Cat cat;
        /**
         * Metres, set to 10000 when the report says unlimited.
         */
        public Integer visM;
        public Integer ceilingFt;
        public Integer windDir;
        public Integer windKt;
        public Integer gustKt;
        public boolean variable;
        public Integer tempC;
        public Integer dewC;
        public Integer qnh;
        public String weather;
        public String phenomena;
        public boolean cavok;
        public Integer vertVisFt;
        public String name;
        public final List<Layer> layers = new ArrayList<>();

        /**
         * The scene follows whatever fields parseMetar filled, with the layer covers in feed
         * order.
         */
        public Sky scene() {
            List<String> covers = new ArrayList<>();
            for (Layer l : layers) {
                covers.add(l.cover);
            }
            return deriveScene(weather, phenomena, covers, vertVisFt, visM);
        }

        /**
         * Uses the same "+" test that condition() treats as heavy.
         */
        public boolean heavy() {
            return ((weather == null ? "" : weather) + " " + (phenomena != null ? phenomena : "")).contains("+");
        }

        /** Observed age in minutes, or null when never observed. */
        public Integer ageMinutes(long nowMs) {
            // An unset time (0 from iso) gives null. Minutes are floored, so 119 s gives 1, and a
            // time after nowMs clamps to 0.
            if (observedAt <= 0) {
                return null;
            }
            return (int) Math.max(0, (nowMs - observedAt) / 60000);
        }
    }

    public static final class Layer {
        public String cover;
        public Integer baseFt;
        public String type;
    }

    public static final class Taf {
        /**
         * Epoch millis; 0 when the feed gave none.
         */
        public long validFrom;
        public long validTo;
        public final List<Band> bands = new ArrayList<>();
        public final List<Band> transients = new ArrayList<>();

        /** The worst category across the validity (bands and any transients), or null. */
        public Band worst() {
            // Bands are scanned before transients, and only a strictly worse ordinal replaces the
            // current pick. So on a tie the earliest band wins, and bands with no category are
            // ignored.
            List<Band> all = new ArrayList<>(bands);
            all.addAll(transients);
            Band worst = null;
            for (Band b : all) {
                if (b.cat != null && (worst == null || b.cat.ordinal() > worst.cat.ordinal())) {
                    worst = b;
                }
            }
            return worst;
        }
    }

    public static final class Band {
        public long from;
        public long to;
        public Cat cat;
        public String label;
        /**
         * True for TEMPO and PROB entries, which live in Taf.transients and are not trimmed
         * against the sequential bands.
         */
        public boolean transient_;
    }

    // ---------- NOTAM parsing + grouping ----------

    public enum Kind {
        /**
         * weight orders items of equal rank in notamState, lower first: runway, navaid, taxiway,
         * obstacle, airspace, aerodrome.
         */
        RUNWAY("Runway", "RWY", 0xFFEF4444, 0),
        TAXIWAY("Taxiway", "TWY", 0xFFF59E0B, 2),
        NAVAID("Navaid", "NAV", 0xFFA855F7, 1),
        AIRSPACE("Airspace", "AIRSP", 0xFF3B82F6, 4),
        AERODROME("Aerodrome", "AD", 0xFF14B8A6, 5),
        OBSTACLE("Obstacle", "OBST", 0xFFF97316, 3);

        public final String label;
        public final String shortLabel;
        public final int color;
        public final int weight;

        Kind(String label, String shortLabel, int color, int weight) {
            this.label = label;
            this.shortLabel = shortLabel;
            this.color = color;
            this.weight = weight;
        }
    }

    /**
     * Each row pairs a Kind with an upper-case, word-bounded pattern. AERODROME has no row and is
     * the fallback in classify.
     */
    private static final Object[][] KIND_PATTERNS = {
            {Kind.OBSTACLE, "\\b(OBST|OBSTACLE|OBSTN|CRANE|CRANES|MAST|CHIMNEY|WIND ?TURBINE)S?\\b"},
            {Kind.AIRSPACE, "\\b(AIRSPACE|DANGER AREA|RESTRICTED AREA|PROHIBITED|TRA|TSA|ATS RTE|AWY|AIRWAY|FIR|CTR|TMA|CTA|UAS|UAV|DRONE|RPAS|FIRING|MIL ACT|PARA ?JUMP|GLIDING|V[AEIO][DPR] ?\\d+[A-Z]?)\\b"},
            {Kind.NAVAID, "\\b(ILS|LOC|LLZ|GP|GLIDE ?PATH|VOR|DVOR|DME|NDB|TACAN|GNSS|GPS|RNP|RNAV|MKR|MARKER|VORTAC)\\b"},
            {Kind.RUNWAY, "\\b(RWY|RUNWAY|THR|TORA|TODA|ASDA|LDA)\\b"},
            {Kind.TAXIWAY, "\\b(TWY|TAXIWAY|TAXILANE|APRON|APN|STAND|BAY|PRKG|HOLDING POINT)\\b"},
    };

    /**
     * Expects upper-case text, as parseNotam supplies it. The earliest match position wins, and on
     * equal positions the row listed first wins. In "RWY 09 CLSD DUE CRANE", OBSTACLE matches
     * first at position 16, then RUNWAY matches at 0 and replaces it.
     */
    public static Kind classify(String text) {
        Kind best = null;
        int bestAt = Integer.MAX_VALUE;
        for (Object[] rule : KIND_PATTERNS) {
            Matcher m = Pattern.compile((String) rule[1]).matcher(text);
            if (m.find() && m.start() < bestAt) {
                bestAt = m.start();
                best = (Kind) rule[0];
            }
        }
        return best != null ? best : Kind.AERODROME;
    }

    /** "2605271721" / "PERM" field → epoch millis; 0 for PERM or unparseable. */
    private static long notamDate(String field) {
        // Reads exactly ten digits as a two-digit year from 2000, then month, day, hour and
        // minute, in UTC. Any other length, PERM included, or non-numeric text gives 0. Calendar
        // is lenient, so out-of-range parts roll over rather than fail.
        if (field == null || field.length() != 10) {
            return 0;
        }
        try {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(2000 + Integer.parseInt(field.substring(0, 2)),
                    Integer.parseInt(field.substring(2, 4)) - 1,
                    Integer.parseInt(field.substring(4, 6)),
                    Integer.parseInt(field.substring(6, 8)),
                    Integer.parseInt(field.substring(8, 10)), 0);
            return cal.getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String notamAsOf(String iso) {
        // Takes characters 5–6 as the month and 8–9 as the day of a date-first string, so
        // "xxxx-03-07" gives "7 Mar". A month outside 1–12 or non-digits gives null; the day is
        // not range-checked.
        if (iso == null || iso.length() < 10) {
            return null;
        }
        try {
            int mi = Integer.parseInt(iso.substring(5, 7));
            int d = Integer.parseInt(iso.substring(8, 10));
            if (mi < 1 || mi > 12) {
                return null;
            }
            String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
            return d + " " + months[mi - 1];
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the matcher after its first successful find, so callers can read its groups, or null
     * when nothing matches.
     */
    private static Matcher first(String haystack, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(haystack);
        return m.find() ? m : null;
    }

    public static final class Notam {
        public String id = "—";
        /**
         * Severity word as sent; parseNotam maps it to a rank.
         */
        public String severity = "info";
        public String plain = "";
        public String raw = "";
        public String summary;
        /**
         * Set when the response, the row, or a false current flag says so.
         */
        public boolean stale;
        public String asOf;
    }

    /** Every notam with a plain reading, in document order. */
    public static List<Notam> parseNotams(JSONObject body) {
        // Rows whose decoded plain text is missing or blank are dropped. Raw text comes from
        // raw_text, else decoded.raw, else is empty. A row's own as_of date wins over the
        // response-level one.
        List<Notam> out = new ArrayList<>();
        JSONArray items = body == null ? null : body.optJSONArray("items");
        if (items == null) {
            return out;
        }
        boolean sideStale = body.optBoolean("stale", false);
        String sideAsOf = notamAsOf(optStr(body, "as_of"));
        for (int i = 0; i < items.length(); i++) {
            JSONObject row = items.optJSONObject(i);
            if (row == null) {
                continue;
            }
            JSONObject decoded = row.optJSONObject("decoded");
            String plain = decoded == null ? "" : decoded.optString("plain", "").trim();
            if (plain.isEmpty()) {
                continue;
            }
            Notam n = new Notam();
            n.id = row.optString("notam_id", "—");
            n.severity = decoded.optString("severity", "info");
            n.plain = plain;
            String raw = optStr(row, "raw_text");
            if (raw == null) {
                raw = optStr(decoded, "raw");
            }
            n.raw = raw != null ? raw : "";
            n.summary = optStr(decoded, "summary");
            n.stale = sideStale || row.optBoolean("stale", false) || !row.optBoolean("current", true);
            String rowAsOf = notamAsOf(optStr(row, "as_of"));
            n.asOf = rowAsOf != null ? rowAsOf : sideAsOf;
            out.add(n);
        }
        return out;
    }

    /** A single notam behind the list, parsed. */
    public static NotamItem parseNotam(Notam a) {
        // Works on the raw text when present, else the plain reading, upper-cased so every pattern
        // below can be upper-case. Validity comes from the B) and C) fields or a compact start/end
        // pair. The effect clause decides the kind and runway closures, and the detail sentence
        // comes from the original-case summary or plain text.
        String body = (a.raw.isEmpty() ? a.plain : a.raw).toUpperCase(Locale.ROOT);
        NotamItem n = new NotamItem();
        n.id = a.id;
        n.stale = a.stale;
        n.asOf = a.asOf;

        // Only the first B) followed by ten digits counts. Without one, from stays 0, meaning no
        // start stated.
        Matcher b = first(body, "\\bB\\)\\s*(\\d{10})");
        if (b != null) {
            n.from = notamDate(b.group(1));
        }
        // PERM sets permanent and leaves to at 0. EST after either form marks the end as
        // estimated.
        Matcher c = first(body, "\\bC\\)\\s*(\\d{10}|PERM)\\s*(EST)?");
        if (c != null) {
            if ("PERM".equals(c.group(1))) {
                n.permanent = true;
            } else {
                n.to = notamDate(c.group(1));
            }
            n.estimated = "EST".equals(c.group(2));
        }
        if (n.from == 0) { // a compact "…/…" validity
            // Matches ten digits, a slash, then ten digits or PERM, with EST allowed directly
            // after.
            Matcher v = first(body, "(\\d{10})\\s*/\\s*(\\d{10}|PERM)(EST)?");
            if (v != null) {
                n.from = notamDate(v.group(1));
                if ("PERM".equals(v.group(2))) {
                    n.permanent = true;
                } else {
                    n.to = notamDate(v.group(2));
                }
                n.estimated = "EST".equals(v.group(3));
            }
        }

        // Fixed set times, whether written "D)" or left as a clause between C) and E).
        n.scheduled = first(body, "\\bD\\)\\s*\\S") != null;

        // The clause describing the effect. Any date-led clause is the schedule, not it,
        // so don't mistake "MON-FRI 0600-1400" for the closure.
        Matcher e = first(body.replace("\n", " "), "\\bE\\)\\s*(.+?)(?=\\s+[FG]\\)|$)");
        // The E) clause runs lazily up to the first F) or G) clause preceded by whitespace, or to
        // the end. Newlines are flattened first so a multi-line clause stays whole.
        String effect;
        if (e != null) {
            effect = e.group(1);
        } else {
            List<String> lines = new ArrayList<>();
            for (String seg : body.split("\n")) {
                String s = seg.trim();
                if (!s.isEmpty()) {
                    lines.add(s);
                }
            }
            // With no E) clause, the raw text's first non-empty line is dropped, because it is the
            // header and not the effect. The plain reading has no header.
            if (!a.raw.isEmpty() && !lines.isEmpty()) {
                lines.remove(0);
            }
            if (!lines.isEmpty()) {
                String first = lines.get(0);
                // A short leading schedule line that names no runway or taxiway.
                if (first.length() <= 48
                        && first(first, "^((MON|TUE|WED|THU|FRI|SAT|SUN|DLY|DAILY|H24|SR|SS)\\b|\\d{4}-\\d{4})") != null
                        && first(first, "\\bRWY\\b|\\bTWY\\b") == null) {
                    // A line such as "DLY 2200-0500" marks the notice scheduled and is removed, so
                    // classification sees the effect itself.
                    n.scheduled = true;
                    lines.remove(0);
                }
            }
            StringBuilder join = new StringBuilder();
            for (String s : lines) {
                if (join.length() > 0) {
                    join.append(' ');
                }
                join.append(s);
            }
            effect = join.toString();
        }
        // Drop what follows the clause, then any trailing period-summary remnants.
        for (String cut : new String[]{"RMK", "MONTHLY NOTAM SUMMARY"}) {
            // Each marker cuts at its first occurrence, so nothing after RMK reaches classify.
            int i = effect.indexOf(cut);
            if (i >= 0) {
                effect = effect.substring(0, i);
            }
        }
        effect = effect.trim();

        n.kind = classify(effect);
        // Closure checks look only at the first sentence, up to the first ". ", so a closure
        // mentioned later does not count.
        String slice = effect;
        int stop = slice.indexOf(". ");
        if (stop >= 0) {
            slice = slice.substring(0, stop);
        }
        if (n.kind == Kind.RUNWAY) {
            // Only a closure word closes the runway; a reduced declared distance does not.
            boolean denies = first(slice, "\\b(CLSD|CLOSED|CLOSURE|NOT AVBL|NOT AVAILABLE)\\b") != null;
            if (denies && first(slice, "\\b(TORA|TODA|LDA|ASDA)\\b.*REDUCED") == null) {
                // Collects each runway named after RWY, both sides of a slash, so "RWY 09L/27R
                // CLSD" gives 09L and 27R. Duplicates are skipped and insertion order is kept.
                Matcher rwy = Pattern.compile("RWY\\s?(\\d{2}[LRC]?)(?:\\s?/\\s?(\\d{2}[LRC]?))?").matcher(slice);
                while (rwy.find()) {
                    for (int g = 1; g <= rwy.groupCount(); g++) {
                        String m = rwy.group(g);
                        if (m != null && !n.closedRunways.contains(m)) {
                            n.closedRunways.add(m);
                        }
                    }
                }
                // "PORTION OF", "PART OF", or a metre reading, a sliver, so call it partly.
                n.partial = first(slice, "\\b(PORTION|PART OF|PARTIAL|FIRST|LAST)\\b|\\d+\\s?M\\b") != null;
            }
        }

        // The expanded sentence: the advisory's own words, clipped at the first full stop
        // unless a summary line supplied the whole of it already.
        String detailRaw = (a.summary != null ? a.summary : a.plain).replace("\n", " ");
        // Without a summary, the plain text is cut at its first full stop that follows a lowercase
        // letter, digit or ")" and precedes whitespace. So "Runway closed for works. Expect
        // delays." keeps "Runway closed for works.", while a stop after a capital letter does not
        // cut.
        if (a.summary == null) {
            Matcher brk = first(detailRaw, "(?<=[a-z0-9)])\\.\\s");
            if (brk != null) {
                detailRaw = detailRaw.substring(0, brk.start()) + ".";
            }
        }
        detailRaw = detailRaw.trim();
        // Only the first character is capitalised; the rest keeps its case.
        if (!detailRaw.isEmpty() && Character.isLowerCase(detailRaw.charAt(0))) {
            detailRaw = Character.toUpperCase(detailRaw.charAt(0)) + detailRaw.substring(1);
        }
        n.detail = detailRaw;

        if (!n.closedRunways.isEmpty()) {
            // At most two closed runways appear in the title, so 09, 27 and 14 give "RWY 09/27
            // closed", or "partly closed" when partial, plus " at times" when scheduled.
            int show = Math.min(2, n.closedRunways.size());
            List<String> shown = n.closedRunways.subList(0, show);
            String runways = "RWY " + join(shown, "/") + " " + (n.partial ? "partly closed" : "closed");
            String when = n.scheduled ? " at times" : "";
            n.title = runways + when;
        } else {
            // Without a runway closure the title is the kind's label, such as "Taxiway · set
            // times".
            n.title = n.kind.label + (n.scheduled ? " · set times" : "");
        }

        // Severity is matched case-insensitively: high or block gives rank 1, medium or warn gives
        // 2, anything else 3. Lower ranks sort first.
        switch (a.severity.toLowerCase(Locale.ROOT)) {
            case "high":
            case "block":
                n.rank = 1;
                break;
            case "medium":
            case "warn":
                n.rank = 2;
                break;
            default:
                n.rank = 3;
                break;
        }
        // Runway closures always rank first.
        if (!n.closedRunways.isEmpty()) {
            n.rank = 0;
        }
        return n;
    }

    /**
     * An empty list gives an empty string.
     */
    static String join(List<String> xs, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String x : xs) {
            if (sb.length() > 0) {
                sb.append(sep);
            }
            sb.append(x);
        }
        return sb.toString();
    }

    public static final class NotamItem {
        public String id;
        public Kind kind;
        public String title;
        public String detail;
        /**
         * Epoch millis; 0 when no start was stated.
         */
        public long from;
        /**
         * 0 when no end was stated or the notice is permanent.
         */
        public long to;
        public boolean permanent;
        public boolean estimated;
        public boolean scheduled;
        public boolean partial;
        public boolean stale;
        public String asOf;
        public int rank;
        public final List<String> closedRunways = new ArrayList<>();

        public boolean closesRunway() {
            return !closedRunways.isEmpty();
        }

        /** In force at the given instant: started (or no start stated) and not yet ended. */
        public boolean active(long nowMs) {
            // A from of 0 counts as already started and a to of 0 as open-ended. A started
            // permanent notice is active whatever to holds. An end equal to nowMs counts as ended.
            if (from > 0 && from > nowMs) {
                return false;
            }
            if (permanent) {
                return true;
            }
            return to <= 0 || to > nowMs;
        }

        /**
         * Exactly the not-yet-started case that active() rejects first. Items with no start are
         * never upcoming.
         */
        public boolean upcoming(long nowMs) {
            return from > 0 && from > nowMs;
        }
    }

    public static final class NotamState {
        public final List<NotamItem> active = new ArrayList<>();
        public final List<NotamItem> closures = new ArrayList<>();
        public int upcoming;
        public int published;
    }

    /** What is in force now, sorted, with its runway closures and a count of those starting within a week. */
    public static NotamState notamState(List<Notam> rows, long nowMs) {
        // Every row is parsed, active or not, so published is the full input size. upcoming counts
        // starts within the next seven days (604,800,000 ms), excluding a start exactly at that
        // bound. rows must be non-null.
        NotamState s = new NotamState();
        s.published = rows.size();
        for (Notam a : rows) {
            NotamItem n = parseNotam(a);
            if (n.active(nowMs)) {
                s.active.add(n);
            }
            if (n.upcoming(nowMs) && n.from < nowMs + 7L * 24 * 3600_000) {
                s.upcoming++;
            }
        }
        // Ordered by rank (closures at 0 first), then Kind weight, then earliest end, with
        // open-ended items (to 0) last. Two rank-2 navaid items, one ending in 3 h and one with no
        // end, put the 3 h one first.
        Collections.sort(s.active, (x, y) -> {
            if (x.rank != y.rank) {
                return Integer.compare(x.rank, y.rank);
            }
            if (x.kind.weight != y.kind.weight) {
                return Integer.compare(x.kind.weight, y.kind.weight);
            }
            long xe = x.to > 0 ? x.to : Long.MAX_VALUE;
            long ye = y.to > 0 ? y.to : Long.MAX_VALUE;
            return Long.compare(xe, ye);
        });
        // Filled after sorting, so closures keeps the same order as active.
        for (NotamItem n : s.active) {
            if (n.closesRunway()) {
                s.closures.add(n);
            }
        }
        return s;
    }

    /** True when the list is non-empty and its first item is stale. */
    public static boolean staleList(List<NotamItem> active) {
        // Only the first, highest-ranked item is checked. Because a flagged response marks every
        // one of its rows stale, that item stands for the whole list in that case.
        return !active.isEmpty() && active.get(0).stale;
    }

    public static String validityText(NotamItem n, long nowMs) {
        // Checks run in priority order: stale, future start, permanent, no end, then time to end.
        // A future start wins over PERM, so a permanent notice not yet in force reads "starts …".
        if (n.stale) {
            return n.asOf != null ? "not current (data from " + n.asOf + ")" : "not current";
        }
        if (n.from > 0 && n.from > nowMs) {
            return "starts " + span(n.from - nowMs, n.from);
        }
        if (n.permanent) {
            return "permanent";
        }
        if (n.to <= 0) {
            return "in force";
        }
        String text = "ends " + span(n.to - nowMs, n.to);
        return n.estimated ? text + " (est.)" : text;
    }

    private static String span(long fromNowMs, long absMs) {
        // Minutes are floored from the millisecond gap, and the minute form is clamped to at least
        // 1. So 30 s gives "in 1 min", 90 min gives "in 2 h" (1.5 rounds up) and 3 days gives "in
        // 3 d". From 14 days on, the absolute UTC day and month are shown instead, such as "on 7
        // Mar".
        long minutes = fromNowMs / 60_000;
        if (minutes < 60) {
            return "in " + Math.max(1, minutes) + " min";
        }
        if (minutes < 48 * 60) {
            return "in " + Math.round(minutes / 60.0) + " h";
        }
        if (minutes < 14 * 24 * 60) {
            return "in " + Math.round(minutes / 1440.0) + " d";
        }
        SimpleDateFormat f = new SimpleDateFormat("d MMM", Locale.UK);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "on " + f.format(new java.util.Date(absMs));
    }

    public static double validityFraction(NotamItem n, long nowMs) {
        // Progress through the validity window. Permanent is full, and a missing start or end, or
        // an end not after the start, gives a neutral 0.5. Otherwise it is elapsed over total,
        // clamped to 0.04–1: from 0 to 10 h at 2.5 h gives 0.25, before the start 0.04, after the
        // end 1.
        if (n.permanent) {
            return 1;
        }
        if (n.from <= 0 || n.to <= 0 || n.to <= n.from) {
            return 0.5;
        }
        double f = (nowMs - n.from) / (double) (n.to - n.from);
        return Math.max(0.04, Math.min(1, f));
    }

    /** Crosswind colour: light green, moderate amber, strong red. */
    public static int crossColor(double cross) {
        // Thresholds are inclusive and apply to the non-negative magnitude from favouredRunway:
        // 15.0 is red, 14.9 amber, 9.9 green.
        if (cross >= 15) {
            return 0xFFF87171; // red
        }
        if (cross >= 10) {
            return 0xFFFBBF24; // amber
        }
        return 0xFF34D399;     // green
    }

}
