/*
 * Stand-in for the TowerTrail MC update server: the HTTPS address a user types into App updates, a server that
 * can't be had here. Not app code: a small working server, run as its own process. It serves what
 * ui/updates/UpdateRepository asks for, built from the files of one directory:
 *   GET /v1/manifest.json               the catalogue (schemaVersion 1) that readCatalogue accepts, made anew at each
 *                                       request: every *.ttloc file is a site package; the *.apk file with the
 *                                       highest versionCode is the APK entry, its release details read from
 *                                       <name>.apk.properties (applicationId, versionCode, versionName, signerSha256
 *                                       as a comma list). Sizes and SHA-256 are computed from the files.
 *   GET /v1/files/<sha256>.ttloc|.apk   the file listed under that SHA-256 by the last catalogue, as it is on disk now
 *                                       (a file changed after the catalogue is served changed, as a real server would).
 * HTTPS only, on 127.0.0.1, with the stand-ins' self-signed key (stubs/https-keys.sh makes target/stubs/server.p12,
 * which the tests' trust store trusts).
 * Start:  java stubs/updates/UpdateServer.java DIRECTORY [PORT [PKCS12 KEY STORE [STORE PASSWORD]]]
 *         (defaults: a free port, target/stubs/server.p12, changeit). It prints
 * "UpdateServer listening on https://127.0.0.1:PORT/" once it accepts connections: that URL is the address to type
 * into App updates. It exits when its standard input closes, so it never outlives the process that started it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {
    private final Path directory;
    // SHA-256 + extension -> file, as listed by the last catalogue.
    private final Map<String, Path> listed = new ConcurrentHashMap<>();

    UpdateServer(Path directory) {
        this.directory = directory;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java stubs/updates/UpdateServer.java DIRECTORY [PORT [KEY STORE [PASSWORD]]]");
            System.exit(2);
        }
        UpdateServer server = new UpdateServer(Path.of(args[0]).toAbsolutePath());
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        char[] password = (args.length > 3 ? args[3] : "changeit").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args.length > 2 ? args[2] : "target/stubs/server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/v1/", server::handle);
        https.start();
        System.out.println("UpdateServer listening on https://127.0.0.1:" + https.getAddress().getPort() + "/");
        System.out.flush();
        while (System.in.read() >= 0) {
            // Runs until standard input closes.
        }
        System.exit(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/v1/manifest.json")) {
                send(exchange, 200, "application/json", catalogue().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/v1/files/") && listed.containsKey(path.substring("/v1/files/".length()))) {
                Path file = listed.get(path.substring("/v1/files/".length()));
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException failure) {
            System.err.println("UpdateServer: " + failure);
            throw failure;
        }
    }

    private String catalogue() throws IOException {
        List<String> sites = new ArrayList<>();
        String apk = null;
        long apkVersion = 0;
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.sorted().toList()) {
                String name = file.getFileName().toString();
                if (name.toLowerCase().endsWith(".ttloc")) {
                    sites.add("{\"name\": " + quote(name) + ", " + fileEntry(file, "ttloc") + "}");
                } else if (name.toLowerCase().endsWith(".apk") && Files.isRegularFile(Path.of(file + ".properties"))) {
                    Properties release = new Properties();
                    try (Reader in = Files.newBufferedReader(Path.of(file + ".properties"))) {
                        release.load(in);
                    }
                    long versionCode = Long.parseLong(release.getProperty("versionCode").trim());
                    if (apk != null && versionCode <= apkVersion) continue;
                    List<String> signers = new ArrayList<>();
                    for (String signer : release.getProperty("signerSha256").split(",")) signers.add(quote(signer.trim()));
                    apkVersion = versionCode;
                    apk = "{\"applicationId\": " + quote(release.getProperty("applicationId").trim())
                        + ", \"versionCode\": " + versionCode
                        + ", \"versionName\": " + quote(release.getProperty("versionName").trim())
                        + ", \"signerSha256\": [" + String.join(", ", signers) + "], " + fileEntry(file, "apk") + "}";
                }
            }
        }
        return "{\"schemaVersion\": 1, \"apk\": " + apk + ", \"sitePackages\": [" + String.join(", ", sites) + "]}\n";
    }

    // Lists the file under its SHA-256 for /v1/files/ and gives its catalogue fields.
    private String fileEntry(Path file, String extension) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
        String sha256 = HexFormat.of().formatHex(digest.digest(Files.readAllBytes(file)));
        listed.put(sha256 + "." + extension, file);
        return "\"sha256\": \"" + sha256 + "\", \"sizeBytes\": " + Files.size(file);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
