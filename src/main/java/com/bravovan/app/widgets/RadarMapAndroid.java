package com.bravovan.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.bravovan.app.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * The vector map of India and its neighbours, drawn with android.graphics.Path,
 * with an optional radar patch and a dot for the place at the centre.
 */
final class RadarMapAndroid {

    private RadarMapAndroid() {}

    static final class Rings {
        final List<float[]> india = new ArrayList<>();
        final List<float[]> neighbours = new ArrayList<>();
        final List<float[]> states = new ArrayList<>();
    }

    /** Loaded once and kept for the life of the process. */
    private static Rings cached;

    /**
     * Reads the map once: line one holds India, line two the neighbours and line three the state
     * lines. If the resource fails to open or parse, whatever was read so far is still cached, and
     * it is not read again while the process lives.
     */
    static synchronized Rings rings(Context ctx) {
        if (cached != null) return cached;
        Rings r = new Rings();
        try (InputStream in = ctx.getResources().openRawResource(R.raw.ew_india_map);
             BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            parse(br.readLine(), r.india);
            parse(br.readLine(), r.neighbours);
            parse(br.readLine(), r.states);
        } catch (Exception ignored) {}
        cached = r;
        return r;
    }

    /** "x,y x,y|x,y x,y" -> float[] of (x,y) pairs, one per subpath. */
    static void parse(String line, List<float[]> out) {
        if (line == null || line.isEmpty()) return;
        for (String sub : line.split("\\|")) {
            String[] pts = sub.trim().split(" ");
            float[] xy = new float[pts.length * 2];
            int n = 0;
            for (String pt : pts) {
                int comma = pt.indexOf(',');
                if (comma <= 0) continue;
                try {
                    xy[n++] = Float.parseFloat(pt.substring(0, comma));
                    xy[n++] = Float.parseFloat(pt.substring(comma + 1));
                } catch (NumberFormatException ignored) {}
            }
            if (n >= 4) out.add(java.util.Arrays.copyOf(xy, n));
        }
    }

    /** One Mercator projection, shared by the radar frame and the map. */
    static final class View {
        final int w, h;
        final double k, cx, cy;

        View(double centerLat, double centerLon, int w, int h, double span) {
            this.w = w;
            this.h = h;
            // Pixels per radian, so that span degrees of longitude fill the width; with span 40
            // and w 800, k is about 1146, or 20 px per degree.
            k = w / Math.toRadians(span);
            cx = Math.toRadians(centerLon);
            cy = merc(centerLat);
        }

        float x(double lon) { return (float) (w / 2.0 + (Math.toRadians(lon) - cx) * k); }

        /**
         * Screen y grows downward, so north is subtracted. Both axes use the same k, which keeps
         * the map in proportion.
         */
        float y(double lat) { return (float) (h / 2.0 - (merc(lat) - cy) * k); }
    }

    /**
     * Mercator y = ln(tan(π/4 + φ/2)); it is 0 at the equator and about 0.356 at 20°.
     */
    static double merc(double lat) {
        return Math.log(Math.tan(Math.toRadians(lat) / 2.0 + Math.PI / 4.0));
    }

    private static Path path(View v, float[] xy, boolean close) {
        Path p = new Path();
        p.moveTo(v.x(xy[0]), v.y(xy[1]));
        for (int i = 2; i < xy.length; i += 2) p.lineTo(v.x(xy[i]), v.y(xy[i + 1]));
        if (close) p.close();
        return p;
    }

    /** The rendered map and what the radar showed near the place. */
    static final class Built {
        Bitmap image;
        boolean radarOK;
        boolean outside;
        boolean coveredButDry;
        Double nearestKm;
        Integer bearing;
    }

    /**
     * @param radar    the radar patch, or null to draw only the map and the dot.
     * @param s/w/n/e  the radar patch's bounds, where its corners sit on the map.
     * @param rangeKm  used only to size and read the nearest rain.
     */
    static Built render(Context ctx, double cLat, double cLon, int px, int py, double span,
                        boolean isNight, Bitmap radar, double s, double w, double n, double e,
                        double rangeKm) {
        Built b = new Built();
        View v = new View(cLat, cLon, px, py, span);
        Bitmap bmp = Bitmap.createBitmap(px, py, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        int background    = isNight ? 0xFF0E1A2B : 0xFFD6E6F5;
        int land          = isNight ? 0xFF1F2A3A : 0xFFF6F3E9;
        int neighbourLand = isNight ? 0xFF18222F : 0xFFE8E6DE;
        int stateLine     = isNight ? 0xFF5F7499 : 0xFF8A9BB8;
        int coast         = isNight ? 0xFFDCE6F7 : 0xFF1B3A7A;

        cv.drawColor(background);

        Rings r = rings(ctx);

        // 1. Neighbouring land first, then India over it.
        p.setStyle(Paint.Style.FILL);
        p.setColor(neighbourLand);
        for (float[] ring : r.neighbours) cv.drawPath(path(v, ring, true), p);
        p.setColor(land);
        for (float[] ring : r.india) cv.drawPath(path(v, ring, true), p);

        // 2. The radar patch.
        if (radar != null) {
            // Set whenever a patch is given, even if the place lies outside it.
            b.radarOK = true;

            // Top is the north edge and bottom the south edge, projected with the same view as the
            // map.
            RectF dst = new RectF(v.x(w), v.y(n), v.x(e), v.y(s));
            Paint bp = new Paint();
            bp.setAlpha(230);
            bp.setFilterBitmap(false);   // keep the echoes blocky
            cv.drawBitmap(radar, null, dst, bp);

            boolean inside = cLat >= s && cLat <= n && cLon >= w && cLon <= e;
            b.outside = !inside;
            // The nearest rain is only searched for when the place lies inside the patch.
            if (inside) nearest(b, radar, cLat, cLon, s, w, n, e, rangeKm);
        }

        // 3. State lines, then the India outline, both over the radar.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(stateLine);
        p.setStrokeWidth(Math.max(1f, px / 400f));
        // State lines are open paths, not closed rings.
        for (float[] line : r.states) cv.drawPath(path(v, line, false), p);

        p.setColor(coast);
        p.setStrokeWidth(Math.max(1.6f, px / 200f));
        for (float[] ring : r.india) cv.drawPath(path(v, ring, true), p);

        // 4. The place itself.
        float rr = Math.max(4f, px / 70f);
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.WHITE);
        cv.drawCircle(px / 2f, py / 2f, rr + 1.5f, p);   // white halo
        p.setColor(isNight ? 0xFFF5D97A : 0xFFC9981F);
        cv.drawCircle(px / 2f, py / 2f, rr, p);

        b.image = bmp;
        return b;
    }

