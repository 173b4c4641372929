/*
 * Robolectric tests of the ads, billing and consent logic across the screens, each starting with
 * Phone.ready(). They check that the remove-ads button ends in a purchase-not-possible message,
 * that both billing paths set, keep or clear the remove-ads flag, when the consent form appears,
 * that each screen's private banner opens its link, and that the rating prompt after a relay
 * session is not shown again once answered. ShadowLooper.idleMainLooper runs posted work before
 * the asserts that depend on it.
 */
package com.allario.blueswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.allario.blueswitch.billing.BillingResult;
import com.allario.blueswitch.billing.Inventory;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    private static final String SKU = "com.allario.blueswitch.removeads";

    /**
     * Puts the SKU, state and acknowledgement into purchase JSON with a fixed token and an empty
     * signature, enough for handlePurchases to read state, SKUs and acknowledgement.
     */
    private static Purchase purchase(String sku, int state, boolean acknowledged) throws Exception {
        return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"t\",\"acknowledged\":" + acknowledged + "}", "");
    }

    /**
     * The last dialog opened by the code under test, cast because the screens open AlertDialogs.
     */
    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        return shadowOf(latest()).getMessage().toString();
    }

    /**
     * Expected texts come from the app's own resources, so the asserts do not depend on the
     * wording.
     */
    private static String text(int id) {
        return Phone.app().getString(id);
    }

    @Test
    public void removeAdsCannotBeBoughtHereAndAPurchaseHidesTheAds() throws Exception {
        Phone.ready();
        // The newer VS screens and the older screens report the failed purchase with different
        // strings.
        int vs = R.string.There_is_no_internet_connection_or_there_is_another_reason_why_the_purchase_is_not_possible;
        int old = R.string.An_Internet_connection_is_required_to_unlock_this_function;
        Object[][] screens = {{VSStartActivity.class, vs}, {VSScannerActivity.class, vs}, {VSInfoActivity.class, vs},
                {MainActivity.class, old}, {SettingsActivity.class, old}, {DeviceScanActivity.class, old}};
        List<Activity> opened = new ArrayList<>();
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Phone.open((Class<Activity>) screen[0]);
            // No purchase completes here, so every screen must show its error message and leave
            // the flag false.
            activity.findViewById(R.id.buttonIapRemoveAds).performClick();
            assertEquals(text((Integer) screen[1]), message());
            assertFalse(BlueSwitchHelper.removeAdsPurchased);
            opened.add(activity);
        }
        // Runs the work posted while the screens opened before the purchase checks.
        ShadowLooper.idleMainLooper();

        // Older screens: a purchase handled by handlePurchase hides the ads on return from settings.
        Activity main = opened.get(3);
        BlueSwitchHelper.handlePurchase(new BillingResult(0, "OK"), new com.allario.blueswitch.billing.Purchase(SKU));
        // Returning a result for the activity this screen last started is what makes it read the
        // flag again.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(View.GONE, main.findViewById(R.id.adViewContainer).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttonIapRemoveAds).getVisibility());

        // Play billing: the purchase is acknowledged, and its answer makes the screen hide its ads.
        Activity start = opened.get(0);
        // Cleared so the assert below shows that handlePurchases set it.
        BlueSwitchHelper.removeAdsPurchased = false;
        // Built but never connected, with an empty listener; only handlePurchases uses it.
        BillingClient client = BillingClient.newBuilder(start).enablePendingPurchases().setListener((r, l) -> { }).build();
        // An unacknowledged remove-ads purchase takes the acknowledgement path.
        BlueSwitchHelper.handlePurchases(Collections.singletonList(purchase(SKU, 0, false)), client);
        // Lets the posted acknowledgement answer and its broadcast reach the screen before the
        // visibility checks.
        ShadowLooper.idleMainLooper();
        assertTrue(BlueSwitchHelper.removeAdsPurchased);
        assertEquals(View.GONE, start.findViewById(R.id.adViewContainer).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.buttonIapRemoveAds).getVisibility());
    }

    @Test
    public void onlyACompletedRemoveAdsPurchaseCounts() throws Exception {
        Phone.ready();
        // Starting from true shows the flag is cleared when the remove-ads purchase is not
        // completed and the completed one is another product.
        BlueSwitchHelper.removeAdsPurchased = true;
        // The null client is never used, because no purchase in this list reaches the
        // acknowledgement call.
        BlueSwitchHelper.handlePurchases(Arrays.asList(purchase(SKU, 4, true), purchase("other", 0, true)), null);
        assertFalse(BlueSwitchHelper.removeAdsPurchased);

        BlueSwitchHelper.removeAdsPurchased = true;
        // Results with a non-zero code must leave the flag alone in both handlers.
        BlueSwitchHelper.handlePurchase(new BillingResult(6, "Error"), null);
        BlueSwitchHelper.handleInventory(new BillingResult(6, "Error"), new Inventory());
        assertTrue(BlueSwitchHelper.removeAdsPurchased);
        // A success with a null purchase clears the flag.
        BlueSwitchHelper.handlePurchase(new BillingResult(0, "OK"), null);
        assertFalse(BlueSwitchHelper.removeAdsPurchased);
        BlueSwitchHelper.removeAdsPurchased = true;
        // A successful query with an empty inventory clears it too.
        BlueSwitchHelper.handleInventory(new BillingResult(0, "OK"), new Inventory());
        assertFalse(BlueSwitchHelper.removeAdsPurchased);
    }

    @Test
    public void consentIsAskedOnceBillingAnswersAndAgainFromAbout() throws Exception {
        Phone.ready();
        Phone.open(VSStartActivity.class);
        // With consent still unknown, opening the start screen shows the form without being asked.
        AlertDialog form = latest();
        assertTrue(form.isShowing());
        // Item 2 is the no-ads choice, which leads to the remove-ads question and then the
        // purchase failure.
        shadowOf(form).clickOnItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(text(R.string.Do_you_want_to_remove_the_ads), message());
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(text(R.string.There_is_no_internet_connection_or_there_is_another_reason_why_the_purchase_is_not_possible), message());
        // Choosing no ads leaves the consent status unknown.
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(Phone.app()).getConsentStatus());

        VSInfoActivity about = Phone.open(VSInfoActivity.class);
        // Kept so the last assert can show that a new banner replaced it.
        View banner = about.findViewById(R.id.adViewAboutActivity);
        ((ViewGroup) about.findViewById(R.id.linearLayoutChangeOrRevokeConsent)).getChildAt(0).performClick();
        assertNotSame(form, latest());
        // Item 1 picks non-personalised ads.
        shadowOf(latest()).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(Phone.app()).getConsentStatus());
        // A different view under the same id shows the banner was rebuilt after consent was given.
        assertNotSame(banner, about.findViewById(R.id.adViewAboutActivity));
    }

    @Test
    public void consentDecision() throws Exception {
        Phone.ready();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(intent.getStringExtra("message"));
            }
        }, new IntentFilter("VSNotificationCenter"));

        // With the flag set, even a forced check must show no dialog and send no broadcast.
        BlueSwitchHelper.removeAdsPurchased = true;
        BlueSwitchHelper.checkGdprConsent(activity, true);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(messages.isEmpty());

        BlueSwitchHelper.removeAdsPurchased = false;
        // Unknown status without force shows the form, provided the request location counts as EEA
        // or unknown.
        BlueSwitchHelper.checkGdprConsent(activity, false);
        Dialog unknown = ShadowDialog.getLatestDialog();
        assertTrue(unknown.isShowing());

        // Once a status is stored, no new dialog opens and exactly one "VSGdprIntAdsNotification"
        // arrives.
        ConsentInformation.getInstance(activity).setConsentStatus(ConsentStatus.PERSONALIZED);
        BlueSwitchHelper.checkGdprConsent(activity, false);
        ShadowLooper.idleMainLooper();
        assertSame(unknown, ShadowDialog.getLatestDialog());
        assertEquals(Collections.singletonList("VSGdprIntAdsNotification"), messages);

        // force opens a new form even with a stored status.
        BlueSwitchHelper.checkGdprConsent(activity, true);
        assertNotSame(unknown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void eachScreenShowsItsPrivateBannerOnNoFill() throws Exception {
        Phone.ready();
        // A stored consent keeps the form from opening over each screen.
        ConsentInformation.getInstance(Phone.app()).setConsentStatus(ConsentStatus.PERSONALIZED);
        Object[][] screens = {{VSStartActivity.class, R.id.privateBannerMainActivity},
                {VSScannerActivity.class, R.id.privateBannerDeviceScanActivity},
                {VSInfoActivity.class, R.id.privateBannerAboutActivity},
                {SettingsActivity.class, R.id.privateBannerSettingsActivity},
                {MainActivity.class, R.id.privateBannerMainActivity},
                {DeviceScanActivity.class, R.id.privateBannerDeviceScanActivity}};
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = Phone.open((Class<Activity>) screen[0]);
            View banner = activity.findViewById((Integer) screen[1]);
            // The class name labels a failing assertion.
            assertEquals(screen[0].toString(), View.VISIBLE, banner.getVisibility());
            // Clears earlier started intents so the next one comes from the banner.
            shadowOf(activity).clearNextStartedActivities();
            banner.performClick();
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            // The banner opens the resource URL through a view intent.
            assertEquals(Uri.parse(text(R.string.bannerurl)), view.getData());
        }
    }

    @Test
    public void aRelaySessionEndsWithTheRatingPromptUntilItIsAnswered() throws Exception {
        Phone.ready();
        ConsentInformation.getInstance(Phone.app()).setConsentStatus(ConsentStatus.PERSONALIZED);
        VSStartActivity start = Phone.open(VSStartActivity.class);
        // No device is stored, so pressing a relay button ends the session with the "No device"
        // error.
        start.findViewById(R.id.buttonRelay1_On).performClick();
        // Waits up to 5000 ms for the rating prompt to appear.
        Phone.await(() -> ShadowDialog.getLatestDialog() != null, 5000);
        TextView error = start.findViewById(R.id.textViewError);
        assertEquals(text(R.string.No_device), error.getText().toString());
        AlertDialog prompt = latest();
        assertTrue(prompt.isShowing());
        // The negative button answers the prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        VSStartActivity again = Phone.open(VSStartActivity.class);
        again.findViewById(R.id.buttonRelay1_On).performClick();
        TextView againError = again.findViewById(R.id.textViewError);
        // The second session must show the error again without a new prompt.
        Phone.await(() -> againError.getVisibility() == View.VISIBLE, 5000);
        ShadowLooper.idleMainLooper();
        // The latest dialog is still the answered one, so no second prompt opened.
        assertSame(prompt, latest());
    }
}
