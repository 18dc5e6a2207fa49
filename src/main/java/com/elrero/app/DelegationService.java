/*
 * Adds nothing to its superclass; onCreate only calls super.
 */
package com.elrero.app;

public class DelegationService extends com.google.androidbrowserhelper.trusted.DelegationService {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
