/**
 * Stand-in for Material's MaterialButton (the real AAR needs the Android build): a platform Button
 * whose corner radius is kept on a GradientDrawable background (white, so that a background tint
 * set afterwards gives its colour).
 */
package com.google.android.material.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

public class MaterialButton extends Button {

    public MaterialButton(Context context) {
        super(context);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCornerRadius(int cornerRadius) {
        GradientDrawable shape;
        if (getBackground() instanceof GradientDrawable) {
            shape = (GradientDrawable) getBackground();
        } else {
            shape = new GradientDrawable();
            shape.setColor(Color.WHITE);
            setBackground(shape);
        }
        shape.setCornerRadius(cornerRadius);
    }
}
