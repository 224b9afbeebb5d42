/*
 * Turns a radar summary in JSON into a Data record, then paints a weather radar card in a small,
 * medium or large layout. applyInfo fills the radar fields, and the caller supplies the map
 * bitmap, METAR, TAF, station code and flags. headline, trendText and rainTone derive the wording
 * and colours from those fields. draw chooses a layout from f.fam. Each layout paints MetarCard
 * sky artwork, the map with its rain pointer, the readout box and the age tag onto the shared
 * Frame canvas, and sets f.refresh. draw then writes f.description.
 */
package com.bravovan.app.widgets;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Weather radar cards.
 *
 * The headline tells where the nearest rain lies from the station (distance and compass point).
 * The radar age and IMD credit sit as a tag pinned to a panel corner, not in the headline row.
 */
final class RadarCard {
    /**
     * Only static helpers live here, so the constructor is private and never called.
     */
    private RadarCard() {}

    /**
     * Degrees of longitude assumed to span the full map bitmap width; pointer divides this by the
     * scaled width to turn screen pixels into kilometres.
     */
    static final double SPAN_LON_DEG = 9.0;

    static final int GREEN = 0xFF34D399;
    static final int AMBER = 0xFFFBBF24;
    static final int RED   = 0xFFF87171;

    /**
     * Mutable holder. applyInfo sets the radar fields, and the caller sets map, metar, taf, icao,
     * followsProfile and layered. searchNm stays at 160 nm unless the JSON supplies
     * rain_search_km.
     */
    static final class Data {
        boolean followsProfile; Bitmap map; Wx.Metar metar; Wx.Taf taf;
        Double lat, lon; String icao; long radarAt; boolean radarOK, radarStale;
        Double nearestNm; Integer bearing; String trend; double searchNm = 160.0;
        boolean coveredButDry, outside, layered, night;
    }

    // ── Data ───────────────────────────────────────────────────────────────

    static void applyInfo(Data d, JSONObject j) {
        // With null JSON every field keeps its default, so radarOK stays false and the headline
        // reads "Radar unavailable".
        if (j == null) return;
        d.lat = Wx.optDouble(j, "lat"); d.lon = Wx.optDouble(j, "lon");
        d.radarAt = Wx.iso(Wx.optStr(j, "radar_time"));
        // radarOK depends only on radar_time parsing to a positive instant, not on whether any
        // rain figures are present.
        d.radarOK = d.radarAt > 0;
        d.radarStale = j.optBoolean("radar_stale", false);
        Double km = Wx.optDouble(j, "nearest_rain_km");
        // Kilometres become nautical miles by dividing by 1.852, so 37.04 km becomes 20 nm.
        d.nearestNm = km == null ? null : km / 1.852;
        d.bearing = Wx.optInt(j, "nearest_rain_bearing_deg");
        d.trend = Wx.optStr(j, "rain_trend");
        Double sk = Wx.optDouble(j, "rain_search_km"); if (sk != null) d.searchNm = sk / 1.852;
        // Coverage counts as true only when the key is present, not JSON null, and true.
        boolean covered = j.has("rain_covered") && !j.isNull("rain_covered") && j.optBoolean("rain_covered");
        // Covered but with no rain distance means the search found nothing. Radar that works
        // without coverage marks the station as outside. headline checks for a rain distance
        // first, so reported rain still wins over outside.
        d.coveredButDry = covered && km == null;
        d.outside = d.radarOK && !covered;
        // night changes only when is_day is present; otherwise it keeps its earlier value.
        if (j.has("is_day") && !j.isNull("is_day")) d.night = !j.optBoolean("is_day");
    }

    /**
     * Precedence is radar failure, then known rain, then outside cover, then dry, then no cover.
     * For example 4.6 nm rounds to 5 and reads "Rain overhead", while 23.4 nm at bearing 250 reads
     * "Rain 23 nm WSW".
     */
    static String headline(Data d) {
        if (!d.radarOK) return "Radar unavailable";
        if (d.nearestNm != null && d.bearing != null) {
            long r = Math.round(d.nearestNm);
            if (r <= 5) return "Rain overhead";
            return "Rain " + r + " nm " + compass(d.bearing);
        }
        if (d.outside) return "Outside IMD radar cover";
        // The search radius is rounded to the nearest 10 nm: a 250 km search is 134.99 nm, which
        // becomes 13 × 10 = 130.
        if (d.coveredButDry) return "No rain within " + Math.round(d.searchNm / 10.0) * 10 + " nm";
        return "No radar cover here";
    }

