/*
 * Bridges the OneSignal push SDK to one runtime extension object, ho, through a single eagerly
 * created instance. initObject must run first: it configures the SDK, registers this instance as
 * its subscription and permission observer, and installs the foreground and opened notification
 * handlers. Status queries, observer callbacks and both handlers update the shared flags, IDs and
 * notification record. They then raise events on ho while holding a lock on ho. After
 * releaseExtension clears ho, every path that would raise an event returns early instead.
 */
package Extensions;

import Objects.CExtension;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.onesignal.OSDeviceState;
import com.onesignal.OSEmailSubscriptionObserver;
import com.onesignal.OSEmailSubscriptionStateChanges;
import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OSPermissionObserver;
import com.onesignal.OSPermissionStateChanges;
import com.onesignal.OSSMSSubscriptionObserver;
import com.onesignal.OSSMSSubscriptionStateChanges;
import com.onesignal.OSSubscriptionObserver;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import java.util.Timer;

import org.json.JSONObject;

public class OneSignalApp implements OSSubscriptionObserver, OSPermissionObserver, OSEmailSubscriptionObserver, OSSMSSubscriptionObserver {

    private static final String TAG = "OneSignalApp";
    private Activity activity;
    /**
     * Built when the class loads; the private constructor leaves getInstance as the only way to
     * reach it.
     */
    private static OneSignalApp instance = new OneSignalApp();

    public boolean pushON = false;
    public boolean subsON = false;
    public String oneVersion;
    /**
     * Holds the latest notification that was shown in the foreground or opened; each new one
     * overwrites its fields.
     */
    public Notification notification = new Notification();
    public String userID = "";
    public String registrationID = "";
    private boolean isNotificationEnabled;
    private boolean isPushEnabled;
    private boolean isSubscribed = false;
    /**
     * Set to CNDONERROR before each event. It becomes 1001 on the subscription paths or 1002 on
     * the notification paths when those paths raise the error event instead.
     */
    public int nError;
    /**
     * Keeps getStatus from pushing CNDONSUBS more than once per initObject.
     */
    private boolean reported;
    private CExtension ho;
    private Timer oneTimer;

    public static final int CNDONERROR = 0;
    public static final int CNDONPUSHOP = 1;
    public static final int CNDONSUBS = 2;
    public static final int CNDONPUSHENABLED = 3;

    private OneSignalApp() {
    }

    public static OneSignalApp getInstance() {
        return instance;
    }

    public void initObject(Activity activity, CExtension ho, String oneSignalAppID, int flags) {
        this.activity = activity;
        this.ho = ho;
        // Re-arms the one-time subscription event for this initialization.
        this.reported = false;
        if (this.notification == null) this.notification = new Notification();
        // Verbose logcat output, no visual alerts
        OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);

