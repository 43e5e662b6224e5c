// Stands in for the app's own HTTP server, which can't be had: part of the in-process server
// stand-in that tests and the launcher start on 127.0.0.1.
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One JSON object of the stand-in (a stored record or a reply), written by Gson as it is. Keys
 * that start with "_" are kept by the stand-in only and left out by {@link #pub()}.
 */
public class J extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public J with(String key, Object value) {
        put(key, value);
        return this;
    }

    /** The value as text, or null. */
    public String s(String key) {
        Object v = get(key);
        return v == null ? null : String.valueOf(v);
    }

    /** True when the value as text equals {@code value}. */
    public boolean is(String key, String value) {
        return value.equals(s(key));
    }

    /** A copy without the stand-in's own "_" keys. */
    public J pub() {
        J out = new J();
        for (Map.Entry<String, Object> e : entrySet()) {
            if (!e.getKey().startsWith("_")) {
                out.put(e.getKey(), e.getValue());
            }
        }
        return out;
    }

    /** A copy with the given keys only. */
    public J pick(String... keys) {
        J out = new J();
        for (String k : keys) {
            if (get(k) != null) {
                out.put(k, get(k));
            }
        }
        return out;
    }
}
