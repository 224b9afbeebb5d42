package com.bravovan.app;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.SizeF;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The parts a phone provides around the app, played under Robolectric for the tests and the
 * start: a WebView package, no service workers, the manifest's startup provider (so WorkManager
 * initialises), the keystore stand-in, the page that posts plugin calls to the bridge, and the
 * home screen that places, resizes and removes widgets.
 */
public final class Host {
    private Host() {}

    /** Every script the native side evaluated in the page, in order. */
    public static final List<String> PAGE = new CopyOnWriteArrayList<>();
    private static final AtomicInteger CALLBACKS = new AtomicInteger();

    /** Records what the bridge sends to the page; the WebView itself is Robolectric's. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            PAGE.add(script);
        }
    }

    /** Robolectric has no WebView provider to answer for service workers. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The device as the app finds it on a phone, before anything of the app runs. */
    public static void device() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        ShadowWebView.setCurrentWebViewPackage(webView);
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new stubs.AndroidKeyStore());
        // A phone online over Wi-Fi (the weather API stand-in is on this machine).
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // A phone's runtime sets up its JNI class references at boot, before any app thread runs;
        // Robolectric's native graphics do it on first use, which app threads may then race to.
        try {
            File png = File.createTempFile("boot", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            BitmapFactory.decodeFile(png.getPath());
            png.delete();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Each run is a fresh boot: the last one's startup and WorkManager are forgotten.
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
        Robolectric.setupContentProvider(InitializationProvider.class, "com.bravovan.app.androidx-startup");
        PAGE.clear();
    }

    public static Context app() { return RuntimeEnvironment.getApplication(); }

    /** Launches MainActivity as the launcher does. */
    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    /** Runs the main thread until the condition holds (other threads run on their own). */
    public static void until(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Posts a plugin call to the bridge as the page's JavaScript does and waits for the reply;
     * returns the reply object the bridge hands to window.Capacitor.fromNative.
     */
    public static JSONObject call(MainActivity a, String plugin, String method, String options) throws Exception {
        return await(post(a, plugin, method, options));
    }

    /** Posts a plugin call without waiting; returns its callback id. */
    public static String post(MainActivity a, String plugin, String method, String options) throws Exception {
        String id = String.valueOf(CALLBACKS.incrementAndGet());
        JSONObject msg = new JSONObject().put("callbackId", id).put("pluginId", plugin)
                .put("methodName", method).put("options", new JSONObject(options));
        // The page reaches the bridge through the "androidBridge" JavaScript interface.
        Object bridge = shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.getClass().getMethod("postMessage", String.class).invoke(bridge, msg.toString());
        return id;
    }

    /**
     * Adds a page listener for a plugin's event, as the page does, and waits until the plugin
     * holds it (the bridge adds it on its own thread); returns its callback id.
     */
    public static String listen(MainActivity a, String plugin, String event) throws Exception {
        String id = post(a, plugin, "addListener", new JSONObject().put("eventName", event).toString());
        Object instance = a.getBridge().getPlugin(plugin).getInstance();
        until(() -> ReflectionHelpers.callInstanceMethod(instance, "hasListeners",
                ReflectionHelpers.ClassParameter.from(String.class, event)), 10_000);
        return id;
    }

    /** Waits for what the bridge sends the page under a callback id. */
    public static JSONObject await(String callbackId) {
        JSONObject[] reply = new JSONObject[1];
        until(() -> (reply[0] = reply(callbackId)) != null, 10_000);
        return reply[0];
    }

    private static JSONObject reply(String callbackId) {
        for (String js : PAGE) {
            JSONObject o = fromNative(js);
            if (o != null && callbackId.equals(o.optString("callbackId"))) return o;
        }
        return null;
    }

    /** The object inside window.Capacitor.fromNative(...), or null for other scripts. */
    public static JSONObject fromNative(String js) {
        String head = "window.Capacitor.fromNative(";
        if (!js.startsWith(head)) return null;
        try {
            return new JSONObject(js.substring(head.length(), js.length() - 1));
        } catch (Exception e) {
            return null;
        }
    }

    // ── Home screen ──

    private static int nextWidgetId = 100;

    /** Places a widget of the provider at the size in dp, sends it the update broadcast and waits for its card. */
    public static int place(Class<?> provider, int wDp, int hDp) {
        int id = nextWidgetId++;
        AppWidgetManager m = AppWidgetManager.getInstance(app());
        shadowOf(m).setAllowedToBindAppWidgets(true);
        m.bindAppWidgetIdIfAllowed(id, new ComponentName(app(), provider), sizeOptions(wDp, hDp));
        app().sendBroadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        settle();
        return id;
    }

    /** Resizes a placed widget as the home screen does. */
    public static void resize(Class<?> provider, int id, int wDp, int hDp) {
        Bundle o = sizeOptions(wDp, hDp);
        AppWidgetManager.getInstance(app()).updateAppWidgetOptions(id, o);
        app().sendBroadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, o));
        settle();
    }

    /** Removes a widget; the provider hears of the last one of its kind through DISABLED. */
    public static void remove(Class<?> provider, int id) {
        Map<Integer, ?> placed = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        placed.remove(id);
        app().sendBroadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_DELETED, provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (AppWidgetManager.getInstance(app()).getAppWidgetIds(new ComponentName(app(), provider)).length == 0) {
            app().sendBroadcast(toProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED, provider));
        }
        settle();
    }

    /**
     * The home screen's broadcast to one provider. Robolectric also hands an explicit broadcast to
     * every receiver whose filter matches its action; a data URI, which no provider's filter
     * takes, keeps it to the one named.
     */
    private static Intent toProvider(String action, Class<?> provider) {
        return new Intent(action, android.net.Uri.parse("home:" + provider.getSimpleName())).setClass(app(), provider);
    }

    private static Bundle sizeOptions(int wDp, int hDp) {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, wDp);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, wDp);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, hDp);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, hDp);
        ArrayList<SizeF> sizes = new ArrayList<>();
        sizes.add(new SizeF(wDp, hDp));
        o.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes);
        return o;
    }

    /** Lets the broadcasts sent so far reach their receivers and the cards they draw finish. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            java.util.concurrent.ExecutorService draw = ReflectionHelpers.getStaticField(
                    Class.forName("com.bravovan.app.widgets.BaseWidgetProvider"), "DRAW");
            draw.submit(() -> {}).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the home screen shows for a widget: the card view of its last update, or null. */
    public static android.widget.ImageView card(int id) {
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(app()));
        android.view.View v = m.getViewFor(id);
        return v == null ? null : v.findViewById(R.id.ew_card);
    }

    /** Lets the work the app enqueued run to its end. */
    public static void drainWork() {
        WorkManager wm = WorkManager.getInstance(app());
        until(() -> {
            try {
                return wm.getWorkInfosForUniqueWork("ew-widgets-now").get().stream()
                        .allMatch(w -> w.getState().isFinished());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, 30_000);
    }
}
