/*
 * Checks under Robolectric that the runtime creates the app's own Application subclass, and that
 * starting it without Firebase leaves the prizmplay preferences empty, so no token is stored.
 */
package com.elrero.app;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Test
    public void startWithoutFirebaseSavesNoToken() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof Application);
        assertTrue(app.getSharedPreferences("prizmplay", 0).getAll().isEmpty());
    }
}
