/** Stand-in for Material's MaterialCardView (the real AAR needs the Android build): a platform FrameLayout whose card colour is a GradientDrawable background. */
package com.google.android.material.card;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MaterialCardView extends FrameLayout {

    public MaterialCardView(Context context) {
        super(context);
    }

    public MaterialCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCardBackgroundColor(ColorStateList color) {
        GradientDrawable shape;
        if (getBackground() instanceof GradientDrawable) {
            shape = (GradientDrawable) getBackground();
        } else {
            shape = new GradientDrawable();
            setBackground(shape);
        }
        shape.setColor(color);
    }
}
