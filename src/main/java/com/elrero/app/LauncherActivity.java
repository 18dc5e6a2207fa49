/*
 * Adds device and notification state as query parameters to the Uri returned by the superclass's
 * getLaunchingUrl(), and fixes screen orientation on creation. Each parameter is appended only
 * when the base Uri lacks it, so values already present, such as notif from
 * NotificationSettingsActivity, win. getLaunchingUrl()
 * also starts a token refresh, hands the builder to LaunchUrlParams.append and cancels the
 * notification tagged chat. Any exception makes it return the base Uri unchanged.
 */
package com.elrero.app;

import android.Manifest;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
    @Override
    protected Uri getLaunchingUrl() {
        Uri base = super.getLaunchingUrl();
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Allowed requires notifications to be enabled and, on API 33+, the POST_NOTIFICATIONS
            // grant as well.
            boolean allowed = nm != null && nm.areNotificationsEnabled()
                    && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                        || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            == PackageManager.PERMISSION_GRANTED);
            Uri.Builder b = base.buildUpon();
            if (base.getQueryParameter("notif") == null)
                b.appendQueryParameter("notif", allowed ? "1" : "0");
            if (base.getQueryParameter("apk") == null)
                b.appendQueryParameter("apk", String.valueOf(23));
            if (base.getQueryParameter("source") == null)
                b.appendQueryParameter("source", "android");
            if (base.getQueryParameter("sdk") == null)
                b.appendQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT));
            if (base.getQueryParameter("bub") == null)
                b.appendQueryParameter("bub", ChatHeadSettingsActivity.getBubbleStatus(this));
            // An empty stored token means none has been saved yet, so no fcm parameter is added.
            String fcm = PushService.getFcmToken(this);
            if (!fcm.isEmpty() && base.getQueryParameter("fcm") == null)
                b.appendQueryParameter("fcm", fcm);
            // The refresh is asynchronous, so a newly fetched token only appears on a later
            // launch.
            PushService.refreshFcmToken(this);
            LaunchUrlParams.append(this, base, b);
            PushService.cancelNotification(this, "chat");
            return b.build();
        } catch (Exception ignored) { return base; }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait, following the user's rotation setting, above API 26
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }
        // No orientation preference on API 26 and below
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
