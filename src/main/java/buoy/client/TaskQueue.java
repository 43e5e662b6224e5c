/*
 * Runs BuoyTask steps one at a time in insertion order and reports one final result. runNext
 * executes the head task. On onContinue the task is removed, its code and message are recorded,
 * and the next task runs. On onStop the run ends at once with that task's result, and the task
 * stays in the list. When the list is empty, the last recorded result goes to the callback, or 0
 * and null if no task has continued.
 */
package buoy.client;

import java.util.ArrayList;
import java.util.List;

import log.BuoyLog;

public class TaskQueue {

    private static final String TAG = "j";

    /**
     * Result of the last continued task, reported once the list runs out.
     */
    private String resultMessage = null;
    private int resultCode = 0;

    private List<BuoyTask> tasks = new ArrayList<BuoyTask>();

    public void addTask(BuoyTask task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /**
     * Holds the list lock while starting a task. A task that answers on the same thread re-enters
     * runNext inside that lock, which works because Java monitors are reentrant. Null entries are
     * removed and skipped.
     */
    public void runNext(final TaskResultCallback callback) {
        BuoyLog.debug(TAG, "start to run task");
        synchronized (tasks) {
            BuoyLog.debug(TAG, "is there any task in the list");
            if (tasks.size() == 0) {
                BuoyLog.debug(TAG, "there is no task");
                callback.onComplete(resultCode, resultMessage);
                return;
            }

            BuoyTask task = tasks.get(0);
            if (null == task) {
                tasks.remove(0);
                runNext(callback);
                return;
            }
            task.execute(new TaskCallback() {
                @Override
                public void onContinue(int code, String message) {
                    BuoyLog.debug(TAG, "handle the task:onContinue");
                    synchronized (tasks) {
                        // The check guards removal in case the list was emptied while the task
                        // ran.
                        if (tasks.size() > 0) {
                            tasks.remove(0);
                        }
                        resultMessage = message;
                        resultCode = code;
                        runNext(callback);
                    }
                }

                @Override
                public void onStop(int code, String message) {
                    BuoyLog.debug(TAG, "handle the task:onStop");
                    callback.onComplete(code, message);
                }
            });
        }
    }

    public interface TaskResultCallback {
        void onComplete(int code, String message);
    }
}
