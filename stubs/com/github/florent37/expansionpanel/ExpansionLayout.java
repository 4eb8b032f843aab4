/** Stand-in for the expansion panel's ExpansionLayout (the real library is an AAR needing the Android
 *  build): a platform FrameLayout, collapsed (GONE) at first, shown when expanded. */
package com.github.florent37.expansionpanel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpansionLayout extends FrameLayout {

    /** Told of each change, e.g. by the ExpansionHeader that turns its indicator. */
    interface Listener {
        void onExpansionChanged(ExpansionLayout layout, boolean expanded);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private boolean expanded;

    public ExpansionLayout(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public ExpansionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    public void toggle() {
        setExpanded(!expanded);
    }

    public boolean isExpanded() {
        return expanded;
    }

    void addListener(Listener listener) {
        listeners.add(listener);
    }

    void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void setExpanded(boolean expanded) {
        if (this.expanded == expanded) {
            return;
        }
        this.expanded = expanded;
        setVisibility(expanded ? VISIBLE : GONE);
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onExpansionChanged(this, expanded);
        }
    }
}
