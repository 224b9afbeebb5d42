/*
 * Turns a JSON snapshot of the user's study data into the picture for a study widget. State
 * derives streak, daily XP, the last seven days and upcoming events from that data and a fixed
 * now. The drawing methods then lay these out with the frame's Gfx. draw is the entry point: it
 * paints the shared background, sets the frame's text description, then branches by frame family
 * to a one-column small layout or a wider medium one. Only the medium layout can return a link,
 * taken from its next-up strip, which chooses a class, an exam or a lesson in that order.
 */
package com.bravovan.app.widgets;

import android.graphics.Paint;
import android.graphics.Path;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Draws the study widget in two shapes: a square card and a wide card.
 */
final class StudyCard {

    /**
     * Holds only static members and nested types, so it is never instantiated.
     */
    private StudyCard() {}

    // Shared palette.
    static final int NAVY = 0xFF0D1629;
    static final int BRAND = 0xFF1B3A7A;
    static final int ACCENT = 0xFF2E6BE5;
    static final int GOLD_LIGHT = 0xFFF5D97A;
    static final int GREEN = 0xFF34D399;
    static final int AMBER = 0xFFF59E0B;
    static final int RED = 0xFFF87171;
    static final int CORE = 0xFFFFF2C7;
    static final int ORANGE = 0xFFF97316;

    // ---------------------------------------------------------------------
    // State logic
    // ---------------------------------------------------------------------

    /** A snapshot of the widget data, taken once per render. */
    static final class State {
        /**
         * Can be null: each accessor checks it, or is reached only after a check, so a missing
         * snapshot reads as signed out with no XP and no streak.
         */
        final JSONObject s;
        final long now;
        /**
         * Set to now in the constructor. evening() reads its hour and pick() reads its day of
         * year, so both follow the snapshot time rather than a later clock reading.
         */
        final Calendar cal = Calendar.getInstance();

        State(JSONObject data, long now) {
            this.s = data;
            this.now = now;
            cal.setTimeInMillis(now);
        }

        boolean signedIn() { return s != null && s.optBoolean("signedIn", false); }

        // Local date plusDays away from millis, as yyyy-MM-dd.
        static String ymd(long millis, int plusDays) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(millis);
            // Adding to DAY_OF_YEAR rolls month and year over, so -1 on the first of a month gives
            // the last day of the month before.
            c.add(Calendar.DAY_OF_YEAR, plusDays);
            // Locale.ROOT keeps ASCII digits, so the result compares equal to the stored day
            // strings whatever the device locale.
            return String.format(Locale.ROOT, "%04d-%02d-%02d",
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
        }

        /**
         * Counts whole local days from the day containing now to isoDate. Both ends sit at local
         * midnight and the difference is rounded, so a 23- or 25-hour day across a clock change
         * still counts as one. Three days ahead gives 3 and yesterday gives -1. A null, short or
         * non-numeric string ends in the catch and gives null.
         */
        static Integer daysUntil(String isoDate, long now) {
            try {
                String[] p = isoDate.split("-");
                Calendar t = Calendar.getInstance();
                // clear() drops the current time fields, so t sits at midnight of the parsed date
                // rather than at the current time of day.
                t.clear();
                t.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
                Calendar today = Calendar.getInstance();
                today.setTimeInMillis(now);
                today.set(Calendar.HOUR_OF_DAY, 0); today.set(Calendar.MINUTE, 0);
                today.set(Calendar.SECOND, 0); today.set(Calendar.MILLISECOND, 0);
                return (int) Math.round((t.getTimeInMillis() - today.getTimeInMillis()) / 86_400_000.0);
            } catch (Exception e) { return null; }
        }

        String today() { return ymd(now, 0); }

        /**
         * The stored day stamps xpToday; when it is not today, that XP belongs to an earlier day
         * and is ignored.
         */
        boolean sameDay() { return s != null && today().equals(s.optString("day")); }

        int xpToday() { return sameDay() ? s.optInt("xpToday", 0) : 0; }

        // Floored at 10.
        int goal() { return Math.max(10, s != null ? s.optInt("xpGoal", 30) : 30); }

