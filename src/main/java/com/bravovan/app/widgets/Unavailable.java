/*
 * Paints the fallback card for a widget whose data could not be fetched: a dark vertical gradient,
 * the station or app name, a slashed wifi icon, a headline and a wrapped message. Drawing goes
 * through the Frame's Gfx in logical units lw by lh. The refresh hit rectangle and a description
 * text are left on the frame for the caller.
 */
package com.bravovan.app.widgets;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** Drawn when a widget has nothing to show because BravoVan could not be reached. */
final class Unavailable {
    private Unavailable() {}

    static void draw(Frame f, String station, String what, boolean isNight) {
        Gfx g = f.g;
        float lw = f.lw;
        float lh = f.lh;
        g.linearRect(0, 0, lw, lh, 0, 0, 0, lh,
                new int[] { 0xFF0D1629, 0xFF1B3A7A });
        // At night a light black overlay dims the gradient.
        if (isNight) g.rect(0, 0, lw, lh, Gfx.black(0.12));

        g.text(station != null ? station : "BravoVan", 16, 16, 15,
                Gfx.BLACK, Color.WHITE);
        g.wifiSlash(27, 54, 22, Gfx.white(0.6));

        g.textFit("Can't reach BravoVan", 16, 74, 12,
                Gfx.BLACK, Color.WHITE, lw - 32, 0.7f,
                Paint.Align.LEFT, false);

        String msg = "No " + what + " yet. It refreshes on its own once you're back online; tap the arrow to try now.";
        float y = 92;
        // The small family allows three message lines, other families two, at 13 units apart.
        for (String line : g.wrap(msg, 9.5f, Gfx.MEDIUM, lw - 32,
                f.fam == Frame.Fam.SMALL ? 3 : 2)) {
            g.text(line, 16, y, 9.5f, Gfx.MEDIUM, Gfx.white(0.72));
            y += 13;
        }

        // Refresh button in the bottom right corner.
        float bx = lw - 16 - 10, by = lh - 16 - 10;
        g.circle(bx, by, 10, Gfx.white(0.18));
        g.refresh(bx, by, 11, Color.WHITE);
        f.refresh = new RectF(bx - 20, by - 20, bx + 20, by + 20);
        f.description = "BravoVan " + what + (station != null ? " for " + station : "")
                + " is unavailable. Double tap the refresh arrow to retry.";
    }
}
