/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

public class OSSubscriptionStateChanges extends OSStateChanges {
    OSSubscriptionStateChanges(OSDeviceState from, OSDeviceState to) {
        super(from, to);
    }
}
