/*
 * Firebase messaging service that turns data messages into notifications on one high-importance
 * channel. It keeps the FCM token in the app's prizmplay shared preferences for the activities to
 * read. onMessageReceived either cancels a notification when kind is dismiss, or builds one whose
 * tap opens LauncherActivity at a path on the app's host. Chat messages carrying bt on API 30+
 * also pass through showSupportChatNotification, which attaches a PendingIntent that opens
 * BubbleActivity. Notifications are posted and cancelled by tag with tag.hashCode() as the id, so
 * the same tag always addresses the same notification. Icons are drawn at runtime from the app
 * icon and a chat avatar with an optional count badge.
 */
package com.elrero.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;

import androidx.core.graphics.drawable.IconCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.content.pm.ShortcutInfoCompat;

public class PushService extends FirebaseMessagingService {

    static void saveFcmToken(Context ctx, String token) {
        // Null or empty tokens are skipped so a stored token is never overwritten with nothing.
        // apply writes in the background.
        if (token == null || token.isEmpty()) return;
        ctx.getSharedPreferences("prizmplay", MODE_PRIVATE).edit().putString("fcm_token", token).apply();
    }

    /**
     * Returns an empty string, never null, when nothing is stored, which is why callers test
     * isEmpty().
     */
    static String getFcmToken(Context ctx) {
        return ctx.getSharedPreferences("prizmplay", MODE_PRIVATE).getString("fcm_token", "");
    }

