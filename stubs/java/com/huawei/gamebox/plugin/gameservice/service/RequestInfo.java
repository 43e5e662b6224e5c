// Stand-in for the Huawei game service (a remote service on the device's game centre, not here):
// a request, named as the code calls it: a() the method name its answer is keyed by.
package com.huawei.gamebox.plugin.gameservice.service;

public class RequestInfo {
    private final String method;
    private final String body;

    public RequestInfo(String method, String body) {
        this.method = method;
        this.body = body;
    }

    public String a() { return method; }

    @Override
    public String toString() { return "RequestInfo{method=" + method + ", body=" + body + "}"; }
}
