// Stand-in for AdColony's AdColonyBundleBuilder: GDPR settings as mediation extras.
package com.jirbo.adcolony;

import android.os.Bundle;

/**
 * Holds only the two GDPR settings; AdColony's builder has more.
 */
public class AdColonyBundleBuilder {
    private static String gdprConsentString;
    private static boolean gdprRequired;

    public static void setGdprConsentString(String consentString) {
        gdprConsentString = consentString;
    }

    public static void setGdprRequired(boolean required) {
        gdprRequired = required;
    }

    public static Bundle build() {
        Bundle bundle = new Bundle();
        bundle.putString("gdpr_consent_string", gdprConsentString);
        bundle.putBoolean("gdpr_required", gdprRequired);
        return bundle;
    }
}
