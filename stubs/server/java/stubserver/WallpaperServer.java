// Stand-in for the app's real wallpaper server (which can't be had here); does the real work from stubs/server/resources/wallpapers.json.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WallpaperServer {
    private static final Set<String> PREVIEW_TYPES = Set.of("ico_v", "ico_h", "pic_v");
    private static final Map<String, int[]> IMAGE_SIZES = Map.of(
            "ico_v", new int[]{180, 320}, "ico_h", new int[]{320, 180}, "pic_v", new int[]{720, 1280});

    private static final class Category { int id; String name; }
    private static final class Wallpaper { int id; int category; String tags; int width; int height; String date; int downloads; }
    private static final class Data { List<Category> categories; List<Wallpaper> wallpapers; }

    private static final Comparator<Wallpaper> NEWEST =
            Comparator.comparing((Wallpaper w) -> w.date).thenComparingInt(w -> w.id).reversed();
    private static final Comparator<Wallpaper> MOST_DOWNLOADED =
            Comparator.comparingInt((Wallpaper w) -> -w.downloads).thenComparingInt(w -> w.id);

    private final Gson gson = new Gson();
    private final List<Category> categories;
    private final List<Wallpaper> wallpapers;
    private final Map<Integer, Wallpaper> byId = new HashMap<>();
    private List<Wallpaper> shuffled;
    private final HttpServer server;
    private final ExecutorService executor;

    private WallpaperServer(int port) throws IOException {
        try (InputStream in = WallpaperServer.class.getResourceAsStream("/wallpapers.json")) {
            if (in == null) throw new IOException("resource /wallpapers.json not found");
            Data data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
            categories = data.categories;
            wallpapers = data.wallpapers;
        }
        for (Wallpaper w : wallpapers) byId.put(w.id, w);
        shuffled = new ArrayList<>(wallpapers);
        Collections.shuffle(shuffled);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static WallpaperServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        WallpaperServer s = new WallpaperServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            if (!"GET".equals(ex.getRequestMethod())) send(ex, 405, "text/plain", "method not allowed");
            else if (path.equals("/api/categories")) send(ex, 200, null, categoriesJson(base(ex)));
            else if (path.equals("/api/wallpapers")) wallpapersApi(ex);
            else if (path.startsWith("/pages/")) image(ex, path);
            else send(ex, 404, "text/plain", "not found");
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", "error: " + e);
        }
    }

    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host != null ? host : "127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized String categoriesJson(String base) {
        JsonArray arr = new JsonArray();
        for (Category c : categories) {
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", c.name);
            wallpapers.stream().filter(w -> w.category == c.id).min(NEWEST)
                    .ifPresent(w -> o.addProperty("url", base + "/pages/ico_h/" + w.id));
            arr.add(o);
        }
        return gson.toJson(arr);
    }

    private void wallpapersApi(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String action = q.get("action");
        if ("previews".equals(action)) {
            Integer page = num(q.get("page")), limit = num(q.get("limit")), category = num(q.get("category"));
            String type = q.get("type");
            if (page == null || limit == null || category == null || page < 1 || limit < 1 || !PREVIEW_TYPES.contains(type)) {
                send(ex, 400, "text/plain", "bad previews request: need numeric page>=1, limit>=1, category and type in " + PREVIEW_TYPES);
                return;
            }
            Integer quality = null;
            if (q.containsKey("quality") && (quality = num(q.get("quality"))) == null) {
                send(ex, 400, "text/plain", "bad quality");
                return;
            }
            send(ex, 200, null, previewsJson(base(ex), page, limit, category, type, quality));
        } else if ("info".equals(action)) {
            Integer id = num(q.get("id"));
            if (id == null) { send(ex, 400, "text/plain", "bad id"); return; }
            Wallpaper w = byId.get(id);
            if (w == null) { send(ex, 404, "text/plain", "no wallpaper " + id); return; }
            JsonObject o = new JsonObject();
            o.addProperty("id", w.id);
            o.addProperty("width", String.valueOf(w.width));
            o.addProperty("height", String.valueOf(w.height));
            JsonArray arr = new JsonArray();
            arr.add(o);
            send(ex, 200, null, gson.toJson(arr));
        } else {
            send(ex, 400, "text/plain", "unknown action: " + action);
        }
    }

    private synchronized String previewsJson(String base, int page, int limit, int category, String type, Integer quality) {
        List<Wallpaper> list;
        if (category == 0) {
            if (page == 1) Collections.shuffle(shuffled = new ArrayList<>(wallpapers));
            list = new ArrayList<>(shuffled);
        } else {
            list = new ArrayList<>(wallpapers);
            if (category != 10 && category != 12) list.removeIf(w -> w.category != category);
            list.sort(category == 12 ? MOST_DOWNLOADED : NEWEST);
        }
        if (quality != null) list.removeIf(w -> Math.max(w.width, w.height) < quality);
        JsonArray previews = new JsonArray();
        long from = (long) (page - 1) * limit;
        for (long i = from; i < Math.min(list.size(), from + limit); i++) {
            Wallpaper w = list.get((int) i);
            JsonObject o = new JsonObject();
            o.addProperty("id", w.id);
            o.addProperty("url", base + "/pages/" + type + "/" + w.id);
            o.addProperty("tags", w.tags);
            previews.add(o);
        }
        JsonObject paging = new JsonObject();
        paging.addProperty("page", page);
        paging.addProperty("limit", limit);
        JsonObject res = new JsonObject();
        res.add("previews", previews);
        res.add("paging", paging);
        res.addProperty("count", list.size());
        return gson.toJson(res);
    }

    private void image(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Integer id = parts.length == 4 ? num(parts[3]) : null;
        Wallpaper w = id == null ? null : byId.get(id);
        String type = parts.length == 4 ? parts[2] : "";
        int[] size = "orsrc".equals(type) && w != null ? new int[]{w.width, w.height} : IMAGE_SIZES.get(type);
        if (w == null || size == null) { send(ex, 404, "text/plain", "not found"); return; }
        byte[] jpeg = jpeg(w.id, size[0], size[1]);
        if ("orsrc".equals(type)) synchronized (this) { w.downloads++; }
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, jpeg.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(jpeg); }
    }

    private static byte[] jpeg(int id, int width, int height) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.137f) % 1, 0.6f, 0.8f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, Math.min(width, height) / 5)));
        FontMetrics fm = g.getFontMetrics();
        String text = String.valueOf(id);
        g.drawString(text, (width - fm.stringWidth(text)) / 2, (height + fm.getAscent() - fm.getDescent()) / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static Integer num(String s) {
        try { return s == null ? null : Integer.valueOf(s.trim()); } catch (NumberFormatException e) { return null; }
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (type == null ? "application/json" : type) + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }
}
