package com.bravovan.app;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bravovan.app.widgets.WidgetBridgePlugin;
import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Custom plugins are registered programmatically, before
        // super.onCreate() builds the bridge.
        registerPlugin(ContentProtectionPlugin.class);
        // Foldable posture bridge — see FoldablePlugin.
        registerPlugin(FoldablePlugin.class);
        // Orientation lock (default-vs-landscape) — see OrientationLockPlugin.
        registerPlugin(OrientationLockPlugin.class);

        registerPlugin(CockpitAudioPlugin.class);
        // Home-screen widget bridge.
        registerPlugin(WidgetBridgePlugin.class);
        registerPlugin(DeviceIntegrityPlugin.class);
        // KeyStore-backed secure secret store.
        registerPlugin(SecureKeyStorePlugin.class);
        // Apply the stored content-protection setting before the bridge/WebView
        // is created.
        ContentProtectionPlugin.apply(this, ContentProtectionPlugin.isEnabled(this));

        // restored is true when the system recreates the activity from saved state.
        Log.i("EWLife", "MainActivity onCreate (restored=" + (savedInstanceState != null) + ")");
        // This builds the bridge and WebView. Registrations and the protection setting must come
        // before it, and the background colour after it.
        super.onCreate(savedInstanceState);
        // Paint the WebView with the splash colour until the page draws.
        if (getBridge() != null && getBridge().getWebView() != null) {
            getBridge().getWebView().setBackgroundColor(
                ContextCompat.getColor(this, R.color.ew_splash_bg));
        }
    }

    /**
     * Runs only for changes the activity handles itself. Other changes recreate it, and onCreate
     * then logs restored=true.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Diagnostic: logs configuration changes handled without recreation.
        super.onConfigurationChanged(newConfig);
        Log.i("EWLife", "config changed in place: "
              + newConfig.screenWidthDp + "x" + newConfig.screenHeightDp
              + "dp sw" + newConfig.smallestScreenWidthDp);
    }
}
