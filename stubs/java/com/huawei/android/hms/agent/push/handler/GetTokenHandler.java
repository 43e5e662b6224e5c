// Stand-in for the Huawei HMS push agent (a push service run from its maker's servers): token
// request result (the token itself arrives at the app's PushReceiver).
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rtnCode);
}
