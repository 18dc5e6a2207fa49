/*
 * Trampoline activity that opens the system's bubble settings for this app, then relaunches
 * LauncherActivity once the user returns. onCreate picks the most specific settings screen the OS
 * version offers and falls back to app details. opened and paused, which are kept across
 * recreation, together detect the return trip in onResume; redirected ensures only one relaunch.
 * getBubbleStatus reports the bubble setting as a short code.
 */
package com.elrero.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

public class ChatHeadSettingsActivity extends Activity {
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
        // After recreation with opened set, settings are already showing, so nothing is launched
        // again.
        if (opened) return;

        int sdk = Build.VERSION.SDK_INT;
        Intent intent;
        if (sdk >= Build.VERSION_CODES.R) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_BUBBLE_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if (sdk >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
        }
        try {
            startActivity(intent);
            opened = true;
        } catch (Exception firstError) {
            try {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
                opened = true;
            } catch (Exception ignored) {
                // When no settings screen can be opened, the user goes straight back to the app.
                openAppThenFinish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // paused is set only after something covered this activity, so the first onResume of a
        // fresh start does not redirect.
        if (paused && opened) openAppThenFinish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("opened", opened);
        outState.putBoolean("paused", paused);
    }

    private void openAppThenFinish() {
        if (redirected) return;
        redirected = true;
        Intent launch = new Intent(this, LauncherActivity.class);
        launch.setData(Uri.parse("https://nimbusarcade.example/app?source=android&from=chatheads"));
        // CLEAR_TASK replaces the existing task so the launcher starts fresh.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launch);
        finish();
    }

    static String getBubbleStatus(Context context) {
        // Returns na below API 30, and 0 when notifications are off or any call throws. Otherwise
        // it returns 1 or 0: on API 31+ from the bubble preference, which must allow all bubbles,
        // and on API 30 from areBubblesAllowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return "na";
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null || !nm.areNotificationsEnabled()) return "0";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                return nm.getBubblePreference() == NotificationManager.BUBBLE_PREFERENCE_ALL ? "1" : "0";
            return nm.areBubblesAllowed() ? "1" : "0";
        } catch (Exception e) {
            return "0";
        }
    }
}
