/*
 * Stand-in for the sync server, which can't be had here: a small working server on localhost that takes the
 * app's location fixes and answers with the officer's profile, as the app expects.
 *
 * Run it from the project folder: java stubs/server/SyncServer.java [port]
 * The port defaults to 8089, the one that sync_url in src/main/res/values/strings.xml names. The officers
 * come from stubs/server/officers.csv (imei first, then the profile fields named in its header).
 *
 * Request: GET /sync?data=BASE64, the Base64 of "longitude,latitude,accuracy,yyyy-MM-dd HH:mm:ss,imei,L,GPS|SGPS,v1.1".
 * Reply: 200 with JSON; Status "S" and the profile for a known IMEI, Status "F" for an unknown one; 400 for a
 * record it can't read. Every accepted fix is logged on the output.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncServer {
    public static final int DEFAULT_PORT = 8089;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port, Paths.get("stubs", "server", "officers.csv"), System.out);
        System.out.println("Sync server listening on http://localhost:" + port + "/sync");
    }

    /**
     * Starts the server on localhost:port with the officers of the given file; fixes are logged to log.
     */
    public static HttpServer start(int port, Path officersFile, PrintStream log) throws IOException {
        List<String> lines = Files.readAllLines(officersFile, StandardCharsets.UTF_8);
        String[] header = lines.get(0).split(",", -1);
        Map<String, String[]> officers = new HashMap<>();
        for (String line : lines.subList(1, lines.size())) {
            if (!line.isEmpty()) {
                String[] row = line.split(",", -1);
                officers.put(row[0], row);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sync", exchange -> {
            String[] fix = readFix(exchange.getRequestURI().getRawQuery());
            if (fix == null) {
                reply(exchange, 400, "{\"Status\":\"F\",\"Message\":\"Bad record\"}");
                return;
            }
            String[] officer = officers.get(fix[4]);
            if (officer == null) {
                reply(exchange, 200, "{\"Status\":\"F\",\"Message\":" + quote("Device " + fix[4] + " is not registered") + "}");
                return;
            }
            log.println("fix imei=" + fix[4] + " longitude=" + fix[0] + " latitude=" + fix[1] + " accuracy=" + fix[2]
                    + " time=" + fix[3] + " " + fix[6]);
            StringBuilder json = new StringBuilder("{\"Status\":\"S\",\"Message\":\"Location received\"");
            for (int i = 1; i < header.length; i++) {
                json.append(',').append(quote(header[i])).append(':').append(quote(officer[i]));
            }
            reply(exchange, 200, json.append('}').toString());
        });
        server.start();
        return server;
    }

    /**
     * The record's eight fields, or null when the query holds no readable record.
     */
    static String[] readFix(String query) {
        if (query == null || !query.startsWith("data=")) {
            return null;
        }
        try {
            String record = new String(Base64.getDecoder().decode(query.substring(5)), StandardCharsets.UTF_8);
            String[] fix = record.split(",", -1);
            if (fix.length != 8 || !fix[5].equals("L") || !(fix[6].equals("GPS") || fix[6].equals("SGPS"))) {
                return null;
            }
            Double.parseDouble(fix[0]);
            Double.parseDouble(fix[1]);
            Integer.parseInt(fix[2]);
            SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            time.setLenient(false);
            time.parse(fix[3]);
            return fix;
        } catch (IllegalArgumentException | ParseException e) {
            return null;
        }
    }

    static String quote(String value) {
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
