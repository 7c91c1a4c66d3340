// Stand-in for the app's own backend, which can't be had here: it serves the categories and images
// of a catalog file over the JSON end points the app calls. JDK only.
// Run: java stubs/ApiServer.java [port] [catalog]   (defaults: 8089, stubs/catalog.tsv)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class ApiServer {

    /** One image of the catalog: its number, its category's id and its name. */
    record Picture(int imid, String catid, String name) {
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        start(port, Path.of(args.length > 1 ? args[1] : "stubs/catalog.tsv"));
        System.out.println("ApiServer on http://127.0.0.1:" + port + "/");
    }

    /** Reads the catalog (catid, catname, number of images a line) and serves it on the port. */
    public static HttpServer start(int port, Path catalog) throws IOException {
        List<String[]> categories = new ArrayList<>();
        List<Picture> pictures = new ArrayList<>();
        for (String line : Files.readAllLines(catalog)) {
            if (line.isBlank()) continue;
            String[] category = line.split("\t");
            categories.add(category);
            for (int n = Integer.parseInt(category[2].trim()); n > 0; n--) {
                int imid = pictures.size() + 1;
                pictures.add(new Picture(imid, category[0], category[1] + " " + imid));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, categories, pictures);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, List<String[]> categories, List<Picture> pictures) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        Matcher img = Pattern.compile("/img/(\\d+)\\.png").matcher(path);

        if (path.equals("/categories/data")) {
            send(exchange, "application/json", ("{\"categories\":[" + categories.stream()
                    .map(c -> "{\"catid\":" + quote(c[0]) + ",\"catname\":" + quote(c[1]) + "}")
                    .collect(Collectors.joining(",")) + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/search/suggest")) {
            send(exchange, "application/json", ("{\"categories\":[" + categories.stream()
                    .map(c -> "{\"catname\":" + quote(c[1]) + "}")
                    .collect(Collectors.joining(",")) + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/images/data")) {
            String catid = query.get("catid");
            String search = query.get("search");
            Comparator<Picture> order = Comparator.comparingInt(Picture::imid);
            if (!"asc".equals(query.get("orderType"))) order = order.reversed();
            int limit = Integer.parseInt(query.getOrDefault("limit", "30"));
            int page = Integer.parseInt(query.getOrDefault("page", "0"));
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
            String images = pictures.stream()
                    .filter(p -> catid == null || p.catid().equals(catid))
                    .filter(p -> search == null || p.name().toLowerCase().contains(search.toLowerCase()))
                    .sorted(order)
                    .skip((long) page * limit)
                    .limit(limit)
                    .map(p -> "{\"imid\":\"" + p.imid() + "\",\"imcatid\":" + quote(p.catid())
                            + ",\"imname\":" + quote(p.name())
                            + ",\"imlink\":\"" + host + p.imid() + ".png\""
                            + ",\"imthumb\":\"" + host + p.imid() + ".png\"}")
                    .collect(Collectors.joining(","));
            send(exchange, "application/json", ("{\"images\":[" + images + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (img.matches()) {
            // One solid colour a picture, taken from its number.
            BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = (Integer.parseInt(img.group(1)) * 0x9E3779B1) & 0xFFFFFF;
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    picture.setRGB(x, y, rgb);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            send(exchange, "image/png", png.toByteArray());
        } else {
            byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
