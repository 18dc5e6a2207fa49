/*
 * Adds nothing to its superclass; onCreate only calls super.
 */
package com.elrero.app;

import I0.g_2;

public class DelegationService extends g_2 {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