        /**
         * Capped at 1 so XP beyond the goal still draws a full ring or bar. goal() is at least 10,
         * so the divisor is never zero; 15 XP against a goal of 30 gives 0.5.
         */
        double progress() { return Math.min(1.0, (double) xpToday() / goal()); }
        boolean goalMet() { return xpToday() >= goal(); }
        int xpLeft() { return Math.max(0, goal() - xpToday()); }

        /**
         * Returns null for a missing or JSON-null key, so the equals checks against it simply
         * fail.
         */
        String streakDay() {
            if (s == null || s.isNull("streakDay")) return null;
            return s.optString("streakDay", null);
        }

        /**
         * The day counts once the streak was already stamped today or any XP was earned today.
         */
        boolean countedToday() { return today().equals(streakDay()) || xpToday() > 0; }

        // A single missed day is covered while a freeze is left.
        boolean coveredByFreeze() {
            // A streakDay two days back means only yesterday was missed. A null s stops at the
            // date check before freezes is read.
            return !countedToday()
                    && ymd(now, -2).equals(streakDay())
                    && s.optInt("freezes", 0) > 0;
        }

        /**
         * The streak survives if it counts today, was last stamped yesterday, or a freeze covers
         * the single missed day; anything older breaks it.
         */
        boolean alive() { return countedToday() || ymd(now, -1).equals(streakDay()) || coveredByFreeze(); }

        // A broken streak reads as 0.
        int streak() { return alive() && s != null ? s.optInt("streak", 0) : 0; }

        // A streak that existed but has broken.
        boolean lapsed() { return !alive() && s != null && s.optInt("streak", 0) > 0; }

        /**
         * Clamped to 12..23 with 19 as the default, so a stored 8 becomes 12 and a stored 30
         * becomes 23.
         */
        int reminderHour() { return Math.min(23, Math.max(12, s != null ? s.optInt("reminderHour", 19) : 19)); }

        boolean evening() { return cal.get(Calendar.HOUR_OF_DAY) >= reminderHour(); }
        /**
         * Only a live streak not yet counted is at risk, and only from the reminder hour on;
         * earlier in the day the same state reads as a normal day.
         */
        boolean atRisk() { return streak() > 0 && !countedToday() && evening(); }

        // Active days, oldest first, the last one being today.
        boolean[] week() {
            boolean[] out = new boolean[7];
            JSONArray a = s == null ? null : s.optJSONArray("week");
            int len = a == null ? 0 : a.length();
            // Stored flags are right-aligned in an array of at least 7 slots, so a 3-entry array
            // fills the last three slots and the first four stay false.
            boolean[] padded = new boolean[Math.max(7, len)];
            int offset = Math.max(7, len) - len;
            for (int i = 0; i < len; i++) padded[offset + i] = a.optBoolean(i, false);

            // The stored array ends on the stored day. When that day is in the past, the window
            // slides forward by the gap so each flag lands on its own weekday. With a gap of 2,
            // out[0..4] take the last five stored flags and the final two indexes run past the end
            // and read false; a gap of 7 or more clears the row.
            int shift = 0;
            if (s != null && !today().equals(s.optString("day"))) {
                // Today is passed as the target and the stored day's midnight as the start, so the
                // result is the stored day's age in days. A missing day makes dayStart return now,
                // giving 0 and no shift; a stored day in the future gives a negative gap, also no
                // shift.
                Integer gap = daysUntil(today(), dayStart(s.optString("day")));
                if (gap != null && gap > 0) shift = Math.min(gap, 7);
            }
            for (int i = 0; i < 7; i++) {
                int idx = padded.length - 7 + i + shift;
                out[i] = idx >= 0 && idx < padded.length && padded[idx];
            }
            // Today is set from live data even when the stored array has not caught up.
            if (countedToday()) out[6] = true;
            return out;
        }

        /**
         * Local midnight of iso, or now when the string cannot be parsed, which makes the caller's
         * gap 0.
         */
        private long dayStart(String iso) {
            try {
                String[] p = iso.split("-");
                Calendar t = Calendar.getInstance();
                t.clear();
                t.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
                return t.getTimeInMillis();
            } catch (Exception e) { return now; }
        }

