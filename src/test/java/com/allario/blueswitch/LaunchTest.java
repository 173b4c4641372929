/*
 * Follows the first launch with no stored device. The launcher intent opens VSStartActivity, which
 * forwards to SettingsActivity with SHOW_DEVICE_SCAN set, and that screen in turn opens
 * VSScannerActivity. Each hop takes the next intent Robolectric recorded and starts it through
 * Phone.start, and the chain ends once the scanner has registered an LE callback.
 */
package com.allario.blueswitch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchWithoutDeviceOpensSettingsThenTheScanner() throws Exception {
        Phone.ready();
        // Phone.start runs the full launch lifecycle, so the forwarding intent is already recorded
        // when this returns.
        Activity start = Phone.start(Phone.launcher()).get();
        assertTrue(start instanceof VSStartActivity);

        Intent settings = shadowOf(start).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("SHOW_DEVICE_SCAN", false));

        Activity settingsScreen = Phone.start(settings).get();
        Intent scan = shadowOf(settingsScreen).getNextStartedActivity();
        assertEquals(VSScannerActivity.class.getName(), scan.getComponent().getClassName());

        Phone.start(scan);
        // The scan starts from main-thread work, so the looper must idle before the callbacks are
        // checked.
        ShadowLooper.idleMainLooper();
        assertFalse(shadowOf(Phone.adapter()).getLeScanCallbacks().isEmpty());
    }
}