    /**
     * Reached only on API 30+ for chat messages with a bt value. The object passed in is modified
     * in place, and onMessageReceived posts it afterwards.
     */
    private void showSupportChatNotification(NotificationCompat.Builder b, String bodyText, String bt, int count) {
        // Sender icon for the support person, with an optional red count badge.
        IconCompat iconCompat = IconCompat.createWithAdaptiveBitmap(createBadgeIcon(count));
        Person supportPerson = new Person.Builder()
                .setName("Nimbus Support")
                .setKey("support")
                .setIcon(iconCompat)
                .setImportant(true)
                .build();
        // Register the "support-chat" shortcut that the conversation refers to.
        Intent launchIntent = new Intent(this, LauncherActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("https://nimbusarcade.example/app"));
        ShortcutManagerCompat.pushDynamicShortcut(this, new ShortcutInfoCompat.Builder(this, "support-chat")
                .setLongLived(true)
                .setShortLabel("Nimbus Support")
                .setIcon(iconCompat)
                .setPerson(supportPerson)
                .setIntent(launchIntent)
                .build());
        // The bubble opens BubbleActivity with the chat page.
        Uri.Builder bubbleUri = Uri.parse("https://nimbusarcade.example/app").buildUpon()
                .appendQueryParameter("bubble", "1")
                .appendQueryParameter("source", "android")
                .appendQueryParameter("apk", String.valueOf(23))
                .appendQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT))
                .appendQueryParameter("bt", bt);
        // The token is added only when one is saved, so on a fresh install the bubble page may get
        // no fcm parameter.
        String fcmToken = getFcmToken(this);
        if (!fcmToken.isEmpty())
            bubbleUri.appendQueryParameter("fcm", fcmToken);

        // FLAG_MUTABLE is added only from API 31, where a PendingIntent must declare its
        // mutability.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        Intent bubbleIntent = new Intent(this, BubbleActivity.class)
                .setAction(Intent.ACTION_VIEW)
                .setData(bubbleUri.build());
        PendingIntent bubbleIntentPI = PendingIntent.getActivity(this, 77, bubbleIntent, piFlags);

        // Show the message as a conversation from the support person and attach the bubble.
        Person me = new Person.Builder().setName("You").setKey("me").build();
        b.setStyle(new NotificationCompat.MessagingStyle(me)
                        .addMessage(bodyText, System.currentTimeMillis(), supportPerson))
                .setShortcutId("support-chat")
                .setBubbleMetadata(new NotificationCompat.BubbleMetadata.Builder(
                        bubbleIntentPI, iconCompat)
                        .setDesiredHeight(640)
                        .build());
    }

    /** Returns the app's launcher icon as a Bitmap, or null on failure. */
    private Bitmap getAppIconBitmap() {
        try {
            Drawable d = getPackageManager().getApplicationIcon(getPackageName());
            // A plain BitmapDrawable is returned directly. Other icon types are drawn into a 64dp
            // square, for example 168 px at density 2.625.
            if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
                return ((BitmapDrawable) d).getBitmap();
            int size = Math.round(64f * getResources().getDisplayMetrics().density);
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bmp);
            d.setBounds(0, 0, size, size);
            d.draw(c);
            return bmp;
        } catch (Exception e) { return null; }
    }

    /**
     * Builds the 108dp square Bitmap used as the sender icon for support chat
     * messages, with a red count badge when count is positive.
     */
    private Bitmap createBadgeIcon(int count) {
        // For example, density 3.0 gives a 324 px square, with cx = 162 and r = 108.
        int size = Math.round(108f * getResources().getDisplayMetrics().density); // 108dp
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        float cx = size / 2f, r = size / 3f;
        Bitmap fg = null;
        // A missing or undecodable avatar leaves fg null, so the solid background is used instead.
        try { fg = BitmapFactory.decodeResource(getResources(), R.drawable.chat_avatar); } catch (Exception ignored) {}
        if (fg != null) {
            Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            c.drawBitmap(fg, null, new Rect(0, 0, size, size), fp);
        } else {
            c.drawColor(Color.rgb(46, 14, 56)); // fallback purple background
        }

        if (count > 0) {
            // Counts above 9 show as 9+, keeping the label to at most two characters.
            String label = count > 9 ? "9+" : String.valueOf(count);
            // The badge sits up and right of centre. With r = 108: br = 32.4, bx = 162 + 50.76 =
            // 212.76, and by = 162 − 50.76 = 111.24.
            float br = r * 0.30f, bx = cx + r * 0.47f, by = cx - r * 0.47f;
            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setColor(Color.WHITE);
            // The white circle is drawn first, 5% of r larger, so the red fill leaves a thin white
            // ring.
            c.drawCircle(bx, by, br + (r * 0.05f), stroke);
            Paint fill2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill2.setColor(Color.rgb(255, 59, 59));
            c.drawCircle(bx, by, br, fill2);
            Paint counts = new Paint(Paint.ANTI_ALIAS_FLAG);
            counts.setColor(Color.WHITE);
            counts.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
            // Single digits get larger text than two-character labels, so both fit the circle.
            counts.setTextSize(br * (label.length() > 1 ? 1.0f : 1.25f));
            Rect tb = new Rect();
            counts.getTextBounds(label, 0, label.length(), tb);
            // Offsetting by the midpoint of the text bounds centres the label on (bx, by) both
            // horizontally and vertically.
            c.drawText(label, bx - (tb.left + tb.right) / 2f, by - (tb.top + tb.bottom) / 2f, counts);
        }

        return bmp;
    }

    /** Cancels a notification by its tag. */
    static void cancelNotification(Context ctx, String tag) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(NOTIFICATION_SERVICE);
            // Uses the same tag and tag.hashCode() pair as notify in onMessageReceived, so a given
            // tag cancels the notification posted with it.
            if (nm != null) nm.cancel(tag, tag.hashCode());
        } catch (Exception ignored) {}
    }

    /** Fetches the current FCM token and saves it. */
    static void refreshFcmToken(Context ctx) {
        try {
            FirebaseMessaging.getInstance()
                    .getToken().addOnSuccessListener(token -> saveFcmToken(ctx, token));
        } catch (Exception ignored) {}
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // A dismiss message cancels the tag it names, or chat by default, and posts nothing.
        if ("dismiss".equals(data.get("kind"))) {
            cancelNotification(this, data.containsKey("tag") ? data.get("tag") : "chat");
            return;
        }

        String title = data.containsKey("title") ? data.get("title") : "Nimbus";
        String body  = data.containsKey("body")  ? data.get("body")  : "";
        String url   = data.containsKey("url")   ? data.get("url")   : "/app";
        String tag   = data.containsKey("tag")   ? data.get("tag")   : "prizmplay";
        String bt    = data.containsKey("bt")    ? data.get("bt")    : null;

        int count = 0;
        // A missing or non-numeric count stays 0, which skips the badge and the count.
        try { if (data.containsKey("count")) count = Integer.parseInt(data.get("count")); } catch (Exception ignored) {}

        // Only relative paths are kept. Anything else, such as a full https URL, becomes /app, so
        // the tap always opens the app's own host.
        if (!url.startsWith("/")) url = "/app";

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;

        // All notifications use the "messages" channel; chat messages with a
        // "bt" value also get the support conversation and bubble (API 30+).
        boolean isChat = "chat".equals(data.get("kind"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Created only when missing, so an existing channel is left as it is.
            if (nm.getNotificationChannel("messages") == null) {
                NotificationChannel ch = new NotificationChannel(
                        "messages", "Messages & offers", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Replies from Nimbus Support and offers");
                ch.enableVibration(true);
                ch.setVibrationPattern(new long[]{0, 120, 60, 120});
                nm.createNotificationChannel(ch);
            }
        }

        Intent intent = new Intent(this, LauncherActivity.class)
                .setData(Uri.parse("https://nimbusarcade.example" + url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE;
        // Using tag.hashCode() as the request code gives each tag its own PendingIntent, so
        // different tags keep different tap targets.
        PendingIntent pi = PendingIntent.getActivity(this, tag.hashCode(), intent, piFlags);

        NotificationCompat.Builder b = new NotificationCompat.Builder(this, "messages")
                        .setSmallIcon(R.drawable.notification_icon)
                        .setColor(Color.rgb(226, 164, 28))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setDefaults(NotificationCompat.DEFAULT_ALL)
                        .setAutoCancel(true)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setContentIntent(pi);
        if (count > 0) b.setNumber(count);

        Bitmap largeIcon = getAppIconBitmap();
        // The large icon is skipped when the app icon cannot be loaded.
        if (largeIcon != null) b.setLargeIcon(largeIcon);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && isChat && bt != null) {
            // If the chat setup throws, the basic notification built above is still posted.
            try { showSupportChatNotification(b, body, bt, count); } catch (Exception ignored) {}
        }

        // A SecurityException from notify is swallowed, so the message is dropped without crashing
        // the service.
        try { nm.notify(tag, tag.hashCode(), b.build()); }
        catch (SecurityException ignored) {}
    }

    @Override
    public void onNewToken(String token) {
        // Saves each new token so later launches and bubbles pass the current value.
        saveFcmToken(this, token);
    }
}