    static String trendText(Data d) {
        // Returns null when there is no rain distance or the trend word is not recognised, and
        // readout then drops its second line.
        if (d.nearestNm == null || d.trend == null) return null;
        switch (d.trend) {
            case "approaching": return "closing in";
            case "steady": return "holding";
            case "receding": return "moving away";
            default: return null;
        }
    }

    static int trendColor(Data d) {
        // Approaching rain is amber and receding rain is green; steady or unknown trends fall back
        // to near-white.
        return "approaching".equals(d.trend) ? AMBER
             : "receding".equals(d.trend) ? GREEN : Gfx.white(0.85);
    }

    static int rainTone(Data d) {
        // A rain distance up to 15 nm is red, up to 60 nm is amber, and farther is white. A dry
        // covered area is green, and everything else is white.
        if (d.radarOK && d.nearestNm != null)
            return d.nearestNm <= 15 ? RED : d.nearestNm <= 60 ? AMBER : Color.WHITE;
        return d.coveredButDry ? GREEN : Color.WHITE;
    }

    static boolean radarOld(Data d, long now) {
        // The picture counts as old when the server flags it stale or it is more than an hour
        // (3,600,000 ms) old. A radarAt of zero is never old.
        return d.radarAt > 0 && (d.radarStale || now - d.radarAt > 60 * 60_000L);
    }

    static String ageText(long radarAt, long now) {
        // A future timestamp clamps to zero minutes and reads "just now". Up to 90 minutes shows
        // minutes. Beyond that it rounds to hours, so 150 min is 2.5 h and shows "3 h ago".
        long mins = Math.max(0, (now - radarAt) / 60_000);
        String age;
        if (mins < 1) age = "just now";
        else if (mins <= 90) age = mins + " min ago";
        else age = Math.round(mins / 60.0) + " h ago";
        return "IMD \u00b7 " + age;
    }

    static String compass(int deg) {
        String[] pts = {"N","NNE","NE","ENE","E","ESE","SE","SSE","S","SSW","SW","WSW","W","WNW","NW","NNW"};
        // Any integer is first normalised into 0..359, so -30 becomes 330. It then rounds to one
        // of 16 points of 22.5°: 330 gives 14.67, which rounds to 15, NNW. 350 gives 15.56, which
        // rounds to 16 and wraps to 0, N.
        int i = (int) Math.round((((deg % 360) + 360) % 360) / 22.5) % 16;
        return pts[i];
    }

    static int catColor(Wx.Cat c) {
        // A null category is grey, and any category other than VFR, MVFR or IFR takes the red
        // default.
        if (c == null) return 0xFF94A3B8;
        switch (c) {
            case VFR: return 0xFF22C55E; case MVFR: return 0xFF3B82F6;
            case IFR: return 0xFFF59E0B; default: return 0xFFEF4444;
        }
    }

    // ── Draw ───────────────────────────────────────────────────────────────

    static void draw(Frame f, Data d, long now) {
        // With no map bitmap a placeholder is drawn and the method returns before setting the
        // description.
        if (d.map == null) { Unavailable.draw(f, d.icao, "radar picture", false); return; }
        // The layouts read fields from m without null checks, so a bare METAR carrying only the
        // station stands in; d.metar is still tested wherever real observations matter.
        Wx.Metar m = d.metar != null ? d.metar : placeholderMetar(d.icao);
        switch (f.fam) { case SMALL: small(f, d, m, now); break; case MEDIUM: medium(f, d, m, now); break; default: large(f, d, m, now); }
        // The description repeats the headline, adds the trend when there is one, and adds the
        // temperature only from a real METAR.
        f.description = d.icao + " weather radar. " + headline(d)
                + (trendText(d) != null ? ", " + trendText(d) + "." : ".")
                + (d.metar != null && d.metar.tempC != null ? " " + d.metar.tempC + " degrees." : "");
    }

    private static Wx.Metar placeholderMetar(String icao) {
        Wx.Metar m = new Wx.Metar(); m.station = icao; return m;
    }

    private static MetarCard.Data skyData(Data d) {
        // Only the station code and followsProfile are copied for the sky artwork.
        MetarCard.Data md = new MetarCard.Data(); md.icao = d.icao; md.followsProfile = d.followsProfile; return md;
    }

    // ── small ──────────────────────────────────────────────────────────────

