/* Stand-in for the OneSignal push SDK (4.x), which is not served here: see OneSignal.java. */
package com.onesignal;

/** A change of the device's state, from one snapshot to the next. */
public class OSStateChanges {
    private final OSDeviceState from;
    private final OSDeviceState to;

    OSStateChanges(OSDeviceState from, OSDeviceState to) {
        this.from = from;
        this.to = to;
    }

    public OSDeviceState getFrom() {
        return from;
    }

    public OSDeviceState getTo() {
        return to;
    }
}
