// Stand-in for the Google Drive v3 server (it can't be had here): files list (q with name, mimeType, trashed and
// "in parents" terms and parentheses; orderBy modifiedTime desc; the files' fields asked for, "files(id, name)", else
// Drive's default ones), create (metadata only, or resumable upload), update (resumable upload), get (metadata, or
// alt=media). Files are kept per account (the bearer token) in a folder: <id>.json holds the metadata, <id> the
// content. pom.xml starts it before the tests; stubs/hosts points www.drive.example at it.
// Usage: DriveServer <address> <folder> <PKCS12 key store> <password>
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private static final String FILES = "/drive/v3/files", UPLOAD = "/upload/drive/v3/files";
    private static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private static Path root;

    public static void main(String[] args) throws Exception {
        root = Paths.get(args[1]);
        Files.createDirectories(root);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(args[0], 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(BookServer.tls(args[2], args[3])));
        https.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, null);
            }
        });
        https.start();
    }

    private static void serve(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Bearer token is accepted and used as the account's folder name, where Drive checks
        // the OAuth token and answers 401 for a bad one.
        if (auth == null || !auth.startsWith("Bearer ")) {
            send(ex, 401, null);
            return;
        }
        Path account = Files.createDirectories(root.resolve(auth.substring(7)));
        String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
                ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String id = path.matches("(" + FILES + "|" + UPLOAD + ")/[^/]+") ? path.substring(path.lastIndexOf('/') + 1) : null;
        if (path.equals(FILES) && method.equals("GET")) {
            JsonArray files = new JsonArray();
            // Only orderBy modifiedTime desc is honoured; other orderBy values and pageSize are
            // ignored and no nextPageToken is given, so every match comes back at once, unlike
            // Drive's paged list.
            list(account, query.get("q"), "modifiedTime desc".equals(query.get("orderBy"))).forEach(f -> files.add(fields(f, query.get("fields"))));
            JsonObject list = new JsonObject();
            list.add("files", files);
            send(ex, 200, list);
        } else if (path.equals(FILES) && method.equals("POST")) {
            send(ex, 200, save(account, null, JsonParser.parseString(new String(body(ex), StandardCharsets.UTF_8)).getAsJsonObject(), null));
        } else if (id != null && path.startsWith(FILES) && method.equals("GET")) {
            if (!Files.exists(account.resolve(id + ".json"))) {
                send(ex, 404, null);
            } else if ("media".equals(query.get("alt"))) {
                ex.sendResponseHeaders(200, Files.size(account.resolve(id)));
                try (OutputStream out = ex.getResponseBody()) {
                    Files.copy(account.resolve(id), out);
                }
            } else {
                send(ex, 200, read(account.resolve(id + ".json")));
            }
        } else if (path.startsWith(UPLOAD) && "resumable".equals(query.get("uploadType")) && !query.containsKey("upload_id")) {
            String text = new String(body(ex), StandardCharsets.UTF_8);
            JsonObject session = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
            session.addProperty("mimeType", session.has("mimeType") ? session.get("mimeType").getAsString()
                    : ex.getRequestHeaders().getFirst("X-Upload-Content-Type"));
            if (id != null) session.addProperty("id", id);
            String uploadId = UUID.randomUUID().toString();
            sessions.put(uploadId, session);
            ex.getResponseHeaders().set("Location", "https://" + ex.getRequestHeaders().getFirst("Host") + UPLOAD
                    + "?uploadType=resumable&upload_id=" + uploadId);
            send(ex, 200, null);
        } else if (path.equals(UPLOAD) && method.equals("PUT") && sessions.containsKey(query.get("upload_id"))) {
            JsonObject session = sessions.remove(query.get("upload_id"));
            String fileId = session.has("id") ? session.remove("id").getAsString() : null;
            send(ex, 200, save(account, fileId, session, body(ex)));
        } else {
            send(ex, 404, null);
        }
    }

    /** Creates (id null) or updates a file: the given metadata over the stored one, the content if given. */
    private static JsonObject save(Path account, String id, JsonObject metadata, byte[] content) throws IOException {
        JsonObject file;
        if (id == null) {
            file = new JsonObject();
            file.addProperty("kind", "drive#file");
            file.addProperty("id", UUID.randomUUID().toString());
            file.addProperty("mimeType", "application/octet-stream");
            file.add("parents", new JsonArray());
            file.addProperty("trashed", false);
        } else {
            file = read(account.resolve(id + ".json"));
        }
        metadata.entrySet().forEach(e -> file.add(e.getKey(), e.getValue()));
        String fileId = file.get("id").getAsString();
        if (content != null) {
            Files.write(account.resolve(fileId), content);
            file.addProperty("size", String.valueOf(content.length));
        }
        // modifiedTime is always set to now, overwriting any modifiedTime sent in the metadata,
        // unlike Drive, which keeps a given one.
        file.addProperty("modifiedTime", Instant.now().truncatedTo(ChronoUnit.MILLIS).toString());
        Files.writeString(account.resolve(fileId + ".json"), file.toString());
        return file;
    }

    private static List<JsonObject> list(Path account, String q, boolean newestFirst) throws IOException {
        List<JsonObject> files = new ArrayList<>();
        try (Stream<Path> paths = Files.list(account)) {
            for (Path p : (Iterable<Path>) paths.filter(p -> p.toString().endsWith(".json"))::iterator) {
                JsonObject file = read(p);
                if (q == null || matches(file, q)) files.add(file);
            }
        }
        if (newestFirst) {
            files.sort(Comparator.comparing((JsonObject f) -> Instant.parse(f.get("modifiedTime").getAsString())).reversed());
        }
        return files;
    }

    /** A listed file with the fields asked for ("files(id, name)"), or Drive's default ones; "*" keeps all. */
    private static JsonObject fields(JsonObject file, String fields) {
        if (fields != null && fields.contains("*")) return file;
        List<String> keep = Arrays.asList((fields == null ? "kind, id, name, mimeType" : fields.replaceAll(".*files\\(|\\).*", "")).trim().split("\\s*,\\s*"));
        JsonObject some = new JsonObject();
        file.entrySet().stream().filter(e -> keep.contains(e.getKey())).forEach(e -> some.add(e.getKey(), e.getValue()));
        return some;
    }

    /** q: terms joined by "and", those joined by "or" ("and" binds tighter); a part in parentheses is one term. */
    private static boolean matches(JsonObject file, String q) {
        for (String any : split(q, " or ")) {
            boolean all = true;
            for (String term : split(any, " and ")) {
                term = term.trim();
                if (term.startsWith("(") && term.endsWith(")")) {
                    all &= matches(file, term.substring(1, term.length() - 1));
                } else if (term.endsWith(" in parents")) {
                    all &= file.getAsJsonArray("parents").contains(new JsonPrimitive(unquote(term.substring(0, term.length() - 11))));
                } else {
                    String[] kv = term.split(" = ", 2);
                    // Only = and in parents terms are understood; a term such as name contains
                    // 'x', which Drive supports, throws here and ends in a 500.
                    all &= file.get(kv[0]).getAsString().equals(unquote(kv[1]));
                }
            }
            if (all) return true;
        }
        return false;
    }

    /** q cut at each sep that is outside parentheses and quotes. */
    private static List<String> split(String q, String sep) {
        List<String> parts = new ArrayList<>();
        int depth = 0, from = 0;
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (c == '\'') quoted = !quoted;
            if (!quoted && c == '(') depth++;
            if (!quoted && c == ')') depth--;
            if (!quoted && depth == 0 && q.startsWith(sep, i)) {
                parts.add(q.substring(from, i));
                from = i + sep.length();
            }
        }
        parts.add(q.substring(from));
        return parts;
    }

    private static String unquote(String s) {
        return s.trim().replaceAll("^'|'$", "");
    }

    private static JsonObject read(Path json) throws IOException {
        return JsonParser.parseString(Files.readString(json)).getAsJsonObject();
    }

    /** The whole body is read before the answer: a gzip stream ends before the chunked body's last chunk, and the
     *  client's next request, sent on the answer, would be read into this exchange and never served. */
    private static byte[] body(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!"gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) return body;
        return new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, JsonElement json) throws IOException {
        if (json == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }
}