        OneSignal.initWithContext(this.activity);
        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);
        OneSignal.provideUserConsent(true);

        OneSignal.addSubscriptionObserver(this);
        OneSignal.addPermissionObserver(this);
        OneSignal.addEmailSubscriptionObserver(this);
        OneSignal.addSMSSubscriptionObserver(this);
        OneSignal.setAppId(oneSignalAppID);

        // Bit 0 of flags turns on location sharing; no other bit is read here.
        if ((flags & 1) != 0) {
            OneSignal.setLocationShared(true);
        }

        OneSignal.setNotificationWillShowInForegroundHandler(new NotifWillShowInForegroundHandler());
        OneSignal.setNotificationOpenedHandler(new AppNotificationOpenedHandler());

        this.oneVersion = OneSignal.getSdkVersionRaw();
    }

    public void setSounds(boolean value) {
    }

    public void setVibrate(boolean value) {
    }

    public void setAllowNotification(boolean value) {
    }

    public void setApplicationID(String id) {
        // Ignored until initObject has stored the activity.
        if (this.activity != null) {
            OneSignal.setAppId(id);
        }
    }

    public void setSubscription(boolean subscribed) {
        // disablePush takes the opposite sense. getStatus then refreshes the flags and may push
        // CNDONSUBS.
        OneSignal.disablePush(!subscribed);
        getStatus();
    }

    public void setEmail(String email) {
        OneSignal.setEmail(email);
    }

    public void setSMS(String number) {
        OneSignal.setSMSNumber(number);
    }

    public boolean NotificationEnabled() {
        return this.isNotificationEnabled;
    }

    public boolean pushEnabled() {
        return this.isPushEnabled;
    }
    public boolean IsSubscribed() {
        return this.isSubscribed;
    }

    public void releaseExtension() {
        this.ho = null;
    }

    public void SendTag(String key, String value) {
        if (key != null && value != null) {
            OneSignal.sendTag(key, value);
        }
    }

    public void SendTags(String value) {
        // A null or empty string is ignored; any other string goes to the SDK as given.
        if (value != null) {
            if (value.length() > 0) {
                OneSignal.sendTags(value);
            }
        }
    }

    public void createNotification() {
        if (this.notification == null) this.notification = new Notification();
    }

    public void resetNotification() {
        // Empties the fields instead of replacing the object, so any code holding the record sees
        // the reset.
        this.notification.Clear();
    }

    public void getStatus() {
        OSDeviceState status = OneSignal.getDeviceState();
        // If there is no device state, every flag becomes false and both IDs become empty strings.
        this.isSubscribed = status != null && status.isSubscribed();
        this.isNotificationEnabled = status != null && status.areNotificationsEnabled();
        this.isPushEnabled = status != null && !status.isPushDisabled();
        String tokenID = status != null ? status.getPushToken() : "";
        String userId = status != null ? status.getUserId() : "";
        // userID and registrationID keep their previous values when the state has none.
        if (userId != null) this.userID = userId;
        if (tokenID != null) this.registrationID = tokenID;
        // An event needs a subscription, an attached ho and a push token; if any is missing,
        // nothing is raised.
        if (this.isSubscribed)
        {
            if (this.ho == null || tokenID == null) return;
            synchronized (this.ho) {
                this.nError = CNDONERROR;
                if (this.isSubscribed && tokenID != null) {
                    // Only the first successful check after initObject pushes CNDONSUBS. Later
                    // checks leave nError at CNDONERROR and push nothing.
                    if (!this.reported) this.ho.pushEvent(CNDONSUBS, CNDONERROR);
                    this.reported = true;
                }
                else {
                    this.nError = 1001;
                    this.ho.pushEvent(CNDONERROR, CNDONERROR);
                }
            }
        }
    }

    @Override
    public void onOSPermissionChanged(OSPermissionStateChanges osPermissionStateChanges) {
        OSDeviceState status = OneSignal.getDeviceState();
        this.isSubscribed = status != null && status.isSubscribed();
        // Notification permission comes from the change's new state and the other two flags from a
        // fresh device-state read. No event is raised here.
        this.isNotificationEnabled = osPermissionStateChanges.getTo().areNotificationsEnabled();
        this.isPushEnabled = status != null && !status.isPushDisabled();
    }

    @Override
    public void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges) {
        // With no extension attached, even isSubscribed is left unchanged.
        if (this.ho == null) return;
        this.isSubscribed = stateChanges.getTo().isSubscribed();
        // Acts only on the step from unsubscribed to subscribed. Staying subscribed or
        // unsubscribing only updates isSubscribed.
        if (stateChanges.getFrom().isSubscribed() || !this.isSubscribed)
            return;
        String userId = stateChanges.getTo().getUserId();
        this.userID = userId;
        if (this.ho == null || userId == null) return;
        synchronized (this.ho) {
            this.nError = CNDONERROR;
            // This path raises CNDONSUBS through generateEvent and does not set reported, so
            // getStatus can still push its own CNDONSUBS later.
            if (this.isSubscribed && userId != null)
                this.ho.generateEvent(CNDONSUBS, CNDONERROR);
            else {
                this.nError = 1001;
                this.ho.pushEvent(CNDONERROR, CNDONERROR);
            }
        }
    }

    @Override
    public void onOSEmailSubscriptionChanged(OSEmailSubscriptionStateChanges stateChanges) {
    }

    @Override
    public void onSMSSubscriptionChanged(OSSMSSubscriptionStateChanges stateChanges) {
    }

    /**
     * Record of one notification; Clear sets all four fields to empty strings.
     */
    class Notification {
        public String Data;
        public String Message;
        public String Title;
        public String ID;

        Notification() {
            this.Clear();
        }

        public void Clear() {
            this.Data = "";
            this.Message = "";
            this.Title = "";
            this.ID = "";
        }
    }

    class NotifWillShowInForegroundHandler implements OneSignal.OSNotificationWillShowInForegroundHandler {
        @Override
        public void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent) {
            // The whole received event as JSON. It is stored as Data only when present, so
            // otherwise Data keeps the previous notification's value.
            JSONObject data = notificationReceivedEvent.toJSONObject();

            Log.i(TAG, "received with id: " + notificationReceivedEvent.getNotification().getAndroidNotificationId());
            // Activate parameters
            notification.ID = notificationReceivedEvent.getNotification().getNotificationId();
            notification.Title = notificationReceivedEvent.getNotification().getTitle();
            notification.Message = notificationReceivedEvent.getNotification().getBody();
            if (data != null) notification.Data = data.toString();
            // Shows the notification: the SDK holds it back until its event is completed.
            notificationReceivedEvent.complete(notificationReceivedEvent.getNotification());
            // The fields are filled and the notification is shown even with no extension attached;
            // only the events are skipped.
            if (ho == null) return;
            synchronized (ho) {
                nError = CNDONERROR;
                // CNDONPUSHOP goes out through both pushEvent and activityEvent. A null
                // registrationID sends CNDONERROR the same two ways, with nError set to 1002.
                if (registrationID != null) {
                    ho.pushEvent(CNDONPUSHOP, CNDONERROR);
                    ho.activityEvent(CNDONPUSHOP, CNDONERROR);
                } else {
                    nError = 1002;
                    ho.pushEvent(CNDONERROR, CNDONERROR);
                    ho.activityEvent(CNDONERROR, CNDONERROR);
                }
            }
        }
    }

    class AppNotificationReceivedHandler implements OneSignal.OSRemoteNotificationReceivedHandler {
        @Override
        public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent notificationReceivedEvent) {
            Log.i(TAG, "received with id: " + notificationReceivedEvent.getNotification().getAndroidNotificationId());
        }
    }

    class AppNotificationOpenedHandler implements OneSignal.OSNotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenedResult result) {
            // Both stay null when result is null, so the activity launch and the action log below
            // are skipped.
            OSNotificationAction.ActionType actionType = null;
            String customKey = null;
            if (result != null) {
                actionType = result.getAction().getType();
                // Data is the whole opened result as JSON, not just the push's additional data.
                JSONObject data = result.toJSONObject();
                // The push's own keys are in its additional data, not at the result's top level.
                JSONObject additionalData = result.getNotification().getAdditionalData();
                // Activate parameters
                notification.ID = result.getNotification().getNotificationId();
                notification.Title = result.getNotification().getTitle();
                notification.Message = result.getNotification().getBody();
                if (data != null) {
                    notification.Data = data.toString();
                }
                if (additionalData != null) {
                    // optString with a null fallback returns null when the key is absent.
                    customKey = additionalData.optString("actionActivity", null);
                }
                // Stores the click time, in whole seconds since the epoch, as a user tag.
                OneSignal.sendTag("last_notification_click", String.valueOf(System.currentTimeMillis() / 1000));
                if (additionalData != null) {
                    String topic = additionalData.optString("notification_topic", null);
                    if (topic != null)
                        OneSignal.sendTag("notification_topic", topic);
                }
            }

            // Bring the app's activity to the front when the notification asks for it
            if (customKey != null && customKey.equals("Open")) {
                Log.i(TAG, "customkey set with value: " + customKey);
                // Targets the stored activity's own class. REORDER_TO_FRONT brings an existing
                // instance of it forward instead of creating another.
                Intent intent = new Intent(activity, activity.getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                activity.startActivity(intent);
            }
            if (actionType == OSNotificationAction.ActionType.ActionTaken) {
                Log.i(TAG, "Opened with id: " + result.getNotification().getNotificationId());
            }
            if (ho == null) return;
            // Raises the same events the foreground handler does.
            synchronized (ho) {
                nError = CNDONERROR;
                if (registrationID != null) {
                    ho.pushEvent(CNDONPUSHOP, CNDONERROR);
                    ho.activityEvent(CNDONPUSHOP, CNDONERROR);
                } else {
                    nError = 1002;
                    ho.pushEvent(CNDONERROR, CNDONERROR);
                    ho.activityEvent(CNDONERROR, CNDONERROR);
                }
            }

        }
    }
}
