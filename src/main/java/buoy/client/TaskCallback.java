package buoy.client;

/**
 * 浮标执行消息回调
 */
public interface TaskCallback {
    /**
     * 执行成功回调
     *
     * @param code 结果
     * @param message 结果信息
     */
    void onContinue(int code, String message);

    /**
     * 执行失败回调
     *
     * @param code 结果
     * @param message 结果信息
     */
    void onStop(int code, String message);
}
