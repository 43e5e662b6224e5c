/*
 * Wraps one RequestInfo as a queue step that sends it through BuoyServiceApiClient.request and
 * continues or stops according to the result code.
 */
package buoy.client;

import com.huawei.gamebox.plugin.gameservice.service.RequestInfo;

import log.BuoyLog;

public class RemoteBuoyRequestTask extends BuoyTask {
    private static final String TAG = "RemoteBuoyRequestTask";

    protected RequestInfo mRequest;

    public RemoteBuoyRequestTask(RequestInfo requestInfo) {
        this.mRequest = requestInfo;
    }

    @Override
    public void execute(final TaskCallback callback) {
        BuoyLog.debug(TAG, "start to run RemoteApiRequestTask");

        BuoyServiceApiClient.getInstance().request(mRequest, new RequestResultCallback() {

            @Override
            public void onResult(int code, String result) {
                if (0 == code) {
                    callback.onContinue(code, result);
                } else {
                    callback.onStop(code, result);
                }
            }
        });
    }

    /**
     * Empty base class; execute overrides its onResult in an anonymous subclass.
     */
    static class RequestResultCallback implements BuoyServiceApiClient.ResponseCallback {

        @Override
        public void onResult(int code, String resultInfo) {
        }
    }

}
