package com.bravovan.app;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.bravovan.app.widgets.MetarWidgetProvider;
import com.bravovan.app.widgets.NotamWidgetProvider;
import com.bravovan.app.widgets.RadarWidgetProvider;
import com.bravovan.app.widgets.StudyWidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app as its users do, with Robolectric as the phone. Not a test (the test
 * command leaves it out); run it with a file of lines, one action each:
 *
 *   mvn -q test -Dtest=Start -Dcalls=example/calls.txt
 *
 *   call Plugin.method {json}   the page posts a plugin call to the bridge; prints the reply
 *                               and anything else the app sent to the page meanwhile
 *   widget KIND WxH             the home screen places a METAR, NOTAM, RADAR or STUDY widget of
 *                               W x H dp; prints its id, description and card PNG under target/
 *   wait                        lets the work the app enqueued run, then redescribes the widgets
 *   # ...                       a comment
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final Map<String, Class<?>> KINDS = Map.of("METAR", MetarWidgetProvider.class,
            "NOTAM", NotamWidgetProvider.class, "RADAR", RadarWidgetProvider.class, "STUDY", StudyWidgetProvider.class);
    private final Map<Integer, String> placed = new LinkedHashMap<>();

    @Test
    public void run() throws Exception {
        Host.device();
        MainActivity a = Host.launch();
        System.out.println("started " + a.getLocalClassName() + " with its bridge and WebView");
        for (String line : Files.readAllLines(Path.of(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] w = line.split("\\s+", 3);
            switch (w[0]) {
                case "call": call(a, w); break;
                case "widget": widget(w[1], w[2]); break;
                case "wait":
                    Host.drainWork();
                    Host.settle();
                    for (int id : placed.keySet()) describe(id);
                    break;
                default: System.out.println("unknown line");
            }
        }
    }

    private void call(MainActivity a, String[] w) throws Exception {
        int seen = Host.PAGE.size();
        String[] pm = w[1].split("\\.", 2);
        JSONObject reply = Host.call(a, pm[0], pm[1], w.length > 2 ? w[2] : "{}");
        System.out.println(reply);
        for (String js : Host.PAGE.subList(seen, Host.PAGE.size())) {
            JSONObject o = Host.fromNative(js);
            if (o == null || !reply.optString("callbackId").equals(o.optString("callbackId"))) {
                System.out.println("  page: " + js);
            }
        }
    }

    private void widget(String kind, String size) {
        String[] wh = size.split("x");
        int id = Host.place(KINDS.get(kind), Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
        placed.put(id, kind);
        describe(id);
    }

    private void describe(int id) {
        ImageView card = Host.card(id);
        if (card == null) { System.out.println("widget " + id + ": nothing drawn"); return; }
        Bitmap bmp = ((BitmapDrawable) card.getDrawable()).getBitmap();
        File png = new File("target", "widget-" + id + "-" + placed.get(id) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.out.println("widget " + id + " " + placed.get(id) + " " + bmp.getWidth() + "x" + bmp.getHeight()
                + "px: " + card.getContentDescription() + " -> " + png.getPath());
    }
}
