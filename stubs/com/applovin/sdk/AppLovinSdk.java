// Stand-in for AppLovin's AppLovinSdk.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {
    /**
     * Does nothing, unlike AppLovin's method, which starts SDK initialisation.
     */
    public static void initializeSdk(Context context) {
    }
}
