/*
 * STAND-IN, not part of the launcher. Plain replacements for the hosts the launcher talks to and
 * that cannot be had here, all on this machine (127.0.0.1):
 *  - the web API (sign-in service): POST action=ping / action=auth against a users file;
 *  - the skin host: GET /skins/<name>.png from <data>/skins (a sample skin is drawn at start);
 *  - the file server: GET /clients/<folder>/files.json computed from <data>/clients/<folder>,
 *    and the listed files themselves;
 *  - authlib-injector metadata: GET /authlib answers a small JSON object;
 *  - the game server: listens on the given TCP ports and closes each connection.
 *
 * Run as a single source file:
 *   java stubs/StubServer.java [--port 8090] [--data stubs/data] [--users stubs/users.properties]
 *                              [--game-ports 25565,25566]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class StubServer {
    private static final InetAddress HOST = InetAddress.getLoopbackAddress();

    private final Map<String, String> users = new HashMap<>();
    private final Path data;
    private final String base;

    StubServer(Path data, File usersFile, int port) throws Exception {
        this.data = data.toAbsolutePath().normalize();
        this.base = "http://127.0.0.1:" + port;
        Properties props = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
            props.load(reader);
        }
        for (String login : props.stringPropertyNames()) {
            users.put(login, hex(MessageDigest.getInstance("SHA-256")
                    .digest(props.getProperty(login).getBytes(StandardCharsets.UTF_8))));
            drawSampleSkin(login);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        int port = Integer.parseInt(opts.getOrDefault("--port", "8090"));
        StubServer stub = new StubServer(Path.of(opts.getOrDefault("--data", "stubs/data")),
                new File(opts.getOrDefault("--users", "stubs/users.properties")), port);

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, port), 0);
        http.createContext("/api", stub::api);
        http.createContext("/skins/", ex -> stub.serveFile(ex, stub.data.resolve("skins")));
        http.createContext("/clients/", stub::clients);
        // The metadata holds only meta and skinDomains; a real authlib-injector server's API root
        // also gives a public key for checking signed texture data, so anything here that needs
        // that key gets nothing from this stub.
        http.createContext("/authlib", ex -> send(ex, 200,
                "{\"meta\":{\"serverName\":\"LorlaRa stand-in\",\"implementationName\":\"StubServer\"},"
                        + "\"skinDomains\":[\"127.0.0.1\"]}"));
        http.start();

        for (String gamePort : opts.getOrDefault("--game-ports", "25565").split(",")) {
            if (!gamePort.isBlank()) startGameServer(Integer.parseInt(gamePort.trim()));
        }
        System.out.println("Stub server on " + stub.base + " (api: " + stub.base + "/api, skins: " + stub.base
                + "/skins/, files: " + stub.base + "/clients/, authlib: " + stub.base + "/authlib)");
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String action = form.getOrDefault("action", "");
        if (action.equals("ping")) {
            send(ex, 200, "{\"success\":true}");
        } else if (action.equals("auth")) {
            String login = form.getOrDefault("login", "");
            String hash = users.get(login);
            if (hash == null || !hash.equalsIgnoreCase(form.getOrDefault("password", ""))) {
                send(ex, 200, "{\"success\":false,\"error\":\"Неверный логин или пароль\"}");
                return;
            }
            String uuid = UUID.nameUUIDFromBytes(("LorlaRa:" + login).getBytes(StandardCharsets.UTF_8)).toString();
            send(ex, 200, "{\"success\":true,\"username\":\"" + login + "\",\"session\":\"" + UUID.randomUUID()
                    + "\",\"accessToken\":\"" + UUID.randomUUID().toString().replace("-", "") + "\",\"uuid\":\""
                    + uuid + "\",\"skinUrl\":\"" + base + "/skins/" + login + ".png\"}");
        } else {
            send(ex, 200, "{\"success\":false,\"error\":\"Неизвестное действие: " + action + "\"}");
        }
    }

    private void clients(HttpExchange ex) throws IOException {
        String rest = ex.getRequestURI().getPath().substring("/clients/".length());
        if (!rest.endsWith("/files.json")) {
            serveFile(ex, data.resolve("clients"));
            return;
        }
        Path folder = data.resolve("clients").resolve(rest.substring(0, rest.length() - "/files.json".length()))
                .normalize();
        if (!folder.startsWith(data) || !Files.isDirectory(folder)) {
            send(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            String entries = walk.filter(Files::isRegularFile).sorted().map(file -> {
                String path = folder.relativize(file).toString().replace(File.separatorChar, '/');
                try {
                    return "{\"name\":\"" + file.getFileName() + "\",\"path\":\"" + path + "\",\"size\":"
                            + Files.size(file) + ",\"hash\":\""
                            + hex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))) + "\""
                            // The launcher keeps a player's disabled mod only for entries typed MOD
                            + (path.startsWith("mods/") ? ",\"type\":\"MOD\"" : "") + "}";
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }).collect(Collectors.joining(","));
            send(ex, 200, "{\"files\":[" + entries + "]}");
        }
    }

    private void serveFile(HttpExchange ex, Path root) throws IOException {
        String name = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        Path file = root.resolve(name).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(ex, 404, "{\"error\":\"not found\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void startGameServer(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, HOST);
        Thread thread = new Thread(() -> {
            while (true) {
                // Each accepted connection is closed at once, with nothing read or written. A real
                // Minecraft server instead answers the handshake and the status or login exchange,
                // so only a plain TCP reachability check works against this stub.
                try (Socket client = server.accept()) {
                    // Accepting is enough for the launcher's reachability check
                } catch (IOException e) {
                    return;
                }
            }
        }, "game-server-" + port);
        thread.start();
        System.out.println("Game server stand-in on 127.0.0.1:" + port);
    }

    /** A 64x64 skin whose face (8,8)-(16,16) and hat layer (40,8)-(48,16) differ in colour. */
    private void drawSampleSkin(String login) throws IOException {
        File skin = data.resolve("skins").resolve(login + ".png").toFile();
        if (skin.exists()) return;
        skin.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(56, 189, 248));
        g.fillRect(8, 8, 8, 8);
        g.setColor(new Color(139, 92, 246));
        g.fillRect(8, 12, 8, 2);
        g.fillRect(40, 8, 8, 2);
        g.dispose();
        ImageIO.write(image, "png", skin);
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
