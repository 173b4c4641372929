/*
 * Shared helpers that put the Robolectric phone into a usable state and drive screens the way the
 * system and a user would. ready sets permissions, Bluetooth, location, the service binding and
 * the helper context, so tests call it before opening a screen. start and open build activities
 * from explicit intents, and await polls in real time for timer-driven results.
 */
package com.allario.blueswitch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Test support: the phone as a user leaves it (Bluetooth on, permissions granted). */
class Phone {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static BluetoothAdapter adapter() {
        return app().getSystemService(BluetoothManager.class).getAdapter();
    }

    static void ready() {
        // Both the newer Bluetooth permissions and the location permissions are granted, so
        // screens get past every check.
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter()).setEnabled(true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app().getSystemService(LocationManager.class)).setLocationEnabled(true);
        // Any bind to VSService receives the binder of a real service instance, so screens talk to
        // the actual service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), VSService.class),
                Robolectric.setupService(VSService.class).onBind(null));
        // BlueSwitchHelper needs a context before it loads or saves devices.
        BlueSwitchHelper.setContext(app());
        // Reset on every call so the result does not depend on an earlier test.
        BlueSwitchHelper.removeAdsPurchased = false;
    }

    /** Starts the activity that the given intent names, as Android does for a started screen. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
        // The intent must be explicit: getComponent supplies the class name, and an implicit
        // intent has no component.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, and the intent is attached so its extras reach the
        // activity.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Starts a screen by explicit intent and lets its main-thread work run. */
    static <T extends Activity> T open(Class<T> screen) throws ClassNotFoundException {
        T activity = Phone.<T>start(new Intent(app(), screen)).get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Waits up to ms for the screens' timers, running the main thread meanwhile. */
    static void await(BooleanSupplier condition, long ms) throws InterruptedException {
        // Uses wall-clock time; between checks it sleeps 50 ms and idles the main looper so posted
        // work can run.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition still does not hold when the time runs out.
        assertTrue(condition.getAsBoolean());
    }

    static void clickText(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match; with no match, get(0) throws.
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** A view id by its name, for views numbered in their names (buttonRelay1_On ... ). */
    static int id(Activity a, String name) {
        // Returns 0 when no view id has that name.
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    static Intent launcher() {
        // The intent Android would use to start the app from the home screen.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }
}
