/*
 * Drives the widget providers through a Robolectric home screen via Host, seeds WidgetStore's
 * cache from JSON files under stubs/data, then reads each card's content description and bitmap to
 * check what was drawn. Before each test, device() sets VOBL as the home station. The refresh
 * tests start a WeatherApi on a loopback port and point WidgetStore's API base at it, and
 * stopApi() shuts it down afterwards. Taps are replayed on the views that the AppWidgetManager
 * shadow inflates, and their effects are read back as started intents or WorkManager states. The
 * configure-dialog tests walk StationConfigActivity's view tree to find controls by type and
 * label.
 */
package com.bravovan.app.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bravovan.app.Host;
import com.bravovan.app.MainActivity;
import com.bravovan.app.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.WeatherApi;

/** The home screen's side: placing, resizing, tapping and removing widgets, and the refresh. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Relative to the working directory, so the tests must run from the folder that holds stubs;
     * each station's files sit in a subfolder named by its code.
     */
    private static final Path DATA = Path.of("stubs", "data");
    private Context c;
    /**
     * JUnit builds a fresh instance for each test, so this stays null unless that test started a
     * server, which is why stopApi checks it.
     */
    private WeatherApi api;

    @Before public void device() {
        Host.device();
        c = Host.app();
        // VOBL is the station the cards below are expected to show unless a test pins a widget or
        // changes the home station.
        WidgetStore.setHomeStation(c, "VOBL");
    }

    @After public void stopApi() {
        if (api != null) api.stop();
    }

    /**
     * Caches a file only under VOBL; for example, cache("taf", "taf.json") stores the text of
     * stubs/data/VOBL/taf.json as the taf entry, and a missing file throws and fails the test.
     */
    private void cache(String kind, String file) throws Exception {
        WidgetStore.putCache(c, kind, "VOBL", Files.readString(DATA.resolve("VOBL").resolve(file), StandardCharsets.UTF_8));
    }

    /**
     * String.valueOf turns a null description into the text "null", so a card with no description
     * fails the contains checks with a readable message instead of a NullPointerException.
     */
    private static String described(int id) {
        return String.valueOf(Host.card(id).getContentDescription());
    }

    /**
     * Assumes the card's drawable is a BitmapDrawable; any other drawable makes the cast throw
     * ClassCastException.
     */
    private static Bitmap bitmap(int id) {
        return ((BitmapDrawable) Host.card(id).getDrawable()).getBitmap();
    }

    // ── Cards ──

    @Test public void metarCardInEachFamily() throws Exception {
        cache("metar", "metar.json");
        cache("taf", "taf.json");
        cache("ad", "aerodrome.json");
        // One square size and two larger ones; for each, the same station, flight category and
        // wind facts must appear, and the bitmap width must equal the requested width.
        for (int[] size : new int[][] {{180, 180}, {360, 180}, {360, 400}}) {
            int id = Host.place(MetarWidgetProvider.class, size[0], size[1]);
            String d = described(id);
            assertTrue(d, d.contains("VOBL") && d.contains("VFR") && d.contains("270"));
            assertEquals(size[0], bitmap(id).getWidth());
        }
    }

    /**
     * Nothing is cached here, so both providers must fall back to their unavailable text.
     */
    @Test public void cardsWithoutDataAreUnavailable() {
        String metar = described(Host.place(MetarWidgetProvider.class, 360, 180));
        assertTrue(metar, metar.contains("METAR for VOBL is unavailable"));
        String notam = described(Host.place(NotamWidgetProvider.class, 360, 180));
        assertTrue(notam, notam.contains("NOTAMs for VOBL is unavailable"));
    }

    @Test public void notamCardFromCache() throws Exception {
        cache("notam", "notam.json");
        cache("ad", "aerodrome.json");
        String d = described(Host.place(NotamWidgetProvider.class, 360, 400));
        assertTrue(d, d.startsWith("NOTAMs for VOBL. 2 in force, including a runway closure. RWY 09L/27R closed"));
        // Without raw text the one-line plain reading is the effect, not a header.
        WidgetStore.putCache(c, "notam", "VOBL", "{\"items\": [{\"notam_id\": \"A1/26\", \"decoded\": {\"plain\": \"RWY 09 CLSD\"}}]}");
        d = described(Host.place(NotamWidgetProvider.class, 360, 180));
        assertTrue(d, d.startsWith("NOTAMs for VOBL. 1 in force, including a runway closure. RWY 09 closed"));
    }

    @Test public void radarCardOverStationImages() throws Exception {
        cache("metar", "metar.json");
        cache("radar", "radar.json");
        // Files.copy without options fails if the target already exists, so neither map file may
        // be on disk yet; copying both shapes covers whichever one the card picks for its size.
        for (String shape : new String[] {"sq", "wide"}) {
            Files.copy(DATA.resolve("VOBL/radar.png"), WxFetch.mapFile(c, "VOBL", shape).toPath());
        }
        String d = described(Host.place(RadarWidgetProvider.class, 360, 180));
        // Matched exactly, so any change of wording, rounding or punctuation in the radar reading
        // fails here.
        assertEquals("VOBL weather radar. Rain 20 nm WSW, closing in. 24 degrees.", d);
    }

    @Test public void radarCardFallsBackToTheMapAndMosaic() throws Exception {
        cache("metar", "metar.json");
        // The mosaic is cached under IN rather than a station, and one frame image becomes its map
        // file; no station radar data is given, so the card can only read these.
        WidgetStore.putCache(c, "mosaic", "IN", Files.readString(DATA.resolve("mosaic.json")));
        Files.copy(DATA.resolve("radar/frames/0600.png"), WxFetch.mapFile(c, "IN", "mosaic").toPath());
        for (int[] size : new int[][] {{180, 180}, {360, 180}, {360, 400}}) {
            String d = described(Host.place(RadarWidgetProvider.class, size[0], size[1]));
            // Only the prefix and a bearing containing W are checked, so the exact distance is not
            // pinned.
            assertTrue(d, d.startsWith("VOBL weather radar. Rain ") && d.contains(" nm W"));
        }
        // Without the mosaic the map still draws, but there is no radar to read.
        WxFetch.mapFile(c, "IN", "mosaic").delete();
        assertTrue(described(Host.place(RadarWidgetProvider.class, 360, 180)).contains("Radar unavailable"));
    }

    @Test public void studyCardNextUpAndCardTapsOpenTheirLinks() {
        // The JSON supplies both links: rt's id r7 must become the practice lesson URL, and
        // resume.url must be opened unchanged.
        WidgetStore.setStudyJson(c, "{\"signedIn\":true,\"rt\":{\"id\":\"r7\",\"title\":\"Readback\",\"minutes\":6},"
                + "\"resume\":{\"url\":\"bravovan://learn/chapter/3\",\"title\":\"Meteorology\"}}");
        int id = Host.place(StudyWidgetProvider.class, 360, 180);
        // No streak or XP fields are set, so the card must show zeros.
        assertTrue(described(id).startsWith("0 day streak. 0 of 30 XP today."));
        View home = shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id);
        home.findViewById(R.id.ew_hit).performClick();
        assertOpens("bravovan://practice/solo/lesson/r7");
        home.findViewById(R.id.ew_card).performClick();
        assertOpens("bravovan://learn/chapter/3");
    }

    /**
     * Takes the next activity started in the app; each call consumes one intent, so the two calls
     * in the study test check the taps in the order they were made.
     */
    private void assertOpens(String url) {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    // ── Home screen ──

    @Test public void resizeRedrawsOnlyThatWidget() {
        int small = Host.place(StudyWidgetProvider.class, 180, 180);
        int other = Host.place(StudyWidgetProvider.class, 180, 180);
        Bitmap before = bitmap(other);
        Host.resize(StudyWidgetProvider.class, small, 360, 180);
        assertEquals(360, bitmap(small).getWidth());
        // assertSame compares identity, so the other widget must keep the very same Bitmap object;
        // any redraw of it, even an identical one, fails.
        assertSame(before, bitmap(other));
    }

    @Test public void refreshTapEnqueuesAOneShotRefresh() throws Exception {
        int id = Host.place(MetarWidgetProvider.class, 360, 180);
        WorkManager wm = WorkManager.getInstance(c);
        // Cancelling and pruning first, and waiting on each result, means a NOW entry that existed
        // before the tap cannot satisfy the check.
        wm.cancelUniqueWork(WxRefreshWorker.NOW).getResult().get();
        wm.pruneWork().getResult().get();
        shadowOf(AppWidgetManager.getInstance(c)).getViewFor(id).findViewById(R.id.ew_hit).performClick();
        Host.settle();
        List<WorkInfo> now = wm.getWorkInfosForUniqueWork(WxRefreshWorker.NOW).get();
        assertFalse(now.isEmpty());
        // Only the last entry is checked, and only that it was not cancelled, so any state from
        // enqueued to succeeded passes.
        assertNotEquals(WorkInfo.State.CANCELLED, now.get(now.size() - 1).getState());
    }

    @Test public void removingWidgetsForgetsOverridesAndTheLastCancelsRefresh() throws Exception {
        int a = Host.place(MetarWidgetProvider.class, 360, 180);
        int b = Host.place(NotamWidgetProvider.class, 360, 180);
        // The override for a must read back as empty once a is removed, and the periodic refresh
        // must stay enqueued while b remains; removing b, the last widget, must cancel it.
        WidgetStore.setOverride(c, a, "VIDP");
        Host.remove(MetarWidgetProvider.class, a);
        assertEquals("", WidgetStore.override(c, a));
        WorkManager wm = WorkManager.getInstance(c);
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(WxRefreshWorker.PERIODIC).get().get(0).getState());
        Host.remove(NotamWidgetProvider.class, b);
        assertEquals(WorkInfo.State.CANCELLED, wm.getWorkInfosForUniqueWork(WxRefreshWorker.PERIODIC).get().get(0).getState());
    }

    // ── Refresh ──

    @Test public void refreshFetchesEveryStationIntoTheCacheAndRedraws() throws Exception {
        // Port 0 lets the system pick a free port, and port() reads back the one bound.
        api = new WeatherApi(DATA, 0);
        WidgetStore.setApiBase(c, "http://127.0.0.1:" + api.port());
        int metar = Host.place(MetarWidgetProvider.class, 360, 180);
        int pinned = Host.place(MetarWidgetProvider.class, 360, 180);
        // VIDP's METAR and TAF fetches are expected to be recorded as failed and this card to show
        // it unavailable, while every VOBL kind lands in the cache.
        WidgetStore.setOverride(c, pinned, "VIDP");
        int notam = Host.place(NotamWidgetProvider.class, 360, 180);
        int radar = Host.place(RadarWidgetProvider.class, 360, 180);
        WxRefreshWorker.refreshNow(c, true);
        Host.drainWork();
        Host.settle();
        for (String kind : new String[] {"metar", "taf", "ad", "notam", "radar"}) {
            assertNotNull(kind, WidgetStore.cache(c, kind, "VOBL"));
        }
        // Both shapes of station image must be saved, matching the two files the radar card test
        // copies by hand.
        assertTrue(WxFetch.mapFile(c, "VOBL", "sq").exists() && WxFetch.mapFile(c, "VOBL", "wide").exists());
        assertTrue(WidgetStore.failed(c, "metar", "VIDP") && WidgetStore.failed(c, "taf", "VIDP"));
        assertTrue(described(metar).contains("VFR"));
        assertTrue(described(pinned).contains("VIDP is unavailable"));
        assertTrue(described(notam).startsWith("NOTAMs for VOBL. 2 in force"));
        assertTrue(described(radar).startsWith("VOBL weather radar. Rain 20 nm WSW"));
    }

    @Test public void refreshFallsBackToTheMosaicWithoutStationImages() throws Exception {
        api = new WeatherApi(DATA, 0);
        WidgetStore.setApiBase(c, "http://127.0.0.1:" + api.port());
        // With VIDP as home, the station radar fetch is expected to fail, and the IN mosaic and
        // its image must then be fetched in its place.
        WidgetStore.setHomeStation(c, "VIDP");
        Host.place(RadarWidgetProvider.class, 360, 180);
        WxRefreshWorker.refreshNow(c, true);
        Host.drainWork();
        assertTrue(WidgetStore.failed(c, "radar", "VIDP"));
        assertNotNull(WidgetStore.cache(c, "mosaic", "IN"));
        assertTrue(WxFetch.mapFile(c, "IN", "mosaic").exists());
    }

    // ── Configure dialog ──

    @Test public void configureDialogPinsAFourLetterCode() {
        int id = Host.place(MetarWidgetProvider.class, 360, 180);
        // The intent carries the configure action and the placed widget's id; setup() takes the
        // activity through create, start and resume.
        ActivityController<StationConfigActivity> dialog = Robolectric.buildActivity(StationConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup();
        StationConfigActivity a = dialog.get();
        view(a, RadioButton.class, "Pin to an aerodrome").setChecked(true);
        EditText code = view(a, EditText.class, null);
        // VO1 contains a digit, so Save must show the four-letter hint and keep the dialog open.
        code.setText("VO1");
        view(a, Button.class, "Save").performClick();
        assertTrue(viewWithText(a, "Four letters, like VOBL or VIDP."));
        assertFalse(a.isFinishing());
        // Lower case is accepted and stored upper-cased; the dialog then returns RESULT_OK with
        // the widget id, and the card redraws for VIDP.
        code.setText("vidp");
        view(a, Button.class, "Save").performClick();
        assertEquals("VIDP", WidgetStore.override(c, id));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(a.isFinishing());
        assertTrue(described(id).contains("VIDP"));
    }

    @Test public void configureDialogCancelLeavesTheWidgetUnconfigured() {
        // Id 7 was never placed and the intent has no action; Cancel must still return
        // RESULT_CANCELED and store no override.
        StationConfigActivity a = Robolectric.buildActivity(StationConfigActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)).setup().get();
        view(a, RadioButton.class, "Pin to an aerodrome").setChecked(true);
        view(a, EditText.class, null).setText("VOBL");
        view(a, Button.class, "Cancel").performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("", WidgetStore.override(c, 7));
    }

    /**
     * Returns the first view in depth-first order that has the given type and whose text starts
     * with the given text; a null text matches any view of the type, and a given text assumes the
     * type is a TextView. A miss throws AssertionError naming the type and label.
     */
    private static <T extends View> T view(Activity a, Class<T> type, String text) {
        for (View v : all(a.getWindow().getDecorView())) {
            if (type.isInstance(v) && (text == null || ((TextView) v).getText().toString().startsWith(text))) {
                return type.cast(v);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /**
     * Needs an exact match through contentEquals, unlike view's prefix match, and returns false
     * rather than failing so the caller makes the assertion.
     */
    private static boolean viewWithText(Activity a, String text) {
        for (View v : all(a.getWindow().getDecorView())) {
            if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
        }
        return false;
    }

    /**
     * Pre-order list of v and all its descendants; children come in index order, which decides
     * which match view returns first.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
