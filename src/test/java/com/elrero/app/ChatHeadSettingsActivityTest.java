/*
 * Checks ChatHeadSettingsActivity's round trip under Robolectric. On start it opens the system
 * bubble settings for the com.elrero.app package; when the user comes back it starts
 * LauncherActivity with from=chatheads and finishes. The second test covers the activity being
 * destroyed and recreated while settings are shown: the saved state must make the new instance
 * relaunch the app. getBubbleStatus is also checked with notifications disabled, through its own
 * result and the bub parameter of a launch.
 */
package com.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatHeadSettingsActivityTest {
    @Test
    public void opensBubbleSettingsThenRelaunchesTheAppOnReturn() {
        ActivityController<ChatHeadSettingsActivity> controller =
                Robolectric.buildActivity(ChatHeadSettingsActivity.class).setup();
        ChatHeadSettingsActivity activity = controller.get();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_BUBBLE_SETTINGS, settings.getAction());
        assertEquals("com.elrero.app", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Nothing else starts during setup, so the relaunch must wait for a later resume, not the
        // first one.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Pause then resume models returning from the settings screen; this second resume is what
        // triggers the launch.
        controller.pause().resume();
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("chatheads", launch.getData().getQueryParameter("from"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void relaunchesTheAppOnReturnAfterRecreationWhileSettingsShow() {
        ActivityController<ChatHeadSettingsActivity> controller =
                Robolectric.buildActivity(ChatHeadSettingsActivity.class).setup();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_BUBBLE_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        Bundle saved = new Bundle();
        // Full teardown with saveInstanceState models the system destroying the activity while
        // settings are in front.
        controller.pause().stop().saveInstanceState(saved).destroy();

        ChatHeadSettingsActivity recreated =
                Robolectric.buildActivity(ChatHeadSettingsActivity.class).setup(saved).get();
        Intent launch = shadowOf(recreated).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void notificationsOffGiveBubbleStatusZero() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // With notifications disabled the status is "0", and LauncherActivity forwards the same
        // value as its bub query parameter.
        assertEquals("0", ChatHeadSettingsActivity.getBubbleStatus(app));
        assertEquals("0", LauncherActivityTest.launch(null).getQueryParameter("bub"));
    }
}
