package com.bravovan.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Orientation lock driven by the page.
 *
 *    mode "landscape" → SCREEN_ORIENTATION_SENSOR_LANDSCAPE
 *    any other mode   → "default", SCREEN_ORIENTATION_UNSPECIFIED
 *
 *  Resolves with the applied mode. Registered from MainActivity.onCreate
 *  like FoldablePlugin. */
@CapacitorPlugin(name = "OrientationLock")
public class OrientationLockPlugin extends Plugin {

    @PluginMethod
    public void set(PluginCall call) {
        // A missing or unknown mode falls back to "default", so a bad mode never rejects.
        String mode = "landscape".equals(call.getString("mode")) ? "landscape" : "default";
        Activity act = getActivity();
        if (act == null) { call.reject("no activity"); return; }
        // The orientation is applied on the UI thread, and the call resolves only after it is set.
        act.runOnUiThread(() -> {
            // SENSOR_LANDSCAPE allows either landscape direction. UNSPECIFIED hands the choice
            // back to the system.
            act.setRequestedOrientation("landscape".equals(mode)
                    ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            JSObject res = new JSObject();
            res.put("mode", mode);
            call.resolve(res);
        });
    }
}
