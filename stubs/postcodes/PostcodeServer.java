// Stand-in for the postcode lookup service that PostcodeLookup calls over HTTPS (a third-party
// server that can't be had here). Not app code: a small working server, run as its own process
// (`java stubs/postcodes/PostcodeServer.java <loopback address> <port> <PKCS12 key store> <store password> <data file>`).
// It answers the two requests the app makes, from a small data file of postcodes:
//   GET /postcodes/{postcode}                        -> that postcode's coordinates and country
//   GET /postcodes?lat=&lon=&limit=&radius=          -> the nearest postcodes within radius metres
// Replies carry the JSON fields PostcodeLookup reads (postcode, latitude, longitude, country,
// distance). The tests start it (see stubs/https-keys.sh for its key and the host mapping) and stop it;
// it also exits when its standard input closes, so it never outlives the process that started it.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PostcodeServer {
    record Postcode(String postcode, double latitude, double longitude, String country) {
        String key() { return normalize(postcode); }
    }

    static List<Postcode> postcodes = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // It binds on this machine only: a loopback address, never a network interface.
        InetAddress bind = InetAddress.getByName(args[0]);
        if (!bind.isLoopbackAddress()) throw new IllegalArgumentException("Not a loopback address: " + args[0]);
        int port = Integer.parseInt(args[1]);
        char[] password = args[3].toCharArray();
        for (String line : Files.readAllLines(Path.of(args[4]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#") || line.startsWith("postcode,")) continue;
            String[] f = line.split(",");
            postcodes.add(new Postcode(f[0].trim(), Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim()), f[3].trim()));
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) { keyStore.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(bind, port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/postcodes", PostcodeServer::handle);
        server.start();
        System.out.println("listening on " + bind.getHostAddress() + ":" + port + " with " + postcodes.size() + " postcodes");
        System.out.flush();
        while (System.in.read() >= 0) { /* wait for the parent to close stdin */ }
        server.stop(0);
    }

    static String normalize(String postcode) {
        return postcode.replaceAll("\\s", "").toUpperCase(Locale.UK);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"status\":405,\"error\":\"Method not allowed\"}");
            } else if (path.startsWith("/postcodes/")) {
                String wanted = normalize(URLDecoder.decode(path.substring("/postcodes/".length()), StandardCharsets.UTF_8));
                Postcode found = postcodes.stream().filter(p -> p.key().equals(wanted)).findFirst().orElse(null);
                if (found == null) reply(exchange, 404, "{\"status\":404,\"error\":\"Postcode not found\"}");
                else reply(exchange, 200, "{\"status\":200,\"result\":" + json(found, null) + "}");
            } else if (path.equals("/postcodes") || path.equals("/postcodes/")) {
                nearest(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else {
                reply(exchange, 404, "{\"status\":404,\"error\":\"Resource not found\"}");
            }
        } catch (RuntimeException error) {
            reply(exchange, 500, "{\"status\":500,\"error\":\"Server error\"}");
        }
    }

    static void nearest(HttpExchange exchange, Map<String, String> query) throws IOException {
        double lat, lon;
        int limit;
        double radius;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
            limit = Math.min(Integer.parseInt(query.getOrDefault("limit", "10")), 100);
            radius = Math.min(Double.parseDouble(query.getOrDefault("radius", "100")), 2000);
        } catch (RuntimeException invalid) {
            reply(exchange, 400, "{\"status\":400,\"error\":\"Invalid longitude/latitude submitted\"}");
            return;
        }
        List<Object[]> near = new ArrayList<>();
        for (Postcode p : postcodes) {
            double d = metres(lat, lon, p.latitude(), p.longitude());
            if (d <= radius) near.add(new Object[] {p, d});
        }
        near.sort(Comparator.comparingDouble(row -> (Double) row[1]));
        if (near.isEmpty()) {
            reply(exchange, 200, "{\"status\":200,\"result\":null}");
            return;
        }
        StringBuilder out = new StringBuilder("{\"status\":200,\"result\":[");
        for (int i = 0; i < Math.min(limit, near.size()); i++) {
            if (i > 0) out.append(',');
            out.append(json((Postcode) near.get(i)[0], (Double) near.get(i)[1]));
        }
        reply(exchange, 200, out.append("]}").toString());
    }

    // Great-circle distance on a sphere of the Earth's mean radius.
    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6_371_008.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static String json(Postcode p, Double distance) {
        return "{\"postcode\":\"" + p.postcode() + "\",\"latitude\":" + p.latitude() + ",\"longitude\":" + p.longitude()
            + ",\"country\":\"" + p.country() + "\"" + (distance == null ? "" : ",\"distance\":" + distance) + "}";
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
