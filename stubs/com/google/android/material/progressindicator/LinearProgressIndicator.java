/** Stand-in for Material's LinearProgressIndicator (the real AAR needs the Android build): a platform ProgressBar that show() makes visible and hide() makes gone. */
package com.google.android.material.progressindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class LinearProgressIndicator extends ProgressBar {

    public LinearProgressIndicator(Context context) {
        super(context);
    }

    public LinearProgressIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
