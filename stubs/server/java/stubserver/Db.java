// Stands in for the app's own HTTP server, which can't be had: part of the in-process server
// stand-in that tests and the launcher start on 127.0.0.1.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import javax.imageio.ImageIO;

/**
 * Everything the stand-in keeps in memory, the reference data read from its data file, and the
 * helpers that the handlers share (replies, token check, paging, ledger, stored files).
 * Handlers run one at a time, holding the lock of this object.
 */
public class Db {

    public final Map<String, J> users = new LinkedHashMap<>();
    public final Map<String, J> ads = new LinkedHashMap<>();
    public final Map<String, J> adComments = new LinkedHashMap<>();
    public final Map<String, J> adReplies = new LinkedHashMap<>();
    public final Map<String, J> stores = new LinkedHashMap<>();
    public final Map<String, J> goods = new LinkedHashMap<>();
    public final Map<String, J> goodsComments = new LinkedHashMap<>();
    public final Map<String, J> goodsReplies = new LinkedHashMap<>();
    public final Map<String, J> orders = new LinkedHashMap<>();
    public final Map<String, J> invoices = new LinkedHashMap<>();
    /** Wallet ledger and trade records; a user's balance is the sum of the "_delta" of his rows. */
    public final List<J> ledger = new ArrayList<>();
    public final List<J> refundHistory = new ArrayList<>();
    public final List<J> intents = new ArrayList<>();
    public final List<J> reports = new ArrayList<>();
    public final List<J> feedback = new ArrayList<>();
    /** Toggles with their order: "like|comment|user", "collect|ad|user", "follow|store|user" ... */
    public final Map<String, Long> marks = new HashMap<>();
    /** The last sign-in code issued per phone. */
    public final Map<String, String> smsCodes = new HashMap<>();
    public volatile boolean paymentsSucceed;

    final List<J> areas = new ArrayList<>();
    final List<J> adTypes = new ArrayList<>();
    final List<J> jobs = new ArrayList<>();
    final Path dir;
    private long seq = 1000;
    private final Random random = new Random();

    Db(Path dir) {
        this.dir = dir;
        loadRefData();
    }

    // ---- replies ----------------------------------------------------------------------------

    static J st(int status, String msg) {
        return new J().with("status", status).with("msg", msg);
    }

    static J ok(Object data) {
        return st(1, "操作成功").with("data", data);
    }

    static J badToken() {
        return st(-1, "登录已失效，请重新登录");
    }

