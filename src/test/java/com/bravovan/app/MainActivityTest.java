/*
 * Launches MainActivity under Robolectric once Host.device() has prepared the device, and checks
 * what a single start sets up: a bridge with a WebView, each of the seven named plugins
 * registered, FLAG_SECURE on the window, the splash colour behind the WebView, and a CockpitAudio
 * call that already answers through the bridge.
 */
package com.bravovan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before public void device() { Host.device(); }

    @Test public void startBuildsBridgeWithPluginsAndProtection() throws Exception {
        MainActivity a = Host.launch();
        assertNotNull(a.getBridge().getWebView());
        for (String p : new String[] {"ContentProtection", "Foldable", "OrientationLock", "CockpitAudio",
                "WidgetBridge", "DeviceIntegrity", "SecureKeyStore"}) {
            assertNotNull(p, a.getBridge().getPlugin(p));
        }
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        assertEquals(a.getColor(R.color.ew_splash_bg), shadowOf(a.getBridge().getWebView()).getBackgroundColor());
        // Host.call returns the whole reply; the mode sits under its "data" object.
        assertEquals("cockpit", Host.call(a, "CockpitAudio", "enter", "{}").getJSONObject("data").getString("mode"));
    }
}
