package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company's servers (profiles, admin console, web service), for tests and tries
 * only; not part of the app. JDK only. Run alone: {@code java stubs/server/standin/StandInServer.java [port]}
 * (default 18080). The app reaches it through http.proxyHost=127.0.0.1 / http.proxyPort=PORT, so
 * every host (profiles.example and the hosts that clients.tsv names) lands here and is told apart by path.
 * Data files, tab-separated, beside this file (read from stubs/server/standin/ under the working
 * directory on every request): clients.tsv, accounts.tsv, features.tsv.
 * The credit query is a licence check: it is always refused (no credit left).
 */
public class StandInServer {
    /** One entry per transaction posted to insert/ or updateresult/: "PATH BODY". */
    public static final List<String> RECORDED = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        System.out.println("stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    public static synchronized HttpServer start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", StandInServer::handle);
            server.start();
        }
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] parts = path.split("/");
        String answer;
        int code = 200;
        if (path.equals("/profiles/clients/_find")) {
            answer = client(field(URLDecoder.decode(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8), "_id"));
        } else if (path.endsWith("/api/auth/")) {
            answer = login(field(body, "username"), field(body, "password"));
        } else if (path.contains("/api/pdt/mobileinspector/getfeaturesettings/")) {
            answer = features(parts[parts.length - 2], parts[parts.length - 1]);
        } else if (path.contains("/api/availablecredit/")) {
            answer = "{\"resttransaction\":\"0\",\"restdays\":\"0\"}";
        } else if (path.endsWith("/insert/") || path.endsWith("/updateresult/")) {
            RECORDED.add(path + " " + body);
            answer = "{\"status\":\"recorded\",\"uuid\":\"" + field(body, "uuid") + "\"}";
        } else {
            code = 404;
            answer = "{\"error\":\"Not found: " + path + "\"}";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static String client(String id) throws IOException {
        for (String[] c : rows("clients.tsv")) {
            if (c[0].equals(id)) {
                return "{\"ok\":1,\"results\":[{\"_id\":" + q(c[0]) + ",\"adminconsoleserver\":" + q(c[1])
                        + ",\"webserviceserver\":" + q(c[2]) + ",\"solutionid\":" + q(c[3]) + ",\"productid\":" + q(c[4]) + "}]}";
            }
        }
        return "{\"ok\":\"0\",\"results\":[]}";
    }

    private static String login(String user, String password) throws IOException {
        for (String[] a : rows("accounts.tsv")) {
            if (a[0].equals(user) && a[1].equals(password)) {
                StringBuilder products = new StringBuilder();
                for (String p : a[5].split(",")) {
                    products.append(products.length() > 0 ? "," : "").append("{\"id\":").append(q(p)).append("}");
                }
                return "{\"username\":" + q(a[0]) + ",\"company\":" + q(a[2]) + ",\"site\":" + q(a[3])
                        + ",\"id\":" + q(a[4]) + ",\"available_products\":[" + products + "]}";
            }
        }
        return "{\"error\":\"Unable to log in with provided credentials.\"}";
    }

    private static String features(String product, String company) throws IOException {
        StringBuilder mi = new StringBuilder();
        for (String[] f : rows("features.tsv")) {
            if (f[0].equals(product) && f[1].equals(company)) {
                mi.append(mi.length() > 0 ? "," : "").append(q(f[2])).append(":{\"value\":").append(q(f[3])).append("}");
            }
        }
        if (mi.length() == 0) {
            return "{\"error\":\"No feature settings for product " + product + " and company " + company + ".\"}";
        }
        return "{\"settings\":{\"features\":{\"Mobile Inspector\":{" + mi + "}}}}";
    }

    /** The file's rows split at tabs; lines starting with # and blank lines are skipped. */
    private static List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs", "server", "standin", name))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    /** The string value of "key" in a flat JSON text, or "" when absent. */
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json == null ? "" : json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