    static List<J> page(List<J> all, Req r) {
        int size = Math.max(1, r.i("pageSize", 20));
        int from = Math.max(0, (r.i("pageIndex", 1) - 1) * size);
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    static List<J> orNull(List<J> list) {
        return list.isEmpty() ? null : list;
    }

    // ---- users and tokens -------------------------------------------------------------------

    String next() {
        return String.valueOf(++seq);
    }

    /** A rising number that orders marks and "to the top" moves made within one millisecond. */
    long tick() {
        return ++seq;
    }

    static String now() {
        return String.valueOf(System.currentTimeMillis());
    }

    static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    String code() {
        return String.format("%06d", random.nextInt(1000000));
    }

    J newUser() {
        J u = new J().with("user_id", hex()).with("salt", hex()).with("can_push", "1")
                .with("finish_user_info", "0").with("created_time", now());
        users.put(u.s("user_id"), u);
        return u;
    }

    J byPhone(String phone) {
        for (J u : users.values()) {
            if (phone != null && phone.equals(u.s("phone"))) {
                return u;
            }
        }
        return null;
    }

    /** The user named by the first non-empty field given, else by the "user_id" header. */
    J userOf(Req r, String... idFields) {
        String id = r.first(idFields.length == 0 ? new String[]{"user_id"} : idFields);
        if (id == null) {
            id = r.header("user_id");
        }
        return id == null ? null : users.get(id);
    }

    /**
     * The calling user when the token sent (form field "token", else header "token" or
     * "access_token") is his; null otherwise. Without a user id the token alone names him.
     */
    J auth(Req r, String... idFields) {
        String token = r.first("token");
        if (token == null) {
            token = r.header("token") != null ? r.header("token") : r.header("access_token");
        }
        if (token == null || token.isEmpty()) {
            return null;
        }
        J u = userOf(r, idFields);
        if (u == null) {
            for (J x : users.values()) {
                if (token.equals(x.s("token"))) {
                    u = x;
                }
            }
        }
        return u != null && token.equals(u.s("token")) ? u : null;
    }

    /** Null when the pay password is right; else the reply for a wrong or locked password. */
    J payPasswordError(J u, String given) {
        String pwd = u.s("_pay_password");
        if (pwd == null) {
            return st(5, "请先设置支付密码");
        }
        int fails = intOf(u.get("_pay_fails"));
        if (fails >= 4) {
            return st(4, "密码错误次数过多，请24小时后再试");
        }
        if (given != null && (given.equals(pwd) || given.equals(md5(pwd + u.s("token"))))) {
            u.put("_pay_fails", 0);
            return null;
        }
        u.put("_pay_fails", ++fails);
        return fails >= 4 ? st(4, "密码错误次数过多，请24小时后再试") : st(3, "支付密码错误," + fails);
    }

    // ---- toggles ----------------------------------------------------------------------------

    /** Switches a mark on or off; true when it is on afterwards. */
    boolean toggle(String key) {
        if (marks.remove(key) != null) {
            return false;
        }
        marks.put(key, tick());
        return true;
    }

    boolean has(String key) {
        return marks.containsKey(key);
    }

    int count(String prefix) {
        int n = 0;
        for (String k : marks.keySet()) {
            if (k.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    // ---- wallet -----------------------------------------------------------------------------

    BigDecimal balance(String userId) {
        BigDecimal sum = BigDecimal.ZERO;
        for (J t : ledger) {
            if (userId.equals(t.s("user_id"))) {
                sum = sum.add((BigDecimal) t.get("_delta"));
            }
        }
        return sum.setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Writes one trade record. {@code delta} moves the balance (zero for payments made outside
     * the wallet); {@code amount} is the sum shown. pay_type "1" withdrawal, "2" other outgoing,
     * anything else incoming.
     */
    J trade(J user, BigDecimal delta, BigDecimal amount, String payType, String description,
            String adTitle) {
        String uid = user.s("user_id");
        J t = new J().with("out_trade_no", now() + next()).with("user_id", uid)
                .with("total_amount", amount.setScale(2, RoundingMode.HALF_UP).toPlainString())
                .with("description", description)
                .with("balance", balance(uid).add(delta).toPlainString())
                .with("pay_type", payType).with("created_time", now())
                .with("nickName", user.s("nickname")).with("adTitle", adTitle)
                .with("_delta", delta);
        ledger.add(t);
        return t;
    }

    /** An invoiceable row for a payment made to the platform. */
    void invoiceable(J user, J trade) {
        String id = next();
        invoices.put(id, new J().with("id", Integer.valueOf(id)).with("invoice_id", id).with("user_id", user.s("user_id"))
                .with("cost", new BigDecimal(trade.s("total_amount")))
                .with("out_trade_no", trade.s("out_trade_no")).with("description", trade.s("description"))
                .with("created_time", now()));
    }

    // ---- stored files -----------------------------------------------------------------------

    /** Stores an upload as upload/<kind>/<n>.<ext> and answers that relative path. */
    String store(Req.Upload f, String kind) {
        String name = f.name == null ? "" : f.name;
        int dot = name.lastIndexOf('.');
        String rel = "upload/" + kind + "/" + next() + (dot >= 0 ? name.substring(dot) : "");
        write(rel, f.bytes);
        return rel;
    }

    void write(String rel, byte[] bytes) {
        try {
            Path p = dir.resolve(rel).normalize();
            Files.createDirectories(p.getParent());
            Files.write(p, bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    byte[] read(String rel) {
        try {
            Path p = dir.resolve(rel).normalize();
            return p.startsWith(dir) && Files.isRegularFile(p) ? Files.readAllBytes(p) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** "width:height" of an image, as the detail screens read imagewhs. */
    static String wh(byte[] image) {
        try {
            BufferedImage b = ImageIO.read(new ByteArrayInputStream(image));
            if (b != null) {
                return b.getWidth() + ":" + b.getHeight();
            }
        } catch (Throwable ignored) {
            // not an image the JDK reads
        }
        return "300:300";
    }

    // ---- values -----------------------------------------------------------------------------

    static Integer toInt(String s) {
        try {
            return (int) Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Double toDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    static int intOf(Object o) {
        Integer v = o == null ? null : toInt(String.valueOf(o));
        return v == null ? 0 : v;
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String join(List<String> parts) {
        return parts.isEmpty() ? null : String.join(",", parts);
    }

    // ---- areas and distances ----------------------------------------------------------------

    /**
     * The leading digits that name an area ("37" for 370000000, "3713" for 371300000), "" for
     * the whole country (all zeros), null for "not set" (empty or -1).
     */
    static String areaKey(String code) {
        if (code == null || code.trim().isEmpty() || code.trim().equals("-1")) {
            return null;
        }
        code = code.trim();
        if (code.matches("0+")) {
            return "";
        }
        for (int n : new int[]{2, 4, 6, 9}) {
            if (code.length() > n && code.substring(n).matches("0*")) {
                return code.substring(0, n);
            }
        }
        return code;
    }

    /** The key of the first code set, most specific first. */
    static String mostSpecific(String... codes) {
        for (String c : codes) {
            String k = areaKey(c);
            if (k != null) {
                return k;
            }
        }
        return null;
    }

    /** True when one area holds the other, or either is not set. */
    static boolean overlaps(String a, String b) {
        return a == null || b == null || a.startsWith(b) || b.startsWith(a);
    }

    static double meters(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---- reference data ---------------------------------------------------------------------

    static String resource(String name) {
        try (InputStream in = Db.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) {
                throw new IllegalStateException("missing resource stubserver/" + name);
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (String line; (line = br.readLine()) != null; ) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads refdata.txt: "area|code|parent|name", "adtype|id|first|second|name", "job|code|parent|name". */
    private void loadRefData() {
        Map<String, J> jobByCode = new HashMap<>();
        Map<Integer, J> typeByFirst = new HashMap<>();
        int id = 0;
        for (String line : resource("refdata.txt").split("\n")) {
            String[] f = line.trim().split("\\|");
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            id++;
            if (f[0].equals("area")) {
                areas.add(new J().with("id", id).with("areacode", f[1]).with("parentcode", f[2])
                        .with("areaname", f[3]));
            } else if (f[0].equals("adtype")) {
                int first = Integer.parseInt(f[2]);
                int second = Integer.parseInt(f[3]);
                J t = new J().with("id", Integer.parseInt(f[1])).with("firsttype", first)
                        .with("secondtype", second).with("adname", f[4]);
                if (second == -1) {
                    t.put("seconds", new ArrayList<J>());
                    adTypes.add(t);
                    typeByFirst.put(first, t);
                } else {
                    list(typeByFirst.get(first), "seconds").add(t);
                }
            } else if (f[0].equals("job")) {
                J j = new J().with("id", id).with("jobcode", f[1]).with("jobname", f[3]);
                jobByCode.put(f[1], j);
                J parent = jobByCode.get(f[2]);
                if (parent == null) {
                    j.put("secondJob", new ArrayList<J>());
                    jobs.add(j);
                } else if (parent.containsKey("secondJob")) {
                    j.put("jobCodeThirds", new ArrayList<J>());
                    list(parent, "secondJob").add(j);
                } else {
                    list(parent, "jobCodeThirds").add(j);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    static List<J> list(J owner, String key) {
        return (List<J>) owner.get(key);
    }
}
