// Stand-in for the vivo push SDK (a push service run from its maker's servers): a notification.
package com.vivo.push.model;

public class UPSNotificationMessage {
    private final String content;

    public UPSNotificationMessage(String content) { this.content = content; }

    public String getContent() { return content; }
}
