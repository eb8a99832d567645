// Stand-in for the book server books.example (it can't be had here): serves subs_product_desc/<no>.txt,
// subs_product_pic/<no>.jpg and subs_product_file/<no>.zip from a folder, over http and https; 404 otherwise.
// pom.xml starts it before the tests and stops it after; stubs/hosts points books.example at its address.
// Usage: BookServer <address> <folder> <PKCS12 key store> <password>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BookServer {
    private static final Pattern PATH = Pattern.compile("/(subs_product_desc/[^/]+\\.txt|subs_product_pic/[^/]+\\.jpg|subs_product_file/[^/]+\\.zip)");
    private static final Map<String, String> TYPES = Map.of("txt", "text/plain; charset=utf-8", "jpg", "image/jpeg", "zip", "application/zip");

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[1]);
        Files.createDirectories(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress(args[0], 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(args[0], 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(args[2], args[3])));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", exchange -> serve(folder, exchange));
            s.start();
        }
    }

    /** An SSL context whose key is the first key of a PKCS12 store. Shared with DriveServer. */
    static SSLContext tls(String keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
        Path file = m.matches() ? folder.resolve(m.group(1)) : null;
        if (!"GET".equals(exchange.getRequestMethod()) || file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", TYPES.get(name.substring(name.lastIndexOf('.') + 1)));
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }
}
