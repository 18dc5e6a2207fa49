package com.elrero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsActivityTest {
    /**
     * The one permission every request in these tests is compared against.
     */
    private static final String[] POST = {Manifest.permission.POST_NOTIFICATIONS};

    private static ActivityController<NotificationSettingsActivity> open(String link) {
        return Robolectric.buildActivity(NotificationSettingsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
    }

    /** The notif value of the LauncherActivity that the activity started, which then finishes. */
    private static String relaunchedNotif(Activity activity) {
        // relaunchedNotif also asserts finishing, so each call proves the activity closes after
        // relaunching.
        Intent launch = shadowOf(activity).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return launch.getData().getQueryParameter("notif");
    }

    @Test
    public void checkWithNotificationsAllowedAndATokenReturnsAtOnce() {
        // Both conditions are set before the activity exists, since the relaunch is read straight
        // after setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST);
        // A saved token is the second condition for notif=1 in this test.
        PushService.saveFcmToken(RuntimeEnvironment.getApplication(), "t1");
        assertEquals("1", relaunchedNotif(open("nimbus://notification-check").get()));
    }

    @Test
    public void refusedRequestOpensSettingsAndReturnsWithoutPermission() {
        ActivityController<NotificationSettingsActivity> controller = open("nimbus://notification-request");
        NotificationSettingsActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(POST, request.requestedPermissions);

        // The dialog pauses the activity, and its result comes before the resume that follows it.
        controller.pause();
        // The refusal is delivered while paused, the order a real permission dialog gives.
        activity.onRequestPermissionsResult(request.requestCode, POST, new int[]{PackageManager.PERMISSION_DENIED});
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // This resume follows the dialog, not a return from settings, so the activity must stay
        // open.
        controller.resume();
        assertFalse(activity.isFinishing());

        // The next pause and resume stand for coming back from settings; notif is 0 because the
        // permission was never granted.
        controller.pause().resume();
        assertEquals("0", relaunchedNotif(activity));
    }

    @Test
    public void returnFromSettingsAfterRecreationRelaunchesTheApp() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("nimbus://notification-settings"));
        ActivityController<NotificationSettingsActivity> controller =
                Robolectric.buildActivity(NotificationSettingsActivity.class, link).setup();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS,
                shadowOf(controller.get()).getNextStartedActivity().getAction());
        Bundle saved = new Bundle();
        // Destroys the activity with saved state while settings are in front, as the system may
        // do.
        controller.pause().stop().saveInstanceState(saved).destroy();

        // The recreated instance gets the bundle and relaunches with notif=0 on its setup instead
        // of opening settings again.
        assertEquals("0", relaunchedNotif(
                Robolectric.buildActivity(NotificationSettingsActivity.class, link).setup(saved).get()));
    }
}