    private static void small(Frame f, Data d, Wx.Metar m, long now) {
        Gfx g = f.g; android.graphics.Canvas c = f.canvas;
        float r = f.lw, b = f.lh;
        RectF rect = new RectF(0, 0, r, b);
        // A neutral day or night base colour sits under the map for any area the bitmap leaves
        // uncovered or transparent.
        c.drawColor(d.night ? 0xFF1F1F1F : 0xFFE0E0E0);
        RadarMapAndroid.drawFill(c, d.map, rect);
        // The compact pointer is drawn straight onto the full card before any sky artwork covers
        // its upper part.
        pointer(g, d, rect, true);
        // Condition artwork behind the station row
        ArrayList<RectF> parts = new ArrayList<>();
        // The artwork uses two slabs split at 36% of the card height.
        parts.add(new RectF(0, 0, r, b * 0.36f));        // sky calc slabs
        parts.add(new RectF(0, b * 0.36f, r, b));
        // Fade artwork toward bottom + scrim over the map
        int layer = c.saveLayer(0, 0, r, b, null);
        MetarCard.sky(f, m, skyData(d), parts, false, now);
        Paint fade = new Paint();
        fade.setShader(new LinearGradient(0, b * 0.22f, 0, b * 0.42f, Color.BLACK, Color.TRANSPARENT, Shader.TileMode.CLAMP));
        fade.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        c.drawRect(0, 0, r, b, fade); c.restoreToCount(layer);
        Paint scrim = new Paint();
        // The scrim darkens the bottom 38% of the card so the footer readout stays legible over
        // the map.
        scrim.setShader(new LinearGradient(0, b * 0.62f, 0, b, Color.TRANSPARENT, Gfx.black(0.35), Shader.TileMode.CLAMP));
        c.drawRect(0, b * 0.62f, r, b, scrim);
        // Station / temperature / wind row
        float past = MetarCard.station(g, m.station, d.followsProfile, 14, 14, 13, r * 0.5f);
        // MetarCard.station returns the x where the station text ends, and the temperature starts
        // 6 px after it.
        float x = past + 6, baseline = 12;
        g.text(m.tempC == null ? "\u2014" : m.tempC + "\u00b0", x, baseline, 17, Gfx.BLACK, Color.WHITE, Paint.Align.LEFT, true);
        float cat = MetarCard.catBadge(g, d.metar == null ? null : m.cat, 14, 33, 8, false);
        windLine(g, m, 14 + cat + 5, 33.5f, 9);
        // Footer: readout block + IMD corner tag
        float bh = readoutHeight(d, 10.5f);
        // The footer stacks upward from the bottom: a 14 px margin, an 11 px tag row, a 4 px gap,
        // then the readout box.
        readout(g, d, 14, b - 14 - 11 - 4 - bh, r - 28, 10.5f);
        ageTag(g, d, r - 14, b - 14 - 11, 7, now, true);
        // This layout has no refresh button, so f.refresh is set to a box about 70 px wide around
        // the right-anchored age tag.
        f.refresh = new RectF(r - 14 - 70, b - 14 - 11 - 4, r - 14 + 4, b - 14 + 4);
    }

    // ── medium: sky panel + map panel ──────────────────────────────────────

    private static void medium(Frame f, Data d, Wx.Metar m, long now) {
        Gfx g = f.g;
        float r = f.lw, b = f.lh;
        // The sky panel takes the left 142 px, and the map fills the rest inside 16 px margins.
        float splitX = 142;
        RectF mapRect = new RectF(splitX, 16, r - 16, b - 16);
        ArrayList<RectF> parts = new ArrayList<>();
        parts.add(new RectF(0, 0, splitX - 4, b));
        // Each sky slab reaches 4 px into the gap around the map edge so the artwork tucks under
        // the map panel's rounded border.
        parts.add(new RectF(mapRect.left - 4, 0, r, b));
        MetarCard.sky(f, m, skyData(d), parts, false, now);
        // Sky panel text (~118px wide)
        float tw = splitX - 4 - 20;
        float x = 16, y = 17;
        float past = MetarCard.station(g, m.station, d.followsProfile, x, y, 15, 78);
        MetarCard.catBadge(g, d.metar == null ? null : m.cat, past + 5, y + 1, 8.5f, false);
        y += 21;
        float tempSize = 30, rowH = tempSize * 0.74f, condH = 14, wH = 14, vH = 11;
        float forecastH = (d.taf != null && !d.taf.bands.isEmpty()) ? 20 : 0;
        float blockH = rowH + 6 + condH + wH + vH;
        // The text block is centred in the space between the header and any forecast bar. For
        // example, with b = 169 and a TAF, the block height is 67.2, so freeH = 133 − 38 − 67.2 =
        // 27.8 and y moves down 13.9. A negative value is clamped so the block never moves upward.
        float freeH = (b - 16 - forecastH) - y - blockH;
        y += Math.max(0, freeH / 2f);
        g.textFit(m.tempC == null ? "\u2014" : m.tempC + "\u00b0", x, y, tempSize, Gfx.BLACK, Color.WHITE, tw, 0.6f, Paint.Align.LEFT, true);
        y += rowH + 6;
        g.textFit(d.metar == null ? "No current METAR" : Wx.condition(m, false), x, y, 10, Gfx.HEAVY, Color.WHITE, tw, 0.7f, Paint.Align.LEFT, true);
        y += condH;
        windLine(g, m, x, y, 10);
        y += wH;
        visLine(g, m, x, y, 10);
        if (forecastH > 0) forecastBar(g, d.taf, x, b - 16 - forecastH + 2, tw, now);
        // The map panel is drawn after the sky text, then its chrome is added: the age tag
        // top-left, refresh top-right and the readout bottom-left.
        mapPanel(f, d, mapRect, 12, false);
        ageTag(g, d, mapRect.left + 5, mapRect.top + 5, 7.5f, now, false);
        refreshButton(f, mapRect.right - 14, mapRect.top + 14);
        float bh = readoutHeight(d, 10.5f);
        readout(g, d, mapRect.left + 5, mapRect.bottom - 5 - bh, mapRect.width() - 10, 10.5f);
    }

