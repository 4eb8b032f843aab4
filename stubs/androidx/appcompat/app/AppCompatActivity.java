/** Stand-in for AndroidX's AppCompatActivity (the real AAR needs the Android build): the platform Activity. */
package androidx.appcompat.app;

import android.app.Activity;
import android.app.FragmentManager;

public class AppCompatActivity extends Activity {

    /** Hands on to the platform fragment manager. */
    @SuppressWarnings("deprecation")
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
