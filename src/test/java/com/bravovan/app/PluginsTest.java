/*
 * Calls each plugin method as the page would, through Host.call on a launched MainActivity, and
 * checks the replies along with their effects on window flags, requested orientation, shared
 * preferences and WidgetStore. Most tests let the first data or rejected call launch the activity
 * and then reuse it, so calls within a test see each other's state. Tests that need a faked fold
 * layout or a lifecycle controller assign a themselves before any call. The fold override on
 * WindowInfoTracker is reset after every test so it cannot reach the next one.
 */
package com.bravovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.view.WindowManager;

import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.bravovan.app.widgets.WidgetStore;

import java.util.Collections;
import java.util.List;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** The page's calls to the seven plugins, posted through the real Capacitor bridge. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * Null at the start of each test, since JUnit builds a new instance per test method; set
     * lazily by data or rejected, or directly by a test.
     */
    private MainActivity a;

    @Before public void device() { Host.device(); }

    @After public void unfold() { WindowInfoTracker.reset(); }

    /**
     * Asserts success, using the whole reply as the failure message so a rejection shows its
     * error, and returns the "data" object, or null when there is none.
     */
    private JSONObject data(String plugin, String method, String options) throws Exception {
        if (a == null) a = Host.launch();
        JSONObject r = Host.call(a, plugin, method, options);
        assertTrue(r.toString(), r.getBoolean("success"));
        return r.optJSONObject("data");
    }

    /**
     * Mirror of data: asserts the call failed and returns the message the plugin rejected with.
     */
    private String rejected(String plugin, String method, String options) throws Exception {
        if (a == null) a = Host.launch();
        JSONObject r = Host.call(a, plugin, method, options);
        assertFalse(r.toString(), r.getBoolean("success"));
        return r.getJSONObject("error").getString("message");
    }

    private boolean secure() {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    // ── ContentProtection ──

    @Test public void contentProtectionFollowsEnabledAndRemember() throws Exception {
        // Turning protection off both clears FLAG_SECURE now and stores off, which the static
        // isEnabled reads back.
        assertFalse(data("ContentProtection", "setEnabled", "{\"enabled\":false}").getBoolean("enabled"));
        assertFalse(secure());
        assertFalse(ContentProtectionPlugin.isEnabled(a));
        // remember=false protects now but stores off for the next start.
        assertTrue(data("ContentProtection", "setEnabled", "{\"enabled\":true,\"remember\":false}").getBoolean("enabled"));
        assertTrue(secure());
        // getState reports the stored setting, not the window: FLAG_SECURE is on here while
        // enabled reads false.
        assertFalse(data("ContentProtection", "getState", "{}").getBoolean("enabled"));
        // A missing "enabled" counts as true and is stored.
        data("ContentProtection", "setEnabled", "{}");
        JSONObject state = data("ContentProtection", "getState", "{}");
        assertTrue(state.getBoolean("enabled"));
        assertFalse(state.getBoolean("captured"));
        assertEquals("android", state.getString("platform"));
    }

    @Test public void storedOffLeavesTheNextStartUnprotected() throws Exception {
        data("ContentProtection", "setEnabled", "{\"enabled\":false}");
        // The second launch replaces a and reads the stored off, so its window starts without
        // FLAG_SECURE.
        a = Host.launch();
        assertFalse(secure());
    }

    @Test public void screenshotsReachThePageWhileStarted() throws Exception {
        // Built with a controller rather than Host.launch so the test can stop the activity
        // afterwards.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        // The listener is registered before the capture fires so the event is not missed.
        String listener = Host.listen(a, "ContentProtection", "screenshotTaken");
        // Reaches the activity's screen-capture handler by reflection and calls its observer's
        // onScreenCaptured directly, in place of the system's screenshot notice.
        Object handler = ReflectionHelpers.getField(a, "mScreenCaptureCallbackHandler");
        Object observer = ReflectionHelpers.getField(handler, "mObserver");
        ReflectionHelpers.callInstanceMethod(observer, "onScreenCaptured");
        assertTrue(Host.await(listener).getBoolean("success"));
        c.stop();
        // After stop the handler holds no registrations, so the callback added while started is
        // gone.
        assertTrue(((java.util.Map<?, ?>) ReflectionHelpers.getField(handler, "mScreenCaptureRegistrations")).isEmpty());
    }

    // ── Foldable ──

    @Test public void foldableWithoutAFoldReportsNone() throws Exception {
        // With no override the tracker reports no folding feature: supported stays true, posture
        // is none and hinge is null.
        JSONObject s = data("Foldable", "getState", "{}");
        assertTrue(s.getBoolean("supported"));
        assertEquals("none", s.getString("posture"));
        assertTrue(s.isNull("hinge"));
    }

    @Test public void foldChangesArePushedToThePage() throws Exception {
        // The flow starts with an empty layout, so launch sees no fold until setValue pushes the
        // hinge.
        MutableStateFlow<WindowLayoutInfo> layout =
                StateFlowKt.MutableStateFlow(new WindowLayoutInfo(Collections.emptyList()));
        // Makes every tracker hand back this one flow, whatever the activity.
        WindowInfoTracker.overrideDecorator(tracker -> activity -> layout);
        a = Host.launch();
        String listener = Host.listen(a, "Foldable", "foldChanged");
        // Drops the script recorded so far, so the window.__ewFold check below can only match
        // script sent for the fold change.
        Host.PAGE.clear();
        layout.setValue(new WindowLayoutInfo(List.of(new Hinge())));
        JSONObject event = Host.await(listener).getJSONObject("data");
        assertEquals("half-opened", event.getString("posture"));
        assertEquals("vertical", event.getString("orientation"));
        float density = a.getResources().getDisplayMetrics().density;
        JSONObject hinge = event.getJSONObject("hinge");
        // The hinge's 20 px width comes back in dp, rounded: at density 2, 20 / 2 gives 10.
        assertEquals(Math.round(20 / density), hinge.getInt("right") - hinge.getInt("left"));
        assertTrue(Host.PAGE.stream().anyMatch(js -> js.startsWith("window.__ewFold={") && js.contains("half-opened")));
        // getState now returns the last pushed posture, not the empty layout seen at launch.
        assertEquals("half-opened", data("Foldable", "getState", "{}").getString("posture"));
    }

    /** A vertical half-open hinge, 20 px wide, as a foldable reports it. */
    private static final class Hinge implements FoldingFeature {
        /**
         * Spans x 300 to 320, hence the 20 px width, over the full 470 px height.
         */
        @Override public Rect getBounds() { return new Rect(300, 0, 320, 470); }
        @Override public boolean isSeparating() { return true; }
        @Override public OcclusionType getOcclusionType() { return OcclusionType.NONE; }
        @Override public Orientation getOrientation() { return Orientation.VERTICAL; }
        @Override public State getState() { return State.HALF_OPENED; }
    }

    // ── OrientationLock, CockpitAudio ──

    @Test public void orientationLockSetsLandscapeOrHandsBack() throws Exception {
        assertEquals("landscape", data("OrientationLock", "set", "{\"mode\":\"landscape\"}").getString("mode"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
        // A mode other than landscape, portrait included, releases the lock: the reply is
        // "default" and the request returns to UNSPECIFIED.
        assertEquals("default", data("OrientationLock", "set", "{\"mode\":\"portrait\"}").getString("mode"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.getRequestedOrientation());
    }

    @Test public void cockpitAudioSwitchesMode() throws Exception {
        // A fresh activity starts in default mode; enter and exit switch it and state reads it
        // back.
        assertEquals("default", data("CockpitAudio", "state", "{}").getString("mode"));
        assertEquals("cockpit", data("CockpitAudio", "enter", "{}").getString("mode"));
        assertEquals("cockpit", data("CockpitAudio", "state", "{}").getString("mode"));
        assertEquals("default", data("CockpitAudio", "exit", "{}").getString("mode"));
    }

    // ── WidgetBridge ──

    @Test public void homeStationIsScrubbedAndReportsChange() throws Exception {
        // The code is trimmed, upper-cased and cut of its "-1" tail: " vobl-1 " is stored as VOBL.
        JSONObject r = data("WidgetBridge", "setHomeStation", "{\"icao\":\" vobl-1 \"}");
        assertEquals("VOBL", r.getString("icao"));
        assertTrue(r.getBoolean("changed"));
        // Setting the value already stored reports changed false.
        assertFalse(data("WidgetBridge", "setHomeStation", "{\"icao\":\"VOBL\"}").getBoolean("changed"));
        assertEquals("VOBL", WidgetStore.homeStation(a));
        // The trailing slash of the base URL is removed before storing.
        assertTrue(data("WidgetBridge", "setApiBase", "{\"url\":\"http://127.0.0.1:9/fp/\"}").getBoolean("changed"));
        assertEquals("http://127.0.0.1:9/fp", WidgetStore.apiBase(a));
    }

    @Test public void studySnapshotRejectsMissingOrBadJson() throws Exception {
        // A call with no json is rejected before anything is stored.
        assertEquals("json required", rejected("WidgetBridge", "setStudySnapshot", "{}"));
        assertTrue(data("WidgetBridge", "setStudySnapshot", "{\"json\":\"{\\\"signedIn\\\":true}\"}").getBoolean("changed"));
        // Unparseable json is rejected and leaves the stored snapshot as it was, as the next line
        // shows.
        assertEquals("snapshot does not parse", rejected("WidgetBridge", "setStudySnapshot", "{\"json\":\"{oops\"}"));
        assertEquals("{\"signedIn\":true}", WidgetStore.studyJson(a));
        // Storing the same JSON text again is not a change.
        assertFalse(data("WidgetBridge", "setStudySnapshot", "{\"json\":\"{\\\"signedIn\\\":true}\"}").getBoolean("changed"));
        data("WidgetBridge", "clearStudySnapshot", "{}");
        assertNull(WidgetStore.studyJson(a));
    }

    @Test public void widgetActionsAndActivitiesAreEmptyOnAndroid() throws Exception {
        // On Android these widget-action and live-activity methods succeed with empty answers: no
        // actions, no activity id, zero updated or ended, no items.
        assertEquals(0, data("WidgetBridge", "takeWidgetActions", "{}").getJSONArray("actions").length());
        JSONObject start = data("WidgetBridge", "activityStart", "{}");
        assertFalse(start.getBoolean("supported"));
        assertTrue(start.isNull("id") || !start.has("id"));
        assertEquals(0, data("WidgetBridge", "activityUpdate", "{}").getInt("updated"));
        assertEquals(0, data("WidgetBridge", "activityEnd", "{}").getInt("ended"));
        assertEquals(0, data("WidgetBridge", "activityList", "{}").getJSONArray("items").length());
    }

    // ── DeviceIntegrity ──

    @Test public void integrityChecksResolveWithSignalsOrErrors() throws Exception {
        // Under Robolectric the check still returns a signals field and reports no simulator.
        JSONObject check = data("DeviceIntegrity", "check", "{}");
        assertTrue(check.has("signals"));
        assertFalse(check.getBoolean("simulator"));
        // Without a cloudProjectNumber, or with "x" as one, playIntegrity succeeds with an error
        // inside data instead of rejecting.
        assertEquals("not configured", data("DeviceIntegrity", "playIntegrity", "{\"nonce\":\"n\"}").getString("error"));
        assertEquals("not configured", data("DeviceIntegrity", "playIntegrity",
                "{\"nonce\":\"n\",\"cloudProjectNumber\":\"x\"}").getString("error"));
        // No Play Store here: the library itself answers through its failure listener.
        JSONObject play = data("DeviceIntegrity", "playIntegrity", "{\"nonce\":\"bm9uY2Utbm9uY2Utbm9uY2U\",\"cloudProjectNumber\":\"123456\"}");
        // The error text from that listener contains -2.
        assertTrue(play.toString(), play.getString("error").contains("-2"));
        assertFalse(data("DeviceIntegrity", "appAttest", "{}").getBoolean("supported"));
    }

    // ── SecureKeyStore ──

    @Test public void secureKeyStoreRoundTripsThroughTheKeystore() throws Exception {
        // set writes to the ew_secure_store preferences under the same key name, but the stored
        // blob differs from the plain value.
        data("SecureKeyStore", "set", "{\"key\":\"ew_token\",\"value\":\"abc\"}");
        String blob = a.getSharedPreferences("ew_secure_store", Context.MODE_PRIVATE).getString("ew_token", null);
        assertNotEquals("abc", blob);
        assertEquals("abc", data("SecureKeyStore", "get", "{\"key\":\"ew_token\"}").getString("value"));
        data("SecureKeyStore", "remove", "{\"key\":\"ew_token\"}");
        // After remove, get succeeds with a null value rather than rejecting.
        assertTrue(data("SecureKeyStore", "get", "{\"key\":\"ew_token\"}").isNull("value"));
    }

    @Test public void secureKeyStoreRejectsBadCallsAndDropsBadBlobs() throws Exception {
        // The name token is refused while ew_token and ew_x are accepted; a missing key gets the
        // same message.
        assertEquals("bad key name", rejected("SecureKeyStore", "set", "{\"key\":\"token\",\"value\":\"abc\"}"));
        assertEquals("bad key name", rejected("SecureKeyStore", "get", "{}"));
        assertEquals("missing value", rejected("SecureKeyStore", "set", "{\"key\":\"ew_token\"}"));
        // Plants a blob that does not decrypt, saved synchronously with commit before the call;
        // get then answers null and deletes the entry.
        a.getSharedPreferences("ew_secure_store", Context.MODE_PRIVATE).edit().putString("ew_x", "AAAAAAAAAAAAAAAAAAAAAAAA").commit();
        assertTrue(data("SecureKeyStore", "get", "{\"key\":\"ew_x\"}").isNull("value"));
        assertFalse(a.getSharedPreferences("ew_secure_store", Context.MODE_PRIVATE).contains("ew_x"));
    }
}
