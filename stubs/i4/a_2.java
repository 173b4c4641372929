// Stand-in for the rating prompt helper i4.a_2: asks to rate the app on the store until answered.
package i4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class a_2 {
    private final Activity activity;
    private final SharedPreferences prefs;

    public a_2(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("rate_prompt", Context.MODE_PRIVATE);
    }

    public void l() {
        if (prefs.getBoolean("answered", false)) return;
        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you like this app, please rate it on the store.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    prefs.edit().putBoolean("answered", true).apply();
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException ignored) {
                    }
                })
                .setNeutralButton("Later", null)
                .setNegativeButton("No", (dialog, which) -> prefs.edit().putBoolean("answered", true).apply())
                .show();
    }
}
