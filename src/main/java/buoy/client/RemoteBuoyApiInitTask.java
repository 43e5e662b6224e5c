/*
 * Wraps client initialization as a queue step: execute calls BuoyServiceApiClient.init, passes
 * code 0 to onContinue and passes any other code to onStop.
 */
package buoy.client;

import android.content.Context;

import log.BuoyLog;

public class RemoteBuoyApiInitTask extends BuoyTask {
    private static final String TAG = "RemoteBuoyApiInitTask";
    protected boolean mUseTransfer;

    protected Context mContext;

    public RemoteBuoyApiInitTask(Context context, boolean useTransfer) {
        this.mContext = context;
        this.mUseTransfer = useTransfer;
    }

    @Override
    public void execute(final TaskCallback callback) {
        BuoyLog.debug(TAG, "start to run RemoteApiInitTask");

        BuoyServiceApiClient.getInstance().init(mContext, mUseTransfer, new InitResultCallback() {
            @Override
            public void onResult(int code, String result) {
                BuoyLog.debug(TAG, "BuoyServiceApiClient init:" + code);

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
    static class InitResultCallback implements BuoyServiceApiClient.ResponseCallback {

        @Override
        public void onResult(int code, String resultInfo) {

        }
    }
}
