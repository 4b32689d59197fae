/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationReceivedEvent {
    private final OSNotification notification;
    /** Handed to the foreground handler: completing it shows the notification. */
    private final boolean inFront;

    OSNotificationReceivedEvent(OSNotification notification, boolean inFront) {
        this.notification = notification;
        this.inFront = inFront;
    }

    public OSNotification getNotification() {
        return notification;
    }

    /** The push's additional data, null when it has none. */
    public JSONObject toJSONObject() {
        return notification.additionalData;
    }

    /**
     * Shows the notification given, or none when it is null. While the app is in front, the
     * foreground handler gets it first, and it is shown when that handler completes its own event;
     * the SDK's wait for an event that is never completed is not played, so such a push stays unshown.
     */
    public void complete(OSNotification notification) {
        if (notification == null)
            return;
        if (!inFront && OneSignal.resumedActivities > 0 && OneSignal.foregroundHandler != null)
            OneSignal.foregroundHandler.notificationWillShowInForeground(new OSNotificationReceivedEvent(notification, true));
        else
            OneSignal.post(notification);
    }
}
