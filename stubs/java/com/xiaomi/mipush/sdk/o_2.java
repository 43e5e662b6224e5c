// Stand-in for the Xiaomi push SDK (a push service run from its maker's servers): a message
// (MiPushMessage), named as the code calls it: d() content, g() description.
package com.xiaomi.mipush.sdk;

public class o_2 {
    private final String content;
    private final String description;

    public o_2(String content, String description) {
        this.content = content;
        this.description = description;
    }

    public String d() { return content; }
    public String g() { return description; }
}
