/*
 * Walks the app's screens under Robolectric, starting from the launcher intent and then following
 * whatever activity each screen starts, printing each screen's visible text and drawing the first
 * screen to a PNG. Phone.ready runs first, and each activity comes from Phone.start. Before a
 * screen's view tree goes to the recursive print helper, the screen's main looper is drained. The
 * walk stops when a screen starts nothing, or starts an intent that names no component.
 */
package com.allario.blueswitch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric: the manifest's launcher activity and each screen it opens,
 * printing what every screen shows and saving the first one to target/screenshots/start.png.
 * Run: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.ready();
        Intent intent = Phone.launcher();
        Activity first = null;
        while (intent != null && intent.getComponent() != null) {
            Activity screen = Phone.start(intent).get();
            // Runs callbacks that were posted to the main looper, such as ad or review results, so
            // their effects show up in the printed tree.
            ShadowLooper.idleMainLooper();
            if (first == null) first = screen;
            System.out.println("== " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView());
            intent = shadowOf(screen).getNextStartedActivity();
        }
        View root = first.getWindow().getDecorView();
        // The size comes from the first screen's decor view, so that view must already be laid
        // out, because createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/start.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // INVISIBLE and GONE views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields are TextViews too, so their text is printed as well, while empty
        // text is left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
