/*
 * Stand-in for the OneSignal push SDK (4.x): the SDK is not served here and its push service can't
 * be had. It is written from what OneSignalApp and NotificationServiceExtension call, and does the
 * local work for real: it keeps the device's state (app ID, push token and user id made when the
 * device registers, push disabled, notification permission, tags, email, SMS number), tells the
 * observers of each change, and posts pushes through the NotificationManager. receivePush plays
 * the push service's part and openNotification the user's.
 */
package com.onesignal;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {
    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public interface OSRemoteNotificationReceivedHandler {
        void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    private static final String TAG = "OneSignal";
    private static final String CHANNEL = "onesignal";
    static final String SERVICE_EXTENSION = "com.onesignal.NotificationServiceExtension";

    static Context context;
    static LOG_LEVEL logLevel = LOG_LEVEL.WARN;
    static String appId;
    static String pushToken;
    static String userId;
    static boolean pushDisabled;
    static boolean unsubscribeWhenDisabled;
    static boolean locationShared;
    static String email;
    static String smsNumber;
    static final Map<String, String> tags = new HashMap<>();
    static int resumedActivities;
    private static OSDeviceState state;
    private static int lastAndroidId;
    private static final Map<Integer, OSNotification> posted = new HashMap<>();

    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    private static final List<OSPermissionObserver> permissionObservers = new ArrayList<>();
    private static final List<OSEmailSubscriptionObserver> emailObservers = new ArrayList<>();
    private static final List<OSSMSSubscriptionObserver> smsObservers = new ArrayList<>();
    static OSNotificationWillShowInForegroundHandler foregroundHandler;
    private static OSNotificationOpenedHandler openedHandler;

    public static void setLogLevel(LOG_LEVEL logCatLevel, LOG_LEVEL visualLevel) {
        logLevel = logCatLevel;
    }

    private static void log(LOG_LEVEL level, String message) {
        if (level.ordinal() <= logLevel.ordinal())
            Log.println(level == LOG_LEVEL.ERROR ? Log.ERROR : Log.DEBUG, TAG, message);
    }

    /**
     * Starts the SDK on the app; the activity that starts it is taken to be in front. A new app
     * (a new process) starts from a clean state.
     */
    public static void initWithContext(Context ctx) {
        if (context != ctx.getApplicationContext()) {
            context = ctx.getApplicationContext();
            appId = pushToken = userId = email = smsNumber = null;
            pushDisabled = unsubscribeWhenDisabled = locationShared = false;
            state = null;
            tags.clear();
            posted.clear();
            subscriptionObservers.clear();
            permissionObservers.clear();
            emailObservers.clear();
            smsObservers.clear();
            foregroundHandler = null;
            openedHandler = null;
            resumedActivities = ctx instanceof Activity ? 1 : 0;
            ((Application) context).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) { resumedActivities++; }
                public void onActivityPaused(Activity activity) { resumedActivities--; }
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
                public void onActivityStarted(Activity activity) {}
                public void onActivityStopped(Activity activity) {}
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
                public void onActivityDestroyed(Activity activity) {}
            });
        }
        register();
    }

    /** Consent only gates an SDK that was told to require it, which nothing here does. */
    public static void provideUserConsent(boolean consent) {
        log(LOG_LEVEL.DEBUG, "user consent: " + consent);
    }

    public static void unsubscribeWhenNotificationsAreDisabled(boolean set) {
        unsubscribeWhenDisabled = set;
        update();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
        register();
    }

    public static void setLocationShared(boolean enable) {
        locationShared = enable;
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static void addPermissionObserver(OSPermissionObserver observer) {
        permissionObservers.add(observer);
    }

    public static void addEmailSubscriptionObserver(OSEmailSubscriptionObserver observer) {
        emailObservers.add(observer);
    }

    public static void addSMSSubscriptionObserver(OSSMSSubscriptionObserver observer) {
        smsObservers.add(observer);
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler handler) {
        foregroundHandler = handler;
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler handler) {
        openedHandler = handler;
    }

    public static String getSdkVersionRaw() {
        return "040000";
    }

    public static void disablePush(boolean disable) {
        pushDisabled = disable;
        update();
    }

    public static void setEmail(String address) {
        email = address;
        update();
    }

    public static void setSMSNumber(String number) {
        smsNumber = number;
        update();
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    /** Sends each member of a JSON object as a tag; text that is no JSON object is logged and dropped. */
    public static void sendTags(String json) {
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                tags.put(key, object.getString(key));
            }
        } catch (JSONException e) {
            log(LOG_LEVEL.ERROR, "sendTags: " + e.getMessage());
        }
    }

    /** The device's state, null before initWithContext. */
    public static OSDeviceState getDeviceState() {
        if (context == null)
            return null;
        update();
        return state;
    }

    /** The device registers once it has a context and an app ID: its user id and push token are made. */
    private static void register() {
        if (context != null && appId != null && userId == null) {
            userId = UUID.randomUUID().toString();
            pushToken = UUID.randomUUID().toString().replace("-", "");
            log(LOG_LEVEL.INFO, "registered user " + userId);
        }
        update();
    }

    /** Takes a new snapshot of the device's state and tells the observers of what changed. */
    private static void update() {
        if (context == null)
            return;
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        boolean subscribed = appId != null && pushToken != null && !pushDisabled
                && (enabled || !unsubscribeWhenDisabled);
        OSDeviceState from = state;
        OSDeviceState to = new OSDeviceState(subscribed, enabled, pushDisabled, pushToken, userId, email, smsNumber);
        state = to;
        if (from == null)
            return;
        if (from.subscribed != to.subscribed || from.pushDisabled != to.pushDisabled
                || !same(from.userId, to.userId) || !same(from.pushToken, to.pushToken))
            for (OSSubscriptionObserver observer : new ArrayList<>(subscriptionObservers))
                observer.onOSSubscriptionChanged(new OSSubscriptionStateChanges(from, to));
        if (from.notificationsEnabled != to.notificationsEnabled)
            for (OSPermissionObserver observer : new ArrayList<>(permissionObservers))
                observer.onOSPermissionChanged(new OSPermissionStateChanges(from, to));
        if (!same(from.email, to.email))
            for (OSEmailSubscriptionObserver observer : new ArrayList<>(emailObservers))
                observer.onOSEmailSubscriptionChanged(new OSEmailSubscriptionStateChanges(from, to));
        if (!same(from.smsNumber, to.smsNumber))
            for (OSSMSSubscriptionObserver observer : new ArrayList<>(smsObservers))
                observer.onSMSSubscriptionChanged(new OSSMSSubscriptionStateChanges(from, to));
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The push service's part: a push arrives as its JSON payload (id, title, body, additionalData).
     * The service extension that the manifest names gets it first; without one it is posted as it
     * is. Returns the Android notification id it is posted under.
     */
    public static int receivePush(String payload) throws JSONException, ReflectiveOperationException {
        JSONObject push = new JSONObject(payload);
        OSNotification notification = new OSNotification(push.getString("id"), ++lastAndroidId,
                push.has("title") ? push.getString("title") : null, push.optString("body"),
                push.optJSONObject("additionalData"));
        OSNotificationReceivedEvent event = new OSNotificationReceivedEvent(notification, false);
        String extension = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null)
                extension = info.metaData.getString(SERVICE_EXTENSION);
        } catch (PackageManager.NameNotFoundException e) {
            log(LOG_LEVEL.ERROR, e.toString());
        }
        if (extension != null)
            ((OSRemoteNotificationReceivedHandler) Class.forName(extension).getDeclaredConstructor().newInstance())
                    .remoteNotificationReceived(context, event);
        else
            event.complete(notification);
        return notification.androidNotificationId;
    }

    /** Builds and posts the notification. */
    static void post(OSNotification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setAutoCancel(true);
        if (notification instanceof OSMutableNotification && ((OSMutableNotification) notification).extender != null)
            builder.extend(((OSMutableNotification) notification).extender);
        manager.notify(notification.androidNotificationId, builder.build());
        posted.put(notification.androidNotificationId, notification);
    }

    /** The user's part: opens a posted notification, which is then removed, and tells the opened handler. */
    public static void openNotification(int androidNotificationId) {
        OSNotification notification = posted.remove(androidNotificationId);
        if (notification == null)
            return;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(androidNotificationId);
        if (openedHandler != null)
            openedHandler.notificationOpened(new OSNotificationOpenedResult(notification,
                    new OSNotificationAction(OSNotificationAction.ActionType.Opened)));
    }
}
