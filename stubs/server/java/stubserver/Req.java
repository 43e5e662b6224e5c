// Stands in for the app's own HTTP server, which can't be had: part of the in-process server
// stand-in that tests and the launcher start on 127.0.0.1.
package stubserver;

import com.sun.net.httpserver.Headers;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** One request as the handlers see it: query and form fields, uploaded files, headers. */
public class Req {

    /** One uploaded file part. */
    public static class Upload {
        public final String field;
        public final String name;
        public final byte[] bytes;

        Upload(String field, String name, byte[] bytes) {
            this.field = field;
            this.name = name;
            this.bytes = bytes;
        }
    }

    public final String path;
    final Map<String, String> params = new HashMap<>();
    final List<Upload> files = new ArrayList<>();
    private final Headers headers;

    Req(String path, Headers headers) {
        this.path = path;
        this.headers = headers;
    }

    /** A query or form field, or null. */
    public String p(String name) {
        return params.get(name);
    }

    /** The first non-empty field of the names given, or null. */
    public String first(String... names) {
        for (String n : names) {
            String v = params.get(n);
            if (v != null && !v.isEmpty()) {
                return v;
            }
        }
        return null;
    }

    public String p(String name, String def) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? def : v;
    }

    public String header(String name) {
        return headers == null ? null : headers.getFirst(name);
    }

    public int i(String name, int def) {
        Integer v = Db.toInt(params.get(name));
        return v == null ? def : v;
    }

    /** A money field, or null when missing or not a number. */
    public BigDecimal money(String name) {
        try {
            return new BigDecimal(params.get(name).trim());
        } catch (RuntimeException e) {
            return null;
        }
    }
}
