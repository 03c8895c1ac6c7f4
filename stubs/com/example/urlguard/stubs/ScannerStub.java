/*
 * Stand-in for the remote link scanner server that UrlScorer posts links to, which cannot be
 * reached here. JDK classes only. It checks the bearer key, reads the link from the request body
 * and scores it with rules of its own; it answers the generic form ({"url": ...}) and the
 * TypeSafe form ({"state": ...}). Run alone:
 *   java stubs/com/example/urlguard/stubs/ScannerStub.java PORT KEY
 * then set the endpoint to http://127.0.0.1:PORT/scan and the API key to KEY.
 */
package com.example.urlguard.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ScannerStub {
    private static final String[] SCAM_WORDS = {"login", "verify", "password", "bank", "prize", "gift", "free"};

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Scanner stand-in on http://127.0.0.1:" + args[0] + "/scan");
    }

    /** Port 0 picks a free port: read it from getAddress(). */
    public static HttpServer start(int port, String key) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, key);
            } finally {
                ex.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex, String key) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"error\":\"POST only\"}");
            return;
        }
        if (!("Bearer " + key).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            reply(ex, 401, "{\"error\":\"unknown API key\"}");
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String state = field(body, "state");
        String url = state != null ? state : field(body, "url");
        if (url == null) {
            reply(ex, 400, "{\"error\":\"no url\"}");
            return;
        }
        List<String> reasons = new ArrayList<>();
        int score = score(url, reasons);
        if (state != null) {
            reply(ex, 200, "{\"answers\":{\"url_risk\":{\"type\":\"noul\",\"noul\":" + score / 10.0 + "}}}");
            return;
        }
        String verdict = score >= 7 ? "dangerous" : score >= 4 ? "questionable" : "clean";
        reply(ex, 200, "{\"score\":" + score + ",\"scale\":10,\"verdict\":\"" + verdict
            + "\",\"reasons\":[" + String.join(",", reasons) + "]}");
    }

    /** A risk score from 0 to 10; each rule adds its reason, already a JSON string. */
    static int score(String url, List<String> reasons) {
        String lower = url.toLowerCase();
        String host = lower.replaceFirst("^[a-z]+://", "").replaceFirst("[/?#].*$", "");
        int score = 0;
        if (host.contains("@")) { score += 3; reasons.add("\"user name before the host\""); }
        if (host.replaceFirst("^.*@", "").replaceFirst(":\\d+$", "").matches("[\\d.]+")) {
            score += 3; reasons.add("\"numeric host\"");
        }
        for (String w : SCAM_WORDS) {
            if (lower.contains(w)) { score += 2; reasons.add("\"scam word: " + w + "\""); }
        }
        if (!lower.startsWith("https://")) { score += 1; reasons.add("\"no TLS\""); }
        if (host.chars().filter(c -> c == '.').count() > 3) { score += 2; reasons.add("\"deep sub-domains\""); }
        return Math.min(score, 10);
    }

    /** The string value of a top-level-looking JSON field, with its escapes undone. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        String raw = m.group(1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            char e = raw.charAt(++i);
            if (e == 'u') { out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; }
            else out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
        }
        return out.toString();
    }

    private static void reply(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
