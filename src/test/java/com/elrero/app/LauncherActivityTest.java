/*
 * Tests LauncherActivity, which turns its launch intent into an ACTION_VIEW intent for the
 * browser. start builds the MAIN/LAUNCHER intent the home screen sends and runs create alone, so
 * everything checked must already happen in onCreate. launch returns that browser intent's URL and
 * is reused by other test classes. The tests cover the default URL with its device parameters,
 * incoming values winning over added ones, and the side effects of launching.
 */
package com.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /** Starts LauncherActivity as the home screen does, with data when it is not null. */
    static LauncherActivity start(Uri data) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(data);
        return Robolectric.buildActivity(LauncherActivity.class, intent).create().get();
    }

    /** Starts LauncherActivity and returns the URL that it hands to the browser. */
    static Uri launch(Uri data) {
        // The first activity started must be the browser VIEW intent; any other first start fails
        // the action check.
        Intent browser = shadowOf(start(data)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Prints the URL so the full parameter set shows in the test output.
        System.out.println("LauncherActivity hands the browser: " + browser.getData());
        return browser.getData();
    }

    @Test
    public void startHandsTheBrowserTheAppUrlWithDeviceParameters() {
        Uri url = launch(null);
        assertEquals("https", url.getScheme());
        assertEquals("nimbusarcade.example", url.getHost());
        assertEquals("/app", url.getPath());
        assertEquals("android", url.getQueryParameter("source"));
        // apk and sdk are compared to exact strings, so these lines need updating whenever either
        // value the app sends changes.
        assertEquals("23", url.getQueryParameter("apk"));
        assertEquals("35", url.getQueryParameter("sdk"));
        assertEquals("en-US", url.getQueryParameter("lang"));
        assertTrue(url.getQueryParameter("tz").length() > 0);
    }

    @Test
    public void valuesAlreadyInTheUrlWin() {
        // The incoming URL already holds notif and lang=fr; one value each shows nothing was
        // appended twice and the device lang did not replace fr.
        Uri url = launch(Uri.parse("https://nimbusarcade.example/app?notif=1&lang=fr"));
        assertEquals(Collections.singletonList("1"), url.getQueryParameters("notif"));
        assertEquals(Collections.singletonList("fr"), url.getQueryParameters("lang"));
    }

    @Test
    public void launchCancelsTheChatNotificationAndSetsUserPortrait() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Posts a notification under tag "chat" with id "chat".hashCode(), the pair that launching
        // is expected to cancel.
        nm.notify("chat", "chat".hashCode(), new Notification.Builder(RuntimeEnvironment.getApplication(), "messages")
                .setSmallIcon(R.drawable.notification_icon).build());
        LauncherActivity activity = start(null);
        assertNull(shadowOf(nm).getNotification("chat", "chat".hashCode()));
        // Launching also sets the requested orientation to user portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
    }
}
