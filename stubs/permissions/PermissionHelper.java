/** Stand-in for AutoStarter's PermissionHelper (the real library is an AAR needing the Android build):
 *  knows which phone brands have an auto-start settings screen and opens the app's settings page there. */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class PermissionHelper {

    private PermissionHelper() {
    }

    public static final class Checker {

        private static final List<String> BRANDS = Arrays.asList("xiaomi", "redmi", "poco", "oppo", "vivo",
                "letv", "honor", "huawei", "asus", "oneplus");

        private Checker() {
        }

        /** True only on a brand known to have an auto-start settings screen (android.os.Build.BRAND). */
        public static boolean isAutoStartAvailable(Context context, boolean open) {
            return Build.BRAND != null && BRANDS.contains(Build.BRAND.toLowerCase(Locale.ROOT));
        }

        /** On such a brand opens the app's details settings and returns true; false otherwise or when it can't be opened. */
        public static boolean openAutoStartSettings(Activity activity, boolean open) {
            if (!isAutoStartAvailable(activity, open)) {
                return false;
            }
            try {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
