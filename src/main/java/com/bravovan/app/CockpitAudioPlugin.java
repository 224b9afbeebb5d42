/*
 * Exposes a "CockpitAudio" plugin whose only state is an in-memory mode string. enter sets it to
 * "cockpit" and exit sets it to "default". Every method resolves with the same snapshot: the mode
 * plus two fixed "android" labels.
 */
package com.bravovan.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CockpitAudio")
public class CockpitAudioPlugin extends Plugin {
    /**
     * Not persisted, so each new plugin instance starts in "default".
     */
    private String mode = "default";

    private JSObject state() {
        JSObject out = new JSObject();
        out.put("mode", mode);
        out.put("category", "android");
        out.put("platform", "android");
        return out;
    }

    @PluginMethod
    public void state(PluginCall call) { call.resolve(state()); }

    @PluginMethod
    public void enter(PluginCall call) {
        mode = "cockpit";
        call.resolve(state());
    }

    @PluginMethod
    public void exit(PluginCall call) {
        mode = "default";
        call.resolve(state());
    }
}
