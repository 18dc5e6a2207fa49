/*
 * Checks that the manifest registers DelegationService for the trusted web activity service action
 * with the default category, so a browser resolving that intent in com.elrero.app finds it, and
 * that binding returns a non-null binder.
 */
package com.elrero.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DelegationServiceTest {
    @Test
    public void browserFindsAndBindsTheService() {
        Intent intent = new Intent("android.support.customtabs.trusted.TRUSTED_WEB_ACTIVITY_SERVICE")
                .addCategory(Intent.CATEGORY_DEFAULT).setPackage("com.elrero.app");
        assertEquals(DelegationService.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // create() runs onCreate before onBind is called by hand.
        DelegationService service = Robolectric.buildService(DelegationService.class, intent).create().get();
        assertNotNull(service.onBind(intent));
    }
}