    // ── large: temp/gauges band + map panel + forecast bar ─────────────────

    private static void large(Frame f, Data d, Wx.Metar m, long now) {
        Gfx g = f.g;
        float r = f.lw, b = f.lh;
        float forecastH = (d.taf != null && !d.taf.bands.isEmpty()) ? 20 : 0;
        float credit = 12;
        // The map top is fixed at 126. Its bottom leaves room for the forecast bar (20 px only
        // when TAF bands exist), the 12 px credit line and a 4 px gap.
        RectF mapRect = new RectF(16, 126, r - 16, b - 16 - forecastH - credit - 4);
        ArrayList<RectF> parts = new ArrayList<>();
        parts.add(new RectF(0, 0, r, 42));                    // header slab
        parts.add(new RectF(0, 42, r, 122));                  // still band
        parts.add(new RectF(0, mapRect.top - 4, r, b));       // map panel slab
        MetarCard.sky(f, m, skyData(d), parts, false, now);
        // Header
        float x = 16, past = MetarCard.station(g, m.station, d.followsProfile, x, 17, 17, r * 0.4f);
        past += 6;
        // catEnd is where the condition text starts. The text is then fitted to the width left
        // after reserving 30 px for the refresh button.
        float catEnd = past + MetarCard.catBadge(g, d.metar == null ? null : m.cat, past, 17.5f, 10, false) + 6;
        g.textFit(d.metar == null ? "No current METAR" : Wx.condition(m, false),
                catEnd, 20.5f, 10.5f, Gfx.HEAVY, Color.WHITE, r - 16 - 30 - (catEnd), 0.7f, Paint.Align.LEFT, true);
        refreshButton(f, r - 16 - 10, 26);
        // Still band
        MetarCard.tempText(g, m, 16, 57, 34, 100);
        if (d.metar != null) MetarCard.chips(g, m, 16, 85, 9, 110);
        float chipY = 54, chipH = 56, plateW = 104;
        // The dial centre sits 36 px left of the plate, with a 10 px gap between them; on a 360 px
        // card that gives 360 − 16 − 104 − 10 − 36 = 194.
        float dialCx = (r - 16 - plateW - 10) - 36;
        MetarCard.dial(g, m, new ArrayList<>(), dialCx, 82, 72, false);
        // The visibility and ceiling plate appears only with a real METAR.
        if (d.metar != null) {
            g.plate(r - 16 - plateW, chipY, r - 16, chipY + chipH, 9);
            float bx = r - 16 - plateW + 6;
            MetarCard.visBar(g, m, bx, chipY + 5, plateW - 12, 8);
            MetarCard.ceilingBar(g, m, bx, chipY + 30, plateW - 12, 8);
        }
        // Map panel
        mapPanel(f, d, mapRect, 14, false);
        ageTag(g, d, mapRect.left + 6, mapRect.top + 6, 8, now, false);
        float bh = readoutHeight(d, 12);
        // The readout is held to 62% of the map width so the intensity key in the bottom-right
        // corner stays clear.
        readout(g, d, mapRect.left + 6, mapRect.bottom - 6 - bh, mapRect.width() * 0.62f, 12);
        if (d.radarOK) intensityKey(g, mapRect.right - 6, mapRect.bottom - 6);
        // Forecast + credit
        float fy = mapRect.bottom + 6 + 0;
        if (d.taf != null && !d.taf.bands.isEmpty()) { forecastBar(g, d.taf, 16, fy, r - 32, now); fy += forecastH; }
        // The long credit line is used only for a layered map; otherwise only the rain source is
        // credited.
        g.textFit(d.layered ? "Rain: IMD radar \u00b7 Cloud: IMD INSAT \u00b7 Terrain: Natural Earth"
                : "Rain: IMD radar", 16, fy, 6.5f, Gfx.MEDIUM, Gfx.white(0.7), r - 32, 0.8f, Paint.Align.LEFT, false);
    }

