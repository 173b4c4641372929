// Stand-in for androidx.appcompat's AppCompatActivity (an Activity; appcompat's AAR needs AGP resource merging).
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Extends Activity directly, whereas appcompat's class extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
