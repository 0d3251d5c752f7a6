/*
 * Stand-in for the survey's server, which can't be had here: a small working replacement that
 * speaks the four calls the app makes (log in, check a token, list the stops, take a survey
 * record). JDK only. Start it with
 *   java stubs/popisstub/PopisStubServer.java PORT USERS_FILE STOPS_FILE RECORDS_FILE
 * USERS_FILE holds one "email password" a line, STOPS_FILE the JSON array GET /apt serves, and
 * every accepted POST /popis body is appended to RECORDS_FILE as one line.
 */
package popisstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PopisStubServer {

    private final HttpServer server;
    private final Path users;
    private final Path stops;
    private final Path records;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public PopisStubServer(int port, Path users, Path stops, Path records) throws IOException {
        this.users = users;
        this.stops = stops;
        this.records = records;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/login", this::login);
        server.createContext("/token", ex -> {
            if (!refused(ex)) {
                reply(ex, 200, "OK");
            }
        });
        server.createContext("/apt", this::apt);
        server.createContext("/popis", this::popis);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body(ex).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String wanted = form.get("email") + " " + form.get("password");
        boolean known = Files.readAllLines(users).stream().anyMatch(line -> line.trim().equals(wanted));
        if (!"POST".equals(ex.getRequestMethod()) || !known) {
            reply(ex, 401, "Napačen e-naslov ali geslo.");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        tokens.add(token.toString());
        reply(ex, 200, "{\"token\":\"" + token + "\"}");
    }

    private void apt(HttpExchange ex) throws IOException {
        if (!refused(ex)) {
            reply(ex, 200, Files.readString(stops));
        }
    }

    private void popis(HttpExchange ex) throws IOException {
        String record = body(ex).trim();
        if (refused(ex)) {
            return;
        }
        if (!"POST".equals(ex.getRequestMethod()) || !record.startsWith("{") || !record.endsWith("}")) {
            reply(ex, 400, "Telo ni objekt JSON.");
            return;
        }
        synchronized (this) {
            // JSON strings hold no raw line breaks, so these are only white space between tokens
            Files.writeString(records, record.replaceAll("\\R", " ") + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        reply(ex, 201, "Zapisano.");
    }

    // Answers 401 and gives true when the request carries no token that this stub issued.
    private boolean refused(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.startsWith("Bearer ") && tokens.contains(header.substring(7))) {
            return false;
        }
        reply(ex, 401, "Neveljaven žeton.");
        return true;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (text.startsWith("{") || text.startsWith("[") ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: PopisStubServer PORT USERS_FILE STOPS_FILE RECORDS_FILE");
            System.exit(2);
        }
        PopisStubServer stub = new PopisStubServer(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[2]), Paths.get(args[3]));
        System.out.println("PopisStubServer on http://localhost:" + stub.port() + "/");
    }
}
