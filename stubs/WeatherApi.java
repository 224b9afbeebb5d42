/*
 * Serves a folder of JSON and PNG files over HTTP on the loopback interface, mapping each request
 * to one file. Station endpoints take the code from the stations, location or icao query
 * parameter, in that order of preference, or from the aerodromes path. A code that is not four
 * capital letters, a path outside the folder or a missing file gets a 404. The widget PNG is
 * redrawn bilinearly at the w and h sizes, and each exchange is closed in finally.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the weather API that WxFetch reads (the server is outside the project). Serves on
 * 127.0.0.1, from a data folder, the endpoints the widgets' refresh calls:
 *
 *   /met/metar?stations=S          DATA/S/metar.json
 *   /met/taf?stations=S            DATA/S/taf.json
 *   /notams?location=S             DATA/S/notam.json
 *   /aerodromes/S                  DATA/S/aerodrome.json
 *   /wx/widget.json?icao=S         DATA/S/radar.json
 *   /wx/widget.png?icao=S&w=&h=    DATA/S/radar.png, scaled to w x h
 *   /radar/mosaic                  DATA/mosaic.json
 *   any other path                 the file at DATA/path (the mosaic's frame urls)
 *
 * A missing file answers 404. Run: java stubs/WeatherApi.java DATA_DIR PORT
 */
public final class WeatherApi {
    private final HttpServer server;
    private final Path data;

    public WeatherApi(Path data, int port) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The port it listens on (useful when started on port 0). */
    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String s = q.getOrDefault("stations", q.getOrDefault("location", q.getOrDefault("icao", "")));
            Path file;
            switch (path) {
                case "/met/metar": file = station(s, "metar.json"); break;
                case "/met/taf": file = station(s, "taf.json"); break;
                case "/notams": file = station(s, "notam.json"); break;
                case "/wx/widget.json": file = station(s, "radar.json"); break;
                case "/wx/widget.png": file = station(s, "radar.png"); break;
                case "/radar/mosaic": file = data.resolve("mosaic.json"); break;
                default:
                    file = path.startsWith("/aerodromes/")
                            ? station(path.substring("/aerodromes/".length()), "aerodrome.json")
                            : data.resolve(path.substring(1)).normalize();
            }
            if (file == null || !file.startsWith(data) || !Files.isRegularFile(file)) {
                send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/wx/widget.png")) {
                send(ex, 200, "image/png", scaled(file, q.get("w"), q.get("h")));
            } else {
                send(ex, 200, file.toString().endsWith(".png") ? "image/png" : "application/json",
                        Files.readAllBytes(file));
            }
        } finally {
            ex.close();
        }
    }

    /** A station's file; a station is four letters, anything else has no data. */
    private Path station(String icao, String name) {
        return icao.matches("[A-Z]{4}") ? data.resolve(icao).resolve(name) : null;
    }

    private static byte[] scaled(Path png, String w, String h) throws IOException {
        BufferedImage src = ImageIO.read(png.toFile());
        int tw = w == null ? src.getWidth() : Integer.parseInt(w);
        int th = h == null ? src.getHeight() : Integer.parseInt(h);
        BufferedImage out = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, tw, th, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "png", bytes);
        return bytes.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        WeatherApi api = new WeatherApi(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("weather API stand-in on http://127.0.0.1:" + api.port() + " serving " + api.data);
    }
}
