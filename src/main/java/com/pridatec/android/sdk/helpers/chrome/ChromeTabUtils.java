/*
 * Each getInstance call wraps the given activity, which starts every link. open sends in-app links
 * to openWithAbstract, which starts FinestWebViewActivity with the url as the "url" extra. Other
 * links go out as an ACTION_VIEW intent for the parsed url, which the system hands to a matching
 * app.
 */
package com.pridatec.android.sdk.helpers.chrome;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.thefinestartist.finestwebview.FinestWebViewActivity;

/**
 * Opens links in the in-app web view, or in the browser.
 */
public class ChromeTabUtils {

    private final Activity activity;

    private ChromeTabUtils(Activity activity) {
        this.activity = activity;
    }

    public static ChromeTabUtils getInstance(Activity activity) {
        return new ChromeTabUtils(activity);
    }

    public void open(View view, String url, boolean inApp) {
        if (inApp) {
            openWithAbstract(view, url, false);
        } else {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    public void openWithAbstract(View view, String url, boolean isAd) {
        activity.startActivity(new Intent(activity, FinestWebViewActivity.class).putExtra("url", url));
    }
}
