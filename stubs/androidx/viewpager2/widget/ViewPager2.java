/**
 * Stand-in for AndroidX's ViewPager2 (the real AAR needs the Android build): a FrameLayout that
 * keeps the "user input enabled" switch the SDK's views flip while a child scrolls sideways.
 */
package androidx.viewpager2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ViewPager2 extends FrameLayout {

    private boolean userInputEnabled = true;

    public ViewPager2(Context context) {
        super(context);
    }

    public ViewPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUserInputEnabled(boolean enabled) {
        userInputEnabled = enabled;
    }
}
