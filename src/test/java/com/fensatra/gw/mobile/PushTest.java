/*
 * Robolectric tests of the two push services, PushMessagingService and MyFirebaseMessagingService.
 * Each test builds a messaging intent, runs the service's start command on it, and counts or
 * inspects what the notification manager's shadow then holds. Push settings are written as JSON to
 * the "push" shared preferences, the same place WebBridge.setPushSetting writes them. This lets
 * the tests drive the master switch, the per-category flags and quiet-hour windows. Windows are
 * built as HHmm times an hour around the current local time, so the expected outcome does not
 * depend on when the suite runs.
 */
package com.fensatra.gw.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The intent both services receive. "extra" carries the category or chat data that the tests
     * vary, while the subject and detail are what the notifications are expected to show as title
     * and text.
     */
    static Intent message(String extra) {
        return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("extra", extra)
                .putExtra("messageSubject", "Subject").putExtra("messageDetail", "Detail").putExtra("from", "/topics/alls");
    }

    static void settings(String json) {
        // commit() writes synchronously, so a service started right after reads the new value.
        // Robolectric gives each test a fresh application, so tests that never call this run with
        // no settings stored.
        RuntimeEnvironment.getApplication().getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("push", json).commit();
    }

    /** Settings with quiet hours from minutes before now to minutes after now (negative: ago). */
    static String quiet(String mode, int startFromNow, int endFromNow) throws Exception {
        // For example, at 14:30 quiet("Y", -60, 60) gives start_time "1330" and end_time "1530".
        // Chat and mail stay enabled, and apprv_yn is not set.
        return new JSONObject().put("noti_yn", "Y").put("distrub_mode", mode)
                .put("start_time", hhmm(startFromNow)).put("end_time", hhmm(endFromNow))
                .put("chat_yn", "Y").put("mail_yn", "Y").toString();
    }

    static String hhmm(int minutesFromNow) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutesFromNow);
        // Local time in 24-hour HHmm. At 09:05, hhmm(30) is "0935". Adding minutes rolls past
        // midnight, so at 23:30 hhmm(60) is "0030".
        return new SimpleDateFormat("HHmm").format(c.getTime());
    }

    static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Delivers the message as the push service does, and returns what it posted. */
    static List<Notification> deliver(Class<? extends Service> service, Intent intent) {
        // Clears anything posted earlier, so the returned list holds only this delivery's
        // notifications.
        manager().cancelAll();
        // create() then startCommand() drives the service the way the system does when a message
        // arrives.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
        return shadowOf(manager()).getAllNotifications();
    }

    @Test
    public void pushMessageBecomesANotificationThatOpensTheMainScreen() {
        // Posting this one message leaves two notifications in the shade.
        List<Notification> posted = deliver(PushMessagingService.class, message("MAIL"));
        assertEquals(2, posted.size());
        // The message is whichever of the two carries EXTRA_BIG_TEXT, because the shadow's list
        // order is not relied on.
        Notification n = posted.get(0).extras.containsKey(Notification.EXTRA_BIG_TEXT) ? posted.get(0) : posted.get(1);
        assertEquals("Subject", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Detail", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Notification", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("channel_medialog", n.getChannelId());
        // getSavedIntent yields the intent wrapped by the PendingIntent, so tapping is checked to
        // open MainActivity with the category passed along.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("MAIL", tap.getStringExtra("extra"));
        // The test also expects something posted under id 2000000000. The chat test below expects
        // id 2000000001 on the chat channel.
        assertTrue(shadowOf(manager()).getNotification(2000000000) != null);
    }

    @Test
    public void twoMessagesInOneSecondBothStayInTheShade() throws Exception {
        deliver(PushMessagingService.class, message("MAIL"));
        // Sleeps to the next whole second so that both messages below fall within one second. For
        // example, at 12345 ms it waits 655 ms, until 13000.
        Thread.sleep(1000 - System.currentTimeMillis() % 1000);
        // Drops the warm-up delivery. The two starts below call the service directly, because
        // deliver() would cancel the first message before the second is counted.
        manager().cancelAll();
        Robolectric.buildService(PushMessagingService.class, message("MAIL")).create().startCommand(0, 1);
        Robolectric.buildService(PushMessagingService.class, message("APR")).create().startCommand(0, 1);
        assertEquals("two messages and their summary", 3, shadowOf(manager()).getAllNotifications().size());
    }

    @Test
    public void chatMessagesGoToTheChatChannel() {
        deliver(PushMessagingService.class, message("type=MESSAGE;room=1"));
        assertEquals("channel_medialogChat", shadowOf(manager()).getNotification(2000000001).getChannelId());
    }

    @Test
    public void pushSettingsSuppressOrLetThrough() throws Exception {
        // Master switch off and distrub_mode "N": a message carrying a category posts nothing.
        settings("{\"noti_yn\":\"N\",\"distrub_mode\":\"N\"}");
        assertEquals(0, deliver(PushMessagingService.class, message("MAIL")).size());
        Intent noExtra = message("");
        // The settings from above are still stored, yet an empty extra is expected to come
        // through.
        assertEquals("an empty extra is always shown", 2, deliver(PushMessagingService.class, noExtra).size());
    }

    @Test
    public void quietHoursSuppressInsideTheWindowOnly() throws Exception {
        // A window from an hour ago to an hour ahead contains now.
        settings(quiet("Y", -60, 60));
        assertEquals("inside a same-day window", 0, deliver(PushMessagingService.class, message("MAIL")).size());
        // A window that starts an hour from now lies wholly ahead of now.
        settings(quiet("Y", 60, 120));
        assertEquals("outside a same-day window", 2, deliver(PushMessagingService.class, message("MAIL")).size());
    }

    @Test
    public void quietHoursAcrossMidnight() throws Exception {
        // start later than end: the window spans midnight and holds every time but end..start
        settings(quiet("Y", 60, -60));
        // For example, at 14:30 start is "1530" and end is "1330", so now falls in the gap
        // end..start.
        assertEquals("between end and start is outside", 2, deliver(PushMessagingService.class, message("MAIL")).size());
        // Both times are empty and the rest comes from quiet("Y", 0, 0).
        settings(new JSONObject(quiet("Y", 0, 0)).put("start_time", "").put("end_time", "").toString());
        int now = Integer.parseInt(hhmm(0));
        // Strict comparisons: at exactly 2200 or 0600 the test expects the message to be shown. At
        // 2315 it expects none, and at 1200 it expects two.
        boolean quietNow = now > 2200 || now < 600;
        assertEquals("empty times mean 2200 to 0600", quietNow ? 0 : 2, deliver(PushMessagingService.class, message("BRD")).size());
    }

    @Test
    public void moreThanTwentyFiveActiveNotificationsDropTheOldest() {
        NotificationManager nm = manager();
        Notification old = new Notification();
        // Posts 26 notifications with ids 1 to 26 directly, without deliver(), which would cancel
        // them.
        for (int id = 1; id <= 26; id++) nm.notify(id, old);
        Robolectric.buildService(PushMessagingService.class, message("MAIL")).create().startCommand(0, 1);
        // After one more message, id 1, the first one posted, is gone while id 2 remains.
        assertEquals(null, shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(nm).getNotification(2) != null);
    }

    @Test
    public void firebaseServicePostsANotificationThatOpensTheMainScreen() {
        // Unlike PushMessagingService, this service is expected to post a single notification,
        // with the detail in EXTRA_TEXT rather than EXTRA_BIG_TEXT.
        List<Notification> posted = deliver(MyFirebaseMessagingService.class, message("MAIL"));
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Subject", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Detail", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("channel_medialog", n.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue("Android 12+ needs a mutability flag", (shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void firebaseServiceDropsChatWithoutSettings() {
        // No settings stored: a chat message posts nothing here.
        assertEquals(0, deliver(MyFirebaseMessagingService.class, message("type=MESSAGE;room=1")).size());
    }

    @Test
    public void firebaseServiceCategoriesAndQuietHours() throws Exception {
        // Mail is switched off and approvals on, with quiet hours off.
        settings("{\"noti_yn\":\"Y\",\"distrub_mode\":\"N\",\"mail_yn\":\"N\",\"apprv_yn\":\"Y\"}");
        assertEquals("mail opted out", 0, deliver(MyFirebaseMessagingService.class, message("MAIL")).size());
        assertEquals("approvals kept", 1, deliver(MyFirebaseMessagingService.class, message("APR")).size());
        // A category with no flag in the settings posts nothing.
        assertEquals("an unknown category is not shown", 0, deliver(MyFirebaseMessagingService.class, message("XYZ")).size());

        settings(quiet("Y", -60, 60));
        assertEquals("quiet hours come first", 0, deliver(MyFirebaseMessagingService.class, message("APR")).size());
        // Overnight window that excludes now, with mail switched off.
        settings(new JSONObject(quiet("Y", 60, -60)).put("mail_yn", "N").toString());
        assertEquals("outside an overnight window the category decides", 0, deliver(MyFirebaseMessagingService.class, message("MAIL")).size());
        // chat_yn is "Y" from quiet(), so a chat message outside the window is shown.
        assertEquals(1, deliver(MyFirebaseMessagingService.class, message("type=MESSAGE;room=1")).size());
        settings("{\"noti_yn\":\"N\",\"distrub_mode\":\"N\"}");
        // With the master switch off, even an enabled category posts nothing.
        assertEquals(0, deliver(MyFirebaseMessagingService.class, message("APR")).size());
    }
}