    private static void mapPanel(Frame f, Data d, RectF rect, float radius, boolean compact) {
        android.graphics.Canvas c = f.canvas;
        // The canvas is saved before the rounded clip and restored before the border stroke, so
        // the border is not clipped and later drawing is unaffected.
        c.save();
        Path clip = new Path(); clip.addRoundRect(rect, radius, radius, Path.Direction.CW); c.clipPath(clip);
        c.drawColor(d.night ? 0xFF1F1F1F : 0xFFE0E0E0);
        RadarMapAndroid.drawFill(c, d.map, rect);
        pointer(f.g, d, rect, compact);
        c.restore();
        f.g.roundStroke(rect.left, rect.top, rect.right, rect.bottom, radius, Gfx.white(0.35), 0.8f);
    }

    /** Leg from the panel centre toward the nearest rain, ending in a ring or an edge triangle. */
    private static void pointer(Gfx g, Data d, RectF rect, boolean compact) {
        // A pointer needs working radar, a distance and a bearing. It is skipped when the rain
        // rounds to 5 nm or less, because the headline already says overhead, and when the map or
        // latitude is missing.
        if (!d.radarOK || d.nearestNm == null || d.bearing == null) return;
        if (Math.round(d.nearestNm) <= 5 || d.map == null || d.lat == null) return;    // overhead: headline alone
        // The larger of the width and height ratios is used, which assumes the bitmap is scaled to
        // cover the panel.
        float scale = Math.max(rect.width() / d.map.getWidth(), rect.height() / d.map.getHeight());
        double kmPerDeg = 111.32 * Math.cos(Math.toRadians(d.lat));
        // One degree of longitude is 111.32 km times cos(lat). At latitude 60 that is 55.66 km. A
        // 900 px bitmap scaled by 0.5 spans 450 px, so each pixel is 9/450 = 0.02° ≈ 1.11 km.
        double kmPerPx = (SPAN_LON_DEG / (d.map.getWidth() * scale)) * kmPerDeg;
        float pcx = rect.centerX(), pcy = rect.centerY();
        double rad = Math.toRadians(d.bearing);
        // Bearings run clockwise from north and screen y grows downward, hence the negative
        // cosine: 90° gives dx = 1, dy ≈ 0.
        float dx = (float) Math.sin(rad), dy = (float) -Math.cos(rad);
        float inset = compact ? 10 : 12;
        // Distance to panel edge (inset)
        float maxLen = Float.MAX_VALUE;
        // maxLen is the ray length to the nearest inset panel edge. Near-zero components are
        // skipped so an axis-parallel ray never divides by almost nothing.
        if (dx > 0.001f) maxLen = Math.min(maxLen, (rect.right - inset - pcx) / dx);
        if (dx < -0.001f) maxLen = Math.min(maxLen, (rect.left + inset - pcx) / dx);
        if (dy > 0.001f) maxLen = Math.min(maxLen, (rect.bottom - inset - pcy) / dy);
        if (dy < -0.001f) maxLen = Math.min(maxLen, (rect.top + inset - pcy) / dy);
        // The rain distance is converted to pixels: 30 nm is 55.56 km, which at 1.11 km/px is
        // about 50 px.
        float cloud = (float) (d.nearestNm * 1.852 / kmPerPx);
        boolean cloudInside = cloud <= maxLen;
        float len = Math.min(cloud, maxLen);
        int tone = rainTone(d);
        // The line starts 7 px out from the centre, leaving the centre itself clear.
        Path p = new Path(); p.moveTo(pcx + dx * 7, pcy + dy * 7); p.lineTo(pcx + dx * len, pcy + dy * len);
        // A wide dark dash drawn under the thin coloured one gives a halo over any map colour.
        g.dashed(p, Gfx.black(0.45), 3.2f, 4, 3);
        g.dashed(p, tone, 1.6f, 4, 3);
        if (cloudInside) {
            // Rain inside the panel: ring at its position
            float rr = compact ? 6 : 7.5f;
            g.ring(pcx + dx * len, pcy + dy * len, rr, Gfx.black(0.45), 3.4f);
            g.ring(pcx + dx * len, pcy + dy * len, rr, tone, 1.8f);
        } else {
            // Edge triangle pointing toward rain (outside the panel)
            float tx = pcx + dx * len, ty = pcy + dy * len;
            // (px, py) is the perpendicular. The tip sits 2 px beyond the clamped end, and the
            // base sits s back with a half-width of 0.6·s.
            float px = -dy, py = dx, s = compact ? 7 : 8.5f;   // perp
            Path tri = new Path();
            tri.moveTo(tx + dx * 2, ty + dy * 2);
            tri.lineTo(tx - dx * s + px * s * 0.6f, ty - dy * s + py * s * 0.6f);
            tri.lineTo(tx - dx * s - px * s * 0.6f, ty - dy * s - py * s * 0.6f);
            tri.close();
            g.fill(tri, tone); g.stroke(tri, Gfx.black(0.45), 0.8f);
        }
    }

