/*
 * Wraps one Canvas and one reusable Paint to draw antialiased widget cards. Every primitive first
 * resets that shared Paint through fillP, strokeP or textP, then sets only what it needs and
 * draws, so no shader, dash or shadow carries over into the next call. Composite helpers such as
 * plate, capsule and the glyph methods are built from these primitives, with glyph geometry given
 * as fractions of a size box around a center point. Text helpers measure with the same Paint setup
 * used for drawing, so fitting, ellipsizing and wrapping agree with what text() renders. A small
 * seeded generator and a string hash give repeatable pseudo-random values.
 */
package com.bravovan.app.widgets;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

/**
 * Antialiased drawing helpers used to paint widget cards onto a canvas.
 */
final class Gfx {

    /**
     * Shared typefaces, created once when the class loads and passed into the text helpers.
     */
    static final Typeface BLACK = Typeface.create("sans-serif-black", Typeface.NORMAL);
    static final Typeface HEAVY = Typeface.create("sans-serif", Typeface.BOLD);
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    static final Typeface MONO = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);

    static final int WHITE = 0xFFFFFFFF;
    /**
     * Drop-shadow color used by text(): black with partial alpha.
     */
    static final int SHADOW = 0x59000000;

    final Canvas c;
    /**
     * A single Paint is reused by every draw and reset by each helper, so a Paint returned from
     * textP must be used before the next helper call.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    Gfx(Canvas c) {
        this.c = c;
    }

    /** Scales the color's own alpha by the given factor, clamped to [0, 1]. */
    static int alpha(int color, double alpha) {
        // Clamping and then multiplying by the color's existing alpha makes the factors compose.
        // For example, 0x80FFFFFF with 0.5 gives round(0.5*128)=64, so the result is 0x40FFFFFF. A
        // factor of 1.5 is clamped to 1 and leaves the color unchanged.
        int a = (int) Math.round(Math.max(0.0, Math.min(1.0, alpha)) * ((color >>> 24) & 0xff));
        // Keeps the RGB bits and replaces only the alpha byte; a is at most 255, so the shift
        // cannot spill past bit 31.
        return (color & 0x00FFFFFF) | (a << 24);
    }

    static int white(double alpha) {
        return alpha(WHITE, alpha);
    }

    static int black(double alpha) {
        return alpha(0xFF000000, alpha);
    }

    private Paint fillP(int color) {
        // Clears any shader, path effect, shadow or alignment left by a previous call before this
        // call's settings apply.
        p.reset();
        // reset() also drops the flags set in the constructor, so antialiasing has to be turned
        // back on here.
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.FILL);
        p.setColor(color);
        return p;
    }

    private Paint strokeP(int color, float width) {
        p.reset();
        p.setAntiAlias(true);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(width);
        // Round caps and joins are the default; strokeButt, dashed and refresh switch to butt caps
        // after this returns.
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(color);
        return p;
    }

    void fill(Path path, int color) {
        c.drawPath(path, fillP(color));
    }

    void stroke(Path path, int color, float width) {
        c.drawPath(path, strokeP(color, width));
    }

    void strokeButt(Path path, int color, float width) {
        Paint p = strokeP(color, width);
        // Butt caps end the stroke exactly at the path ends instead of extending it by half the
        // width.
        p.setStrokeCap(Paint.Cap.BUTT);
        c.drawPath(path, p);
    }

    void dashed(Path path, int color, float width, float on, float off) {
        Paint p = strokeP(color, width);
        p.setStrokeCap(Paint.Cap.BUTT);
        // Draws on units and skips off units, starting at phase 0; butt caps keep each dash
        // exactly on units long.
        p.setPathEffect(new DashPathEffect(new float[]{on, off}, 0f));
        c.drawPath(path, p);
    }

    void rect(float x1, float y1, float x2, float y2, int color) {
        c.drawRect(x1, y1, x2, y2, fillP(color));
    }

    void round(float x1, float y1, float x2, float y2, float r, int color) {
        c.drawRoundRect(new RectF(x1, y1, x2, y2), r, r, fillP(color));
    }

    void roundStroke(float x1, float y1, float x2, float y2, float r, int color, float width) {
        // A stroke is centered on its path, so insetting by half the width keeps the whole rim
        // inside the given box. A width of 0.6 insets 0.3 on every side.
        float inset = width / 2f;
        c.drawRoundRect(new RectF(x1 + inset, y1 + inset, x2 - inset, y2 - inset), r, r,
                strokeP(color, width));
    }

    void circle(float cx, float cy, float r, int color) {
        c.drawCircle(cx, cy, r, fillP(color));
    }

    void ring(float cx, float cy, float r, int color, float width) {
        c.drawCircle(cx, cy, r, strokeP(color, width));
    }

    void line(float x1, float y1, float x2, float y2, int color, float width) {
        c.drawLine(x1, y1, x2, y2, strokeP(color, width));
    }

    void linearRect(float x1, float y1, float x2, float y2, float sx, float sy, float ex, float ey, int[] colors) {
        // The paint alpha modulates the shader, so an opaque white paint color lets the gradient's
        // colors through unchanged.
        Paint p = fillP(WHITE);
        // The gradient runs from (sx, sy) to (ex, ey) with colors spaced evenly (null positions).
        // CLAMP extends the end colors over any part of the rect outside that span.
        p.setShader(new LinearGradient(sx, sy, ex, ey, colors, null, Shader.TileMode.CLAMP));
        c.drawRect(x1, y1, x2, y2, p);
    }

    void linearPath(Path path, float sx, float sy, float ex, float ey, int[] colors) {
        Paint p = fillP(WHITE);
        p.setShader(new LinearGradient(sx, sy, ex, ey, colors, null, Shader.TileMode.CLAMP));
        c.drawPath(path, p);
    }

    void linearRound(float x1, float y1, float x2, float y2, float r,
                     float sx, float sy, float ex, float ey, int[] colors) {
        Paint p = fillP(WHITE);
        p.setShader(new LinearGradient(sx, sy, ex, ey, colors, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(new RectF(x1, y1, x2, y2), r, r, p);
    }

    void glow(float cx, float cy, float inner, float outer, int color) {
        // RadialGradient rejects a non-positive radius, so a zero or negative outer radius draws
        // nothing.
        if (outer <= 0f) {
            return;
        }
        Paint p = fillP(WHITE);
        // The solid core ends at inner/outer of the radius and then fades to the edge; inner 10
        // with outer 40 gives a stop of 0.25. The 0.99 cap keeps the stop before the fade end even
        // when inner is at least outer.
        float stop = Math.max(0f, Math.min(0.99f, inner / outer));
        // alpha(color, 0) keeps the hue at zero alpha, so the fade stays in the same color rather
        // than blending toward transparent black.
        p.setShader(new RadialGradient(cx, cy, outer,
                new int[]{color, color, alpha(color, 0)},
                new float[]{0f, stop, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, outer, p);
    }

    void radialDisc(float cx, float cy, float r, int centerColor, int edgeColor) {
        Paint p = fillP(WHITE);
        p.setShader(new RadialGradient(cx, cy, r, centerColor, edgeColor, Shader.TileMode.CLAMP));
        c.drawCircle(cx, cy, r, p);
    }

    /**
     * Widget "plate": a darkened rounded panel with a faint white rim.
     */
    void plate(float x1, float y1, float x2, float y2, float r) {
        // The fill is drawn first so the rim stays visible on top of the panel edge.
        round(x1, y1, x2, y2, r, black(0.24));
        roundStroke(x1, y1, x2, y2, r, white(0.16), 0.6f);
    }

    Paint textP(float size, Typeface typeface, int color) {
        p.reset();
        p.setAntiAlias(true);
        p.setSubpixelText(true);
        p.setTypeface(typeface);
        p.setTextSize(size);
        p.setColor(color);
        return p;
    }

    float measure(String s, float size, Typeface typeface) {
        // Uses the same Paint setup as text(); alignment and shadow do not change the advance, so
        // widths match what is rendered.
        return textP(size, typeface, WHITE).measureText(s);
    }

    /**
     * Draws text whose glyph box starts at y (the baseline is placed below it).
     * Returns the measured advance width. textShadow adds a soft drop shadow.
     */
    float text(String s, float x, float y, float size, Typeface typeface, int color,
               Paint.Align align, boolean textShadow) {
        Paint p = textP(size, typeface, color);
        p.setTextAlign(align);
        if (textShadow) {
            p.setShadowLayer(1.5f, 0f, 0.5f, SHADOW);
        }
        // Places the baseline 74% of the size below the glyph-box top. For example, size 20 at y
        // 100 draws on baseline 114.8.
        float baseline = y + size * 0.74f;
        c.drawText(s, x, baseline, p);
        // Measured with the same Paint that drew the text. With CENTER or RIGHT alignment, x is
        // not the left edge of this width.
        return p.measureText(s);
    }

    float text(String s, float x, float y, float size, Typeface typeface, int color) {
        return text(s, x, y, size, typeface, color, Paint.Align.LEFT, false);
    }

    /** Shrink-to-fit font size so the string never overflows maxWidth (down to floorFactor). */
    float fit(String s, float size, Typeface typeface, float maxWidth, float floorFactor) {
        float w = measure(s, size, typeface);
        if (w <= maxWidth) {
            return size;
        }
        // Scales the size linearly by the overflow ratio, but never below floorFactor of the
        // original. For example, size 20 with width 200 and maxWidth 150 gives 15, but a
        // floorFactor of 0.8 raises it to 16, which can still overflow; textFit ellipsizes that
        // case.
        return Math.max(floorFactor * size, size * maxWidth / w);
    }

    /** Longest prefix + ellipsis that fits maxWidth. */
    String ellipsize(String s, float size, Typeface typeface, float maxWidth) {
        // A string that already fits is returned unchanged, with no ellipsis.
        if (measure(s, size, typeface) <= maxWidth) {
            return s;
        }
        // Binary search for the longest prefix length lo whose trimmed text plus ellipsis fits. lo
        // always holds a fitting length (0 at the start), and hi holds an upper bound.
        int lo = 0;
        int hi = s.length();
        while (lo < hi) {
            // Rounding mid up guarantees progress when lo is just below hi. For example, with lo 3
            // and hi 4 it tests 4, one bound moves, and the loop ends.
            int mid = (lo + hi + 1) / 2;
            // Trailing spaces are trimmed before the ellipsis; the search assumes a longer prefix
            // is never narrower.
            String cand = s.substring(0, mid).trim() + "…";
            if (measure(cand, size, typeface) <= maxWidth) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        // If no prefix fits, lo is 0 and only the ellipsis is returned, even if the ellipsis alone
        // is wider than maxWidth.
        return s.substring(0, lo).trim() + "…";
    }

    /** Shrink-to-fit + ellipsis in one pass. */
    float textFit(String s, float x, float y, float size, Typeface typeface, int color,
                  float maxWidth, float floorFactor, Paint.Align align, boolean textShadow) {
        // Shrinks first and then ellipsizes at the shrunken size, so truncation happens only when
        // the floor size still overflows.
        float fitted = fit(s, size, typeface, maxWidth, floorFactor);
        s = ellipsize(s, fitted, typeface, maxWidth);
        // Centers the smaller text in the original line box. For example, size 20 fitted to 16
        // moves the top down by 2.
        y += (size - fitted) * 0.5f;
        return text(s, x, y, fitted, typeface, color, align, textShadow);
    }

    /**
     * Greedy word wrap to at most maxLines lines; when the block overflows the
     * final line is fitted with an ellipsis.
     */
    List<String> wrap(String s, float size, Typeface typeface, float maxWidth, int maxLines) {
        List<String> lines = new ArrayList<>();
        // Splitting on runs of whitespace collapses repeated spaces; empty or whitespace-only
        // input produces no lines.
        String[] words = s.split("\\s+");
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String trial = cur.length() == 0 ? words[i] : cur + " " + words[i];
            // A word is appended while the line still fits. When cur is empty, an over-wide word
            // is placed on its own line rather than being dropped.
            if (measure(trial, size, typeface) <= maxWidth || cur.length() == 0) {
                cur.setLength(0);
                cur.append(trial);
            } else {
                // The line is full: it is committed, and the next line starts with the word that
                // did not fit.
                lines.add(cur.toString());
                cur.setLength(0);
                cur.append(words[i]);
                // Stops once maxLines lines are committed; the word just moved into cur and all
                // later words are left out.
                if (lines.size() == maxLines) {
                    break;
                }
            }
        }
        // Flushes the last partial line if there is still room for it.
        if (lines.size() < maxLines && cur.length() > 0) {
            lines.add(cur.toString());
        }
        // Rebuilds the used text with single spaces and compares its length with the trimmed input
        // to detect words that were left out.
        if (lines.size() == maxLines) {
            StringBuilder used = new StringBuilder();
            for (String ln : lines) {
                used.append(ln).append(' ');
            }
            if (used.toString().trim().length() < s.trim().length()) {
                String last = lines.get(maxLines - 1);
                // Appends a marker and passes the line through ellipsize, so the final line fits
                // maxWidth and shows that more text follows.
                lines.set(maxLines - 1, ellipsize(last + " ……", size, typeface, maxWidth));
            }
        }
        return lines;
    }

    /**
     * Rounded capsule with its top at y: background + optional rim + label.
     * When anchorRight is set, leftX is treated as the right edge. Returns the
     * pill width so callers can lay out capsule rows.
     */
    float capsule(String label, float leftX, float y, float size, Typeface typeface,
                  int bg, int fg, int stroke, float padH, float padV, boolean anchorRight) {
        float labelWidth = measure(label, size, typeface);
        // Width is the label plus horizontal padding on both sides, and height is the font size
        // plus vertical padding. A corner radius of half the height gives fully round ends.
        float width = padH * 2 + labelWidth;
        float height = size + padV * 2;
        if (anchorRight) {
            // Turns the right edge into the left edge, so a row can be laid out leftward by
            // subtracting each returned width.
            leftX -= width;
        }
        float bottom = y + height;
        round(leftX, y, leftX + width, bottom, height / 2f, bg);
        // A stroke color of 0, which is fully transparent, means no rim is drawn.
        if (stroke != 0) {
            roundStroke(leftX, y, leftX + width, bottom, height / 2f, stroke, 0.8f);
        }
        // y + padV is the glyph-box top, which text() converts to a baseline. The 0.02 nudge
        // lowers the label slightly.
        text(label, leftX + padH, y + padV + size * 0.02f, size, typeface, fg);
        return width;
    }

    // ── Glyphs (each draws inside a box of side `size` around the center) ────

    void house(float cx, float cy, float size, int color) {
        // The roof is a stroked open chevron. The body is a single filled outline whose bottom
        // edge steps up between ±0.08 of size, leaving a doorway gap.
        Path body = new Path();
        body.moveTo(cx - size * 0.5f, cy - size * 0.02f);
        body.lineTo(cx, cy - size * 0.48f);
        body.lineTo(cx + size * 0.5f, cy - size * 0.02f);
        stroke(body, color, size * 0.13f);
        Path door = new Path();
        door.moveTo(cx - size * 0.33f, cy - size * 0.1f);
        door.lineTo(cx - size * 0.33f, cy + size * 0.44f);
        door.lineTo(cx - size * 0.08f, cy + size * 0.44f);
        door.lineTo(cx - size * 0.08f, cy + size * 0.16f);
        door.lineTo(cx + size * 0.08f, cy + size * 0.16f);
        door.lineTo(cx + size * 0.08f, cy + size * 0.44f);
        door.lineTo(cx + size * 0.33f, cy + size * 0.44f);
        door.lineTo(cx + size * 0.33f, cy - size * 0.1f);
        door.lineTo(cx, cy - size * 0.36f);
        door.close();
        fill(door, color);
    }

    void clock(float cx, float cy, float size, int color) {
        // A ring plus two strokes from the center: one toward the top and a shorter one toward the
        // lower right.
        ring(cx, cy, size * 0.42f, color, size * 0.12f);
        line(cx, cy, cx, cy - size * 0.24f, color, size * 0.11f);
        line(cx, cy, cx + size * 0.16f, cy + size * 0.08f, color, size * 0.11f);
    }

    void refresh(float cx, float cy, float size, int color) {
        float r = size * 0.34f;
        Path arc = new Path();
        // The arc starts at 20° and sweeps 262° clockwise in y-down screen coordinates, leaving a
        // gap. Butt caps keep the arc end flush under the arrowhead.
        arc.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), 20f, 262f);
        Paint p = strokeP(color, size * 0.12f);
        p.setStrokeCap(Paint.Cap.BUTT);
        c.drawPath(arc, p);
        // The head sits where the arc ends, at 20 + 262 = 282°, and (ux, uy) is the outward radial
        // unit vector at that point.
        double headDeg = 20 + 262;
        float ex = cx + (float) Math.cos(Math.toRadians(headDeg)) * r;
        float ey = cy + (float) Math.sin(Math.toRadians(headDeg)) * r;
        float ux = (float) Math.cos(Math.toRadians(headDeg));
        float uy = (float) Math.sin(Math.toRadians(headDeg));
        float h = size * 0.26f;
        float w = size * 0.2f;
        Path head = new Path();
        // (-uy, ux) is the tangent in the sweep direction, so the tip lies h ahead along the arc.
        // The base spans w outward and inward along the radius.
        head.moveTo(ex - h * uy, ey + h * ux);
        head.lineTo(ex + w * ux, ey + w * uy);
        head.lineTo(ex - w * ux, ey - w * uy);
        head.close();
        fill(head, color);
    }

    void exclaimCircle(float cx, float cy, float size, int bg, int fg) {
        circle(cx, cy, size * 0.48f, bg);
        // The bar and the dot are drawn after the disc so they sit on top of it in fg.
        line(cx, cy - size * 0.24f, cx, cy + size * 0.04f, fg, size * 0.13f);
        circle(cx, cy + size * 0.22f, size * 0.07f, fg);
    }

    void play(float cx, float cy, float size, int color) {
        Path p = new Path();
        p.moveTo(cx - size * 0.3f, cy - size * 0.38f);
        p.lineTo(cx + size * 0.4f, cy);
        p.lineTo(cx - size * 0.3f, cy + size * 0.38f);
        p.close();
        fill(p, color);
    }

    void check(float cx, float cy, float size, int color, float width) {
        Path p = new Path();
        // A short leg down to the lower-left vertex, then a longer rise to the upper right. Width
        // is a parameter so each caller sets it relative to its own box.
        p.moveTo(cx - size * 0.32f, cy + size * 0.02f);
        p.lineTo(cx - size * 0.08f, cy + size * 0.26f);
        p.lineTo(cx + size * 0.34f, cy - size * 0.24f);
        stroke(p, color, width);
    }

    void checkCircle(float cx, float cy, float size, int bg, int fg) {
        circle(cx, cy, size * 0.5f, bg);
        // The check is scaled to 0.8 of the disc's box so it stays inside the disc.
        check(cx, cy, size * 0.8f, fg, size * 0.13f);
    }

    void xOctagon(float cx, float cy, float size, int bg, int fg) {
        Path p = new Path();
        for (int i = 0; i < 8; i++) {
            // Vertices start at 22.5° and step by 45°, which puts flat edges facing up, down, left
            // and right.
            double a = Math.toRadians(22.5 + 45 * i);
            float x = cx + (float) Math.cos(a) * size * 0.5f;
            float y = cy + (float) Math.sin(a) * size * 0.5f;
            if (i == 0) {
                p.moveTo(x, y);
            } else {
                p.lineTo(x, y);
            }
        }
        p.close();
        fill(p, bg);
        float m = size * 0.17f;
        line(cx - m, cy - m, cx + m, cy + m, fg, size * 0.12f);
        line(cx + m, cy - m, cx - m, cy + m, fg, size * 0.12f);
    }

    void sealCheck(float cx, float cy, float size, int bg, int fg) {
        Path star = new Path();
        // Sixteen vertices alternate between radius 0.5 and 0.43 of size, giving eight shallow
        // outer points.
        int points = 16;
        for (int i = 0; i < points; i++) {
            double a = Math.toRadians(360.0 * i / points);
            float r = (i % 2 == 0 ? 0.5f : 0.43f) * size;
            float x = cx + (float) Math.cos(a) * r;
            float y = cy + (float) Math.sin(a) * r;
            if (i == 0) {
                star.moveTo(x, y);
            } else {
                star.lineTo(x, y);
            }
        }
        star.close();
        fill(star, bg);
        check(cx, cy, size * 0.7f, fg, size * 0.11f);
    }

    /**
     * Each case draws the body in color, with details in knockout drawn over it. Any kind not
     * listed falls through to the default triangle with an exclamation mark.
     */
    void kindIcon(Wx.Kind kind, float cx, float cy, float size, int color, int knockout) {
        switch (kind) {
            case AERODROME:
                float corner = size * 0.05f;
                round(cx - size * 0.36f, cy - size * 0.42f, cx + size * 0.06f, cy + size * 0.46f, corner, color);
                round(cx + size * 0.1f, cy - size * 0.12f, cx + size * 0.4f, cy + size * 0.46f, corner, color);
                // Draws 2 columns by 3 rows of small knockout rects inside the taller block,
                // stepping 0.17 and 0.22 of size.
                for (int col = 0; col < 2; col++) {
                    for (int row = 0; row < 3; row++) {
                        float wx = cx - size * 0.27f + col * size * 0.17f;
                        float wy = cy - size * 0.3f + row * size * 0.22f;
                        rect(wx, wy, wx + size * 0.07f, wy + size * 0.1f, knockout);
                    }
                }
                break;
            case RUNWAY:
                float half = size * 0.42f;
                float narrow = size * 0.2f;
                // Two edges widen from ±0.2 at the top to ±0.42 at the bottom. Three centerline
                // dashes, each 0.15 long, are placed every 0.31.
                line(cx - narrow, cy - half, cx - half, cy + half, color, size * 0.11f);
                line(cx + narrow, cy - half, cx + half, cy + half, color, size * 0.11f);
                for (int r = 0; r < 3; r++) {
                    float y = cy - size * 0.4f + r * size * 0.31f;
                    line(cx, y, cx, y + size * 0.15f, color, size * 0.11f);
                }
                break;
            case AIRSPACE:
                ring(cx, cy, size * 0.36f, color, size * 0.11f);
                circle(cx, cy, size * 0.08f, color);
                float span = size * 0.5f;
                float gap = size * 0.2f;
                // Four ticks leave a 0.2 gap around the center and reach out to 0.5 of size.
                line(cx, cy - span, cx, cy - gap, color, size * 0.11f);
                line(cx, cy + gap, cx, cy + span, color, size * 0.11f);
                line(cx - span, cy, cx - gap, cy, color, size * 0.11f);
                line(cx + gap, cy, cx + span, cy, color, size * 0.11f);
                break;
            case NAVAID:
                float hubY = cy - size * 0.05f;
                circle(cx, hubY, size * 0.08f, color);
                line(cx, cy, cx, cy + size * 0.45f, color, size * 0.11f);
                // Two arc pairs of radius 0.34 and 0.5 of size, each 80° wide and centered on the
                // left (180°) and right (0°) of the hub.
                for (int i = 1; i <= 2; i++) {
                    float r = size * (0.18f + 0.16f * i);
                    Path left = new Path();
                    left.addArc(new RectF(cx - r, hubY - r, cx + r, hubY + r), 140f, 80f);
                    Path right = new Path();
                    right.addArc(new RectF(cx - r, hubY - r, cx + r, hubY + r), -40f, 80f);
                    stroke(left, color, size * 0.11f);
                    stroke(right, color, size * 0.11f);
                }
                break;
            case TAXIWAY:
                float tip = size * 0.5f;
                Path taxi = new Path();
                taxi.moveTo(cx, cy - tip);
                taxi.lineTo(cx + tip, cy);
                taxi.lineTo(cx, cy + tip);
                taxi.lineTo(cx - tip, cy);
                taxi.close();
                fill(taxi, color);
                Path hook = new Path();
                hook.moveTo(cx - size * 0.12f, cy + size * 0.2f);
                hook.lineTo(cx - size * 0.12f, cy);
                hook.lineTo(cx + size * 0.12f, cy);
                // The hook and the arrow are drawn in knockout on top of the filled diamond.
                stroke(hook, knockout, size * 0.11f);
                Path arrow = new Path();
                arrow.moveTo(cx + size * 0.25f, cy);
                arrow.lineTo(cx + size * 0.1f, cy - size * 0.14f);
                arrow.lineTo(cx + size * 0.1f, cy + size * 0.14f);
                arrow.close();
                fill(arrow, knockout);
                break;
            default:
                Path tri = new Path();
                tri.moveTo(cx, cy - size * 0.46f);
                tri.lineTo(cx + size * 0.5f, cy + size * 0.42f);
                tri.lineTo(cx - size * 0.5f, cy + size * 0.42f);
                tri.close();
                fill(tri, color);
                line(cx, cy - size * 0.12f, cx, cy + size * 0.13f, knockout, size * 0.11f);
                circle(cx, cy + size * 0.27f, size * 0.06f, knockout);
                break;
        }
    }

    void camera(float cx, float cy, float size, int color) {
        round(cx - size * 0.5f, cy - size * 0.3f, cx + size * 0.18f, cy + size * 0.3f, size * 0.1f, color);
        Path vf = new Path();
        vf.moveTo(cx + size * 0.22f, cy - size * 0.04f);
        vf.lineTo(cx + size * 0.5f, cy - size * 0.26f);
        vf.lineTo(cx + size * 0.5f, cy + size * 0.26f);
        vf.lineTo(cx + size * 0.22f, cy + size * 0.04f);
        vf.close();
        fill(vf, color);
    }

    void cap(float cx, float cy, float size, int color) {
        Path board = new Path();
        board.moveTo(cx, cy - size * 0.38f);
        board.lineTo(cx + size * 0.52f, cy - size * 0.12f);
        board.lineTo(cx, cy + size * 0.14f);
        board.lineTo(cx - size * 0.52f, cy - size * 0.12f);
        board.close();
        fill(board, color);
        Path rim = new Path();
        rim.moveTo(cx - size * 0.3f, cy + size * 0);
        rim.lineTo(cx - size * 0.3f, cy + size * 0.26f);
        rim.quadTo(cx, cy + size * 0.44f, cx + size * 0.3f, cy + size * 0.26f);
        rim.lineTo(cx + size * 0.3f, cy + size * 0);
        rim.lineTo(cx, cy + size * 0.15f);
        rim.close();
        fill(rim, color);
    }

    void headphones(float cx, float cy, float size, int color) {
        Path band = new Path();
        float r = size * 0.4f;
        // A start of 180° with a 180° sweep passes through 270°, which is the top in y-down
        // coordinates.
        band.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), 180f, 180f);
        stroke(band, color, size * 0.11f);
        round(cx - size * 0.48f, cy - size * 0.02f, cx - size * 0.22f, cy + size * 0.42f, size * 0.08f, color);
        round(cx + size * 0.22f, cy - size * 0.02f, cx + size * 0.48f, cy + size * 0.42f, size * 0.08f, color);
    }

    void liveDot(float cx, float cy, float size, int color) {
        circle(cx, cy, size * 0.12f, color);
        for (int i = 1; i <= 2; i++) {
            // Two pairs of 90° arcs at radius 0.30 and 0.46 of size, centered on the left and
            // right of the dot.
            float r = size * (0.14f + 0.16f * i);
            Path left = new Path();
            left.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), 135f, 90f);
            Path right = new Path();
            right.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), -45f, 90f);
            stroke(left, color, size * 0.1f);
            stroke(right, color, size * 0.1f);
        }
    }

    void wifiSlash(float cx, float cy, float size, int color) {
        for (int i = 0; i < 3; i++) {
            float r = size * (0.18f + 0.17f * i);
            Path arc = new Path();
            // The arcs are centered 0.3 below the glyph center and span 225° to 315°, the upward
            // quadrant. Their radii are 0.18, 0.35 and 0.52 of size.
            arc.addArc(new RectF(cx - r, cy + size * 0.3f - r, cx + r, cy + size * 0.3f + r), 225f, 90f);
            stroke(arc, color, size * 0.1f);
        }
        circle(cx, cy + size * 0.3f, size * 0.07f, color);
        // The diagonal runs corner to corner across the box and is drawn last, over the arcs.
        line(cx - size * 0.42f, cy - size * 0.42f, cx + size * 0.42f, cy + size * 0.42f, color, size * 0.1f);
    }

    // ── Deterministic pseudo-random numbers ──────────────────────────────────

    static final class Rng {
        /**
         * 64-bit linear congruential state; long arithmetic wraps modulo 2^64, and each step
         * relies on that wrap.
         */
        private long state;

        Rng(long seed) {
            // Applies one step to the seed, so seed 0 does not start at state 0. The same seed
            // always yields the same sequence.
            state = seed * 6364136223846793005L + 1442695040888963407L;
        }

        double next() {
            state = state * 6364136223846793005L + 1442695040888963407L;
            // Takes 24 bits from positions 33 to 56, skipping the low bits, which cycle with short
            // periods in a power-of-two-modulus generator.
            long s = (state >>> 33) & 0xFFFFFFL;
            // Dividing by 2^24 - 1 maps the result onto [0, 1] inclusive, so 1.0 can be returned.
            return s / 16777215.0;
        }

        float in(double lo, double hi) {
            // Maps next() linearly onto [lo, hi] with both ends reachable; if lo > hi, the
            // direction simply reverses.
            return (float) (lo + next() * (hi - lo));
        }
    }

    /** FNV-1a-style seed derived from two strings. */
    static long seedFor(String a, String b) {
        // Plain concatenation, so ("ab","c") and ("a","bc") produce the same seed.
        String s = a + b + "0";
        long h = 1469598103934665603L;
        // Bytes come from the platform default charset. Each byte is XORed in and then multiplied
        // by the 64-bit FNV prime, with overflow wrapping.
        for (byte c : s.getBytes()) {
            h ^= (c & 0xff);
            h *= 0x100000001b3L;
        }
        return h;
    }
}
