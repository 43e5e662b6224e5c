// Stand-in for the Getui push SDK (a push service run from its maker's servers): a notification
// arrived or clicked.
package com.igexin.sdk.message;

public class GTNotificationMessage {
    private final String messageId;
    private final String taskId;

    public GTNotificationMessage(String messageId, String taskId) {
        this.messageId = messageId;
        this.taskId = taskId;
    }

    public String getMessageId() { return messageId; }
    public String getTaskId() { return taskId; }
}
