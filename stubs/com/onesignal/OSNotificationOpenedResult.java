/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenedResult {
    private final OSNotification notification;
    private final OSNotificationAction action;

    OSNotificationOpenedResult(OSNotification notification, OSNotificationAction action) {
        this.notification = notification;
        this.action = action;
    }

    public OSNotification getNotification() {
        return notification;
    }

    public OSNotificationAction getAction() {
        return action;
    }

    /** The push's additional data, null when it has none. */
    public JSONObject toJSONObject() {
        return notification.additionalData;
    }
}
