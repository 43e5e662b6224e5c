// Stands in for the app's own HTTP server, which can't be had. Tests and the launcher start it
// in-process on 127.0.0.1 and point the app's server setting at getBaseUrl().
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * The server stand-in: every path the app calls, answered from what earlier requests stored.
 * Start with {@code new StubServer().start()} (free port) or {@code new StubServer(port)};
 * stop with {@link #stop()}.
 */
public class StubServer {

    /** One endpoint: answers the reply object that is written as JSON. */
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /** A 1x1 PNG for the app's constant images (/upload/constant/*). */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    public final Db db;
    private final int requestedPort;
    private final Map<String, Handler> routes = new HashMap<>();
    private final Path uploadTmp;
    private HttpServer server;
    private ExecutorService pool;
    private volatile String versionJson;

    public StubServer() {
        this(0);
    }

    public StubServer(int port) {
        requestedPort = port;
        try {
            db = new Db(Files.createTempDirectory("stubserver"));
            uploadTmp = Files.createTempDirectory("stubserver-parts");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new UserApi(db).register(routes);
        new AdApi(db).register(routes);
        new StoreApi(db).register(routes);
        new WalletApi(db).register(routes);
        // WeChat's sign-in code exchange (its web API, pointed here by the app's "wechatApiUrl").
        routes.put("/sns/oauth2/access_token", r -> new J().with("access_token", Db.hex())
                .with("openid", "wx" + Db.md5(r.p("code", "")).substring(0, 16)));
    }

    public synchronized StubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", requestedPort), 0);
        server.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
        delete(db.dir);
        delete(uploadTmp);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---- test hooks -------------------------------------------------------------------------

    /** Alipay and WeChat payments and recharges answer unpaid unless this is set (default false). */
    public void setPaymentsSucceed(boolean succeed) {
        db.paymentsSucceed = succeed;
    }

    /** The last sign-in code issued for a phone, or null. */
    public String getLastSmsCode(String phone) {
        synchronized (db) {
            return db.smsCodes.get(phone);
        }
    }

    /** Adds an account with a phone and login password, signed in: the map holds user_id and token. */
    public J addUser(String phone, String loginPassword) {
        synchronized (db) {
            J u = db.newUser().with("phone", phone).with("_login_password", loginPassword)
                    .with("token", Db.hex()).with("nickname", "用户" + phone.substring(Math.max(0, phone.length() - 4)));
            return u;
        }
    }

    public void setPayPassword(String userId, String payPassword) {
        synchronized (db) {
            db.users.get(userId).put("_pay_password", payPassword);
        }
    }

    /** Puts money into a wallet through the ledger (a recharge record). */
    public void credit(String userId, BigDecimal amount) {
        synchronized (db) {
            db.trade(db.users.get(userId), amount, amount, "0", "充值", null);
        }
    }

    public BigDecimal balance(String userId) {
        synchronized (db) {
            return db.balance(userId);
        }
    }

    /** Ends the push campaign of an ad as if its 24 hours had passed, refunding unclaimed rewards. */
    public void expirePush(String adId) {
        synchronized (db) {
            AdApi.finishPush(db, db.ads.get(adId));
        }
    }

    /** Offers an update in /version.txt, its APK served at apkPath; a null version restores the file. */
    public void offerUpdate(Integer version, String description, byte[] apk) {
        synchronized (db) {
            if (version != null) {
                db.write("upload/apk/app.apk", apk);
            }
            versionJson = version == null ? null : GSON.toJson(new J().with("version", version).with("size", 1)
                    .with("apkPath", getBaseUrl() + "/upload/apk/app.apk").with("description", description)
                    .with("versionName", version + ".0"));
        }
    }

    // ---- transport --------------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Handler h = routes.get(path);
            if (h != null) {
                Req r = parse(ex, path);
                Object reply;
                synchronized (db) {
                    reply = h.handle(r);
                }
                send(ex, 200, "application/json;charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/version.txt") && versionJson != null) {
                send(ex, 200, "text/plain;charset=utf-8", versionJson.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/adtypeareajob.txt") || path.equals("/version.txt")) {
                send(ex, 200, "text/plain;charset=utf-8", Db.resource(path.substring(1)).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/mobile/")) {
                send(ex, 200, "text/html;charset=utf-8", page(ex, path).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] b;
                synchronized (db) {
                    b = db.read(path.substring(1));
                }
                if (b == null && path.startsWith("/upload/constant/")) {
                    b = PNG;
                }
                if (b == null) {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, type(path), b);
                }
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private Req parse(HttpExchange ex, String path) throws Exception {
        Req r = new Req(path, ex.getRequestHeaders());
        decode(ex.getRequestURI().getRawQuery(), r.params);
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            return r;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            FileUpload upload = new FileUpload(new DiskFileItemFactory(1 << 20, uploadTmp.toFile()));
            upload.setHeaderEncoding("UTF-8");
            for (FileItem item : upload.parseRequest(new Body(ex))) {
                if (item.isFormField()) {
                    r.params.put(item.getFieldName(), item.getString("UTF-8"));
                } else {
                    r.files.add(new Req.Upload(item.getFieldName(), item.getName(), item.get()));
                }
                item.delete();
            }
        } else {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            decode(new String(out.toByteArray(), StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void decode(String query, Map<String, String> into) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    /** The small HTML pages under /mobile/: agreement, shared ads, download page. */
    private String page(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), q);
        String title = "小广告";
        String body = "";
        if (path.endsWith("protocol.jsp")) {
            title = "用户协议";
            body = "使用本应用即表示您同意本协议。";
        } else if (path.endsWith("download_android.jsp")) {
            title = "下载";
            body = "邀请人：" + escape(q.get("user_id"));
        } else if (q.get("ad_id") != null) {
            synchronized (db) {
                J ad = db.ads.get(q.get("ad_id"));
                if (ad != null) {
                    title = ad.s("title");
                    body = ad.s("content");
                }
            }
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title)
                + "</title></head><body><h1>" + escape(title) + "</h1><p>" + escape(body) + "</p></body></html>";
    }

    private static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String type(String path) {
        String p = path.toLowerCase();
        if (p.endsWith(".png")) {
            return "image/png";
        } else if (p.endsWith(".jpg") || p.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (p.endsWith(".mp4")) {
            return "video/mp4";
        } else if (p.endsWith(".apk")) {
            return "application/vnd.android.package-archive";
        }
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void delete(Path dir) {
        try (Stream<Path> s = Files.walk(dir)) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // already gone
        }
    }

    /** The request body as commons-fileupload reads it, without servlets. */
    private static class Body implements UploadContext {
        private final HttpExchange ex;

        Body(HttpExchange ex) {
            this.ex = ex;
        }

        @Override
        public String getCharacterEncoding() {
            return "UTF-8";
        }

        @Override
        public String getContentType() {
            return ex.getRequestHeaders().getFirst("Content-Type");
        }

        @Override
        @Deprecated
        public int getContentLength() {
            return (int) contentLength();
        }

        @Override
        public long contentLength() {
            try {
                return Long.parseLong(ex.getRequestHeaders().getFirst("Content-Length"));
            } catch (RuntimeException e) {
                return -1;
            }
        }

        @Override
        public InputStream getInputStream() {
            return ex.getRequestBody();
        }
    }
}
