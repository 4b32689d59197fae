/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

import org.json.JSONException;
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

    /** The whole result: the notification, its additional data inside it, and the action. */
    public JSONObject toJSONObject() {
        try {
            return new JSONObject()
                    .put("notification", new JSONObject().put("notificationId", notification.notificationId)
                            .put("title", notification.title).put("body", notification.body)
                            .put("additionalData", notification.additionalData))
                    .put("action", new JSONObject().put("type", action.getType().name()));
        } catch (JSONException e) {
            return null;
        }
    }
}
