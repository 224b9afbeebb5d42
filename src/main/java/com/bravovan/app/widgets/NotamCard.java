package com.bravovan.app.widgets;

import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** NOTAMs card: a runway diagram showing what is shut, beside counts by kind, the leading
 *  NOTAM in force with its validity bar, and a count badge. The runway diagram is what makes
 *  it useful at a glance: you see at once which runway is shut. */
final class NotamCard {

    private NotamCard() {}

    /** What the card needs from the latest fetch: the airport's runways (to draw) and its
     *  NOTAMs. The profile flag adds a house mark beside the ident. */
    static final class Data {
        String icao;
        List<Wx.Runway> runways = new ArrayList<>();
        List<Wx.Notam> notams;
        boolean followsProfile;
    }

    static final int NAVY = 0xFF0D1629, BRAND = 0xFF1B3A7A, GOLD = 0xFFC9981F, GOLD_LIGHT = 0xFFF5D97A;

    static void draw(Frame f, Data data, boolean standby, long now) {
        // A null list means there is no NOTAM data and the card shows as unavailable. An empty
        // list still draws the card, with "Nothing in force".
        if (data.notams == null) { Unavailable.draw(f, data.icao, "NOTAMs", standby); return; }
        Wx.NotamState ns = Wx.notamState(data.notams, now);
        backdrop(f, !ns.closures.isEmpty(), standby);
        switch (f.fam) {
            case SMALL:  small(f, data, ns, now); break;
            case MEDIUM: medium(f, data, ns, now); break;
            default:     large(f, data, ns, now); break;
        }
        // Like the rest of the card, this description treats the first active entry as the leading
        // NOTAM.
        StringBuilder desc = new StringBuilder("NOTAMs for ").append(data.icao).append(". ")
                .append(ns.active.size()).append(Wx.staleList(ns.active) ? " NOTAMs (not current)" : " in force");
        if (!ns.closures.isEmpty()) {
            desc.append(", including a runway closure");
        }
        desc.append(". ");
        if (!ns.active.isEmpty()) {
            desc.append(ns.active.get(0).title).append(", ")
                    .append(Wx.validityText(ns.active.get(0), now)).append('.');
        }
        f.description = desc.toString();
    }

    // ── Small ──

    private static void small(Frame f, Data data, Wx.NotamState ns, long now) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh, p = 14;
        title(g, data, p, p, 15, w * 0.55f);
        badge(g, ns.active.size(), !ns.closures.isEmpty(), w - p - 15, p + 15, 30);
        f.refresh = refreshButton(g, w - p - 30 - p, p + 15, 8);

