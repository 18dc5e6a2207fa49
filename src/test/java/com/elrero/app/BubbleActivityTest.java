/*
 * Drives BubbleActivity under Robolectric and reads its behaviour back through the WebView it
 * places first in the content view: the URL it loads, how its WebViewClient routes links, how its
 * WebChromeClient answers file choosers, and what back does. start runs the full lifecycle up to a
 * visible activity, and webView finds the view. override and choose call the WebView's clients
 * directly, in place of real taps. Each test builds its own activity, so no state carries between
 * tests.
 */
package com.elrero.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BubbleActivityTest {
    /**
     * setup() runs create, start, postCreate, resume and visible, so the WebView has loaded its
     * first URL before a test reads it.
     */
    private static ActivityController<BubbleActivity> start(Intent intent) {
        return Robolectric.buildActivity(BubbleActivity.class, intent).setup();
    }

    /**
     * Relies on the WebView being the first child of the android.R.id.content frame; a layout that
     * wraps it in another view would make this cast fail.
     */
    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Asks the page's WebViewClient about a link, as the WebView does when it is tapped. */
    private static boolean override(WebView view, String url) {
        // WebResourceRequest is an interface, so a dynamic proxy implements it and answers every
        // method with the parsed Uri; a method the client calls that returns another type would
        // throw ClassCastException.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                WebResourceRequest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> Uri.parse(url));
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request);
    }

    /** Opens the page's file chooser with a callback that records what it receives. */
    private static void choose(WebView view, List<Object> received) {
        // received::add records each delivered value; add's boolean result is discarded so the
        // reference fits ValueCallback.onReceiveValue.
        ValueCallback<Uri[]> callback = received::add;
        // FileChooserParams is passed as null, so the chooser path under test runs without them.
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, callback, null);
    }

    @Test
    public void loadsTheIntentUrlWithLangAndTzAndReloadsOnANewIntent() {
        String url = "https://nimbusarcade.example/app?bubble=1&bt=b7";
        ActivityController<BubbleActivity> controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        // getLastLoadedUrl gives the argument of the latest loadUrl; the bt value from the intent
        // survives and lang and tz are added to it.
        Uri loaded = Uri.parse(shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertEquals("b7", loaded.getQueryParameter("bt"));
        // en-US is Robolectric's default locale, turned into a language tag; tz gets only a
        // non-empty check because the zone depends on the machine running the test.
        assertEquals("en-US", loaded.getQueryParameter("lang"));
        assertTrue(loaded.getQueryParameter("tz").length() > 0);

        // newIntent delivers a second VIEW intent to the live activity, and the same WebView is
        // expected to load the new bt value, b8.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://nimbusarcade.example/app?bt=b8")));
        loaded = Uri.parse(shadowOf(webView(controller.get())).getLastLoadedUrl());
        assertEquals("b8", loaded.getQueryParameter("bt"));
    }

    @Test
    public void withoutDataLoadsTheDefaultChatPage() {
        String loaded = shadowOf(webView(start(new Intent()).get())).getLastLoadedUrl();
        // With no data the activity builds its default URL; the prefix pins the order bubble,
        // source, lang, then tz, whose value varies by machine, so only the prefix is compared.
        assertTrue(loaded, loaded.startsWith("https://nimbusarcade.example/app?bubble=1&source=android&lang=en-US&tz="));
    }

    @Test
    public void keepsAppPagesAndSendsOtherLinksOut() {
        BubbleActivity activity = start(new Intent()).get();
        ShadowActivity shadow = shadowOf(activity);
        WebView view = webView(activity);
        // false means the WebView loads the link itself, so the app's own /app page stays in the
        // bubble and nothing is started.
        assertFalse(override(view, "https://nimbusarcade.example/app"));
        assertNull(shadow.getNextStartedActivity());

        // A deeper path under /app is handed to LauncherActivity with the same URL as its data,
        // and true stops the WebView from loading it.
        assertTrue(override(view, "https://nimbusarcade.example/app/profile"));
        Intent launcher = shadow.getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), launcher.getComponent().getClassName());
        assertEquals("https://nimbusarcade.example/app/profile", launcher.getDataString());

        // A link on another host leaves through an implicit ACTION_VIEW intent with no component,
        // so the system chooses the handler.
        assertTrue(override(view, "https://other.example/page"));
        Intent outside = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertNull(outside.getComponent());
        assertEquals("https://other.example/page", outside.getDataString());
    }

    @Test
    public void fileChooserAnswersThePageOnceWithThePickedImage() {
        BubbleActivity activity = start(new Intent()).get();
        WebView view = webView(activity);
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        // Two choosers open before either is answered; the first callback is answered at once with
        // null, so each callback receives exactly one value.
        choose(view, first);
        choose(view, second);
        assertEquals(1, first.size());
        assertNull(first.get(0));

        Uri image = Uri.parse("content://images/1");
        // The pending start is the second chooser's; answering it with RESULT_OK and an image Uri
        // delivers that Uri as a one-element array.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertArrayEquals(new Uri[]{image}, (Uri[]) second.get(0));

        choose(view, first);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED with no data intent gives null, the second value recorded in first.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, first.size());
        assertNull(first.get(1));
    }

    @Test
    public void backGoesBackInThePage() {
        BubbleActivity activity = start(new Intent()).get();
        // With canGoBack true, back is expected to call goBack once and leave the activity
        // running.
        shadowOf(webView(activity)).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }
}
