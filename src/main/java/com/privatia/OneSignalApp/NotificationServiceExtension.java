/*
 * Restyles each incoming OneSignal push notification before it is shown. The handler takes a
 * mutable copy of the notification and attaches an extender that tints the accent, title and body
 * with the app's color resources. It then completes the event with that copy. The colors are read
 * from the context inside the extender, and the title is only replaced when the notification has
 * one.
 */
package com.privatia.OneSignalApp;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.quadeno.app.R;
import com.onesignal.OSMutableNotification;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

public class NotificationServiceExtension implements OneSignal.OSRemoteNotificationReceivedHandler {
    private static final String TAG = "OneSignalApp";

    @Override
    public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {
        OSNotification notification = event.getNotification();
        // The copy is what gets passed to complete, so the extender must be set on it rather than
        // on the received notification.
        final OSMutableNotification mutNotification = notification.mutableCopy();

        mutNotification.setExtender(builder -> {
            int accentColor = ContextCompat.getColor(context, R.color.osa_accentcolor);
            int titleColor = ContextCompat.getColor(context, R.color.osa_titlecolor);
            int bodyColor = ContextCompat.getColor(context, R.color.osa_bodycolor);
            builder.setColor(accentColor);
            // Notifications may be sent without a title
            if (notification.getTitle() != null) {
                Spannable titleSpannable = new SpannableString(notification.getTitle());
                // The span runs from index 0 to the title's length, so it colors the whole title.
                titleSpannable.setSpan(new ForegroundColorSpan(titleColor), 0, notification.getTitle().length(), 0);
                builder.setContentTitle(titleSpannable);
            }
            Spannable bodySpannable = new SpannableString(notification.getBody());
            bodySpannable.setSpan(new ForegroundColorSpan(bodyColor), 0, notification.getBody().length(), 0);
            builder.setContentText(bodySpannable);
            // Prints each color as ARGB hex; for example, opaque red logs as ffff0000.
            Log.d(TAG, "Colors: " + Integer.toHexString(accentColor) + " "
                    + Integer.toHexString(titleColor) + ", " + Integer.toHexString(bodyColor));
            return builder;
        });

        // This runs after the extender is registered but before complete hands the copy back.
        Log.d(TAG, "Notification displayed with id: " + notification.getNotificationId());

        // Complete the notification
        event.complete(mutNotification);
    }
}
