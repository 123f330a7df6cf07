// Stand-in for the panel server, which can't be had here (stubs/). It serves, from one folder on this
// machine, what the app asks of the panel: the building catalogue, each building's page, the
// self-update files, and it stores the screen captures that the app uploads.
//
//   java stubs/PainelServer.java <port> <folder>
//
// GET  /api/predios          <folder>/predios.json, the catalogue, as edited by hand
// GET  /{slug}               a plain page for a building of the catalogue; 404 for an unknown slug
// GET  /app/<file>           <folder>/<file>: version.json and tela-elevador.apk
// POST any path              a capture {deviceId, imageBase64: "data:image/jpeg;base64,..."},
//                            stored as <folder>/captures/<deviceId>.jpg
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PainelServer {
    private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("painel stub on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder.toAbsolutePath().normalize());
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String deviceId = field(body, "deviceId").replaceAll("[^A-Za-z0-9_-]", "_");
            String image = field(body, "imageBase64");
            byte[] jpeg = Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1));
            Files.createDirectories(folder.resolve("captures"));
            Files.write(folder.resolve("captures").resolve(deviceId + ".jpg"), jpeg);
            send(exchange, 200, "application/json", "{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/predios")) {
            file(exchange, folder.resolve("predios.json"), "application/json");
        } else if (path.startsWith("/app/")) {
            Path file = folder.resolve(path.substring(5)).normalize();
            String type = file.toString().endsWith(".json") ? "application/json" : "application/vnd.android.package-archive";
            file(exchange, file.startsWith(folder) ? file : folder.resolve("missing"), type);
        } else {
            String slug = path.replaceAll("^/+|/+$", "");
            Matcher building = OBJECT.matcher(Files.readString(folder.resolve("predios.json")));
            while (building.find()) {
                String entry = building.group();
                if (slug.isEmpty() || !slug.equals(field(entry, "slug", "Slug"))) continue;
                String nome = field(entry, "nome", "Nome");
                String page = "<!doctype html><html><head><meta charset=\"utf-8\"><title>" + nome
                    + "</title></head><body><h1>" + nome + "</h1><p>" + field(entry, "cidade", "Cidade")
                    + "</p></body></html>";
                send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 404, "text/plain", "unknown building".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The first of the keys that holds a string in a flat JSON object, unescaped; "" when none does. */
    private static String field(String json, String... keys) {
        for (String key : keys) {
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"").matcher(json);
            if (!m.find()) continue;
            // Read up to the closing quote by hand: a regex over a capture's long value overflows the stack.
            StringBuilder value = new StringBuilder();
            for (int i = m.end(); json.charAt(i) != '"'; i++) {
                if (json.charAt(i) == '\\') i++;
                value.append(json.charAt(i));
            }
            return value.toString();
        }
        return "";
    }

    private static void file(HttpExchange exchange, Path file, String type) throws IOException {
        if (Files.isRegularFile(file)) send(exchange, 200, type, Files.readAllBytes(file));
        else send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