    /** Where the rain closest to home is, and how far, searched pixel by pixel. */
    private static void nearest(Built b, Bitmap bmp, double cLat, double cLon,
                                double s, double w, double n, double e, double km) {
        final int bw = bmp.getWidth(), bh = bmp.getHeight();
        final double yN = merc(n), yS = merc(s);
        // Pixels per degree of longitude. Rows are placed by Mercator y, so the patch is read as a
        // Mercator image.
        final double sx = bw / (e - w);
        final double hx = (cLon - w) * sx;
        final double hy = (yN - merc(cLat)) / (yN - yS) * bh;
        final double latx = Math.cos(Math.toRadians(cLat));
        // The range in pixels across; 100 km at 20° is about 0.956° of longitude.
        final double rx = km / (latx * 111.32) * sx;
        final double ry = rx / latx;

        int minx = (int) Math.max(0, hx - rx), maxx = (int) Math.min(bw - 1, hx + rx);
        int miny = (int) Math.max(0, hy - ry), maxy = (int) Math.min(bh - 1, hy + ry);
        // A window that is empty or one pixel thick is reported as dry.
        if (minx >= maxx || miny >= maxy) { b.coveredButDry = true; return; }

        // Read the whole search window in one call.
        int cols = maxx - minx + 1;
        // The number of rows in the window; getPixels fills it row by row with cols as its stride.
        int rows = maxy - miny + 1;
        int[] px = new int[cols * rows];
        bmp.getPixels(px, 0, cols, minx, miny, cols, rows);

        double bestKm = Double.MAX_VALUE, bestDX = 0, bestDY = 0;
        // The edge row and column are skipped so every neighbour read stays inside the array. Rain
        // on the window's border is never counted.
        for (int y = 1; y < rows - 1; y++)
            for (int x = 1; x < cols - 1; x++) {
                // Alpha of 128 or more counts as an echo.
                if ((px[y * cols + x] >>> 24) < 128) continue;
                int hits = 0;
                for (int oy = -1; oy <= 1; oy++)
                    for (int ox = -1; ox <= 1; ox++) {
                        if (ox == 0 && oy == 0) continue;
                        if ((px[(y + oy) * cols + x + ox] >>> 24) >= 128) hits++;
                    }
                // Ignore a lone stray pixel.
                if (hits < 2) continue;

                int pxx = minx + x, pyy = miny + y;
                // Inverse Mercator at the pixel's centre, hence the + 0.5.
                double lat = Math.toDegrees(2.0 * Math.atan(Math.exp(
                        yN - (pyy + 0.5) / bh * (yN - yS))) - Math.PI / 2.0);
                double lon = w + (pxx + 0.5) / sx;
                // Flat-earth distance: 111.32 km per degree of longitude, scaled by cos(lat), and
                // 110.57 km per degree of latitude.
                double dx = (lon - cLon) * 111.32 * latx;
                double dy = (lat - cLat) * 110.57;
                double d = Math.hypot(dx, dy);
                if (d < bestKm) { bestKm = d; bestDX = dx; bestDY = dy; }
            }

        // The search box reaches past the range at its corners, so the distance is checked again.
        // If nothing was found, bestKm is still MAX_VALUE and this branch is taken.
        if (bestKm > km) { b.coveredButDry = true; return; }
        b.nearestKm = bestKm;
        // atan2(east, north) gives a compass bearing clockwise from north. Adding 360 lifts
        // negatives, and the second % 360 turns a rounded 359.6 into 0.
        int deg = (int) Math.round((Math.toDegrees(Math.atan2(bestDX, bestDY)) + 360) % 360);
        b.bearing = deg % 360;
    }

    /** Draw a radar bitmap so it FILLS `dst` rather than stretching into it. */
    static void drawFill(Canvas c, Bitmap src, RectF dst) {
        float sw = src.getWidth();
        float sh = src.getHeight();
        // The larger ratio wins, so dst is covered and the overflow is cut evenly from the centre.
        // A 400×400 source into 800×400 uses source rows 100 to 300.
        float scale = Math.max(dst.width() / sw, dst.height() / sh);
        float cw = dst.width() / scale;
        float ch = dst.height() / scale;
        Rect from = new Rect(
                Math.round((sw - cw) / 2f), Math.round((sh - ch) / 2f),
                Math.round((sw + cw) / 2f), Math.round((sh + ch) / 2f));
        c.drawBitmap(src, from, dst, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }
}
