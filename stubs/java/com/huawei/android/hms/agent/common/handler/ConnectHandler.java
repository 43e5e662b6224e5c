// Stand-in for the Huawei HMS push agent (a push service run from its maker's servers): connect
// result.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
