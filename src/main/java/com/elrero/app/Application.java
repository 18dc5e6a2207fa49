/*
 * Starts fetching and saving the FCM token whenever the process starts.
 */
package com.elrero.app;

public class Application extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PushService.refreshFcmToken(this);
    }
}
