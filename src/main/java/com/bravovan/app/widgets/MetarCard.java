package com.bravovan.app.widgets;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** METAR card: the latest observation over a sky painted for its weather and local light, the
 *  flight category up front. Wind dial, visibility and ceiling bars and the TAF line join as the
 *  card grows; the large card adds the favoured runway, cloud layers and the raw report. */
final class MetarCard {

    private MetarCard() {}

    /** What the card needs from the cache; the profile flag adds a house mark beside the ident. */
    static final class Data {
        String icao;
        boolean followsProfile;
        Wx.Metar metar;
        Wx.Taf taf;
        List<Wx.Runway> runways;
    }

    static final int NAVY = 0xFF0D1629, BRAND = 0xFF1B3A7A, GOLD_LIGHT = 0xFFF5D97A;
    static final int GREEN = 0xFF34D399, AMBER = 0xFFFBBF24, RED = 0xFFF87171;

    /** Minutes after which the observation is flagged: reports come every 30 or 60 minutes, so
     *  by 90 at least one has been missed. */
    static final int OLD_MINUTES = 90;

    static void draw(Frame f, Data d, boolean standby, long now) {
        // No METAR at all is the unavailable card; a METAR with gaps still draws, with dashes.
        if (d.metar == null) { Unavailable.draw(f, d.icao, "METAR", standby); return; }
        Wx.Metar m = d.metar;
        sky(f, m, d, Collections.singletonList(new RectF(0, 0, f.lw, f.lh)), standby, now);
        // A shade over the sky so white text holds up on the pale bottom of a clear day or snow.
        f.g.linearRect(0, 0, f.lw, f.lh, 0, 0, 0, f.lh, new int[]{Gfx.black(0.22), Gfx.black(0.08), Gfx.black(0.34)});
        switch (f.fam) {
            case SMALL:  small(f, d, m, standby, now); break;
            case MEDIUM: medium(f, d, m, standby, now); break;
            default:     large(f, d, m, standby, now); break;
        }
        Integer age = m.ageMinutes(now);
        f.description = "METAR for " + ident(d, m) + ". "
                + (m.cat != null ? m.cat.code + ", " + m.cat.meaning() : "Category unknown") + ". "
                + windWords(m) + "." + (m.tempC != null ? " " + m.tempC + " degrees." : "")
                + (age != null ? " Observed " + Wx.ageText(age) + "." : "");
    }

    // ── Small ──

    private static void small(Frame f, Data d, Wx.Metar m, boolean standby, long now) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh, p = 14;
        f.refresh = NotamCard.refreshButton(g, w - p - 8, p + 8, 8);
        header(g, d, m, p, 15, 8.5f, w * 0.45f, standby);

        // Readouts on the left, a small dial on the right for the direction.
        float dialD = 54, top = 38;
        dial(g, m, null, w - p - dialD / 2, top + dialD / 2, dialD, standby);
        float colW = w - p * 2 - dialD - 6;
        tempText(g, m, p, top, 34, colW);
        weather(g, m, p, top + 33, 10, colW);

