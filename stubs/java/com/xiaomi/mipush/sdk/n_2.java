// Stand-in for the Xiaomi push SDK (a push service run from its maker's servers): a command result
// (MiPushCommandMessage), named as the code calls it: a() command, b() arguments, c() result code.
package com.xiaomi.mipush.sdk;

import java.util.List;

public class n_2 {
    private final String command;
    private final List<String> arguments;
    private final long resultCode;

    public n_2(String command, List<String> arguments, long resultCode) {
        this.command = command;
        this.arguments = arguments;
        this.resultCode = resultCode;
    }

    public String a() { return command; }
    public List<String> b() { return arguments; }
    public long c() { return resultCode; }
}
