package com.bravovan.app;

import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.window.java.layout.WindowInfoTrackerCallbackAdapter;
import androidx.window.layout.DisplayFeature;
import androidx.window.layout.FoldingFeature;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowLayoutInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;

/**
 * Foldable-device posture bridge.
 *
 * Tracks the current folding feature through Jetpack WindowManager and
 * pushes the posture to the page, both as a "foldChanged" plugin event and
 * as the window.__ewFold global plus an 'ewfold' DOM event. Geometry is
 * reported in CSS px, with the hinge relative to the WebView.
 *
 * Registered from MainActivity.onCreate; the @CapacitorPlugin name maps to
 * "Foldable" on the JS side.
 */
@CapacitorPlugin(name = "Foldable")
public class FoldablePlugin extends Plugin {

    private static final String TAG = "EWFold";
    private WindowInfoTrackerCallbackAdapter tracker;
    private FoldingFeature currentFold;   // null = no folding feature
    /**
     * Kept in a field so add and remove get the same instance; a new method reference would not
     * match on removal.
     */
    private final Consumer<WindowLayoutInfo> layoutConsumer = this::onLayoutInfo;
    /**
     * JSON of the last pushed state, used to skip identical republishes.
     */
    private String lastJson = "";

    @Override
    public void load() {
        tracker = new WindowInfoTrackerCallbackAdapter(
                WindowInfoTracker.getOrCreate(getActivity()));
        // Re-publish whenever the WebView changes size.
        getBridge().getWebView().addOnLayoutChangeListener(webResize);
        // Initial push once the document exists.
        getBridge().addWebViewListener(new WebViewListener() {
            public void onPageLoaded(WebView view) { publish(true); }
        });
    }

    @Override
    protected void handleOnStart() {
        super.handleOnStart();
        // The tracker is created in load(), so nothing is registered before that.
        if (tracker != null) {
            // Layout updates arrive only between start and stop. The main executor runs
            // onLayoutInfo on the UI thread.
            tracker.addWindowLayoutInfoListener(
                    getActivity(), ContextCompat.getMainExecutor(getContext()), layoutConsumer);
        }
    }

    @Override
    protected void handleOnStop() {
        super.handleOnStop();
        if (tracker != null) tracker.removeWindowLayoutInfoListener(layoutConsumer);
    }

    private void onLayoutInfo(WindowLayoutInfo info) {
        FoldingFeature folded = null;
        for (DisplayFeature f : info.getDisplayFeatures()) {
            // Only the first folding feature is used. With none, currentFold stays null and
            // posture reads "none".
            if (f instanceof FoldingFeature) { folded = (FoldingFeature) f; break; }
        }
        currentFold = folded;
        publish(false);
    }

    /** Snapshot of current posture, all geometry in CSS px. */
    private JSObject buildState() {
        WebView wv = getBridge().getWebView();
        // Divides device px into CSS px. For example, 1080 px at density 2.625 gives 411.
        float density = getContext().getResources().getDisplayMetrics().density;
        int[] wvLoc = new int[2];
        // Fold bounds are in window pixels, so the WebView origin is subtracted. For example,
        // bounds top 1200 with the WebView at y 100 and density 2 give a hinge top of 550.
        wv.getLocationInWindow(wvLoc);
        JSObject o = new JSObject();
        o.put("supported", true);
        JSObject win = new JSObject();
        win.put("width", Math.round(wv.getWidth() / density));
        win.put("height", Math.round(wv.getHeight() / density));
        o.put("window", win);
        if (currentFold == null) {
            o.put("posture", "none");
            o.put("orientation", JSObject.NULL);
            o.put("isSeparating", false);
            o.put("occlusion", JSObject.NULL);
            o.put("hinge", JSObject.NULL);
        } else {
            // Any state other than HALF_OPENED is reported as "flat".
            o.put("posture", currentFold.getState() == FoldingFeature.State.HALF_OPENED
                    ? "half-opened" : "flat");
            o.put("orientation", currentFold.getOrientation() == FoldingFeature.Orientation.VERTICAL
                    ? "vertical" : "horizontal");
            o.put("isSeparating", currentFold.isSeparating());
            o.put("occlusion", currentFold.getOcclusionType() == FoldingFeature.OcclusionType.FULL
                    ? "full" : "none");
            // Hinge in CSS px relative to the WebView (the page's coordinates).
            Rect b = currentFold.getBounds();
            JSObject hinge = new JSObject();
            hinge.put("left", Math.round((b.left - wvLoc[0]) / density));
            hinge.put("top", Math.round((b.top - wvLoc[1]) / density));
            hinge.put("right", Math.round((b.right - wvLoc[0]) / density));
            hinge.put("bottom", Math.round((b.bottom - wvLoc[1]) / density));
            o.put("hinge", hinge);
        }
        return o;
    }

    /** Push state to the plugin listener and the page global + event.
     *  Deduplicated: an unchanged state is skipped unless forced. */
    private void publish(boolean force) {
        if (getBridge() == null) return;
        // View geometry and evaluateJavascript need the UI thread, and lastJson is only touched
        // here.
        getActivity().runOnUiThread(() -> {
            JSObject state = buildState();
            String json = state.toString();
            // Forced from onPageLoaded because a new document has no window.__ewFold, even when
            // the state has not changed.
            if (!force && json.equals(lastJson)) return;
            lastJson = json;
            Log.i(TAG, json);
            notifyListeners("foldChanged", state);
            getBridge().getWebView().evaluateJavascript(
                    "window.__ewFold=" + json
                    + ";window.dispatchEvent(new CustomEvent('ewfold',{detail:window.__ewFold}));", null);
        });
    }

    /** On-demand query of the current state. */
    @PluginMethod
    public void getState(PluginCall call) {
        // buildState reads view geometry, so it runs on the UI thread.
        getActivity().runOnUiThread(() -> call.resolve(buildState()));
    }

    private final View.OnLayoutChangeListener webResize = (v, l, t, r, b, ol, ot, or, ob) -> {
        // Only a size change republishes. A pure move keeps the same width and height and is
        // ignored.
        if ((r - l) == (or - ol) && (b - t) == (ob - ot)) return;
        publish(false);
    };

}