        JSONObject liveClass() {
            JSONObject c = s == null ? null : s.optJSONObject("nextClass");
            // A missing endsAt reads as 0, so such a class is treated as already over.
            if (c == null || c.optLong("endsAt", 0) <= now) return null;
            return c;
        }
        boolean classIsLive() {
            JSONObject c = liveClass();
            return c != null && c.optLong("startsAt") <= now;
        }
        boolean classSoon() {
            JSONObject c = liveClass();
            // Starts within 24 hours; a class already under way gives a negative difference and
            // also counts.
            return c != null && c.optLong("startsAt") - now < 86_400_000L;
        }

        /**
         * Gives days to the exam start, 0 while a multi-day exam is under way, or null when there
         * is no exam, its date cannot be parsed, or it is over. A single-day exam dated yesterday
         * gives null; one that began two days ago with dateEnd tomorrow gives 0.
         */
        Integer examDays() {
            JSONObject e = s == null ? null : s.optJSONObject("exam");
            if (e == null) return null;
            String end = e.isNull("dateEnd") ? null : e.optString("dateEnd", null);
            if (end != null) {
                Integer ed = daysUntil(end, now);
                if (ed != null && ed < 0) return null; // exam is over
            }
            Integer start = daysUntil(e.optString("date"), now);
            if (start == null) return null;
            if (start < 0) { if (end == null) return null; start = 0; }
            return start;
        }

        /**
         * Indexes by day of year, so the chosen line holds for a whole day and rotates daily. With
         * two options, day 100 picks the first and day 101 the second.
         */
        private String pick(String... lines) { return lines[cal.get(Calendar.DAY_OF_YEAR) % lines.length]; }

        // One motivational line, never empty.
        String line() {
            // Branches run from most to least specific and the first match wins. A met goal hides
            // every streak warning, and any XP today comes before the freeze and risk lines.
            int streak = streak();
            // Every branch below may read s directly, since signedIn() is false for a null
            // snapshot.
            if (!signedIn()) return "Sign in to keep a streak and a daily goal.";
            if (goalMet()) return pick(
                    "Goal met. See you tomorrow, Captain.",
                    "Day " + Math.max(streak, 1) + " logged. Rest is part of training.",
                    xpToday() + " XP today. That is how licences are earned.");
            if (xpToday() > 0) {
                if (progress() >= 0.5) return pick(
                        "Past halfway. " + xpLeft() + " XP to go.",
                        xpLeft() + " XP to today's goal. Nearly there.");
                return pick(
                        xpLeft() + " XP to today's goal.",
                        "Good start. " + xpLeft() + " XP to go.");
            }
            if (coveredByFreeze()) return "A streak freeze covers yesterday. Open BravoVan to keep " + s.optInt("streak", 0) + " days.";
            if (atRisk()) return pick(
                    "Your " + streak + "-day streak ends at midnight. One lesson saves it.",
                    "Still time today: a few minutes keeps " + streak + " days alive.");
            if (lapsed()) return pick(
                    "Streaks restart. Day one is today.",
                    "Best run so far: " + s.optInt("bestStreak", 0) + " days. Start the next one.");
            // Reached with no live streak and no broken one left to mention, such as a user who
            // has never started.
            if (streak == 0 && !countedToday()) return pick(
                    "One short lesson starts a streak.",
                    "Every captain logged hour one. Start today.");
            // Counted today without XP, which happens when streakDay is already today while
            // xpToday reads 0.
            if (countedToday()) return pick(
                    "Streak safe. Now the goal: " + xpLeft() + " XP.",
                    "Day " + streak + " counted. " + xpLeft() + " XP to the goal.");
            // Remaining case: a live streak from yesterday, not yet counted, before the reminder
            // hour.
            return pick("Day " + (streak + 1) + " is waiting.", "Keep the " + streak + "-day streak climbing.");
        }

        // Only app links are accepted; anything else falls back to the learn screen.
        String resumeUrl() {
            JSONObject resume = s == null ? null : s.optJSONObject("resume");
            String url = resume == null ? null : resume.optString("url", null);
            if (url != null && url.startsWith("bravovan:")) return url;
            return "bravovan://learn";
        }

    }

    // ---------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------

