/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;

    OSNotificationReceivedEvent(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /** The push's additional data, null when it has none. */
    public JSONObject toJSONObject() {
        return notification.additionalData;
    }

    /** Posts the notification given, or none when it is null. */
    public void complete(OSNotification notification) {
        if (notification != null)
            OneSignal.post(notification);
    }
}
