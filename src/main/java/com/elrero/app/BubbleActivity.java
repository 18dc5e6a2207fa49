/*
 * Hosts a full-screen WebView that shows the web app inside a notification bubble, loading the URL
 * from the launching intent or a default chat page. The WebViewClient keeps a few paths on the
 * app's own https host inside the view, sends other same-host links to LauncherActivity, and hands
 * everything else to whatever app handles ACTION_VIEW. The WebChromeClient and onActivityResult
 * share fileChooserCallback to carry one image pick from the system chooser back to the page.
 * Lifecycle callbacks pause, resume and destroy the WebView and flush cookies so the session
 * survives.
 */
package com.elrero.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BubbleActivity extends Activity {
    private WebView webView;
    /**
     * Set only while a file chooser is open. It must be answered once, then cleared.
     */
    private ValueCallback<Uri[]> fileChooserCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(18, 12, 6));
        webView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(webView);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Appends a marker to the stock user agent rather than replacing it, so the default
        // WebView string stays intact.
        settings.setUserAgentString(settings.getUserAgentString() + " NimbusBubble");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String scheme = url.getScheme() == null ? "" : url.getScheme();
                if ("https".equals(scheme) && "nimbusarcade.example".equals(url.getHost())) {
                    String path = url.getPath() == null ? "/" : url.getPath();
                    // Returning false lets the WebView load these paths itself: exactly /app,
                    // anything under /api/, or any path starting with /login. For example,
                    // /app/profile fails the exact match and is opened in the launcher.
                    if (path.equals("/app") || path.startsWith("/api/") || path.startsWith("/login")) return false;
                    openInLauncher(url);
                    return true;
                }
                // Other links go to an external handler. If none exists the tap is silently
                // dropped. True is returned either way, so the WebView never navigates there.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ignored) {}
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // A chooser still open from an earlier request is answered with null first,
                // because the WebView waits on every callback it hands out.
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = callback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
                try {
                    // Request code 7 must match the check in onActivityResult.
                    startActivityForResult(Intent.createChooser(intent, "Send a photo"), 7);
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    // Returning false means no chooser is shown, so the field is cleared and this
                    // callback is not kept.
                    fileChooserCallback = null;
                    return false;
                }
            }
        });

        loadIntentUrl(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current. A new bubble intent reloads the existing WebView
        // instead of creating another activity.
        setIntent(intent);
        loadIntentUrl(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
            webView.resumeTimers();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) webView.onPause();
        // Flushing here writes cookies to storage before the activity can be killed in the
        // background.
        CookieManager.getInstance().flush();
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 7 || fileChooserCallback == null) return;
        // A cancelled pick or missing data yields null, which the page treats as no file chosen.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        fileChooserCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        fileChooserCallback = null;
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    private void loadIntentUrl(Intent intent) {
        Uri target = intent != null ? intent.getData() : null;
        // Without intent data, the default chat page is loaded.
        if (target == null) target = Uri.parse("https://nimbusarcade.example/app?bubble=1&source=android");
        try {
            Uri.Builder targetBuilder = target.buildUpon();
            LaunchUrlParams.append(this, target, targetBuilder);
            target = targetBuilder.build();
        } catch (Exception ignored) {}
        webView.loadUrl(target.toString());
    }

    private void openInLauncher(Uri url) {
        try {
            startActivity(new Intent(this, LauncherActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setData(url)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ignored) {}
    }
}
