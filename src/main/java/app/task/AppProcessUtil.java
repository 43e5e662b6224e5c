/*
 * Static helpers that query ActivityManager for running tasks and processes, to answer whether a
 * package, process, activity or pid is present or in front, plus one helper that launches
 * AdDetailActivity. Each query reads a fresh snapshot and keeps no state between calls, so a
 * result can be stale by the time the caller acts on it.
 */
package app.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.torsaren.miaoxiaoguanggao.activity.AdDetailActivity;

import java.util.List;

public class AppProcessUtil {


    /**
     * Scans at most 100 running tasks and returns true at the first whose base activity belongs to
     * packageName; an empty list returns false at once.
     */
    public static boolean isPackageRunning(Context context, String packageName) {
        boolean isPackageRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(100);
        if (runningTaskInfoList.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningTaskInfo taskInfo : runningTaskInfoList) {
            if (taskInfo.baseActivity.getPackageName().equals(packageName)) {
                isPackageRunning = true;
                break;
            }
        }
        return isPackageRunning;
    }


    /**
     * Returns true only when a process with exactly this name is reported at
     * IMPORTANCE_FOREGROUND; the same name at any lower importance yields false. The importance
     * and name of each process are logged while scanning.
     */
    private boolean isProcessForeground(Context context, String processName) {
        ActivityManager activityManager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses.size() == 0) {
            return false;
        } else {

            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

                Log.d("mxgg",Integer.toString(appProcess.importance));

                Log.d("mxgg",appProcess.processName);

                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(processName)) {

                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Asks only for the most recent task and compares its top activity's fully qualified class
     * name, so callers must pass a name such as the one from getName(), not a simple name.
     */
    public static boolean isActivityOnTop(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
        if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
            String cmpNameTemp = runningTaskInfos.get(0).topActivity.getClassName();
            if (className.equals(cmpNameTemp)) {
                return true;
            }
        }
        return false;
    }



    /**
     * Only id reaches the activity, under the "name" extra; context must be able to start
     * activities itself, since no new-task flag is added.
     */
    public static void openAdDetail(Context context, String id,String env_id,String equipment_type) {

        Intent intent = new Intent(context, AdDetailActivity.class);
        intent.putExtra("name", id);
        context.startActivity(intent);
    }


    /**
     * Linear search of running app processes for an exact pid match; a null ActivityManager yields
     * false.
     */
    public static boolean hasProcessWithPid(Context context, int pid) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            for (ActivityManager.RunningAppProcessInfo procInfo : activityManager.getRunningAppProcesses()) {
                if (procInfo.pid == pid) {
                    Log.e("TAG", "333333");
                    return true;
                }
            }
        }
        return false;
    }

}
