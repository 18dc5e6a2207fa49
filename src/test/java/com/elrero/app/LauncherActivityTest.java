package com.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /** Launches LauncherActivity as the home screen does and returns the URL handed to the browser. */
    static Uri launch(Uri data) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(data);
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).create().get();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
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
        assertEquals("23", url.getQueryParameter("apk"));
        assertEquals("35", url.getQueryParameter("sdk"));
        assertEquals("en-US", url.getQueryParameter("lang"));
        assertTrue(url.getQueryParameter("tz").length() > 0);
    }
}
