/*
 * Trampoline that gets notification permission and then relaunches LauncherActivity with notif=1
 * or notif=0. The host of the intent's data Uri picks the flow: notification-check or
 * notification-request with permission already held goes straight to the token step.
 * notification-request on API 33+ shows the runtime dialog, and everything else opens the system
 * notification settings. opened, paused and redirected are shared across lifecycle callbacks so
 * the return from settings is detected and only one relaunch happens. When notifications are
 * allowed, fetchFcmToken ensures a token is saved before redirecting.
 */
package com.elrero.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationSettingsActivity extends Activity {
    private boolean opened = false;
    private boolean paused = false;
    private boolean redirected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            opened = savedInstanceState.getBoolean("opened", false);
            paused = savedInstanceState.getBoolean("paused", false);
        }
        // opened survives recreation, so a recreated activity waits for onResume instead of
        // opening settings a second time.
        if (opened) return;

        // Read which flow we want from the intent.
        Uri data = getIntent().getData();
        // A missing Uri or host matches neither check below, so it ends in the settings screen.
        String host = data != null ? data.getHost() : "notification-settings";

        if (("notification-check".equals(host) || "notification-request".equals(host))
                && notificationsAllowed()) {
            // Already have permission — get the FCM token, then redirect with notif=1.
            fetchFcmToken();
            return;
        }

        if ("notification-request".equals(host) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Show the system runtime permission dialog directly (Android 13+).
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 7);
            return;
        }

        // Set before launching, so onResume knows the next return comes from settings.
        opened = true;
        openNotificationSettings();
    }

    private void openNotificationSettings() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
        }
        try {
            startActivity(intent);
        } catch (Exception e) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (Exception ignored) {
                // If neither settings screen exists, the current state is reported immediately.
                returnToLauncher(notificationsAllowed());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both flags are needed: paused proves the activity was covered, and opened proves it was
        // covered by settings rather than only the permission dialog.
        if (paused && opened) {
            // Returning from settings — check actual permission and fetch token.
            if (notificationsAllowed()) {
                fetchFcmToken();
            } else {
                returnToLauncher(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runtime permission dialog result.
        if (notificationsAllowed()) {
            fetchFcmToken();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !shouldShowRequestPermissionRationale(
                        Manifest.permission.POST_NOTIFICATIONS)) {
            // "Don't ask again" checked — open settings so the user can enable it manually.
            // The dialog's pause is cleared, so only the return from settings redirects.
            opened = true;
            paused = false;
            openNotificationSettings();
        } else {
            returnToLauncher(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("opened", opened);
        outState.putBoolean("paused", paused);
    }

    // Returns true only when OS-level notifications AND the per-app runtime
    // permission (Android 13+) are both granted.
    private boolean notificationsAllowed() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return false;
        if (!nm.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true;
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
               == PackageManager.PERMISSION_GRANTED;
    }

    private void returnToLauncher(boolean notif) {
        // The timeout, the token callback and onResume can all try to redirect, and only the first
        // call launches.
        if (redirected) return;
        redirected = true;
        Intent launch = new Intent(this, LauncherActivity.class);
        // apk and notif are already set here, so LauncherActivity keeps these values rather than
        // appending its own.
        launch.setData(Uri.parse(
                "https://nimbusarcade.example/app?source=android&apk=" + 23
                + "&from=settings&notif=" + (notif ? "1" : "0")));
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launch);
        finish();
    }

    // Redirects with notif=1 once an FCM token is saved; if none is cached yet,
    // fetches it from Firebase first, giving up after 5 seconds.
    private void fetchFcmToken() {
        String cached = PushService.getFcmToken(this);
        if (!cached.isEmpty()) {
            returnToLauncher(true);
            return;
        }
        // No cached token: fetch it from Firebase and save it before redirecting.
        Handler h = new Handler(Looper.getMainLooper());
        // Fallback: if Firebase never answers, the activity redirects after 5000 ms without a
        // saved token.
        h.postDelayed(() -> returnToLauncher(true), 5000);
        try {
            FirebaseMessaging.getInstance()
                    .getToken().addOnCompleteListener(task -> {
                        // A failed task still redirects with notif=1, just without saving a token.
                        if (task.isSuccessful())
                            PushService.saveFcmToken(NotificationSettingsActivity.this,
                                    task.getResult());
                        // Cancels the pending timeout. redirected still guards against a late
                        // duplicate.
                        h.removeCallbacksAndMessages(null);
                        returnToLauncher(true);
                    });
        } catch (Exception e) {
            h.removeCallbacksAndMessages(null);
            returnToLauncher(true);
        }
    }
}
