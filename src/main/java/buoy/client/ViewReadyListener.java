/*
 * Callback with no arguments, used for the open-view and disconnect notifications.
 */
package buoy.client;

/**
 * 确定view打开的监听接口
 */
public interface ViewReadyListener {
    void onReady();
}