        // The leading item sits at the bottom; the diagram and tiles share the band above it.
        float leadSize = 9, leadLine = leadSize + 4;
        float valH = 26.15f;
        float valTop = h - p - valH;
        float gap = 6;
        float diagTop = p + 36;
        // The diagram is never smaller than 48, even when the band is shorter, and never wider
        // than 40% of the card; the next line centers it in the band.
        float diagSize = Math.max(48, Math.min(valTop - gap - diagTop, w * 0.40f));
        float diagY = (diagTop + valTop - gap) / 2 - diagSize / 2;
        runwayDiagram(g, data.runways, ns.closures, p, diagY, diagSize, diagSize, false);
        float tilesX = p + diagSize + gap;
        tileGrid(g, ns.active, tilesX, diagY, w - p - tilesX, diagSize, 2, 3, 0);
        leadLine(g, ns.active, p, valTop, leadSize, w - p * 2);
        if (!ns.active.isEmpty()) {
            validityBar(g, ns.active.get(0), now, p, valTop + leadLine, w - p * 2, 7.5f, true);
        }
    }

    // ── Medium ──

    private static void medium(Frame f, Data data, Wx.NotamState ns, long now) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh, p = 16;
        title(g, data, p, p, 17, w * 0.40f);
        badge(g, ns.active.size(), !ns.closures.isEmpty(), w - p - 15, p + 16, 30);
        float textRight = w - p - 15 - 6;
        float textW = g.text(Wx.staleList(ns.active) ? "NOTAMs (not current)" : "in force", textRight,
                ns.upcoming > 0 ? p + 7 : p + 12, 8.5f, Gfx.BLACK, Gfx.WHITE, Paint.Align.RIGHT, false);
        if (ns.upcoming > 0) {
            textW = Math.max(textW, g.text("+" + ns.upcoming + " starting soon", textRight, p + 18, 7.5f,
                    Gfx.MEDIUM, Gfx.white(0.65), Paint.Align.RIGHT, false));
        }
        float btnR = 8;
        // The button sits left of the wider of the two right-aligned lines, so it clears both.
        f.refresh = refreshButton(g, textRight - textW - btnR - 8, p + 16, btnR);

        // "Also in force" rows need more height than this band has, so only show them when
        // there's room. The diagram and tile grid shrink to fit above them.
        float bottom = h - p;
        // If the card is under 230 tall, or there is only one NOTAM, the diagram band runs all the
        // way down to the bottom padding.
        boolean alsoRoom = h >= 230 && ns.active.size() > 1;
        float zoneBottom = alsoRoom ? 148 : bottom;
        // With the extra rows the band runs from 56 to 148, so the diagram is min(88, 92) = 88.
        float diagSize = Math.min(88, zoneBottom - 56);
        float zoneMid = (56 + zoneBottom) / 2;
        float diagY = zoneMid - diagSize / 2;
        runwayDiagram(g, data.runways, ns.closures, p, diagY, diagSize, diagSize, true);
        float tilesX = p + diagSize + 10;
        float bandW = w - p - tilesX;
        float gridTop = zoneMid - 41.18f;
        tileGrid(g, ns.active, tilesX, gridTop, bandW, 48, 3, 1, 1);
        float leadTop = gridTop + 48 + 6;
        leadLine(g, ns.active, tilesX, leadTop, 9.5f, bandW);
        if (!ns.active.isEmpty()) {
            validityBar(g, ns.active.get(0), now, tilesX, leadTop + 10 + 5, bandW, 8, true);
        }

        if (alsoRoom) {
            float y = zoneBottom + 12;
            g.text("ALSO IN FORCE", p, y, 8, Gfx.BLACK, GOLD_LIGHT);
            y += 14;
            // Rows are 36 tall and capped at active.size() - 1, because index 0 is the leading
            // item already shown above. Example: h = 300 gives bottom 284 and y 174, so (284 - 174
            // + 4) / 36 = 3 rows.
            int rows = Math.min(ns.active.size() - 1, (int) ((bottom - y + 4) / 36));
            for (int i = 0; i < rows; i++) {
                row(g, ns.active.get(1 + i), p, y + i * 36, w - p * 2, now);
            }
        }
    }

    // ── Large ──

    private static void large(Frame f, Data data, Wx.NotamState ns, long now) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh, p = 16;
        title(g, data, p, p, 19, w * 0.45f);
        // Count + context, right-aligned beside the badge.
        badge(g, ns.active.size(), !ns.closures.isEmpty(), w - p - 17, p + 18, 34);
        float rightX = w - p - 17 - 6;
        g.text(ns.active.size() + (Wx.staleList(ns.active) ? " NOTAMs (not current)" : " in force"), rightX,
                p + 8, 10, Gfx.BLACK, Gfx.WHITE, Paint.Align.RIGHT, false);
        if (ns.upcoming > 0) {
            g.text("+" + ns.upcoming + " starting this week", rightX, p + 21, 8, Gfx.MEDIUM,
                    Gfx.white(0.65), Paint.Align.RIGHT, false);
        } else {
            g.text("of " + ns.published + " published", rightX, p + 21, 8, Gfx.MEDIUM, Gfx.white(0.65),
                    Paint.Align.RIGHT, false);
        }

        float diag = 104;
        float diagY = p + 46;
        runwayDiagram(g, data.runways, ns.closures, p, diagY, diag, diag, true);
        float tilesX = p + diag + 10;
        tileGrid(g, ns.active, tilesX, diagY + 2, w - p - tilesX, 100, 2, 2, 2);

        float y = diagY + diag + 14;
        g.text(ns.active.isEmpty() ? "NOTHING OPERATIONAL IN FORCE" : "MOST IMPORTANT FIRST", p, y, 8, Gfx.BLACK, GOLD_LIGHT);
        y += 14;
        float bottom = h - p - 9;
        // At most 4 rows are drawn, never more than there are NOTAMs, each 34 tall. Leftover
        // height is spread between rows, up to 8 each. Example: 160 free for 4 rows leaves (160 -
        // 136) / 4 = 6.
        int maxRows = Math.min(4, Math.min(ns.active.size(), (int) ((bottom - 4 - y) / 34)));
        float gapBetween = maxRows > 0 ? Math.min(8, Math.max(0, (bottom - 6 - y - maxRows * 34) / Math.max(1, maxRows))) : 0;
        for (int i = 0; i < maxRows; i++) {
            row(g, ns.active.get(i), p, y + i * (34 + gapBetween), w - p * 2, now);
        }
        // The overflow note appears only when at least one row was drawn.
        if (ns.active.size() > maxRows && maxRows > 0) {
            g.text("+" + (ns.active.size() - maxRows) + " more in the app", p, bottom, 8.5f, Gfx.HEAVY, Gfx.white(0.7));
        }
        g.text("Tap for the full briefing", w - p - 8 - 14, bottom, 8.5f, Gfx.MEDIUM, Gfx.white(0.55),
                Paint.Align.RIGHT, false);
        f.refresh = refreshButton(g, w - p - 8, bottom + 4, 8);
    }

    // ── Shared pieces ──

    static RectF refreshButton(Gfx g, float cx, float cy, float r) {
        g.circle(cx, cy, r, Gfx.white(0.16));
        g.refresh(cx, cy, r * 1.1f, Gfx.white(0.85));
        // The touch area extends 9 beyond the circle on every side: r = 8 gives a 34 × 34 target.
        return new RectF(cx - r - 9, cy - r - 9, cx + r + 9, cy + r + 9);
    }

    /** Navy gradient, grid, rings, and a corner glow that turns red when a runway is
     *  closed. Standby dims it. */
    private static void backdrop(Frame f, boolean hasClosure, boolean standby) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh;
        g.linearRect(0, 0, w, h, 0, h, w, 0, new int[]{NAVY, BRAND, 0xFF23489A});

        // Faint grid.
        int grid = Gfx.white(0.035);
        float step = 18;
        for (float x = 0; x <= w; x += step) {
            g.line(x, 0, x, h, grid, 0.5f);
        }
        for (float y = 0; y <= h; y += step) {
            g.line(0, y, w, y, grid, 0.5f);
        }

        // Rings spreading from the bottom-right corner.
        float cx = w * 0.92f, cy = h * 1.02f;
        for (int i = 1; i <= 5; i++) {
            g.ring(cx, cy, i * Math.min(w, h) * 0.22f, Gfx.white(0.05), 0.8f);
        }

        // Glow from the top-right corner: red for a closure, otherwise a quiet gold.
        g.glow(w, 0, 0, Math.max(w, h) * 0.7f, Gfx.alpha(hasClosure ? 0xFFEF4444 : GOLD_LIGHT, hasClosure ? 0.38 : 0.16));
        if (standby) {
            g.rect(0, 0, w, h, Gfx.black(0.12));
        }
    }

    private static void title(Gfx g, Data data, float x, float y, float size, float maxW) {
        g.text("NOTAMs", x, y, size * 0.5f, Gfx.BLACK, GOLD_LIGHT);
        float ty = y + size * 0.5f + 4;
        float end = g.textFit(data.icao, x, ty, size, Gfx.BLACK, Gfx.WHITE, maxW, 0.7f, Paint.Align.LEFT, false);
        if (data.followsProfile) {
            g.house(x + end + 4 + size * 0.26f, ty + size * 0.37f, size * 0.52f, Gfx.white(0.6));
        }
    }

    /** The NOTAM count: a circle, red if anything closes a runway, gold otherwise. */
    private static void badge(Gfx g, int count, boolean hasClosure, float cx, float cy, float d) {
        float r = d / 2;
        Path circle = new Path();
        circle.addCircle(cx, cy, r, Path.Direction.CW);
        g.linearPath(circle, cx, cy - r, cx, cy + r, hasClosure
                ? new int[]{0xFFF87171, 0xFFB91C1C} : new int[]{GOLD_LIGHT, GOLD});
        g.ring(cx, cy, r - 0.5f, Gfx.white(0.6), 1);
        String s = String.valueOf(count);
        float fit = g.fit(s, d * 0.48f, Gfx.BLACK, d * 0.8f, 0.5f);
        g.text(s, cx, cy - fit * 0.37f, fit, Gfx.BLACK, hasClosure ? Gfx.WHITE : NAVY, Paint.Align.CENTER, false);
    }

    /** The leading NOTAM: a closure octagon or its kind icon, then its title; a check mark
     *  when nothing is in force. */
    private static void leadLine(Gfx g, List<Wx.NotamItem> active, float x, float y, float size, float maxW) {
        float iq = size * 1.25f;
        float indent = iq + 5;
        if (active.isEmpty()) {
            g.sealCheck(x + iq / 2, y + size * 0.4f, iq, 0xFF34D399, NAVY);
            g.text("Nothing in force", x + indent, y, size + 0.5f, Gfx.BLACK, Gfx.WHITE);
            return;
        }
        Wx.NotamItem lead = active.get(0);
        if (lead.closesRunway()) {
            g.xOctagon(x + iq / 2, y + size * 0.4f, iq, lead.kind.color, Gfx.WHITE);
        } else {
            g.kindIcon(lead.kind, x + iq / 2, y + size * 0.4f, iq * 0.9f, lead.kind.color, 0xFF14254D);
        }
        g.textFit(lead.title, x + indent, y, size + 0.5f, Gfx.BLACK, Gfx.WHITE, maxW - indent, 0.7f, Paint.Align.LEFT, false);
    }

    /** One icon tile per kind with its count. style: 0 = icon and count centered (small),
     *  1 = with the short name (medium), 2 = larger, with the full name (large). */
    private static void tileGrid(Gfx g, List<Wx.NotamItem> active, float x, float y, float w, float h,
                                 int cols, int rows, int style) {
        Wx.Kind[] kinds = new Wx.Kind[]{Wx.Kind.RUNWAY, Wx.Kind.TAXIWAY,
                Wx.Kind.NAVAID, Wx.Kind.AIRSPACE, Wx.Kind.AERODROME, Wx.Kind.OBSTACLE};
        int[] counts = new int[kinds.length];
        for (Wx.NotamItem n : active) {
            // Counts are indexed by ordinal, not by position in kinds, so every kind in active
            // must have an ordinal below kinds.length.
            counts[n.kind.ordinal()]++;
        }
        // The row count is the ceiling of 6 / cols: 2 columns give 3 rows, 3 columns give 2.
        int gridRows = (kinds.length + cols - 1) / cols;
        float gap = style == 2 ? 5 : style == 1 ? 4 : 3;
        // Tiles share out whatever is left after the gaps. Example: w = 100, 2 columns and gap 5
        // give tiles 47.5 wide.
        float tw = (w - gap * (cols - 1)) / cols;
        float th = (h - gap * (gridRows - 1)) / gridRows;
        for (int i = 0; i < kinds.length; i++) {
            int cr = i / cols, cc = i % cols;
            tile(g, kinds[i], counts[kinds[i].ordinal()], x + cc * (tw + gap), y + cr * (th + gap), tw, th, style);
        }
    }

    private static void tile(Gfx g, Wx.Kind kind, int count, float x, float y, float w, float h, int style) {
        boolean on = count > 0;
        float r = style == 2 ? 9 : 6;
        if (on) {
            g.linearRound(x, y, x + w, y + h, r, x, y, x + w, y + h,
                    new int[]{kind.color, Gfx.alpha(kind.color, 0.72)});
        } else {
            g.round(x, y, x + w, y + h, r, Gfx.white(0.07));
        }
        g.roundStroke(x, y, x + w, y + h, r, Gfx.white(on ? 0.25 : 0.1), 0.6f);

        int ink = on ? Gfx.WHITE : Gfx.white(0.38);
        float iq = style == 2 ? 13 : style == 1 ? 11 : 10;
        float numPx = style == 2 ? 15 : style == 1 ? 12 : 11;
        float cellY = y + h / 2;   // icon and numbers are vertically centered on every card
        float iconPad = style == 0 ? 5 : 7;
        if (style == 0) {
            // Small: icon then count, centered as a group.
            float groupW = iq + 3 + g.measure(String.valueOf(count), numPx, Gfx.BLACK);
            float gx = x + (w - groupW) / 2;
            g.kindIcon(kind, gx + iq / 2, cellY, iq, ink, on ? kind.color : 0xFF1C2D5A);
            g.text(String.valueOf(count), gx + iq + 3, cellY - numPx * 0.37f, numPx, Gfx.BLACK, ink);
            return;
        }
        float gx = x + iconPad;
        g.kindIcon(kind, gx + iq / 2, cellY, iq, ink, on ? kind.color : 0xFF1C2D5A);
        float ax = gx + iq + 5;
        float end = g.text(String.valueOf(count), ax, cellY - numPx * 0.37f, numPx, Gfx.BLACK, ink);
        float textStart = ax + end + 5;
        float nameSize = style == 2 ? 10 : 8;
        // Large tiles show the full name, medium ones the short name.
        String name = style == 2 ? kind.label : kind.shortLabel;
        g.textFit(name, textStart, cellY - nameSize * 0.37f, nameSize, Gfx.BLACK, ink, x + w - iconPad - textStart, 0.7f, Paint.Align.LEFT, false);
    }

    /** Validity bar in the kind's color, optionally with a status dot and the validity text
     *  above it. Permanent NOTAMs get a dashed line, timed ones a dot at the fill's end. */
    private static void validityBar(Gfx g, Wx.NotamItem n, long now, float x, float y, float w, float h, boolean labels) {
        if (labels) {
            // The dot is green only when the NOTAM is in effect now and its data is current.
            boolean statusOk = n.active(now) && !n.stale;
            float dot = h * 0.3f;
            g.circle(x + dot, y + h * 0.37f, dot, statusOk ? 0xFF34D399 : Gfx.white(0.4));
            float sx = x + h * 0.6f + 4;
            float word = sx + (g.text(n.stale ? "Not current" : statusOk ? "Active now" : "Not yet", sx, y,
                    h, Gfx.BLACK, Gfx.WHITE) + 4);
            // On stale data only the "data from" stamp is shown.
            String values = n.stale ? (n.asOf != null ? "data from " + n.asOf : "")
                    : Wx.validityText(n, now);
            g.textFit(values, word, y, h, Gfx.MEDIUM, Gfx.white(0.75), x + w - word, 0.7f, Paint.Align.LEFT, false);
            y += h + 4;
        }
        float barH = Math.max(2.5f, h * 0.42f);
        double frac = Wx.validityFraction(n, now);
        g.round(x, y, x + w, y + barH, barH / 2, Gfx.white(0.14));
        float fillW = (float) (w * frac);
        // The fill is at least 4 wide, so a NOTAM that has barely begun still shows a sliver. The
        // dot below uses the unclamped fillW.
        g.round(x, y, x + Math.max(4, fillW), y + barH, barH / 2, n.kind.color);
        // Permanent NOTAMs get the dashed line and timed ones a dot only when to is set; any
        // others get neither.
        if (n.permanent) {
            Path dashed = new Path();
            dashed.moveTo(x + 2, y + barH / 2);
            dashed.lineTo(x + w - 2, y + barH / 2);
            g.dashed(dashed, Gfx.white(0.55), 1, 2, 3);
        } else if (n.to > 0) {
            g.circle(x + fillW, y + barH / 2, h * 0.28f, Gfx.WHITE);
        }
    }

    /** One NOTAM row: kind chip, title, id, detail, validity, and its own bar. */
    private static void row(Gfx g, Wx.NotamItem n, float x, float y, float w, long now) {
        float sq = 24;
        g.round(x, y, x + sq, y + sq, 6, n.kind.color);
        if (n.closesRunway()) {
            g.xOctagon(x + sq / 2, y + sq / 2, 14, Gfx.WHITE, n.kind.color);
        } else {
            g.kindIcon(n.kind, x + sq / 2, y + sq / 2, 13, Gfx.WHITE, n.kind.color);
        }
        float tx = x + sq + 7, tw = w - sq - 7;
        String valid = Wx.validityText(n, now);
        float vw = g.measure(valid, 8, Gfx.BLACK);
        g.text(valid, x + w, y + 0.5f, 8, Gfx.BLACK, brighten(n.kind.color), Paint.Align.RIGHT, false);
        // The title leaves room for the right-aligned validity text plus 50 for the id.
        float end = g.textFit(n.title, tx, y, 10, Gfx.BLACK, Gfx.WHITE, tw - vw - 50, 0.75f, Paint.Align.LEFT, false);
        g.textFit(n.id, tx + end + 4, y + 1.5f, 7.5f, Gfx.MONO, Gfx.white(0.5), tw - vw - end - 10, 0.8f, Paint.Align.LEFT, false);
        g.textFit(n.detail, tx, y + 13, 8.5f, Gfx.MEDIUM, Gfx.white(0.82), tw, 0.9f, Paint.Align.LEFT, false);
        validityBar(g, n, now, tx, y + 25, tw, 6, false);
    }

    // ── Runway diagram ───────────────────────────────────────────────────────────────────

    /** Runway picture with each runway rotated to its heading, longer runways drawn longer and
     *  parallel runways side by side, under a north mark. Closed runways are tinted red with
     *  X marks; partial closures get a dashed outline and a single mark. With idents on, each
     *  end's ident is written beyond it. */
    static void runwayDiagram(Gfx g, List<Wx.Runway> runways, List<Wx.NotamItem> closures,
                              float x, float y, float w, float h, boolean showIdents) {
        float cx = x + w / 2, cy = y + h / 2;
        float half = Math.min(w, h) / 2;
        float rad = half * 0.28f;

        // Rounded panel the diagram sits on.
        g.round(x, y, x + w, y + h, rad, Gfx.black(0.28));
        g.roundStroke(x, y, x + w, y + h, rad, Gfx.white(0.18), 0.6f);

        // North mark: a small gold arrow and "N" in the top-right corner.
        Path arrow = new Path();
        arrow.moveTo(x + w - half * 0.2f, y + half * 0.1f);
        arrow.lineTo(x + w - rad, y + half * 0.3f);
        arrow.lineTo(x + w - half * 0.12f, y + half * 0.3f);
        arrow.close();
        g.fill(arrow, GOLD_LIGHT);
        float ns = Math.max(6, half * 0.13f);
        g.text("N", x + w - half * 0.2f, y + half * 0.42f - ns * 0.37f, ns,
                Gfx.BLACK, GOLD_LIGHT, Paint.Align.CENTER, false);

        // With no runways the panel and north mark are still drawn, and a placeholder takes the
        // diagram's place.
        if (runways == null || runways.isEmpty()) {
            float ls = Math.max(7, half * 0.16f);
            g.text("Runways", cx, cy - ls, ls, Gfx.HEAVY, Gfx.white(0.6), Paint.Align.CENTER, false);
            g.text("not listed", cx, cy + 2, ls, Gfx.HEAVY, Gfx.white(0.6), Paint.Align.CENTER, false);
            return;
        }
        // Starting at 1 keeps the division below defined when no runway has a length.
        int longest = 1;
        for (Wx.Runway r : runways) {
            if (r.lengthFt != null) longest = Math.max(longest, r.lengthFt);
        }

        // Runways within 25° of each other form a group, spread side by side from left to right.
        float width = half * 0.17f;
        Map<Wx.Runway, Float> lateral = new HashMap<>();
        List<Wx.Runway> left = new ArrayList<>(runways);
        while (!left.isEmpty()) {
            Wx.Runway anchor = left.get(0);
            Integer ah = anchor.heading();
            List<Wx.Runway> group = new ArrayList<>();
            for (Wx.Runway r : left) {
                Integer h2 = r.heading();
                // A runway without a heading never joins another group; only the anchor itself is
                // added here. Each pass therefore removes at least one runway, so the loop ends.
                if (ah == null || h2 == null) {
                    if (r == anchor) group.add(r);
                } else {
                    // Headings are folded modulo 180 so both directions of one strip compare
                    // equal, and the extra +180 turns Java's negative remainder positive. Example:
                    // headings 10 and 350 give ((-340 % 180) + 180) % 180 = 20, and min(20, 160) =
                    // 20 is within the 25° limit.
                    int d = Math.abs(((ah - h2) % 180 + 180) % 180);
                    if (Math.min(d, 180 - d) <= 25) group.add(r);
                }
            }
            left.removeAll(group);
            // L ends sort before unsuffixed ones and R ends after, so lower offsets go to the left
            // runway. Collections.sort is stable, so ties keep their list order.
            Collections.sort(group, (p, q) -> Integer.compare(side(p), side(q)));
            for (int i = 0; i < group.size(); i++) {
                // Offsets are centered on zero: a group of three gets -1, 0, 1 and a pair gets
                // -0.5 and 0.5. A lone runway gets 0 and stays on the panel center.
                lateral.put(group.get(i), (i - (group.size() - 1) / 2f));
            }
        }

        // The clip keeps offset or long runways inside the panel; the final restore balances this
        // save.
        g.c.save();
        g.c.clipRect(x, y, x + w, y + h);
        for (Wx.Runway r : runways) {
            Integer heading = r.heading();
            if (heading == null) continue;   // no heading: nothing to draw
            Float shift = lateral.get(r);
            float lat = shift == null ? 0 : shift;
            // Lengths are scaled against the longest known one, with a floor of 0.55 so short
            // strips stay readable. A runway without a length is drawn full size. Example: 4000 ft
            // beside 10000 ft gives 0.55, not 0.4.
            double frac = r.lengthFt == null ? 1.0 : Math.max(0.55, r.lengthFt / (double) longest);
            // The longest runway spans 1.45 × half, about 72% of the panel's shorter side.
            // Parallel offsets can still push its ends past the panel, and the clip handles that.
            float runLen = (float) (half * 1.45 * frac);

            Wx.NotamItem closure = null;
            for (Wx.NotamItem n : closures) {
                if (n.closedRunways.contains(r.le) || n.closedRunways.contains(r.he)) {
                    closure = n;
                    break;
                }
            }
            // r.closed alone gives the full red treatment. partial can only come from a matching
            // NOTAM, and the first matching closure wins.
            boolean hit = r.closed || closure != null;
            boolean partial = closure != null && closure.partial;

            // A save and restore per runway keeps each rotation and shift from stacking onto the
            // next runway.
            g.c.save();
            g.c.translate(cx, cy);
            g.c.rotate(heading);
            // This translate comes after the rotate, so the shift runs across the runway rather
            // than across the screen. It is 2.5 runway widths per offset step.
            g.c.translate(lat * width * 2.5f, 0);   // sideways offset within a parallel group
            float corner = width * 0.15f;
            g.round(-width / 2, -runLen / 2, width / 2, runLen / 2, corner, 0xFF2B3242);
            g.roundStroke(-width / 2, -runLen / 2, width / 2, runLen / 2, corner, Gfx.white(0.7), 0.6f);

            // Threshold bars at both ends, dashed centerline between them.
            for (int end = -1; end <= 1; end += 2) {
                for (int k = -1; k <= 1; k++) {
                    g.line(k * width * 0.25f, end * (runLen / 2 - width * 0.45f) - width * 0.25f,
                            k * width * 0.25f, end * (runLen / 2 - width * 0.45f) + width * 0.25f,
                            Gfx.white(0.75), Math.max(0.5f, width * 0.08f));
                }
            }
            Path centerline = new Path();
            centerline.moveTo(0, -runLen / 2 + width);
            centerline.lineTo(0, runLen / 2 - width);
            g.dashed(centerline, Gfx.white(0.7), Math.max(0.5f, width * 0.08f), width * 0.4f, width * 0.3f);

            if (hit) {
                if (!partial) {
                    g.round(-width / 2, -runLen / 2, width / 2, runLen / 2, corner, Gfx.alpha(0xFFEF4444, 0.45));
                    g.line(0, -runLen / 2 - width * 0.4f, 0, runLen / 2 + width * 0.4f, 0xFFEF4444, width * 0.32f);
                } else {
                    Path shut = new Path();
                    shut.addRoundRect(new RectF(-width / 2, -runLen / 2, width / 2, runLen / 2),
                            corner, corner, Path.Direction.CW);
                    g.dashed(shut, 0xFFEF4444, width * 0.18f, width * 0.5f, width * 0.35f);
                }
                // X marks on the closed runway: a white stroke under a red one.
                for (float mark : partial ? new float[]{0} : new float[]{-0.28f, 0.28f}) {
                    float my = mark * runLen;
                    float arm = width * 0.95f;
                    for (int pass = 0; pass < 2; pass++) {
                        int color = pass == 0 ? Gfx.WHITE : 0xFFEF4444;
                        float stroke = pass == 0 ? width * 0.42f : width * 0.26f;
                        g.line(-arm, my - arm, arm, my + arm, color, stroke);
                        g.line(arm, my - arm, -arm, my + arm, color, stroke);
                    }
                }
            }
            g.c.restore();

            if (showIdents) {
                double rr = Math.toRadians(heading);
                float is = Math.max(6, half * 0.14f);
                String[] idents = {r.le, r.he};
                float[] sides = {1, -1};
                for (int i = 0; i < 2; i++) {
                    float s = sides[i];
                    // These two lines repeat the canvas transform by hand, because idents are
                    // drawn after the restore and stay unrotated: rotate by heading, then shift
                    // lat across the runway and s along it. The le ident goes past the local +y
                    // end and the he ident past the -y end, each half * 0.11 beyond the runway's
                    // end.
                    float lx = cx + (float) Math.cos(rr) * (lat * width * 2.5f) - (float) Math.sin(rr) * (s * (half * 0.11f + runLen / 2));
                    float ly = (float) Math.sin(rr) * (lat * width * 2.5f) + cy + s * (half * 0.11f + runLen / 2) * (float) Math.cos(rr);
                    // Each ident is tinted on its own: a closure naming only one end reddens only
                    // that label, while r.closed reddens both. The runway body above is marked as
                    // soon as either end is named.
                    boolean shut = (closure != null && closure.closedRunways.contains(idents[i])) || r.closed;
                    g.text(idents[i], lx, ly - is * 0.37f, is, Gfx.BLACK,
                            shut ? 0xFFFCA5A5 : Gfx.white(0.9), Paint.Align.CENTER, false);
                }
            }
        }
        g.c.restore();
    }

    /** Left/right order of a runway in a parallel group, from its ident's suffix. */
    private static int side(Wx.Runway r) {
        if (r.le.endsWith("L")) return -1;
        if (r.le.endsWith("R")) return 1;
        return 0;
    }

    /** A color lifted 35% toward white, for text on the dark background. */
    private static int brighten(int c) {
        // Each channel moves 35% of its distance toward 255, in integer math, and alpha is forced
        // opaque. Example: 64 becomes 64 + 191 × 35 / 100 = 130.
        int r = (c >> 16) & 0xFF, gr = (c >> 8) & 0xFF, b = c & 0xFF;
        return 0xFF000000 | ((r + (255 - r) * 35 / 100) << 16) | ((gr + (255 - gr) * 35 / 100) << 8)
                | (b + (255 - b) * 35 / 100);
    }
}
