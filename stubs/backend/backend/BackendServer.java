// Stand-in for the app's backend: a small working replacement of the HTTP API that the app calls
// through WebServerUrl (settings web_server_url and provisioning_server_url). It listens on this
// machine only, keeps its state in memory (Store) and computes every reply from that state and
// the request. Start: java -cp <classes> backend.BackendServer [port]   (port 0 = a free port).
package backend;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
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
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class BackendServer {

    /** The fixed app credential that requests without a user send (API_USER:API_PASSWORD). */
    public static final String APP_USER = "API_USER";

    public final HttpServer http;
    public final String url;
    public final Store store;

    private BackendServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        this.url = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        BackendServer s = start(port);
        System.out.println(s.url);
        System.out.flush();
    }

    /** Starts the server on 127.0.0.1 at the given port (0 = a free one) and returns it running. */
    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        Store store = new Store(dataDir());
        BackendServer server = new BackendServer(http, store);
        Api api = new Api(store);
        http.createContext("/", ex -> server.handle(api, ex));
        http.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        store.baseUrl = server.url;
        return server;
    }

    public void stop() { http.stop(0); }

    /** Data files (rates.csv, plans.csv, dids.csv, places.csv) ship in stubs/backend/data. */
    static Path dataDir() {
        String prop = System.getProperty("backend.data");
        if (prop != null) return Paths.get(prop);
        for (String c : new String[] {"stubs/backend/data", "../stubs/backend/data", "data", "/work/main/stubs/backend/data"}) {
            Path p = Paths.get(c);
            if (Files.isDirectory(p)) return p;
        }
        return Paths.get("stubs/backend/data");
    }

    private void handle(Api api, HttpExchange ex) throws IOException {
        Resp resp;
        Req req = null;
        try {
            req = Req.read(ex);
            synchronized (store) {
                resp = api.route(req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.text(500, "500");
        }
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", resp.type);
        resp.headers.forEach(h::set);
        byte[] body = resp.body == null ? new byte[0] : resp.body;
        boolean noBody = resp.status == 304 || "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(resp.status, noBody ? -1 : body.length == 0 ? -1 : body.length);
        if (!noBody && body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        ex.close();
        System.out.println("[backend] " + ex.getRequestMethod() + " " + (req == null ? ex.getRequestURI() : req.path) + " -> " + resp.status);
    }

    /** One request: path, query and form fields, multipart parts, raw body and Basic credentials. */
    public static final class Req {
        public String method, path;
        public Headers headers;
        public byte[] body = new byte[0];
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        public final Map<String, Part> parts = new LinkedHashMap<>();
        public String basicUser, basicPass;

        public static final class Part {
            public String filename, type;
            public byte[] data;
        }

        static Req read(HttpExchange ex) throws IOException {
            Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase();
            r.headers = ex.getRequestHeaders();
            String raw = ex.getRequestURI().getRawPath();
            r.path = URLDecoder.decode(raw.replaceAll("/{2,}", "/"), StandardCharsets.UTF_8);
            if (r.path.length() > 1 && r.path.endsWith("/")) r.path = r.path.substring(0, r.path.length() - 1);
            parseForm(ex.getRequestURI().getRawQuery(), r.query);
            try (InputStream in = ex.getRequestBody()) { r.body = in.readAllBytes(); }
            String ct = r.header("Content-Type").toLowerCase();
            if (ct.startsWith("application/x-www-form-urlencoded") || (ct.isEmpty() && r.body.length > 0 && looksLikeForm(r.body))) {
                parseForm(new String(r.body, StandardCharsets.UTF_8), r.form);
            } else if (ct.startsWith("multipart/")) {
                r.parseMultipart(r.header("Content-Type"));
            }
            String auth = r.header("Authorization");
            if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
                try {
                    String dec = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
                    int c = dec.indexOf(':');
                    if (c >= 0) { r.basicUser = dec.substring(0, c); r.basicPass = dec.substring(c + 1); }
                } catch (IllegalArgumentException e) { /* not base64: no credentials */ }
            }
            return r;
        }

        private static boolean looksLikeForm(byte[] b) {
            String s = new String(b, StandardCharsets.UTF_8);
            return s.matches("[^{\\[\\s][^=\\s]*=[^\\s]*");
        }

        static void parseForm(String s, Map<String, String> out) {
            if (s == null || s.isEmpty()) return;
            for (String kv : s.split("&")) {
                int e = kv.indexOf('=');
                String k = URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8);
                String v = e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8);
                out.putIfAbsent(k, v);
            }
        }

        private void parseMultipart(String contentType) {
            int bi = contentType.toLowerCase().indexOf("boundary=");
            if (bi < 0) return;
            String boundary = contentType.substring(bi + 9).split(";")[0].trim().replace("\"", "");
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
                start += 2; // CRLF after the delimiter
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0) break;
                int next = indexOf(body, delim, headEnd + 4);
                if (next < 0) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataEnd = Math.max(headEnd + 4, next - 2);
                byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, dataEnd);
                String name = null;
                Part p = new Part();
                for (String line : head.split("\r\n")) {
                    String l = line.toLowerCase();
                    if (l.startsWith("content-disposition")) {
                        name = attr(line, "name");
                        p.filename = attr(line, "filename");
                    } else if (l.startsWith("content-type")) {
                        p.type = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                if (name != null) {
                    if (p.filename == null) form.putIfAbsent(name, new String(data, StandardCharsets.UTF_8));
                    else { p.data = data; parts.put(name, p); }
                }
                pos = next;
            }
        }

        private static String attr(String line, String key) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(line);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }

        public String header(String name) {
            String v = headers.getFirst(name);
            return v == null ? "" : v;
        }

        /** A form field, else a query parameter, else "". */
        public String p(String name) {
            String v = form.get(name);
            if (v == null) v = query.get(name);
            return v == null ? "" : v;
        }

        public boolean has(String name) { return form.containsKey(name) || query.containsKey(name); }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }

        public String device() {
            String d = header("X-VIPPIE-DEVICE-ID");
            return d.isEmpty() ? p("udid") : d;
        }
    }

    /** One reply. */
    public static final class Resp {
        public int status = 200;
        public String type = "text/plain; charset=utf-8";
        public byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Resp text(String s) { return text(200, s); }

        public static Resp text(int status, String s) {
            Resp r = new Resp();
            r.status = status;
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Resp json(Object o) {
            Resp r = text(200, Json.write(o));
            r.type = "application/json; charset=utf-8";
            return r;
        }

        public static Resp bytes(byte[] b, String type) {
            Resp r = new Resp();
            r.body = b;
            r.type = type == null ? "application/octet-stream" : type;
            return r;
        }

        public static Resp html(String s) {
            Resp r = text(200, s);
            r.type = "text/html; charset=utf-8";
            return r;
        }

        /** A 401 that asks for Basic credentials, so clients with a credentials provider retry. */
        public static Resp challenge() {
            Resp r = text(401, "401");
            r.headers.put("WWW-Authenticate", "Basic realm=\"backend\"");
            return r;
        }

        public Resp header(String k, String v) { headers.put(k, v); return this; }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static List<String[]> csv(Path file) {
        List<String[]> rows = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                String[] f = line.split(",", -1);
                for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
                rows.add(f);
            }
        } catch (IOException e) {
            System.err.println("[backend] cannot read " + file + ": " + e);
        }
        return rows;
    }
}