    static String draw(Frame f, JSONObject data, boolean host, long now) {
        // One State serves the whole render, so every part reads the same now.
        State s = new State(data, now);
        Gfx g = f.g;
        float w = f.lw, h = f.lh;

        // Square runs corner to corner from the top left; wide runs from the bottom left.
        if (f.fam == Frame.Fam.SMALL) {
            g.linearRect(0, 0, w, h, 0, 0, w, h, new int[]{BRAND, ACCENT});
        } else {
            g.linearRect(0, 0, w, h, 0, h, w, 0, new int[]{NAVY, BRAND, 0xFF295CCC});
        }
        // Faint concentric arcs off the corner.
        g.ring(w * 1.05f, h * 1.25f, Math.max(w, h) * 0.85f, Gfx.white(0.05), 1.2f);
        // Both arcs share a centre beyond the bottom-right corner, so only their sweep across the
        // card shows.
        g.ring(w * 1.05f, h * 1.25f, Math.max(w, h) * 0.65f, Gfx.white(0.04), 1.0f);
        // When host is set, a light black wash darkens the whole card.
        if (host) g.rect(0, 0, w, h, Gfx.black(0.08));

        // The description pairs the numbers with the same motivational line that is drawn;
        // signed-out users get only the line.
        f.description = (s.signedIn()
                ? s.streak() + " day streak. " + s.xpToday() + " of " + s.goal() + " XP today. " : "")
                + s.line();

        // Only the medium layout yields a link; the small card always returns null.
        if (f.fam == Frame.Fam.SMALL) { small(f, s); return null; }
        return medium(f, s);
    }

    // ---- Small: one column. streak, progress, week. --------------------

    private static void small(Frame f, State s) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh;
        float pad = 14;

        // Hero: flame and count.
        float numW = w - pad - 52.16f;
        flame(g, pad, pad, 38, s.countedToday(), s.atRisk());
        if (s.signedIn()) {
            // The count is fitted into numW, the space from its left edge at 52.16 to the right
            // padding.
            g.textFit(String.valueOf(s.streak()), 52.16f, 15, 34, Gfx.BLACK, Gfx.WHITE,
                    numW, 0.6f, Paint.Align.LEFT, false);
            g.text(s.atRisk() ? "ends tonight" : "day streak", 52.16f, 43, 11, Gfx.HEAVY,
                    s.atRisk() ? AMBER : Gfx.white(0.72));
        } else {
            g.text("Start a", 52.16f, 18, 15, Gfx.BLACK, Gfx.WHITE);
            g.text("streak", 52.16f, 35, 15, Gfx.BLACK, Gfx.WHITE);
        }

        // Coaching line pins to the floor, at most two lines.
        List<String> lines = g.wrap(s.line(), 10, Gfx.HEAVY, w - 2 * pad, 2);
        // Each wrapped line takes 13, less 3 for the last one: one line gives 10, two give 23.
        // textY is where the block starts so that it ends pad above the bottom.
        float lineBlock = lines.size() * 13f - 3;
        float textY = h - pad - lineBlock;

        // Week row centres in the band between hero and XP line; dots shrink on narrow cards.
        float weekTop = 58;
        // Seven cells across the inner width, each less 4 for spacing. On a card 170 wide that is
        // 142 / 7 - 4 ≈ 16.3, so the cap of 13 applies.
        float maxDot = (w - 2 * pad) / 7f - 4;
        // lineTop stacks upward from the coaching text: a gap of 5, the bar of 5, a gap of 6 and
        // 12 for the XP line.
        float lineTop = textY - 5 - 5 - 6 - 12;
        float dot = Math.min(13, maxDot);
        // Takes half the slack between the week row (dot plus 9 for its labels) and the space 6
        // above the XP line, never negative. For h 170 with one text line: textY 146, lineTop 118,
        // and a dot of 13 gives (118 - 6 - 58 - 13 - 9) / 2 = 16, so the row starts at 74.
        float weekOffset = Math.max(0, (lineTop - 6 - weekTop - dot - 9) / 2.0f);
        weekRow(g, s, pad, weekTop + weekOffset, w - 2 * pad, dot);

        // The bar sits 5 above the coaching text and is 5 tall.
        float barY = textY - 5 - 5;