    // ── chrome pieces ──────────────────────────────────────────────────────

    /** Radar age tag pinned to a panel corner; amber when the picture is old. */
    private static void ageTag(Gfx g, Data d, float x, float y, float size, long now, boolean anchorRight) {
        // The tag is skipped when there is no radar time or the radar is not marked OK.
        if (d.radarAt <= 0 || !d.radarOK) return;
        boolean old = radarOld(d, now);
        g.capsule(ageText(d.radarAt, now), x, y, size, Gfx.HEAVY,
                old ? AMBER : Gfx.black(0.42), old ? 0xFF2A1A00 : Color.WHITE,
                0, 5, 2, anchorRight);
    }

    private static float readoutHeight(Data d, float size) {
        // Height is 8 px of padding plus the headline size, plus a 0.7-scale trend line and 3 px
        // when a trend exists; at size 10.5 that is 18.5 or 28.85.
        return 8 + size + (trendText(d) != null ? size * 0.7f + 3 : 0);
    }

    private static void readout(Gfx g, Data d, float x, float y, float maxWidth, float size) {
        String head = headline(d), trend = trendText(d); int tone = rainTone(d);
        // The headline width is capped so the icon slot and 14 px of padding still fit within
        // maxWidth.
        float headW = Math.min(maxWidth - 14 - size * 1.1f, g.measure(head, size, Gfx.BLACK));
        String trendFull = trend == null ? null : (trend + " \u00b7 last 30 min");
        String trendLabel = trend == null ? null
                : (g.measure(trendFull, size * 0.7f, Gfx.HEAVY) + size * 0.7f * 1.3f + 18 <= maxWidth ? trendFull : trend);
        float trendW = trend == null ? 0
                : g.measure(trendLabel, size * 0.7f, Gfx.HEAVY) + size * 0.7f * 1.3f + 4;
        // The box is as wide as the wider of the headline and trend lines plus 14 px of padding,
        // but never wider than maxWidth.
        float w = Math.min(maxWidth, Math.max(headW + size * 1.1f, trendW) + 14);
        float h = readoutHeight(d, size);
        g.round(x, y, x + w, y + h, 8, Gfx.black(0.48));
        g.roundStroke(x, y, x + w, y + h, 8, Gfx.white(0.16), 0.6f);
        float ix = x + 7, iy = y + 4;
        // Icon slot: drop when rain known, check circle when dry, plain dot otherwise
        if (d.radarOK && d.nearestNm != null) drop(g, ix + size * 0.42f, iy + size * 0.5f, size * 0.85f, tone);
        else if (d.coveredButDry) g.checkCircle(ix + size * 0.42f, iy + size * 0.5f, size * 0.9f, tone, 0xFF0B2A1A);
        else g.circle(ix + size * 0.42f, iy + size * 0.5f, size * 0.6f * 0.5f, Gfx.white(0.8));
        float textX = ix + size * 1.1f;
        g.textFit(head, textX, iy, size, Gfx.BLACK, tone, w - 14 - size * 1.1f, 0.7f, Paint.Align.LEFT, false);
        if (trend != null) {
            float ty = iy + size + 2;
            // The trend arrow is coloured like the trend text and sits on the second line.
            trendArrow(g, ix + size * 0.7f * 0.45f, ty + size * 0.7f * 0.5f, size * 0.7f, d.trend, trendColor(d));
            g.textFit(trendLabel, ix + size * 0.7f * 1.3f, ty, size * 0.7f, Gfx.HEAVY,
                    trendColor(d), w - 14 - size * 0.7f * 1.3f, 0.7f, Paint.Align.LEFT, false);
        }
    }

    private static void drop(Gfx g, float cx, float cy, float size, int tone) {
        Path p = new Path();
        p.moveTo(cx, cy - size * 0.55f);
        // Two mirrored cubic curves run from the top point down to the rounded base and back,
        // forming the drop.
        p.cubicTo(cx + size * 0.45f, cy - size * 0.05f, cx + size * 0.4f, cy + size * 0.5f, cx, cy + size * 0.5f);
        p.cubicTo(cx - size * 0.4f, cy + size * 0.5f, cx - size * 0.45f, cy - size * 0.05f, cx, cy - size * 0.55f);
        p.close();
        g.fill(p, tone);
    }

