/*
 * Appends the device's language (lang, as a language tag) and time zone (tz, as a zone id) to a
 * launch URL. Like LauncherActivity's own parameters, each is appended only when base lacks it.
 */
package com.elrero.app;

import android.content.Context;
import android.net.Uri;

import androidx.core.os.ConfigurationCompat;

import java.util.TimeZone;

final class LaunchUrlParams {
    static void append(Context context, Uri base, Uri.Builder b) {
        if (base.getQueryParameter("lang") == null)
            b.appendQueryParameter("lang", ConfigurationCompat.getLocales(
                    context.getResources().getConfiguration()).get(0).toLanguageTag());
        if (base.getQueryParameter("tz") == null)
            b.appendQueryParameter("tz", TimeZone.getDefault().getID());
    }
}
