/*
 * Stand-in for the IoTool cloud server, which can't be had here: a small working replacement of
 * its /android/iotool_v1_*.php endpoints, as the extension's client code calls and parses them.
 * Plain JDK (com.sun.net.httpserver), on 127.0.0.1. It keeps what it is sent per account (db, un)
 * in memory and serves uploaded files at /files/<account>/<name>.
 *
 * Run: java stubs/cloudstub/CloudServer.java [port]     (port 0 or none: any free port)
 */
package cloudstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

public class CloudServer {
    /** What one account (database and user) holds. */
    public static class Account {
        final int number;
        /** sensor → timestamp → value */
        public final Map<String, TreeMap<Long, Double>> rows = new TreeMap<>();
        /** sensor → timestamp → file name */
        public final Map<String, TreeMap<Long, String>> files = new TreeMap<>();
        public final Map<String, byte[]> fileData = new HashMap<>();
        /** Every row received, counted again when sent again. */
        public int rowsReceived;
        /** timestamp → {sensor, json} */
        public final TreeMap<Long, String[]> blobs = new TreeMap<>();

        Account(int number) {
            this.number = number;
        }
    }

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, Account> byKey = new HashMap<>();
    /** Every endpoint asked, in order, with its parameters. */
    public final List<Map<String, String>> requests = new ArrayList<>();

    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    private CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/android/", this::answer);
        server.createContext("/files/", this::serveFile);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account account(String db, String un) {
        return byKey.computeIfAbsent(db + "\n" + un, k -> {
            Account a = new Account(accounts.size());
            accounts.add(a);
            return a;
        });
    }

    private synchronized void answer(HttpExchange ex) throws IOException {
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> uploads = new HashMap<>();
        Map<String, String> p = type.startsWith("multipart/form-data")
                ? parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), uploads) : parseForm(body);
        String endpoint = ex.getRequestURI().getPath().substring("/android/".length());
        p.put("endpoint", endpoint);
        requests.add(p);
        Account a = account(p.getOrDefault("db", ""), p.getOrDefault("un", ""));
        int count = Integer.parseInt(p.getOrDefault("sensorcount", "0"));
        StringBuilder out = new StringBuilder();
        switch (endpoint) {
            case "iotool_v1_savedata.php":
                for (int i = 0; i < count; i++) {
                    for (String row : gunzip(p.get("data" + i)).split("#")) {
                        if (row.contains(",")) {
                            a.rowsReceived++;
                            a.rows.computeIfAbsent(p.get("db" + i), k -> new TreeMap<>())
                                    .put(Long.parseLong(row.split(",")[0]), Double.parseDouble(row.split(",")[1]));
                        }
                    }
                }
                out.append("commit");
                break;
            case "iotool_v1_ulfile.php":
                for (Map.Entry<String, byte[]> upload : uploads.entrySet()) {
                    String name = upload.getKey().substring(upload.getKey().lastIndexOf('/') + 1);
                    String[] parts = name.split("-");
                    a.fileData.put(name, upload.getValue());
                    a.files.computeIfAbsent(parts[0], k -> new TreeMap<>()).put(Long.parseLong(parts[1]), name);
                }
                out.append(uploads.isEmpty() ? "no file" : "ok");
                break;
            case "iotool_v1_get_last_time.php":
                long newest = 0;
                for (TreeMap<Long, Double> rows : a.rows.values()) {
                    newest = Math.max(newest, rows.lastKey());
                }
                out.append(newest);
                break;
            case "iotool_v1_data.php":
            case "iotool_v1_sensordata.php":
                boolean window = endpoint.equals("iotool_v1_data.php");
                boolean any = false;
                out.append("ok~");
                for (int i = 0; i < count; i++) {
                    TreeMap<Long, Double> rows = a.rows.getOrDefault(p.get("mt" + i), new TreeMap<>());
                    Map<Long, Double> chosen = window
                            ? rows.subMap(Long.parseLong(p.get("start")), true, Long.parseLong(p.get("stop")), true)
                            : rows.tailMap(Long.parseLong(p.get("ml" + i)), false);
                    out.append(i > 0 ? ":" : "").append(chosen.size());
                    for (Map.Entry<Long, Double> row : chosen.entrySet()) {
                        out.append('#').append(row.getKey()).append(';').append(row.getValue());
                    }
                    any |= !chosen.isEmpty();
                }
                if (!window && !any) {
                    out.setLength(0);
                    out.append("no data found");
                }
                break;
            case "iotool_v1_sensorfiles.php":
                boolean found = false;
                out.append("ok~");
                for (int i = 0; i < count; i++) {
                    Map.Entry<Long, String> next = a.files.getOrDefault(p.get("mt" + i), new TreeMap<>())
                            .higherEntry(Long.parseLong(p.get("ml" + i)));
                    out.append(i > 0 ? "#" : "").append(next == null ? "-" : next.getKey() + "*http://127.0.0.1:"
                            + port() + "/files/" + a.number + "/" + next.getValue());
                    found |= next != null;
                }
                if (!found) {
                    out.setLength(0);
                    out.append("no files found");
                }
                break;
            case "iotool_v1_saveblob.php":
                for (int i = 0; i < count; i++) {
                    a.blobs.put(Long.parseLong(p.get("ts" + i)), new String[] { p.get("db" + i),
                            new String(Base64.getMimeDecoder().decode(p.get("data" + i)), StandardCharsets.UTF_8) });
                }
                out.append("commit");
                break;
            case "iotool_v1_blob.php":
                Map.Entry<Long, String[]> blob = a.blobs.higherEntry(Long.parseLong(p.get("last")));
                out.append(blob == null ? "no data found" : "ok~" + blob.getKey() + "#" + Base64.getEncoder()
                        .encodeToString(blob.getValue()[1].getBytes(StandardCharsets.UTF_8)) + "#" + blob.getValue()[0]);
                break;
            case "iotool_v1_sensorlist.php":
                TreeSet<String> sensors = new TreeSet<>(a.rows.keySet());
                sensors.addAll(a.files.keySet());
                out.append(sensors.isEmpty() ? "no sensors|" : "ok");
                for (String sensor : sensors) {
                    // An empty name: the app completes the entry from its own reading settings.
                    out.append('|').append(sensor).append("~~~~1000~t~Line~f~0~0~0");
                }
                break;
            default:
                send(ex, 404, "unknown endpoint".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(ex, 200, out.toString().getBytes(StandardCharsets.UTF_8));
    }

    private synchronized void serveFile(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/", 4);
        int number = Integer.parseInt(path[2]);
        byte[] data = number < accounts.size() ? accounts.get(number).fileData.get(path[3]) : null;
        send(ex, data == null ? 404 : 200, data == null ? new byte[0] : data);
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String gunzip(String base64) throws IOException {
        if (base64 == null || base64.isEmpty()) {
            return "";
        }
        return new String(readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(
                Base64.getMimeDecoder().decode(base64)))), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** Form fields into the result; file parts into uploads, by their file name. */
    private static Map<String, String> parseMultipart(byte[] body, String boundary, Map<String, byte[]> uploads) {
        Map<String, String> params = new HashMap<>();
        // ISO-8859-1 keeps every byte as one char, so file bytes come back unchanged.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4, part.length() - 2);
            String name = headers.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
            if (headers.contains("filename=\"")) {
                uploads.put(headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1"), content.getBytes(StandardCharsets.ISO_8859_1));
            } else {
                params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Cloud server stand-in listening on 127.0.0.1:" + server.port());
    }
}