        // Today's XP against the goal.
        float afterNum = g.text(String.valueOf(s.xpToday()), pad, lineTop, 12, Gfx.BLACK,
                s.goalMet() ? GREEN : GOLD_LIGHT);
        // afterNum, the value text() returned for the number, offsets this suffix, plus 4 more and
        // 1 lower.
        g.text("/ " + s.goal() + " XP today", pad + afterNum + 4, lineTop + 1, 10.5f, Gfx.HEAVY,
                Gfx.white(0.72));
        // The check sits at the right edge of the XP line, centred 5 below its top.
        if (s.goalMet()) g.checkCircle(w - pad - 6, lineTop + 5, 11, GREEN, NAVY);

        bar(g, pad, barY, w - 2 * pad, 5, s.progress(), s.goalMet() ? GREEN : GOLD_LIGHT);

        // Coaching lines start at textY (barY + 10) and step 13, matching lineBlock.
        float y = barY + 10;
        for (String l : lines) {
            g.text(l, pad, y, 10, Gfx.HEAVY, Gfx.white(0.9));
            y += 13;
        }
    }

    // ---- Medium: streak hero, continue, then the most urgent nudge. ----

    // From this height on, a week row goes under the ring.
    private static final float QUAD_H = 215;

    private static String medium(Frame f, State s) {
        Gfx g = f.g;
        float w = f.lw, h = f.lh;
        float pad = 16;
        // On tall cards the bottom 44 is kept for the week row, and body is the height that the
        // ring and the column are centred in.
        boolean quad = h >= QUAD_H;
        float body = quad ? h - 44 : h;

        // The ring is at most 84 and leaves pad above and below plus 18 for the XP label under it.
        float ringSize = Math.min(84, body - 2 * pad - 18);
        // Stacked height of ring, label gap, label and week row, used to centre that whole group
        // vertically.
        float ringH = ringSize + 18 + 16 + 28;
        float up = 0;                                   // adjusts the layout height when the week row is shown
        if (quad) {
            float top = (f.lh - ringH) / 2f;
            weekRow(g, s, pad, top + ringSize + 18 + 16, f.lw - 2 * pad, 14);
            up = (top + ringSize / 2f - 1) * 2 + pad - body; // ring centre lands above the week row
        }
        // The ring centre is (body + up - pad) / 2 + 1; in the quad case up makes this equal top +
        // ringSize / 2. For h 230: body 186, ringSize 84, top 42, up -4, centre 84, week row at
        // 160. Otherwise up is 0 and the ring centres in h less pad.
        ringBlock(g, s, pad + ringSize / 2f, (body + up - pad) / 2f + 1, ringSize);

        float x = pad + ringSize + 14;
        float colW = w - pad - x;
        List<String> lines = g.wrap(s.line(), 12, Gfx.BLACK, colW, 2);

        Next next = nextUp(s);
        // Height of the right column: 15 per message line, a gap of 6, 44 for the continue card,
        // and 22 when a next-up strip follows. Two lines with a strip make 102.
        float block = lines.size() * 15 + 6 + 44 + (next != null ? 22 : 0);
        // Centred in the same height as the ring, but never starting above 14.
        float y = Math.max(14, (body + up - block) / 2f);

        for (String l : lines) { g.text(l, x, y, 12, Gfx.BLACK, Gfx.WHITE); y += 15; }
        y += 6;

        continueCard(g, s, x, y, colW, 44);
        y += 44 + 8;

        if (next != null) {
            next.draw(g, x, y, colW);
            // The strip's bounds, widened 4 at the sides, 6 above and reaching 18 below its top,
            // are stored on the frame alongside the returned link.
            f.refresh = new android.graphics.RectF(x - 4, y - 6, x + colW + 4, y + 18);
            return next.url; // link for the next-up strip
        }
        return null;
    }

    /** Streak count over a ring that fills with today's XP. */
    private static void ringBlock(Gfx g, State s, float cx, float cy, float size) {
        // The stroke is 9% of size and the radius is pulled in by half of it, so the outer edge
        // meets the size box; size 84 gives a stroke of 7.56 and r of 38.22.
        float stroke = size * 0.09f;
        float r = size / 2f - stroke / 2f;
        g.ring(cx, cy, r, Gfx.white(0.22), stroke);

        // The 0.001 floor leaves a 0.36 degree sliver so the arc start shows at zero XP. The arc
        // starts at -90, the top, and sweeps clockwise.
        double frac = Math.max(0.001, Math.min(1.0, s.progress()));
        Path p = new Path();
        p.addArc(new android.graphics.RectF(cx - r, cy - r, cx + r, cy + r), -90, (float) (frac * 360));
        g.stroke(p, s.goalMet() ? GREEN : GOLD_LIGHT, stroke);

        float fs = size * 0.36f;
        // flame() draws 0.82 × fs wide, so shifting left by 0.41 × fs centres it on cx; it sits
        // above the centre, at 36% of size.
        flame(g, cx - fs * 0.41f, cy - fs * 0.92f, fs, s.countedToday(), s.atRisk());

        String num = s.signedIn() ? String.valueOf(s.streak()) : "--";
        float numSize = size * 0.24f;
        // The number goes below the centre, fitted to 60% of the ring width.
        g.text(num, cx, cy + size * 0.1f,
                g.fit(num, numSize, Gfx.BLACK, size * 0.6f, 0.6f),
                Gfx.BLACK, Gfx.WHITE, Paint.Align.CENTER, false);

        // The XP label starts 5 below the outer edge of the stroke.
        g.text(s.xpToday() + "/" + s.goal() + " XP", cx, cy + r + stroke / 2f + 5, 10.5f,
                Gfx.BLACK, s.goalMet() ? GREEN : GOLD_LIGHT, Paint.Align.CENTER, false);
    }

    /** Resume card: the chapter to continue and a play button. */
    private static void continueCard(Gfx g, State s, float x, float y, float w, float h) {
        // Without a resume object the card shows a start prompt instead of a chapter.
        JSONObject resume = s.s == null ? null : s.s.optJSONObject("resume");
        float r = x + w;
        g.round(x, y, r, y + h, 12, Gfx.white(0.12));

        float bw = 13;
        // Play button of radius 13, its right edge 9 inside the card.
        float bx = r - 9 - bw, by = y + h / 2f;
        g.circle(bx, by, bw, GOLD_LIGHT);
        g.play(bx + 1, by, 11, NAVY);

        float tx = x + 9;
        // Text stops 8 short of the button's left edge.
        float textW = bx - bw - 8 - tx;
        g.text(resume == null ? "START LEARNING" : "CONTINUE",
                tx, y + 6, 9, Gfx.BLACK, Gfx.white(0.72));
        g.textFit(resume == null ? "Pick up a chapter" : resume.optString("title", "Your chapter"),
                tx, y + 17, 12.5f, Gfx.BLACK, Gfx.WHITE, textW,
                0.8f, Paint.Align.LEFT, false);
        // A subtitle line is drawn only when the key is present and not JSON null.
        String sub = resume == null || resume.isNull("subtitle") ? null : resume.optString("subtitle", null);
        if (sub != null) {
            g.textFit(sub, tx, y + 32, 10, Gfx.HEAVY, Gfx.white(0.72), textW,
                    0.85f, Paint.Align.LEFT, false);
        }
    }

    // ---------------------------------------------------------------------
    // Next-up strip
    // ---------------------------------------------------------------------

    private static final class Next {
        /**
         * Kind picks the icon in draw(); any value other than the first three draws headphones.
         */
        static final int PLAY = 0, LIVE = 1, EXAM = 2, LESSON = 3;
        int kind, iconColor;
        String title, right, url;

        void draw(Gfx g, float x, float y, float w) {
            float s = 11, cx = x + s / 2, cy = y + s / 2 + 0.5f;
            if (kind == PLAY) g.camera(cx, cy, s, iconColor);
            else if (kind == LIVE) g.liveDot(cx, cy, s, iconColor);
            else if (kind == EXAM) g.cap(cx, cy, s, iconColor);
            else g.headphones(cx, cy, s, iconColor);

            // The right text is measured first, so the title fits what remains after the icon, a
            // gap of 6, the right text and another 6. A null right leaves that width to the title.
            float rw = right == null ? 0 : g.measure(right, 11, Gfx.BLACK);
            if (right != null) g.text(right, x + w, y + 1, 11, Gfx.BLACK, Gfx.WHITE, Paint.Align.RIGHT, false);
            g.textFit(title, x + s + 6, y + 1, 11, Gfx.HEAVY, Gfx.WHITE,
                    w - s - 6 - rw - 6, 0.8f, Paint.Align.LEFT, false);
        }
    }

    private static Next nextUp(State s) {
        // A class within a day comes first, then an exam within 45 days, then a lesson.
        JSONObject c = s.liveClass();
        if (c != null && s.classSoon()) {
            Next n = new Next();
            boolean live = s.classIsLive();
            n.kind = live ? Next.LIVE : Next.PLAY;
            n.iconColor = live ? RED : GOLD_LIGHT;
            long startsAt = c.optLong("startsAt");
            n.title = (live ? "Live now: " : "Class " + when(startsAt, s.now) + ": ") + c.optString("title", "Live class");
            // Live: the action. Under three hours away: a countdown.
            long mins = (startsAt - s.now) / 60_000;
            n.right = live ? "Join"
                    : mins < 180 ? (mins < 60 ? mins : mins / 60 + " h " + mins % 60) + " min" : null;
            n.url = "bravovan://learn/classes";
            return n;
        }

        Integer days = s.examDays();
        JSONObject exam = s.s == null ? null : s.s.optJSONObject("exam");
        // Exams within 45 days qualify, 0 meaning today; the exam object is read again for its
        // label.
        if (days != null && days <= 45 && exam != null) {
            Next n = new Next();
            n.kind = Next.EXAM;
            n.iconColor = GOLD_LIGHT;
            n.title = exam.optString("label", "Exam") + (days == 0 ? ": exam today" : " exam");
            // On exam day the title says so and the right side stays empty; 1 gives "1 day", 12
            // gives "12 days".
            n.right = days > 0 ? days + (days == 1 ? " day" : " days") : null;
            n.url = "bravovan://learn/exams";
            return n;
        }
        JSONObject rt = s.s == null ? null : s.s.optJSONObject("rt");
        if (rt != null) {
            Next n = new Next();
            n.kind = Next.LESSON;
            n.iconColor = GOLD_LIGHT;
            n.title = "RT: " + rt.optString("title", "Lesson");
            // Minutes are shown only when the key exists with a non-null value.
            n.right = rt.has("minutes") && !rt.isNull("minutes") ? rt.optInt("minutes") + " min" : null;
            n.url = "bravovan://practice/solo/lesson/" + rt.optString("id", "");
            return n;
        }
        return null;
    }

    // HH:mm today, "EEE HH:mm" otherwise.
    private static String when(long classMillis, long now) {
        Calendar c = Calendar.getInstance();
        Calendar nw = Calendar.getInstance();
        c.setTimeInMillis(classMillis);
        nw.setTimeInMillis(now);
        // Same day is judged by year and day of year in the local zone; a class on another day
        // also gets its weekday.
        boolean today = c.get(Calendar.YEAR) == nw.get(Calendar.YEAR)
                && c.get(Calendar.DAY_OF_YEAR) == nw.get(Calendar.DAY_OF_YEAR);
        return new java.text.SimpleDateFormat(today ? "HH:mm" : "EEE HH:mm", Locale.getDefault())
                .format(new Date(classMillis));
    }

    // ---------------------------------------------------------------------
    // Shared marks
    // ---------------------------------------------------------------------

    private static void bar(Gfx g, float x, float y, float w, float h, double frac, int fill) {
        float r = h / 2;
        g.round(x, y, x + w, y + h, r, Gfx.white(0.22));
        // The fill is clamped to 0..1 of w but is never narrower than h, so zero progress still
        // leaves a round dot of diameter h. With w 142 and frac 0.5 the fill is 71.
        g.round(x, y, x + Math.max(h, (float) (w * Math.max(0, Math.min(1, frac)))), y + h, r, fill);
    }

    private static void weekRow(Gfx g, State s, float x, float y, float w, float dot) {
        boolean[] week = s.week();
        String[] labels = new String[7];
        // EEEEE gives the narrow weekday name in the default locale.
        java.text.SimpleDateFormat fmt = new java.text.SimpleDateFormat("EEEEE", Locale.getDefault());
        for (int i = 0; i < 7; i++) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(s.now);
            // i - 6 makes the labels run from six days ago to today, matching week()'s
            // oldest-first order.
            c.add(Calendar.DAY_OF_YEAR, i - 6);
            labels[i] = fmt.format(c.getTime());
        }
        float cell = w / 7f;
        for (int i = 0; i < 7; i++) {
            boolean today = i == 6;
            boolean done = today ? (s.countedToday() || week[i]) : week[i];
            float cx = x + i * cell + cell / 2, cy = y + dot / 2;
            if (done) {
                // Done days: a gold disc.
                Path c = new Path();
                c.addCircle(cx, cy, dot / 2, Path.Direction.CW);
                g.linearPath(c, cx, cy - dot / 2, cx, cy + dot / 2, new int[]{GOLD_LIGHT, ORANGE});
                // Navy check on the disc.
                g.check(cx, cy, dot * 0.62f, Gfx.alpha(NAVY, 0.75), dot * 0.13f);
            } else {
                g.circle(cx, cy, dot / 2, Gfx.white(0.22));
            }
            // Today gets an outline 2 beyond the dot whether or not it is done.
            if (today) g.ring(cx, cy, dot / 2 + 2, Gfx.WHITE, 1.4f);
            // Labels sit 3 below the dot at 55% of its size.
            g.text(labels[i], cx, y + dot + 3, dot * 0.55f, Gfx.BLACK,
                    today ? Gfx.WHITE : Gfx.white(0.72), Paint.Align.CENTER, false);
        }
    }

    // Flame mark: filled with a bright core when lit, outlined otherwise (amber when at risk).
    static void flame(Gfx g, float x, float y, float size, boolean lit, boolean atRisk) {
        // Width scales to 0.82 of size while height stays at size, so the flame is narrower than
        // it is tall; each point is x or y plus a fraction of these.
        float s = size * 0.82f;
        Path o = new Path();
        o.moveTo(x + s * 0.54f, y);
        o.cubicTo(x + s * 0.62f, y + size * 0.2f, x + s * 0.98f, y + size * 0.34f, x + s * 0.95f, y + size * 0.6f);
        o.cubicTo(x + s * 0.93f, y + size * 0.85f, x + s * 0.74f, y + size, x + s * 0.5f, y + size);
        o.cubicTo(x + s * 0.24f, y + size, x + s * 0.05f, y + size * 0.84f, x + s * 0.05f, y + size * 0.62f);
        o.cubicTo(x + s * 0.05f, y + size * 0.48f, x + s * 0.12f, y + size * 0.38f, x + s * 0.22f, y + size * 0.3f);
        o.cubicTo(x + s * 0.22f, y + size * 0.4f, x + s * 0.27f, y + size * 0.46f, x + s * 0.34f, y + size * 0.48f);
        o.cubicTo(x + s * 0.36f, y + size * 0.3f, x + s * 0.42f, y + size * 0.12f, x + s * 0.54f, y);
        o.close();

        if (lit) {
            // A gradient from gold at the top to orange at the bottom, then a cream core over the
            // lower half.
            g.linearPath(o, x, y, x, y + size, new int[]{GOLD_LIGHT, ORANGE});
            Path core = new Path();
            core.moveTo(x + s * 0.52f, y + size * 0.46f);
            core.cubicTo(x + s * 0.6f, y + size * 0.58f, x + s * 0.74f, y + size * 0.66f, x + s * 0.72f, y + size * 0.8f);
            core.cubicTo(x + s * 0.72f, y + size * 0.92f, x + s * 0.62f, y + size * 0.96f, x + s * 0.5f, y + size * 0.96f);
            core.cubicTo(x + s * 0.38f, y + size * 0.96f, x + s * 0.29f, y + size * 0.9f, x + s * 0.3f, y + size * 0.8f);
            core.cubicTo(x + s * 0.32f, y + size * 0.66f, x + s * 0.46f, y + size * 0.6f, x + s * 0.52f, y + size * 0.46f);
            core.close();
            g.fill(core, Gfx.alpha(CORE, 0.95));
        } else {
            g.fill(o, atRisk ? Gfx.alpha(AMBER, 0.18) : Gfx.white(0.08));
            // The outline is 7% of size but never thinner than 1.4.
            g.stroke(o, atRisk ? AMBER : Gfx.white(0.55), Math.max(1.4f, size * 0.07f));
        }
    }
}
