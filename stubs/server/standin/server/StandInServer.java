package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Stand-in for the offline-content (OC) server and the video upload server, which cannot be
 * reached from here. Every answer is computed from the data folder:
 * keys.properties (ocKey=secret), schemas/&lt;id&gt;.json, targets/ (target images),
 * assets/&lt;contentId&gt; (asset files), uploads/ (what was uploaded).
 * OC requests must be signed as OCAuth signs them, else statusCode 401.
 *
 * Run: java stubs/server/standin/server/StandInServer.java PORT DATA_DIR (listens on 127.0.0.1).
 */
public class StandInServer {
    private final HttpServer server;
    private final File data;

    public StandInServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        StandInServer s = new StandInServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stand-in server on http://127.0.0.1:" + s.port() + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String[] parts = path.substring(1).split("/");
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
            if (exchange.getRequestMethod().equals("POST") && path.startsWith("/update/video/") && parts.length == 3) {
                upload(exchange, parts[2]);
            } else if (path.startsWith("/files/") && parts.length == 3) {
                File file = new File(new File(data, parts[1]), parts[2]);
                if (!(parts[1].equals("assets") || parts[1].equals("targets")) || !file.isFile()) {
                    send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                }
            } else if (!exchange.getRequestMethod().equals("GET")) {
                send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String error = checkSignature(exchange.getRequestURI().getRawQuery());
                String result = null;
                if (error == null) {
                    if (path.startsWith("/preload/targets/schema/") && parts.length == 4) {
                        result = schema(parts[3], ",\"targets\":" + targets(base));
                    } else if (path.startsWith("/startschema/") && parts.length == 2) {
                        result = schema(parts[1], "");
                    } else if (path.startsWith("/assetslibrary/") && parts.length == 2) {
                        File asset = new File(new File(data, "assets"), parts[1]);
                        if (asset.isFile()) {
                            result = "{\"contentId\":" + quote(parts[1]) + ",\"modified\":" + asset.lastModified()
                                    + ",\"url\":" + quote(base + "files/assets/" + parts[1]) + "}";
                        }
                    }
                }
                String answer;
                if (error != null) {
                    answer = "\"statusCode\":401,\"msg\":\"unauthorized\",\"error\":" + quote(error);
                } else if (result == null) {
                    answer = "\"statusCode\":404,\"msg\":\"not found\",\"error\":" + quote("not found: " + path);
                } else {
                    answer = "\"statusCode\":0,\"msg\":\"ok\",\"result\":" + result;
                }
                answer = "{" + answer + ",\"timestamp\":" + System.currentTimeMillis() + ",\"path\":" + quote(path) + "}";
                send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Null when the query carries a known ocKey, a timestamp and the signature of the other
     * parameters: sha256 of each key and value in key order, then the secret.
     */
    private String checkSignature(String rawQuery) throws Exception {
        TreeMap<String, String> params = new TreeMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        Properties keys = new Properties();
        File keysFile = new File(data, "keys.properties");
        if (keysFile.isFile()) {
            keys.load(Files.newBufferedReader(keysFile.toPath()));
        }
        String secret = params.containsKey("ocKey") ? keys.getProperty(params.get("ocKey")) : null;
        String signature = params.remove("signature");
        if (secret == null || !params.containsKey("timestamp") || signature == null) {
            return "unknown ocKey or unsigned request";
        }
        StringBuilder content = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            content.append(e.getKey()).append(e.getValue());
        }
        content.append(secret);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(content.toString().getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(signature) ? null : "bad signature";
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /**
     * schemas/&lt;id&gt;.json, a JSON object, with startSchemaId, modified (the file's time) and
     * the extra fields put last, so that they win over the same keys in the file.
     */
    private String schema(String id, String extra) throws IOException {
        File file = new File(new File(data, "schemas"), id + ".json");
        if (!file.isFile()) {
            return null;
        }
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        String body = text.substring(1, text.length() - 1).trim();
        return "{" + body + (body.isEmpty() ? "" : ",") + "\"startSchemaId\":" + quote(id)
                + ",\"modified\":" + file.lastModified() + extra + "}";
    }

    private String targets(String base) {
        StringBuilder targets = new StringBuilder("[");
        File[] files = new File(data, "targets").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                targets.append(targets.length() > 1 ? "," : "").append("{\"targetId\":").append(quote(file.getName()))
                        .append(",\"name\":").append(quote(file.getName()))
                        .append(",\"image\":").append(quote(base + "files/targets/" + file.getName()))
                        .append(",\"modified\":").append(file.lastModified()).append(",\"active\":\"1\"}");
            }
        }
        return targets.append("]").toString();
    }

    /**
     * Stores the multipart part "video" as uploads/&lt;videoID&gt;/&lt;its file name&gt;.
     */
    private void upload(HttpExchange exchange, String videoID) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b >= 0) {
            byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, boundary, 0);
            while (start >= 0) {
                int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                int next = indexOf(body, boundary, start + boundary.length);
                if (headersEnd < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                int f = headers.indexOf("filename=\"");
                if (headers.contains("name=\"video\"") && f >= 0) {
                    String name = new File(headers.substring(f + 10, headers.indexOf('"', f + 10))).getName();
                    File dir = new File(new File(data, "uploads"), new File(videoID).getName());
                    dir.mkdirs();
                    Files.write(new File(dir, name).toPath(), Arrays.copyOfRange(body, headersEnd + 4, next - 2));
                    send(exchange, 200, ("{\"statusCode\":0,\"msg\":\"ok\",\"path\":"
                            + quote("uploads/" + dir.getName() + "/" + name) + "}").getBytes(StandardCharsets.UTF_8));
                    return;
                }
                start = next;
            }
        }
        send(exchange, 400, "{\"statusCode\":400,\"error\":\"no video part\"}".getBytes(StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
