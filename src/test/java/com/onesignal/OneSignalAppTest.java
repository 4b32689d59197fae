/*
 * Checks OneSignalApp against the OneSignal class under Robolectric, with Main started for each
 * test. A throwaway extension object, whose conditions all hold, gets events for condition numbers
 * 0 to 3 that log their number, so the tests can see which conditions OneSignalApp raises.
 * Condition 2 follows init and subscription, and condition 1 follows a push received in front or
 * opened. Some events appear only after nextLoop runs one frame of the main looper. The
 * notification fields are read by reflection, and posted notifications and started activities are
 * read through Robolectric shadows.
 */
package com.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Conditions.CCndExtension;

import Extensions.CRunExtension;
import Extensions.OneSignalApp;

import Objects.CExtension;

import RunLoop.CRun;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.quadeno.app.Main;
import com.quadeno.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OneSignalAppTest {
    /**
     * Carries actionActivity and notification_topic in additionalData; opening it sets the topic
     * as a tag and brings the activity forward.
     */
    private static final String PUSH = "{\"id\":\"n-1\",\"title\":\"Hello\",\"body\":\"World\","
            + "\"additionalData\":{\"actionActivity\":\"Open\",\"notification_topic\":\"news\"}}";

    private ActivityController<Main> controller;
    private Main main;
    private CRun frame;
    private CExtension ho;
    private final List<Integer> events = new ArrayList<>();
    /**
     * getInstance yields the instance under test; initObject binds it to this test's Main and
     * object.
     */
    private final OneSignalApp push = OneSignalApp.getInstance();

    @Before
    public void start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        frame = main.app.run;
        // The extension that would use OneSignalApp: each of its conditions holds when raised.
        ho = frame.createObject(new CRunExtension() {
            @Override
            public boolean condition(int num, CCndExtension cnd) {
                return true;
            }
        }, 0, 0, 0, new byte[0]);
        for (int num = 0; num < 4; num++) {
            int n = num;
            // A copy of num for the lambda, since a loop variable that changes cannot be captured.
            frame.addEvent(ho, num, () -> events.add(n));
        }
    }

    /**
     * Clears the events so that the one raised by initObject is not counted by later assertions.
     */
    private void init(int flags) {
        push.initObject(main, ho, "app-1", flags);
        events.clear();
    }

    private void nextLoop() {
        // Runs whatever the main looper holds for the next CRun.FRAME_MS milliseconds, which is
        // where the subscription and push events arrive.
        ShadowLooper.idleMainLooper(CRun.FRAME_MS, TimeUnit.MILLISECONDS);
    }

    /** A field of OneSignalApp's notification, which the extension that uses it reads. */
    private String shown(String field) throws Exception {
        Object notification = push.notification;
        // getField finds only public fields, so ID, Title, Message and Data must be public on the
        // notification's class.
        java.lang.reflect.Field value = notification.getClass().getField(field);
        value.setAccessible(true);
        return (String) value.get(notification);
    }

    private NotificationManager notifications() {
        return (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void initRegistersTheDeviceWithTheAppId() throws Exception {
        // Flags 1 sets bit 0, which shares location.
        push.initObject(main, ho, "app-1", 1);

        assertEquals("app-1", OneSignal.appId);
        assertTrue(OneSignal.locationShared);
        assertEquals(OneSignal.getSdkVersionRaw(), push.oneVersion);
        // Condition 2 is logged at once, with no loop run.
        assertEquals("[2]", events.toString());
        assertEquals(OneSignal.userId, push.userID);
        push.setApplicationID("app-2");
        assertEquals("app-2", OneSignal.appId);
    }

    @Test
    public void locationIsSharedOnlyWithBitZero() throws Exception {
        // Flags 2 leave bit 0 clear, so location stays unshared.
        init(2);

        assertFalse(OneSignal.locationShared);
    }

    @Test
    public void subscriptionKeepsTheFlagsAndReportsOncePerInit() throws Exception {
        init(0);

        // Two subscribes in a row followed by one loop give a single condition 2.
        push.setSubscription(true);
        push.setSubscription(true);
        nextLoop();
        assertEquals("[2]", events.toString());
        assertTrue(push.IsSubscribed());
        assertTrue(push.NotificationEnabled());
        assertTrue(push.pushEnabled());
        assertEquals(OneSignal.userId, push.userID);
        assertEquals(OneSignal.getDeviceState().getPushToken(), push.registrationID);

        // Unsubscribing disables push on the device state as well as in OneSignalApp.
        push.setSubscription(false);
        assertFalse(push.IsSubscribed());
        assertFalse(push.pushEnabled());
        assertTrue(OneSignal.getDeviceState().isPushDisabled());

        // Subscribing again after an unsubscribe raises condition 2 a second time.
        push.setSubscription(true);
        nextLoop();
        assertEquals("[2, 2]", events.toString());
        assertTrue(push.pushEnabled());
    }

    @Test
    public void notificationsTurnedOffUnsubscribe() throws Exception {
        init(0);

        // With system notifications off, getStatus marks the app as unsubscribed with
        // notifications disabled, while pushEnabled still holds the subscription choice.
        shadowOf(notifications()).setNotificationsEnabled(false);
        push.getStatus();

        assertFalse(push.NotificationEnabled());
        assertFalse(push.IsSubscribed());
        assertTrue(push.pushEnabled());
    }

    @Test
    public void releasedExtensionRaisesNoEvents() throws Exception {
        init(0);
        // After release, state changes still apply (IsSubscribed is true at the end), but no
        // events are logged.
        push.releaseExtension();

        push.setSubscription(false);
        push.setSubscription(true);
        OneSignal.openNotification(OneSignal.receivePush(PUSH));
        nextLoop();

        assertEquals("[]", events.toString());
        assertTrue(push.IsSubscribed());
    }

    @Test
    public void tagsEmailAndSmsReachTheDevice() throws Exception {
        init(0);

        push.SendTag("level", "3");
        // A null key, a null value, and empty or null JSON add no tags, so only the three valid
        // ones remain; the number 12 is stored as the text 12.
        push.SendTag(null, "x");
        push.SendTag("y", null);
        push.SendTags("{\"coins\":12,\"name\":\"Ann\"}");
        push.SendTags("");
        push.SendTags(null);
        push.setEmail("ann@example.com");
        push.setSMS("+34600000000");

        // TreeMap sorts the keys so the string comparison does not depend on map order.
        assertEquals("{coins=12, level=3, name=Ann}", new java.util.TreeMap<>(OneSignal.tags).toString());
        assertEquals("ann@example.com", OneSignal.getDeviceState().email);
        assertEquals("+34600000000", OneSignal.getDeviceState().smsNumber);
    }

    @Test
    public void aPushInFrontIsColouredAndFillsTheNotification() throws Exception {
        init(0);

        // Received while Main is in front, so the notification is posted and its fields are
        // filled.
        int id = OneSignal.receivePush(PUSH);

        Notification posted = shadowOf(notifications()).getNotification(id);
        // The colour resources tint the notification and span the full title and body.
        assertEquals(main.getColor(R.color.osa_accentcolor), posted.color);
        assertSpanColour(main.getColor(R.color.osa_titlecolor), "Hello", posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertSpanColour(main.getColor(R.color.osa_bodycolor), "World", posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("n-1", shown("ID"));
        assertEquals("Hello", shown("Title"));
        assertEquals("World", shown("Message"));
        assertEquals("{\"actionActivity\":\"Open\",\"notification_topic\":\"news\"}", shown("Data"));
        nextLoop();
        assertEquals("[1]", events.toString());

        // resetNotification empties all four fields to empty strings.
        push.resetNotification();
        assertEquals("", shown("ID") + shown("Title") + shown("Message") + shown("Data"));
    }

    /**
     * Checks the text, then that its first ForegroundColorSpan has the given colour and ends at
     * the text's end.
     */
    private static void assertSpanColour(int colour, String text, CharSequence shown) {
        assertEquals(text, shown.toString());
        ForegroundColorSpan[] spans = ((Spanned) shown).getSpans(0, shown.length(), ForegroundColorSpan.class);
        assertEquals(colour, spans[0].getForegroundColor());
        assertEquals(text.length(), ((Spanned) shown).getSpanEnd(spans[0]));
    }

    @Test
    public void aPushWithoutATitleKeepsNone() throws Exception {
        init(0);

        int id = OneSignal.receivePush("{\"id\":\"n-2\",\"body\":\"Only a body\"}");

        Notification posted = shadowOf(notifications()).getNotification(id);
        // A push with no title leaves EXTRA_TITLE null rather than an empty text.
        assertNull(posted.extras.getCharSequence(Notification.EXTRA_TITLE));
        assertEquals("Only a body", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPushInTheBackgroundIsPostedOnly() throws Exception {
        init(0);
        // Emptied before pausing, so fields left over from init cannot hide whether the background
        // push fills them.
        push.resetNotification();
        controller.pause();

        int id = OneSignal.receivePush(PUSH);

        assertNotNull(shadowOf(notifications()).getNotification(id));
        assertEquals("", shown("ID"));
    }

    @Test
    public void openingAPushFillsSendsTagsRaisesAndBringsTheActivityForward() throws Exception {
        init(0);
        controller.pause();
        int id = OneSignal.receivePush(PUSH);
        // In seconds, as the last_notification_click tag is compared with it.
        long before = System.currentTimeMillis() / 1000;

        // Opening fills the fields, sets the topic and click-time tags, cancels the posted
        // notification and starts Main with NEW_TASK and REORDER_TO_FRONT.
        OneSignal.openNotification(id);

        assertEquals("n-1", shown("ID"));
        assertEquals("news", OneSignal.tags.get("notification_topic"));
        assertTrue(Long.parseLong(OneSignal.tags.get("last_notification_click")) >= before);
        assertNull(shadowOf(notifications()).getNotification(id));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, started.getFlags());
        nextLoop();
        assertEquals("[1]", events.toString());
    }

    @Test
    public void openingAPushWithoutActionOrTopicStaysPut() throws Exception {
        init(0);
        // With no additionalData, opening starts no activity and sets no topic tag, yet it still
        // records the click time.
        int id = OneSignal.receivePush("{\"id\":\"n-3\",\"title\":\"T\",\"body\":\"B\"}");

        OneSignal.openNotification(id);

        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(OneSignal.tags.get("notification_topic"));
        assertNotNull(OneSignal.tags.get("last_notification_click"));
    }
}
