/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    final String notificationId;
    final int androidNotificationId;
    final String title;
    final String body;
    final JSONObject additionalData;

    OSNotification(String notificationId, int androidNotificationId, String title, String body, JSONObject additionalData) {
        this.notificationId = notificationId;
        this.androidNotificationId = androidNotificationId;
        this.title = title;
        this.body = body;
        this.additionalData = additionalData;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public int getAndroidNotificationId() {
        return androidNotificationId;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    /** The push's additional data, null when it has none. */
    public JSONObject getAdditionalData() {
        return additionalData;
    }

    public OSMutableNotification mutableCopy() {
        return new OSMutableNotification(this);
    }
}
