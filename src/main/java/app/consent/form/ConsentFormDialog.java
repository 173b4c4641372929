/*
 * Shows a non-cancellable list of three ad choices and reports the answer by local broadcast.
 * Picking the third entry stores no consent and only broadcasts the remove-ads purchase request.
 * Either of the first two stores the matching consent status, then broadcasts that ads may be
 * requested.
 */
package app.consent.form;

import android.app.Activity;
import android.app.AlertDialog;

import com.allario.blueswitch.BlueSwitchHelper;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

/** Asks how ads are shown: personalised, non-personalised, or none (remove-ads purchase). */
public class ConsentFormDialog {
    private final Activity activity;

    public ConsentFormDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        String[] choices = {"Personalised ads", "Non-personalised ads", "No ads (buy ad removal)"};
        new AlertDialog.Builder(activity)
                .setTitle("How should ads be shown?")
                .setItems(choices, (dialog, which) -> {
                    // Index 2 is the purchase entry, so returning here leaves the stored consent
                    // status as it was.
                    if (which == 2) {
                        BlueSwitchHelper.sendNotification("VSBuyRemoveAdsNotification");
                        return;
                    }
                    ConsentInformation.getInstance(activity).setConsentStatus(
                            which == 0 ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
                    BlueSwitchHelper.sendNotification("VSGdprIntAdsNotification");
                })
                .setCancelable(false)
                .show();
    }
}
