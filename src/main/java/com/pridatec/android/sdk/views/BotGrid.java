package com.pridatec.android.sdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * The grid of bots; its cells come from BotAdapter.
 */
public class BotGrid extends GridView {

    public BotGrid(Context context) {
        super(context);
    }

    public BotGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
