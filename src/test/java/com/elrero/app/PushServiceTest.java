/*
 * Tests PushService by calling onNewToken and onMessageReceived directly on a Robolectric-built
 * instance, then inspecting what NotificationManager and ShortcutManager hold. Messages carry data
 * pairs only. The tests cover token storage and its use in later launch URLs; posting with
 * channel, title, text, count and tap target; the dismiss kind; and chat messages whose bt value
 * adds a bubble. posted looks notifications up by tag and tag.hashCode(), the key pair the service
 * is expected to post under.
 */
package com.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    /**
     * JUnit makes a new test instance per test and Robolectric resets the application between
     * tests, so each test gets a fresh service and empty preferences.
     */
    private final PushService service = Robolectric.buildService(PushService.class).create().get();

    /** The message that FCM would deliver, with data given as key, value pairs. */
    private static RemoteMessage message(String... data) {
        // Builds with a fixed recipient and no notification payload, so every field reaches the
        // service through the data map.
        RemoteMessage.Builder b = new RemoteMessage.Builder("app@fcm.googleapis.com");
        // Reads pairs two at a time; an odd number of arguments would throw
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < data.length; i += 2) b.addData(data[i], data[i + 1]);
        return b.build();
    }

    private Notification posted(String tag) {
        return shadowOf(nm).getNotification(tag, tag.hashCode());
    }

    @Test
    public void newTokenIsCarriedByLaterLaunches() {
        service.onNewToken("t1");
        assertEquals("t1", LauncherActivityTest.launch(null).getQueryParameter("fcm"));
    }

    @Test
    public void emptyTokenKeepsTheSavedOne() {
        service.onNewToken("t1");
        // An empty token is ignored, so "t1" stays saved.
        service.onNewToken("");
        assertEquals("t1", PushService.getFcmToken(app));
    }

    @Test
    public void messagePostsOnMessagesWithATapThatOpensTheLauncher() {
        // url is a path, so the tap target becomes the app's https host plus /app/rewards; count 3
        // becomes Notification.number.
        service.onMessageReceived(message("title", "Reward", "body", "You won", "url", "/app/rewards",
                "tag", "promo", "count", "3"));
        assertEquals(1, shadowOf(nm).size());
        Notification n = posted("promo");
        assertEquals("messages", n.getChannelId());
        assertEquals("Reward", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You won", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(3, n.number);
        // getSavedIntent unwraps the PendingIntent to show the tap starts LauncherActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(LauncherActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://nimbusarcade.example/app/rewards", tap.getDataString());
    }

    @Test
    public void fullUrlFallsBackToAppAndNonNumericCountGivesNoNumber() {
        // A full URL on another host is not followed and the tap falls back to /app; count "many"
        // does not parse, so number keeps its default 0.
        service.onMessageReceived(message("url", "https://elsewhere.example/x", "tag", "t", "count", "many"));
        Notification n = posted("t");
        assertEquals("https://nimbusarcade.example/app", shadowOf(n.contentIntent).getSavedIntent().getDataString());
        assertEquals(0, n.number);
    }

    @Test
    public void dismissCancelsTheNotificationWithItsTag() {
        service.onMessageReceived(message("tag", "promo"));
        // kind=dismiss with the same tag cancels the earlier notification, leaving none posted.
        service.onMessageReceived(message("kind", "dismiss", "tag", "promo"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void chatWithBtPushesTheShortcutAndABubbleThatOpensBubbleActivity() {
        // The token is saved first so the bubble URL can carry it as fcm.
        service.onNewToken("t1");
        service.onMessageReceived(message("kind", "chat", "body", "Hi", "bt", "b7", "tag", "chat"));
        // A chat message publishes a dynamic shortcut, and the first one is expected to have id
        // support-chat.
        assertEquals("support-chat",
                app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
        // The bubble's intent targets BubbleActivity, with bubble=1, the message's bt and the
        // saved token in its URL.
        Intent bubble = shadowOf(posted("chat").getBubbleMetadata().getIntent()).getSavedIntent();
        assertEquals(BubbleActivity.class.getName(), bubble.getComponent().getClassName());
        Uri url = bubble.getData();
        assertEquals("1", url.getQueryParameter("bubble"));
        assertEquals("b7", url.getQueryParameter("bt"));
        assertEquals("t1", url.getQueryParameter("fcm"));
    }

    @Test
    public void chatWithoutBtGetsNoBubble() {
        service.onMessageReceived(message("kind", "chat", "body", "Hi", "tag", "chat"));
        // Without bt the chat notification carries no bubble metadata.
        assertNull(posted("chat").getBubbleMetadata());
    }
}
