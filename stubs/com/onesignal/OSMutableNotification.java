/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

import androidx.core.app.NotificationCompat;

/** A copy of a notification whose extender changes how it is built before it is posted. */
public class OSMutableNotification extends OSNotification {
    NotificationCompat.Extender extender;

    OSMutableNotification(OSNotification notification) {
        super(notification.notificationId, notification.androidNotificationId, notification.title,
                notification.body, notification.additionalData);
    }

    public void setExtender(NotificationCompat.Extender extender) {
        this.extender = extender;
    }
}
