/*
 * Gives JS three integrity probes. check runs local heuristics on the bridge executor and returns
 * the distinct signal names it finds. playIntegrity requests a Play Integrity token for a nonce
 * and cloud project number supplied by the caller, and appAttest always reports no support.
 * collect runs the heuristics in a fixed order; each helper swallows its own errors and returns
 * false or "", so a failed probe only means a missing signal. Every path resolves rather than
 * rejects, so failures reach JS as an "error" field.
 */
package com.bravovan.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.IntegrityTokenRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@CapacitorPlugin(name = "DeviceIntegrity")
public class DeviceIntegrityPlugin extends Plugin {
    private static final String TAG = "EWIntegrity";

    /**
     * Checked only for existence; the first path that exists adds the signal and stops the loop.
     */
    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/su",
        "/system/usr/we-need-root/su", "/system/app/Superuser.apk", "/cache/su", "/data/su",
        "/dev/su", "/su/bin/su", "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su",
        "/vendor/bin/su", "/odm/bin/su", "/product/bin/su"
    };
    private static final String[] MAGISK_PATHS = {
        "/sbin/.magisk", "/data/adb/magisk", "/data/adb/modules", "/data/adb/ksu",
        "/data/adb/ap", "/cache/.disable_magisk", "/dev/.magisk.unblock", "/init.magisk.rc",
        "/data/adb/magisk.db"
    };
    /**
     * Looked up through PackageManager; if any one of these is installed, "root_manager" is added.
     */
    private static final String[] ROOT_PACKAGES = {
        "com.topjohnwu.magisk", "io.github.vvb2060.magisk", "io.github.huskydg.magisk",
        "me.weishu.kernelsu", "me.bmax.apatch", "eu.chainfire.supersu",
        "com.koushikdutta.superuser", "com.noshufou.android.su", "com.thirdparty.superuser",
        "com.yellowes.su", "com.kingroot.kinguser", "com.kingo.root", "com.zhiqupk.root.global",
        "com.smedialink.oneclickroot", "com.alephzain.framaroot", "de.robv.android.xposed.installer",
        "org.lsposed.manager", "com.saurik.substrate"
    };

    @PluginMethod
    public void check(PluginCall call) {
        // Runs on the bridge executor because collect starts processes, reads /proc files and
        // opens sockets; the port probe alone can wait up to 300 ms.
        getBridge().execute(() -> {
            List<String> s = collect(getContext());
            if (!s.isEmpty()) Log.w(TAG, "integrity signals " + String.join(",", s));
            JSObject out = new JSObject();
            out.put("signals", new JSArray(s));
            // Both flags are fixed at false; emulator detection appears only as an "emulator"
            // entry in signals.
            out.put("simulator", false);
            out.put("debugBuild", false);
            call.resolve(out);
        });
    }

    /**
     * Returns signals in probe order with no duplicates. For example, if which finds su and
     * /system/bin/su also exists, both map to "root_su_binary", which add keeps once, giving a
     * list like [root_su_binary, emulator].
     */
    static List<String> collect(Context ctx) {
        ArrayList<String> s = new ArrayList<>();
        if (anyPackage(ctx, ROOT_PACKAGES)) add(s, "root_manager");
        if (suOnPath()) add(s, "root_su_binary");
        for (String p : SU_PATHS) if (new File(p).exists()) { add(s, "root_su_binary"); break; }
        for (String p : MAGISK_PATHS) if (new File(p).exists()) { add(s, "root_magisk_path"); break; }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) add(s, "root_test_keys");
        if (systemWritable()) add(s, "root_system_rw");
        String dbg = prop("ro.debuggable"), secure = prop("ro.secure");
        // Either a debuggable build or ro.secure=0 adds the signal; the "" returned by a failed
        // getprop matches neither test.
        if ("1".equals(dbg) || "0".equals(secure)) add(s, "root_dangerous_props");
        if (fridaLoaded()) add(s, "hook_frida");
        if (fridaPort()) add(s, "frida_port");
        if (isEmulator()) add(s, "emulator");
        if (new File("/system/xbin/busybox").exists() || new File("/system/bin/busybox").exists())
            add(s, "root_busybox");
        return s;
    }

    /**
     * Keeps only the first occurrence of each name, which preserves probe order.
     */
    private static void add(List<String> s, String v) { if (!s.contains(v)) s.add(v); }

    private static boolean anyPackage(Context ctx, String[] packages) {
        PackageManager pm = ctx.getPackageManager();
        for (String p : packages) {
            try {
                // getPackageInfo throws for an absent package; the exception is caught so the loop
                // moves to the next name, and the first installed package returns true.
                pm.getPackageInfo(p, 0);
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    private static boolean suOnPath() {
        Process p = null;
        try {
            // Uses an absolute path to which; if that binary is missing, exec throws and the probe
            // reports false.
            p = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String out = r.readLine();
            // which prints a path only when it finds su, so any non-blank first line counts as a
            // hit.
            return out != null && !out.trim().isEmpty();
        } catch (Exception e) {
            return false;
        } finally {
            // destroy ends the child process even after an early return.
            if (p != null) p.destroy();
        }
    }

    // True when /, /system or /vendor is mounted read-write from a real (non tmpfs/rootfs) filesystem.
    private static boolean systemWritable() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/mounts"))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Fields are device, mount point, filesystem type and options. For example,
                // "/dev/block/dm-0 /system ext4 rw,seclabel 0 0" returns true, while the same line
                // with "ro,seclabel" does not.
                String[] f = line.split(" ");
                if (f.length < 4) continue;
                boolean systemMount = "/system".equals(f[1]) || "/".equals(f[1]) || "/vendor".equals(f[1]);
                if (!systemMount || "tmpfs".equals(f[2]) || "rootfs".equals(f[2])) continue;
                // Only the exact option token "rw" counts.
                for (String o : f[3].split(",")) if ("rw".equals(o)) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    private static String prop(String k) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(new String[] { "/system/bin/getprop", k });
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String o = r.readLine();
            // An unset property prints an empty line, which becomes "".
            return o == null ? "" : o.trim();
        } catch (Exception e) {
            return "";
        } finally {
            if (p != null) p.destroy();
        }
    }

    private static boolean fridaLoaded() {
        try (BufferedReader r = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = r.readLine()) != null) {
                // Locale.ROOT keeps the lowercasing independent of the device locale.
                String l = line.toLowerCase(Locale.ROOT);
                // Any line of this process's memory map that contains one of these markers counts
                // as a hit.
                if (l.contains("frida") || l.contains("gum-js-loop") || l.contains("linjector")) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    // Probes the local ports a frida-server listens on.
    private static boolean fridaPort() {
        for (int port : new int[] { 27042, 27043 }) {
            try (Socket s = new Socket()) {
                // Each port gets a 150 ms connect timeout. A refused or timed-out connection
                // throws and the next port is tried, so a listener on either port returns true.
                s.connect(new InetSocketAddress("127.0.0.1", port), 150);
                return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    static boolean isEmulator() {
        // Null Build fields become "", so the contains and startsWith checks below never throw.
        String fp = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String m = Build.MODEL == null ? "" : Build.MODEL;
        String h = Build.HARDWARE == null ? "" : Build.HARDWARE;
        String pr = Build.PRODUCT == null ? "" : Build.PRODUCT;
        // && binds tighter than ||, so the last clause matches only when both BRAND and DEVICE
        // start with "generic"; either one alone does not.
        return fp.startsWith("generic") || fp.contains("emulator") || fp.contains("vbox")
            || m.contains("Emulator") || m.contains("Android SDK built for")
            || h.contains("goldfish") || h.contains("ranchu") || h.contains("vbox86")
            || pr.contains("sdk_gphone") || pr.contains("emulator") || pr.contains("simulator")
            || (Build.BRAND != null && Build.BRAND.startsWith("generic"))
               && (Build.DEVICE != null && Build.DEVICE.startsWith("generic"));
    }

    @PluginMethod
    public void playIntegrity(PluginCall call) {
        // Both inputs are required. A project number such as "12345" parses, while "abc" or ""
        // leaves 0 and the call resolves with "not configured".
        String nonce = call.getString("nonce", "");
        long project = 0;
        try { project = Long.parseLong(call.getString("cloudProjectNumber", "")); } catch (Exception ignored) {}
        if (nonce.isEmpty() || project == 0) {
            JSObject o = new JSObject();
            o.put("error", "not configured");
            call.resolve(o);
            return;
        }
        try {
            IntegrityManagerFactory.create(getContext().getApplicationContext())
                .requestIntegrityToken(
                    IntegrityTokenRequest.builder()
                        .setNonce(nonce)
                        .setCloudProjectNumber(project)
                        .build()
                )
                .addOnSuccessListener(resp -> {
                    JSObject o = new JSObject();
                    o.put("token", resp.token());
                    call.resolve(o);
                })
                .addOnFailureListener(e -> {
                    JSObject o = new JSObject();
                    o.put("error", String.valueOf(e.getMessage()));
                    call.resolve(o);
                });
        } catch (Throwable t) {
            JSObject o = new JSObject();
            o.put("error", "Play Integrity unavailable");
            call.resolve(o);
        }
    }

    @PluginMethod
    public void appAttest(PluginCall call) {
        // No attestation is offered here, so every call reports unsupported.
        JSObject o = new JSObject();
        o.put("supported", false);
        call.resolve(o);
    }
}
