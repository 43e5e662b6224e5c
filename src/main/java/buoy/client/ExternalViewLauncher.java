/*
 * Starts the external view for a task id by sending an activity intent, carrying that id as an
 * extra, to the package that BuoyServiceApiClient targets.
 */
package buoy.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import log.BuoyLog;

public class ExternalViewLauncher {

    private static final String TAG = "b";

    private Context mContext;

    public ExternalViewLauncher(Context context) {
        mContext = context;
    }

    /**
     * setAction replaces the action given to the Intent constructor, so the intent carries the
     * open-view action. Any failure to start the activity is logged and swallowed.
     */
    public void openView(String taskId) {
        try {
            if (mContext != null) {
                Intent intent = new Intent("com.huawei.gamebox.transferactivity");
                intent.setPackage(BuoyServiceApiClient.getInstance().getPackageName());
                intent.setAction("com.huawei.gamebox.ACTION_OPEN_VIEW");
                intent.putExtra("taskId", taskId);

                // A context that is not an Activity needs a new task to host the started activity.
                if (!(mContext instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                mContext.startActivity(intent);
            } else {
                BuoyLog.error(TAG, "openExternalView mContext is null");
            }
        } catch (Exception e) {
            BuoyLog.error(TAG, "start transfer activity meet exception");
        }
    }

}
