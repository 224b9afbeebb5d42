/*
 * Turns FLAG_SECURE on or off for the activity window, which blocks screenshots of the window, and
 * stores the choice in private preferences. On Android 14 and later it also reports screen
 * captures to JS as "screenshotTaken" events. isEnabled and apply are static and need only a
 * Context or an Activity, not a plugin call. The capture callback is registered in handleOnStart
 * and removed in handleOnStop, so events fire only while the activity is started.
 */
package com.bravovan.app;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "ContentProtection")
public class ContentProtectionPlugin extends Plugin {
    private static final String TAG = "EWProtect";
    private static final String PREFS = "ew_content_protection";
    private static final String KEY_ENABLED = "enabled";
    /**
     * Non-null exactly while a callback is registered; it is cast back to the callback type when
     * unregistering.
     */
    private Object captureCallback;

    public static boolean isEnabled(Context c) {
        // Defaults to true, so protection counts as on until something stores false.
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, true);
    }

    public static void apply(Activity a, boolean enabled) {
        if (enabled) a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        else a.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        Boolean en = call.getBoolean("enabled", true);
        // A null result counts as enabled, so only an explicit false turns protection off.
        boolean enabled = en == null || en;
        Boolean remember = call.getBoolean("remember", null);
        // Without "remember" the stored value follows enabled. With enabled:true and
        // remember:false, protection is applied now but false is stored for later isEnabled reads.
        boolean persist = remember != null ? remember : enabled;
        getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ENABLED, persist).apply();
        Activity a = getActivity();
        // Window flags are changed on the UI thread, and the call resolves only after the flag has
        // been applied there.
        a.runOnUiThread(() -> {
            apply(a, enabled);
            Log.i(TAG, "FLAG_SECURE " + (enabled ? "on" : "off") + " (from JS)");
            JSObject o = new JSObject();
            o.put("enabled", enabled);
            call.resolve(o);
        });
    }

    @PluginMethod
    public void getState(PluginCall call) {
        JSObject o = new JSObject();
        o.put("enabled", isEnabled(getContext()));
        // Always false; captures are reported only through the "screenshotTaken" event.
        o.put("captured", false);
        o.put("platform", "android");
        call.resolve(o);
    }

    @Override protected void handleOnStart() {
        super.handleOnStart();
        // The null check stops repeated starts from registering a second callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && captureCallback == null) {
            Activity.ScreenCaptureCallback cb = () -> {
                Log.i(TAG, "screenshot detected");
                notifyListeners("screenshotTaken", new JSObject());
            };
            try {
                getActivity().registerScreenCaptureCallback(getActivity().getMainExecutor(), cb);
                captureCallback = cb;
            } catch (SecurityException e) {
                Log.w(TAG, "screenshot detection unavailable: " + e.getMessage());
            }
        }
    }

    @Override protected void handleOnStop() {
        super.handleOnStop();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && captureCallback != null) {
            try { getActivity().unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) captureCallback); } catch (Exception ignored) {}
            captureCallback = null;
        }
    }
}
