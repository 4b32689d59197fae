/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

/** A snapshot of the device's state. */
public class OSDeviceState {
    final boolean subscribed;
    final boolean notificationsEnabled;
    final boolean pushDisabled;
    final String pushToken;
    final String userId;
    /**
     * Unlike the SDK, this stub has no public getter for the email or SMS number; only
     * OneSignal.update reads them.
     */
    final String email;
    final String smsNumber;

    OSDeviceState(boolean subscribed, boolean notificationsEnabled, boolean pushDisabled, String pushToken,
                  String userId, String email, String smsNumber) {
        this.subscribed = subscribed;
        this.notificationsEnabled = notificationsEnabled;
        this.pushDisabled = pushDisabled;
        this.pushToken = pushToken;
        this.userId = userId;
        this.email = email;
        this.smsNumber = smsNumber;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public boolean areNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isPushDisabled() {
        return pushDisabled;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getUserId() {
        return userId;
    }
}