    private static void trendArrow(Gfx g, float cx, float cy, float size, String trend, int tone) {
        g.circle(cx, cy, size * 0.5f, tone);
        int glyph = 0xFF111827;
        // Approaching draws a diagonal toward the lower right; receding sets dx = −1, which
        // reverses the shaft. Because hl carries dx's sign, the two head legs always trail back
        // from the tip. A steady or unknown trend draws two pause bars instead.
        if ("approaching".equals(trend) || "receding".equals(trend)) {
            boolean incoming = "approaching".equals(trend);
            float dx = incoming ? 1 : -1, len = size * 0.22f, w = size * 0.12f;
            Path shaft = new Path(); shaft.moveTo(cx - len * dx, cy - len * dx); shaft.lineTo(cx + len * dx, cy + len * dx);
            g.stroke(shaft, glyph, w);
            Path head = new Path(); head.moveTo(cx + len * dx, cy + len * dx);
            float hl = len * 0.9f * dx;
            head.lineTo(cx + len * dx - hl, cy + len * dx); head.moveTo(cx + len * dx, cy + len * dx); head.lineTo(cx + len * dx, cy + len * dx - hl);
            g.stroke(head, glyph, w);
        } else {
            g.rect(cx - size * 0.16f, cy - size * 0.2f, cx - size * 0.05f, cy + size * 0.2f, glyph);
            g.rect(cx + size * 0.05f, cy - size * 0.2f, cx + size * 0.16f, cy + size * 0.2f, glyph);
        }
    }

    private static void windLine(Gfx g, Wx.Metar m, float x, float y, float size) {
        int kt = m.windKt == null ? 0 : m.windKt;
        // A null speed shows a dash and under 1 kt shows "Calm". Otherwise the text is VRB or the
        // three-digit direction, the speed, and any gust: 50° at 12 kt gusting 22 gives
        // "050/12G22".
        String wind = m.windKt == null ? "\u2014" : kt < 1 ? "Calm"
                : (m.variable || m.windDir == null ? "VRB" : String.format(Locale.ROOT, "%03d", m.windDir)) + "/" + kt
                + (m.gustKt != null ? "G" + m.gustKt : "");
        // Arrow: flies (points where the wind goes)
        float cx = x + size * 0.9f / 2, cy = y + size * 0.45f;
        if (m.windDir != null && !m.variable && kt >= 1) {
            // Adding 180° turns the reported from-direction into the way the wind blows. The fill
            // is red at 20 kt or more, amber at 10 kt or more, and green below that.
            double flyRad = Math.toRadians(m.windDir + 180);
            float fx = (float) Math.sin(flyRad), fy = (float) -Math.cos(flyRad);
            float L = size * 0.9f;
            Path arrow = new Path();
            arrow.moveTo(cx + fx * L * 0.55f, cy + fy * L * 0.55f);
            arrow.lineTo(cx - fx * L * 0.45f + fy * L * 0.4f, cy - fy * L * 0.45f - fx * L * 0.4f);
            arrow.lineTo(cx - fx * L * 0.2f, cy - fy * L * 0.2f);
            arrow.lineTo(cx - fx * L * 0.45f - fy * L * 0.4f, cy - fy * L * 0.45f + fx * L * 0.4f);
            arrow.close();
            g.fill(arrow, kt >= 20 ? RED : kt >= 10 ? AMBER : GREEN);
        } else g.ring(cx, cy, size * 0.9f * 0.35f, Gfx.white(0.8), 1.2f);
        g.text(wind, x + size * 0.9f + 3, y, size, Gfx.HEAVY, Color.WHITE, Paint.Align.LEFT, true);
    }

    private static void visLine(Gfx g, Wx.Metar m, float x, float y, float size) {
        float vis = g.text("VIS", x, y + size * 0.15f, size * 0.75f, Gfx.BLACK, Gfx.white(0.8), Paint.Align.LEFT, true);
        // The visibility category comes from visM alone, and VFR or an unknown category stays
        // white.
        Wx.Cat vcat = Wx.Cat.from(m.visM, null);
        int vcolor = vcat == null || vcat == Wx.Cat.VFR ? Color.WHITE : catColor(vcat);
        g.text(m.cavok ? "10km+" : Wx.visText(m.visM), x + vis + 3, y, size, Gfx.HEAVY, vcolor, Paint.Align.LEFT, true);
    }