        // The bars sit midway between the text and the age line at the bottom.
        float ageY = h - p - 9;
        float barsY = Math.max(top + 62, (top + 60 + ageY - 6) / 2 - 9);
        float barW = (w - p * 2 - 10) / 2;
        visBar(g, m, p, barsY, barW, 7);
        ceilingBar(g, m, p + barW + 10, barsY, barW, 7);
        ageRow(g, m, p, ageY, 8.5f, w - p * 2, now);
    }

    // ── Medium ──

    private static void medium(Frame f, Data d, Wx.Metar m, boolean standby, long now) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh, p = 16;
        f.refresh = NotamCard.refreshButton(g, w - p - 8, p + 9, 8);
        float nx = header(g, d, m, p, 17, 9.5f, 120, standby);
        if (m.name != null) g.textFit(m.name, nx, p + 3.5f, 9, Gfx.REGULAR, Gfx.white(0.75), w - p - 26 - nx, 0.8f, Paint.Align.LEFT, true);

        // The TAF line takes the bottom when there is one; the band above is centred in what's left.
        boolean taf = d.taf != null && !d.taf.bands.isEmpty();
        float bottom = h - p - (taf ? 24 : 0);
        float top = 46 + Math.max(0, (bottom - 46 - 86) / 2);
        float colW = 124;
        tempText(g, m, p, top, 34, colW);
        weather(g, m, p, top + 32, 10, colW);
        chips(g, m, p, top + 60, 8, colW);
        ageRow(g, m, p, top + 76, 8, colW, now);

        float dialD = Math.min(86, bottom - top);
        dial(g, m, null, p + colW + 8 + dialD / 2, top + dialD / 2, dialD, standby);

        float plateW = 104, px = w - p - plateW;
        g.plate(px, top, w - p, top + 56, 9);
        visBar(g, m, px + 6, top + 5, plateW - 12, 8);
        ceilingBar(g, m, px + 6, top + 30, plateW - 12, 8);
        // What the category means, under the bars that decide it.
        g.textFit(meaning(m.cat), px, top + 63, 8.5f, Gfx.REGULAR, Gfx.white(0.8), plateW, 0.75f, Paint.Align.LEFT, true);
        if (taf) RadarCard.forecastBar(g, d.taf, p, h - p - 17, w - p * 2, now);
    }

    // ── Large ──

    private static void large(Frame f, Data d, Wx.Metar m, boolean standby, long now) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh, p = 16;
        f.refresh = NotamCard.refreshButton(g, w - p - 8, p + 10, 8);
        float mx = header(g, d, m, p, 20, 10.5f, w * 0.4f, standby);
        g.textFit(meaning(m.cat), mx, p + 4, 9.5f, Gfx.REGULAR, Gfx.white(0.85), w - p - 26 - mx, 0.75f, Paint.Align.LEFT, true);
        if (m.name != null) g.textFit(m.name, p, p + 27, 9, Gfx.REGULAR, Gfx.white(0.7), w - p * 2, 0.8f, Paint.Align.LEFT, true);

        // Still band: readouts and the bars on the left, the dial with the favoured runway right.
        float top = 62, dialD = 126;
        float dialCx = w - p - 4 - dialD / 2, dialCy = top + dialD / 2;
        float colW = dialCx - dialD / 2 - 12 - p;
        tempText(g, m, p, top, 40, colW);
        weather(g, m, p, top + 36, 11, colW);
        chips(g, m, p, top + 66, 9, colW);
        float plateTop = top + 86;
        g.plate(p, plateTop, p + colW, plateTop + 56, 9);
        visBar(g, m, p + 8, plateTop + 5, colW - 16, 8);
        ceilingBar(g, m, p + 8, plateTop + 30, colW - 16, 8);
        dial(g, m, d.runways, dialCx, dialCy, dialD, standby);

        float y = Math.max(plateTop + 56, dialCy + dialD / 2 + 14) + 10;
        y = layers(g, m, p, y, w - p * 2) + 10;

        // From the bottom up: the age line, the TAF, then the raw report in what is left.
        float footY = h - p - 9;
        ageRow(g, m, p, footY, 9, w - p * 2, now);
        float rawBottom = footY - 10;
        if (d.taf != null && !d.taf.bands.isEmpty()) {
            float tafY = footY - 12 - 30;
            RadarCard.forecastBar(g, d.taf, p, tafY, w - p * 2, now);
            worstLine(g, d.taf, p, tafY + 20, w - p * 2);
            rawBottom = tafY - 10;
        }
        rawReport(g, m, p, y, w - p * 2, rawBottom);
    }

    // ── Sky ──

    /** The weather scene behind a card, in the sky colours for the scene and the station's local
     *  light. The parts are clipped as one path and painted once, so slabs meet without a seam. */
    static void sky(Frame f, Wx.Metar m, Data d, List<RectF> parts, boolean standby, long now) {
        if (parts == null) return;
        Gfx g = f.g;
        float w = f.lw, h = f.lh;
        String icao = d != null && d.icao != null ? d.icao : m.station;
        Wx.Sky scene = m.scene();
        Wx.Light light = Wx.lightFor(Wx.localHour(icao, now));
        int[] colors = Wx.skyColors(scene, light);
        // Seeded by station and scene, so a redraw puts every star and puff back where it was.
        long seed = Gfx.seedFor(icao == null ? "" : icao, scene.name() + light.name());
        Path clip = new Path();
        RectF all = new RectF();
        for (RectF r : parts) {
            clip.addRect(r, Path.Direction.CW);
            all.union(r);
        }
        g.c.save();
        g.c.clipPath(clip);
        g.linearRect(all.left, all.top, all.right, all.bottom, 0, 0, 0, h, colors);
        scenery(g, scene, light, m.heavy(), new Gfx.Rng(seed), w, h);
        if (standby) g.rect(all.left, all.top, all.right, all.bottom, Gfx.black(0.12));
        g.c.restore();
    }

    private static void scenery(Gfx g, Wx.Sky scene, Wx.Light light, boolean heavy, Gfx.Rng rng, float w, float h) {
        float u = Math.min(w, h);
        boolean night = light == Wx.Light.NIGHT;
        // Cloud is white by day, slate at night and rose at dawn and dusk; darker when it rains.
        boolean dark = scene != Wx.Sky.PARTLY && scene != Wx.Sky.CLOUDY && scene != Wx.Sky.SNOW;
        int cloud = light == Wx.Light.DAY ? (dark ? 0xFF8792A6 : Gfx.WHITE)
                : night ? (dark ? 0xFF2A3244 : 0xFF56637D) : (dark ? 0xFF6B5A6A : 0xFFF3CDB8);
        switch (scene) {
            case CLEAR:
            case PARTLY:
                // Only an open sky shows its light: moon and stars, the sun high, or low at dawn and dusk.
                if (night) specks(g, rng, w * h / (scene == Wx.Sky.CLEAR ? 900 : 1800), w, 0, h * 0.75f, 0.3, 0.25);
                boolean day = light == Wx.Light.DAY;
                float sx = night || day ? w * 0.72f : light == Wx.Light.DAWN ? w * 0.18f : w * 0.82f;
                float sy = night || day ? h * 0.13f : h;
                g.glow(sx, sy, u * 0.08f, u * (night ? 0.25f : day ? 0.45f : 0.8f),
                        night ? Gfx.white(0.1) : Gfx.alpha(day ? 0xFFFFF1C1 : 0xFFFFC36B, 0.5));
                g.radialDisc(sx, sy, u * (night ? 0.055f : 0.075f), night ? 0xFFFBF7E6 : 0xFFFFFDF0,
                        night ? 0xFFD8D2BC : day ? 0xFFFFD76A : 0xFFFFA94D);
                if (scene == Wx.Sky.PARTLY) clouds(g, rng, 3, cloud, 0.8, w, h, 0.05f);
                break;
            case CLOUDY:
            case OVERCAST:
                clouds(g, rng, scene == Wx.Sky.CLOUDY ? 5 : 8, cloud, 0.6, w, h, scene == Wx.Sky.CLOUDY ? 0.05f : -0.05f);
                break;
            case RAIN:
            case THUNDER:
                clouds(g, rng, 5, cloud, 0.7, w, h, -0.05f);
                if (scene == Wx.Sky.THUNDER) {
                    Path b = new Path();
                    float[] pts = {-0.28f, 0.5f, -0.04f, 0.46f, -0.2f, 1, 0.22f, 0.36f, -0.02f, 0.4f, 0.14f, 0};
                    b.moveTo(w * 0.62f, h * 0.2f);
                    for (int i = 0; i < pts.length; i += 2) b.lineTo(w * 0.62f + u * 0.3f * pts[i], h * 0.2f + u * 0.3f * pts[i + 1]);
                    g.fill(b, Gfx.alpha(GOLD_LIGHT, 0.8));
                }
                streaks(g, rng, w, h, heavy);
                break;
            case SNOW:
                clouds(g, rng, 4, cloud, 0.55, w, h, -0.05f);
                specks(g, rng, w * h / (heavy ? 350 : 700), w, h * 0.15f, h, 0.7, 0.5);
                break;
            default:
                // Fog and haze: soft bands across the card, with a warm wash low down for haze.
                boolean haze = scene == Wx.Sky.HAZE;
                if (haze) g.linearRect(0, 0, w, h, 0, 0, 0, h, new int[]{0x00E9C98F, Gfx.alpha(0xFFE9C98F, 0.22)});
                for (int i = 0; i < 5; i++) {
                    float y = h * (0.2f + i * 0.17f), bh = h * rng.in(0.05, 0.09);
                    g.round(rng.in(-w * 0.1, w * 0.1), y, w * rng.in(0.8, 1.1), y + bh, bh / 2, Gfx.white(haze ? 0.06 : 0.1));
                }
                break;
        }
    }

    /** Stars or snowflakes: n dots between y0 and y1, radius r0 to twice that, alpha a0 up. */
    private static void specks(Gfx g, Gfx.Rng rng, float n, float w, float y0, float y1, double r0, double a0) {
        for (int i = 0; i < (int) n; i++) {
            g.circle(rng.in(0, w), rng.in(y0, y1), rng.in(r0, r0 * 2.3), Gfx.white(rng.in(a0, a0 + 0.5)));
        }
    }

    /** Puffs drawn opaque into one faded layer, so overlaps merge instead of stacking alpha. */
    private static void clouds(Gfx g, Gfx.Rng rng, int n, int color, double alpha, float w, float h, float lo) {
        int layer = g.c.saveLayerAlpha(0, 0, w, h, (int) Math.round(alpha * 255));
        for (int i = 0; i < n; i++) {
            float s = Math.min(w, h) * rng.in(0.12, 0.2);
            float cx = rng.in(-0.05 * w, 1.05 * w), cy = rng.in(h * lo, h * (lo + 0.35f));
            g.circle(cx - s * 0.55f, cy + s * 0.1f, s * 0.38f, color);
            g.circle(cx, cy - s * 0.12f, s * 0.52f, color);
            g.circle(cx + s * 0.55f, cy + s * 0.12f, s * 0.36f, color);
            g.round(cx - s * 0.9f, cy + s * 0.05f, cx + s * 0.9f, cy + s * 0.45f, s * 0.2f, color);
        }
        g.c.restoreToCount(layer);
    }

    /** Rain streaks, twice as dense when heavy; one path, so hundreds cost a single draw. */
    private static void streaks(Gfx g, Gfx.Rng rng, float w, float h, boolean heavy) {
        int n = (int) (w * h / (heavy ? 280 : 560));
        float len = Math.min(w, h) * 0.05f;
        Path p = new Path();
        for (int i = 0; i < n; i++) {
            float x = rng.in(0, w + len * 0.3), y = rng.in(h * 0.2, h);
            p.moveTo(x, y);
            p.lineTo(x - len * 0.3f, y + len);
        }
        g.stroke(p, Gfx.white(heavy ? 0.32 : 0.24), 0.8f);
    }

    // ── Header pieces ──

    /** The ident, fitted to maxW, with a house mark when it follows the profile. Returns its end x. */
    static float station(Gfx g, String ident, boolean followsProfile, float x, float y, float size, float maxW) {
        String s = ident == null || ident.isEmpty() ? "—" : ident;
        float house = followsProfile ? 4 + size * 0.52f : 0;
        float end = g.textFit(s, x, y, size, Gfx.BLACK, Gfx.WHITE, maxW - house, 0.7f, Paint.Align.LEFT, true);
        if (followsProfile) g.house(x + end + 4 + size * 0.26f, y + size * 0.37f, size * 0.52f, Gfx.white(0.7));
        return x + end + house;
    }

    /** Category pill with its top at y; unknown is a hollow grey pill with a dash. standby tones
     *  the fill down with the rest of the card. Returns the width. */
    static float catBadge(Gfx g, Wx.Cat cat, float x, float y, float size, boolean standby) {
        if (cat == null) {
            return g.capsule("—", x, y, size, Gfx.BLACK, Gfx.white(0.12), Gfx.white(0.75), Gfx.white(0.4), size * 0.75f, size * 0.3f, false);
        }
        return g.capsule(cat.code, x, y, size, Gfx.BLACK, Gfx.alpha(Wx.catColor(cat), standby ? 0.85 : 1), Gfx.WHITE,
                Gfx.white(0.35), size * 0.6f, size * 0.3f, false);
    }

    /** Ident, then the badge centred on its capitals. Returns the x just after the badge. */
    private static float header(Gfx g, Data d, Wx.Metar m, float p, float size, float badge, float maxW, boolean standby) {
        float past = station(g, ident(d, m), d.followsProfile, p, p, size, maxW) + 6;
        return past + catBadge(g, m.cat, past, p + size * 0.385f - badge * 0.8f, badge, standby) + 7;
    }

    private static String meaning(Wx.Cat cat) {
        return cat == null ? "Category unknown" : cat.meaning();
    }

    private static String ident(Data d, Wx.Metar m) {
        return d.icao != null && !d.icao.isEmpty() ? d.icao : m.station;
    }

    // ── Readouts ──

    /** The temperature in whole degrees; a dash when not reported. */
    static void tempText(Gfx g, Wx.Metar m, float x, float y, float size, float maxW) {
        g.textFit(m.tempC == null ? "—" : m.tempC + "°", x, y, size, Gfx.BLACK, Gfx.WHITE, maxW, 0.6f, Paint.Align.LEFT, true);
    }

    /** Dew point and QNH pills, left to right while they fit; an unreported value gets none. */
    static void chips(Gfx g, Wx.Metar m, float x, float y, float size, float maxW) {
        float cx = x, padH = size * 0.6f;
        for (String s : new String[]{m.dewC == null ? null : "DEW " + m.dewC + "°", m.qnh == null ? null : "QNH " + m.qnh}) {
            if (s == null) continue;
            if (g.measure(s, size, Gfx.HEAVY) + padH * 2 > x + maxW - cx) break;
            cx += g.capsule(s, cx, y, size, Gfx.HEAVY, Gfx.black(0.28), Gfx.white(0.92), Gfx.white(0.16),
                    padH, size * 0.25f, false) + 4;
        }
    }

    /** The weather in words, behind a red warning mark when it is heavy, and the wind below. */
    private static void weather(Gfx g, Wx.Metar m, float x, float y, float size, float maxW) {
        float indent = m.heavy() ? size * 1.2f + 4 : 0;
        if (indent > 0) g.exclaimCircle(x + size * 0.6f, y + size * 0.37f, size * 1.2f, RED, Gfx.WHITE);
        // false: the same words as the radar card, intensity kept at night too.
        g.textFit(Wx.condition(m, false), x + indent, y, size, Gfx.HEAVY, Gfx.WHITE, maxW - indent, 0.7f, Paint.Align.LEFT, true);
        g.textFit(windShort(m), x, y + size * 1.4f, size, Gfx.HEAVY, Gfx.WHITE, maxW, 0.7f, Paint.Align.LEFT, true);
    }

    /** "270° 12G22 kt", "VRB 3 kt", "Wind calm", or "Wind —" when not reported. */
    private static String windShort(Wx.Metar m) {
        if (m.windKt == null) return "Wind —";
        if (m.windKt < 1) return "Wind calm";
        String gust = m.gustKt != null ? "G" + m.gustKt : "";
        if (m.variable || m.windDir == null) return "VRB " + m.windKt + gust + " kt";
        return String.format(Locale.ROOT, "%03d° %d%s kt", m.windDir, m.windKt, gust);
    }

    /** The wind as the description speaks it. */
    private static String windWords(Wx.Metar m) {
        if (m.windKt == null) return "Wind not reported";
        if (m.windKt < 1) return "Wind calm";
        String speed = m.windKt + " knots" + (m.gustKt != null ? " gusting " + m.gustKt : "");
        return m.variable || m.windDir == null ? "Wind variable, " + speed
                : "Wind " + m.windDir + " degrees " + speed;
    }

    /** Clock, age and UTC time; amber behind a warning mark once old. */
    private static void ageRow(Gfx g, Wx.Metar m, float x, float y, float size, float maxW, long now) {
        Integer age = m.ageMinutes(now);
        boolean old = age != null && age > OLD_MINUTES;
        float icon = size * 1.3f, cy = y + size * 0.37f;
        if (old) g.exclaimCircle(x + icon / 2, cy, icon, AMBER, NAVY);
        else g.clock(x + icon / 2, cy, icon, Gfx.white(0.7));
        float tx = x + icon + 4, room = maxW - icon - 4;
        String text = Wx.ageText(age) + (m.observedAt > 0 ? " · " + zulu(m.observedAt) : "");
        g.textFit(text, tx, y, size, Gfx.HEAVY, old ? AMBER : Gfx.white(0.75), room, 0.75f, Paint.Align.LEFT, true);
    }

    /** "HHmmZ" in UTC, e.g. 1430Z, without the day: the times it labels lie within about a day
     *  of now. 0 or less means "not stated" and gives a dash. */
    static String zulu(long utcMillis) {
        if (utcMillis <= 0) return "—";
        long mins = Math.floorMod(utcMillis / 60_000L, 1440L);
        return String.format(Locale.ROOT, "%02d%02dZ", mins / 60, mins % 60);
    }

    // ── Bars ──

    // The category limits sit at fixed points along both bars (LIFR, IFR, MVFR, then VFR to the
    // end), so each band has room to read even though the scales are far from linear.
    private static final float[] STOPS = {0f, 0.18f, 0.42f, 0.66f, 1f};
    private static final int[] VIS_AT = {0, 1609, 4828, 8047, 10000};
    private static final int[] CEIL_AT = {0, 500, 1000, 3000, 5000};

    static void visBar(Gfx g, Wx.Metar m, float x, float y, float w, float h) {
        // CAVOK promises 10 km or more even when no figure is given.
        Integer vis = m.cavok && m.visM == null ? Integer.valueOf(10000) : m.visM;
        bar(g, "VIS", Wx.visText(vis), vis == null ? null : Wx.Cat.from(vis, null),
                vis == null ? -1 : along(vis, VIS_AT), x, y, w, h);
    }

    static void ceilingBar(Gfx g, Wx.Metar m, float x, float y, float w, float h) {
        // A vertical visibility stands in for a ceiling, as in the TAF's categories.
        Integer ft = m.ceilingFt != null ? m.ceilingFt : m.vertVisFt;
        String label = m.ceilingFt == null && m.vertVisFt != null ? "VV" : "CIG";
        if (ft != null) bar(g, label, Wx.grouped(ft) + " ft", Wx.Cat.from(null, ft), along(ft, CEIL_AT), x, y, w, h);
        else if (noCeiling(m)) bar(g, label, "None", Wx.Cat.VFR, 1, x, y, w, h);
        else bar(g, label, "—", null, -1, x, y, w, h);
    }

    /** No ceiling only when the report says so (CAVOK, no BKN/OVC layer, a clear-sky group);
     *  otherwise a missing one is unknown. */
    private static boolean noCeiling(Wx.Metar m) {
        if (m.cavok) return true;
        for (Wx.Layer l : m.layers) if ("BKN".equals(l.cover) || "OVC".equals(l.cover)) return false;
        return !m.layers.isEmpty() || (m.raw != null && m.raw.matches("(?s).*\\b(NSC|NCD|SKC|CLR)\\b.*"));
    }

    private static float along(int value, int[] at) {
        int i = 1;
        while (i < at.length - 1 && value >= at[i]) i++;
        return Math.min(1, STOPS[i - 1] + (STOPS[i] - STOPS[i - 1]) * Math.max(0, value - at[i - 1]) / (float) (at[i] - at[i - 1]));
    }

    /** Label and value, then a bar h tall: the category zones faintly tinted, filled to the
     *  value in its category's colour; frac < 0 leaves it empty. */
    private static void bar(Gfx g, String label, String value, Wx.Cat cat, float frac,
                            float x, float y, float w, float h) {
        float ts = Math.max(6.5f, h);
        float lw = g.text(label, x, y + ts * 0.1f, ts * 0.8f, Gfx.BLACK, Gfx.white(0.7), Paint.Align.LEFT, true);
        g.textFit(value, x + w, y, ts, Gfx.HEAVY, cat == null ? Gfx.white(0.6) : Gfx.WHITE, w - lw - 4, 0.7f,
                Paint.Align.RIGHT, true);
        float by = y + ts + 3.5f, r = h / 2;
        Path track = new Path();
        track.addRoundRect(new RectF(x, by, x + w, by + h), r, r, Path.Direction.CW);
        g.c.save();
        g.c.clipPath(track);
        // Worst first along the bar, so the enum (best first) is read backwards.
        for (int i = 0; i < 4; i++) g.rect(x + w * STOPS[i], by, x + w * STOPS[i + 1], by + h, Gfx.alpha(Wx.catColor(Wx.Cat.values()[3 - i]), 0.22));
        float fw = Math.max(h, w * frac);
        if (frac >= 0) g.rect(x, by, x + fw, by + h, Wx.catColor(cat));
        g.c.restore();
        g.roundStroke(x, by, x + w, by + h, r, Gfx.white(0.25), 0.6f);
        if (frac >= 0 && frac < 1) g.line(x + fw, by - 1, x + fw, by + h + 1, Gfx.WHITE, 1.2f);
    }

    // ── Wind dial ──

    /** Compass dial, diameter size, centred on (cx, cy): an arrow in from the wind's direction
     *  coloured by strength, any variation arc, the speed in the middle. With runways, the favoured
     *  one lies across it, its head and crosswind written below. standby tones the inks down. */
    static void dial(Gfx g, Wx.Metar m, List<Wx.Runway> runways, float cx, float cy, float size, boolean standby) {
        float r = size / 2;
        double k = standby ? 0.85 : 1;
        g.radialDisc(cx, cy, r, Gfx.alpha(BRAND, 0.6), Gfx.alpha(NAVY, 0.85));
        g.ring(cx, cy, r - 0.5f, Gfx.white(0.35 * k), 1);
        for (int a = 0; a < 360; a += 30) {
            boolean card = a % 90 == 0;
            float sx = (float) Math.sin(Math.toRadians(a)) * r, sy = (float) -Math.cos(Math.toRadians(a)) * r, r1 = card ? 0.78f : 0.84f;
            g.line(cx + sx * 0.94f, cy + sy * 0.94f, cx + sx * r1, cy + sy * r1, Gfx.white((card ? 0.8 : 0.45) * k), card ? 1.2f : 0.8f);
        }
        g.text("N", cx, cy - r * 0.74f, Math.max(5.5f, r * 0.17f), Gfx.BLACK, Gfx.alpha(GOLD_LIGHT, k),
                Paint.Align.CENTER, false);

        int kt = m.windKt == null ? 0 : m.windKt;
        // The radar card's wind steps: green, amber from 10 kt, red from 20.
        int tone = Gfx.alpha(kt >= 20 ? RED : kt >= 10 ? AMBER : GREEN, k);
        int[] vr = Wx.windVariation(m.raw);
        if (vr != null) {
            float ar = r * 0.84f;
            Path arc = new Path();
            // Bearings run clockwise from north and Android angles from east, hence the -90.
            arc.addArc(new RectF(cx - ar, cy - ar, cx + ar, cy + ar), vr[0] - 90, ((vr[1] - vr[0]) % 360 + 360) % 360);
            g.strokeButt(arc, Gfx.alpha(tone, 0.45), r * 0.1f);
        }
        Wx.Favoured fav = runways == null || runways.isEmpty() ? null : Wx.favouredRunway(runways, m);
        if (fav != null) {
            g.c.save();
            g.c.translate(cx, cy);
            g.c.rotate(fav.heading);
            float rw = r * 0.075f, rl = r * 0.62f;
            g.round(-rw, -rl, rw, rl, rw * 0.4f, Gfx.alpha(0xFF2B3242, 0.9));
            g.roundStroke(-rw, -rl, rw, rl, rw * 0.4f, Gfx.white(0.45 * k), 0.6f);
            g.c.restore();
            // After the rotation -y runs along the landing heading, so the threshold, where the
            // ident is painted, is the +y end. Placed by hand, as the text stays upright.
            float is = Math.max(5.5f, r * 0.15f), tr = r * 0.66f, hd = (float) Math.toRadians(fav.heading);
            g.text(fav.ident, cx - (float) Math.sin(hd) * tr, cy + (float) Math.cos(hd) * tr - is * 0.37f, is, Gfx.BLACK,
                    Gfx.alpha(GOLD_LIGHT, k), Paint.Align.CENTER, true);
        }

        boolean steady = m.windKt != null && kt >= 1 && m.windDir != null && !m.variable;
        if (steady) {
            // (ux, uy) points to where the wind comes from; the head points at the centre.
            double rad = Math.toRadians(m.windDir);
            float ux = (float) Math.sin(rad), uy = (float) -Math.cos(rad), half = r * 0.13f;
            float bx = cx + ux * r * 0.66f, by = cy + uy * r * 0.66f;
            g.line(cx + ux * r * 0.9f, cy + uy * r * 0.9f, bx, by, tone, r * 0.08f);
            Path tip = new Path();
            tip.moveTo(cx + ux * r * 0.46f, cy + uy * r * 0.46f);
            tip.lineTo(bx - uy * half, by + ux * half);
            tip.lineTo(bx + uy * half, by - ux * half);
            tip.close();
            g.fill(tip, tone);
        }
        // The speed, VRB above it without a steady direction, the gust (or KT) below.
        boolean calm = m.windKt == null || kt < 1;
        float big = calm ? r * 0.26f : r * 0.42f, small = big * 0.4f;
        float ty = cy - big * 0.37f - (calm ? 0 : big * 0.2f);
        g.text(m.windKt == null ? "—" : calm ? "CALM" : "" + kt, cx, ty, big, Gfx.BLACK, Gfx.white(k), Paint.Align.CENTER, true);
        if (!calm) {
            g.text(m.gustKt != null ? "G" + m.gustKt : "KT", cx, ty + big * 0.74f + 2, small, Gfx.BLACK,
                    m.gustKt != null ? Gfx.alpha(AMBER, k) : Gfx.white(0.6 * k), Paint.Align.CENTER, true);
            if (!steady) g.text("VRB", cx, ty - small * 1.1f - 1, small, Gfx.BLACK, Gfx.white(0.75 * k), Paint.Align.CENTER, true);
        }
        if (fav != null) {
            // The components in the crosswind's colour, or amber for a tailwind.
            float ts = Math.max(7, size * 0.07f), y = cy + r + 5;
            long head = Math.round(fav.head), cross = Math.round(fav.cross);
            String rwy = "RWY " + fav.ident + "  ";
            // Without a steady wind favouredRunway just takes the first open end.
            String comp = !steady ? "no steady wind" : (head >= 0 ? head + " kt head · " : -head + " kt tail · ")
                    + cross + " kt cross" + ("left".equals(fav.crossFrom) ? " L" : "right".equals(fav.crossFrom) ? " R" : "");
            float scale = Math.max(0.7f, Math.min(1, size * 1.3f / g.measure(rwy + comp, ts, Gfx.HEAVY)));
            float x = cx - g.measure(rwy + comp, ts *= scale, Gfx.HEAVY) / 2;
            x += g.text(rwy, x, y, ts, Gfx.HEAVY, GOLD_LIGHT, Paint.Align.LEFT, true);
            g.text(comp, x, y, ts, Gfx.HEAVY, !steady ? Gfx.white(0.75) : head < 0 ? AMBER : Wx.crossColor(fav.cross),
                    Paint.Align.LEFT, true);
        }
    }

    // ── Large pieces ──

    /** Cloud layers as pills on one row; CB or TCU, the cloud that matters, is tinted red.
     *  Returns the y below the block. */
    private static float layers(Gfx g, Wx.Metar m, float x, float y, float w) {
        g.text("CLOUD", x, y, 8, Gfx.BLACK, GOLD_LIGHT);
        y += 12;
        if (m.layers.isEmpty()) {
            String s = m.vertVisFt != null ? "Sky obscured, VV " + Wx.grouped(m.vertVisFt) + " ft"
                    : m.cavok ? "No significant cloud (CAVOK)" : "No cloud reported";
            g.textFit(s, x, y + 2, 9, Gfx.HEAVY, Gfx.white(0.85), w, 0.75f, Paint.Align.LEFT, true);
            return y + 14;
        }
        float cx = x;
        for (Wx.Layer l : m.layers) {
            String s = l.cover + (l.baseFt != null ? " " + Wx.grouped(l.baseFt) + " ft" : "") + (l.type != null ? " " + l.type : "");
            if (g.measure(s, 9, Gfx.HEAVY) + 14 > x + w - cx) break;
            boolean convective = "CB".equals(l.type) || "TCU".equals(l.type);
            cx += g.capsule(s, cx, y, 9, Gfx.HEAVY, convective ? Gfx.alpha(RED, 0.4) : Gfx.black(0.28), Gfx.WHITE,
                    convective ? RED : Gfx.white(0.16), 7, 3, false) + 5;
        }
        return y + 15;
    }

    /** The worst category anywhere in the TAF and when, in that category's colour. */
    private static void worstLine(Gfx g, Wx.Taf taf, float x, float y, float w) {
        Wx.Band b = taf.worst();
        if (b == null) return;
        g.textFit("Worst " + b.cat.code + " · " + ("INITIAL".equals(b.label) ? "" : b.label + " ") + zulu(b.from) + "–"
                + zulu(b.to), x, y, 7.5f, Gfx.HEAVY, Wx.catColor(b.cat), w, 0.75f, Paint.Align.LEFT, true);
    }

    /** The raw report on a plate, in as many lines (up to four) as fit above bottom. */
    private static void rawReport(Gfx g, Wx.Metar m, float x, float y, float w, float bottom) {
        int fit = Math.min(4, (int) ((bottom - y - 20) / 11));
        if (m.raw == null || m.raw.trim().isEmpty() || fit < 1) return;
        g.text("REPORT", x, y, 8, Gfx.BLACK, GOLD_LIGHT);
        List<String> lines = g.wrap(m.raw.trim(), 8, Gfx.MONO, w - 16, fit);
        g.plate(x, y + 12, x + w, y + 20 + lines.size() * 11, 8);
        for (int i = 0; i < lines.size(); i++) g.text(lines.get(i), x + 8, y + 17 + i * 11, 8, Gfx.MONO, Gfx.white(0.9));
    }
}
