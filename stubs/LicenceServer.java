/*
 * Stand-in for the licence and trial server (license.example, trial.example): HTTPS on
 * 127.0.0.1:443 with a certificate issued by the stand-in root (src/main/assets/trial-root.pem;
 * its key and the server keystore stay in stubs/). It checks each POST body as the app sends it
 * and always refuses; no lease is ever issued. Run: java stubs/LicenceServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceServer {
    private static final String HEX32 = "[0-9a-f]{32}", HEX64 = "[0-9a-f]{64}";

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs");
        System.out.println("Licence stand-in on https://127.0.0.1:443");
    }

    /** Starts the server once per machine; a port already bound means it already runs. */
    public static void start(String folder) throws Exception {
        HttpsServer server;
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException running) {
            return;
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(folder + "/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/driver/", LicenceServer::handle);
        server.start();
    }

    private static String field(String body, String name, String pattern) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)\"?").matcher(body);
        return m.find() && m.group(1).matches(pattern) ? m.group(1) : null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        String route = exchange.getRequestURI().getPath().substring("/v1/driver/".length());
        boolean json = body.startsWith("{") && body.endsWith("}") && "POST".equals(exchange.getRequestMethod());
        boolean device = json && field(body, "device", HEX32) != null && field(body, "proof", HEX64) != null;
        String id = device ? field(body, "id", HEX32) : null;
        int status = 400; String reply = "{\"ok\":false}";
        if (device && route.equals("activate") && field(body, "code", "[23456789A-HJ-NP-Z]{12}") != null) {
            status = 403;
        } else if (route.equals("status") && id != null) {
            status = 200; reply = "{\"ok\":true,\"data\":{\"id\":\"" + id + "\",\"state\":\"blocked\"}}";
        } else if (device && route.equals("trial") && field(body, "protocol", "2") != null) {
            status = 200; reply = "{\"ok\":true,\"data\":{\"state\":\"blocked\"}}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream o = exchange.getResponseBody()) { o.write(out); }
    }
}