    private static void refreshButton(Frame f, float cx, float cy) {
        f.g.circle(cx, cy, 9, Gfx.white(0.22));
        f.g.refresh(cx, cy, 9, Color.WHITE);
        // The tap box is 36 px square, twice the button radius on each side, and replaces any
        // earlier f.refresh value.
        f.refresh = new RectF(cx - 18, cy - 18, cx + 18, cy + 18);
    }

    private static void intensityKey(Gfx g, float right, float bottom) {
        int[] steps = {0xFF0018BB, 0xFF00EB00, 0xFFE3D640, 0xFFD0671D, 0xFFFD1291, 0xFFFD0000};
        // The six 9 px swatches exactly fill the 54 px key width.
        float w = 54, h = 8, x = right - w - 12, y = bottom - 18 - h;
        g.round(x, y, right, bottom, 6, Gfx.black(0.42));
        float sx = x + 6;
        for (int i = 0; i < 6; i++) g.rect(sx + i * 9, y + 4, sx + (i + 1) * 9, y + 8, steps[i]);
        g.text("light", sx, y + 11, 6.5f, Gfx.HEAVY, Gfx.white(0.75));
        g.text("heavy", sx + w, y + 11, 6.5f, Gfx.HEAVY, Gfx.white(0.75), Paint.Align.RIGHT, false);
    }

    // ── Forecast bar + summary ─────────────────────────────────────────────

    static void forecastBar(Gfx g, Wx.Taf taf, float x, float y, float width, long now) {
        // The span is at least 1 ms so the division cannot be by zero. Band edges are clamped to
        // 0..1, so bands outside the validity pin to the ends, and zero-width results are skipped.
        double span = Math.max(1, taf.validTo - taf.validFrom);
        float h = 6;
        Path clip = new Path(); clip.addRoundRect(new RectF(x, y, x + width, y + h), 2, 2, Path.Direction.CW);
        g.c.save(); g.c.clipPath(clip);
        for (Wx.Band band : taf.bands) {
            float x0 = x + (float) (width * Math.max(0, Math.min(1, (band.from - taf.validFrom) / span)));
            float x1 = x + (float) (width * Math.max(0, Math.min(1, (band.to - taf.validFrom) / span)));
            if (x1 > x0) g.rect(x0, y, x1, y + h, catColor(band.cat));
        }
        g.c.restore();
        // The "now" tick appears only while now lies within the validity window.
        if (now >= taf.validFrom && now <= taf.validTo) {
            float nx = x + (float) (width * ((now - taf.validFrom) / span));
            g.rect(nx - 0.75f, y - 1, nx + 0.75f, y + h + 1, Color.WHITE);
        }
        float fb = y + h + 3;
        float tw = g.text("TAF", x, fb + 0.5f, 6.5f, Gfx.BLACK, 0xFFF5D97A, Paint.Align.LEFT, true);
        String until = "to " + MetarCard.zulu(taf.validTo);
        float right = g.measure(until, 6.5f, Gfx.MONO);
        g.text(until, x + width, fb + 0.5f, 6.5f, Gfx.MONO, Gfx.white(0.7), Paint.Align.RIGHT, true);
        Object[] sum = summary(taf, now);
        // The summary text is fitted to the space left between the TAF label and the right-aligned
        // end time.
        g.textFit((String) sum[0], x + tw + 3, fb, 7.5f, Gfx.HEAVY, (int) sum[1], width - tw - right - 8, 0.7f, Paint.Align.LEFT, true);
    }

    /** Returns Object[]{String, Integer color}. */
    static Object[] summary(Wx.Taf taf, long now) {
        Wx.Band cur = null;
        // The current band is the first whose half-open [from, to) range holds now; failing that,
        // the first band is used.
        for (Wx.Band band : taf.bands) if (now >= band.from && now < band.to) { cur = band; break; }
        if (cur == null && !taf.bands.isEmpty()) cur = taf.bands.get(0);
        if (cur == null || cur.cat == null) return new Object[]{"no category forecast", Gfx.white(0.7)};
        // The first later band with a higher category ordinal is reported first. Only if none
        // exists is the first later band with a lower ordinal reported; otherwise the current
        // category holds "throughout".
        for (Wx.Band band : taf.bands) if (band.from > now && band.cat != null && band.cat.ordinal() > cur.cat.ordinal())
            return new Object[]{band.cat.code + " from " + MetarCard.zulu(band.from), catColor(band.cat)};
        for (Wx.Band band : taf.bands) if (band.from > now && band.cat != null && band.cat.ordinal() < cur.cat.ordinal())
            return new Object[]{band.cat.code + " from " + MetarCard.zulu(band.from), catColor(band.cat)};
        return new Object[]{cur.cat.code + " throughout", catColor(cur.cat)};
    }
}
