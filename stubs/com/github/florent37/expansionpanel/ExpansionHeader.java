/** Stand-in for the expansion panel's ExpansionHeader (the real library is an AAR needing the Android
 *  build): a platform FrameLayout whose click toggles its ExpansionLayout; its indicator view is turned
 *  180 degrees while the layout is expanded. */
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class ExpansionHeader extends FrameLayout {

    private View indicator;
    private ExpansionLayout expansionLayout;

    private final ExpansionLayout.Listener listener = (layout, expanded) -> updateIndicator();

    public ExpansionHeader(Context context) {
        super(context);
    }

    public ExpansionHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpansionHeaderIndicator(View indicator) {
        this.indicator = indicator;
        updateIndicator();
    }

    public void setExpansionLayout(ExpansionLayout layout) {
        if (expansionLayout != null) {
            expansionLayout.removeListener(listener);
        }
        expansionLayout = layout;
        if (layout != null) {
            layout.addListener(listener);
            setOnClickListener(v -> expansionLayout.toggle());
        } else {
            setOnClickListener(null);
        }
        updateIndicator();
    }

    private void updateIndicator() {
        if (indicator != null) {
            indicator.setRotation(expansionLayout != null && expansionLayout.isExpanded() ? 180f : 0f);
        }
    }
}
