package com.bravovan.app.widgets;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * The bake context for a widget bitmap: owns the backing bitmap + {@link Gfx} for one
 * (family, size) bind. Content is drawn in logical units, scaled uniformly so the per-family
 * layout fills the widget; {@link #finish()} clips the result to rounded corners.
 */
final class Frame {

    /** Layout family, chosen from the widget's runtime size. */
    enum Fam { SMALL, MEDIUM, LARGE }

    final float lw, lh, s, radiusDp;
    /** The layout family (see {@link #famFor}); content branches on this. */
    final Fam fam;
    /** Description of what was drawn (or ""). */
    String description = "";
    /** Refresh-button hitbox in logical units, if one was drawn. */
    RectF refresh;
    final int wPx, hPx;
    final Bitmap bmp;
    final Canvas canvas;
    /** Content draws through this; declared AFTER bmp/canvas so its init may use them. */
    final Gfx g;
    /** Backing-bitmap pixels per dp; the backing bitmap is {@link #wPx}x{@link #hPx} px. */
    final float pxPerDp;

    /** Under 250dp wide is SMALL; otherwise under 280dp tall is MEDIUM, else LARGE. */
    static Fam famFor(float minWdp, float minHdp) {
        if (minWdp < 250) return Fam.SMALL;
        return minHdp < 280 ? Fam.MEDIUM : Fam.LARGE;
    }

    /** Bitmap budget in pixels (about 3 MB at ARGB_8888). */
    private static final double TARGET_PIXELS = 750_000.0;

    Frame(float widthDp, float heightDp, float maxScale, float radiusDp) {
        this(famFor(widthDp, heightDp), widthDp, heightDp, maxScale, radiusDp);
    }

    /** Bake at up to {@code maxScale} px per dp (at least 1), capped so the bitmap stays within the
     *  {@link #TARGET_PIXELS} budget. Sizes below 60dp are treated as 60dp. */
    Frame(Fam fam, float widthDp, float heightDp, float maxScale, float radiusDp) {
        this.fam = fam;
        this.radiusDp = radiusDp;
        float aw = Math.max(60f, widthDp), ah = Math.max(60f, heightDp);
        // Scale fills the pixel budget, capped at maxScale and floored at 1. For 200x200dp at
        // maxScale 3, sqrt(750000/40000)=4.33, so 3 is used (600x600 px). For 400x400dp it is
        // 2.165 (866x866 px). Above about 866dp square the floor of 1 lets the bitmap exceed the
        // budget.
        float ppd = Math.max(1f, Math.min(maxScale, (float) Math.sqrt(TARGET_PIXELS / (aw * ah))));
        wPx = Math.round(aw * ppd);
        hPx = Math.round(ah * ppd);
        this.pxPerDp = ppd;

        // Logical design box of each family. Fit the SMALLER scale so nothing clips; one uniform
        // factor keeps each layout intact.
        float minW, minH;
        switch (fam) {
            case SMALL:  minW = 170; minH = 170; break;
            case MEDIUM: minW = 364; minH = 170; break;
            default:     minW = 364; minH = 382; break;
        }
        // One axis ends up exactly at the design box and the other at least as large. For
        // 400x200dp at 3 px/dp (1200x600, MEDIUM), s=min(3.297, 3.529)=3.297, so lw=364 and
        // lh≈182.
        this.s = Math.min(wPx / minW, hPx / minH);
        this.lw = wPx / s;
        this.lh = hPx / s;

        bmp = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bmp);
        // Content draws in logical units.
        canvas.scale(s, s);
        // Built after the scale, so everything drawn through g is in logical units.
        g = new Gfx(canvas);
    }

    /**
     * Emit the drawn content clipped to rounded corners ({@code radiusDp}) on a transparent
     * surround. The backing bitmap is recycled afterwards.
     */
    Bitmap finish() {
        // A fresh bitmap starts fully transparent, so pixels outside the rounded rect stay clear.
        Bitmap out = Bitmap.createBitmap(wPx, hPx, Bitmap.Config.ARGB_8888);
        // The output canvas is unscaled, so the radius is converted to backing pixels.
        float rpx = radiusDp * pxPerDp;
        Paint frost = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        frost.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, wPx, hPx), rpx, rpx, frost);
        // After this, bmp, canvas and g must not be used; call finish() once, after all drawing.
        bmp.recycle();
        return out;
    }

    /** logical units -> view dp. The bitmap is wPx = lw*s px while the view is lw*pxPerDp px,
     *  so one logical unit spans s/pxPerDp dp. */
    RectF toDp(RectF r) {
        if (r == null) return null;
        // With s=3.297 and pxPerDp=3, k≈1.099, so a 10-unit span maps to about 11dp.
        float k = s / pxPerDp;
        return new RectF(r.left * k, r.top * k, r.right * k, r.bottom * k);
    }
}
