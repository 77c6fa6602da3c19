/*
 * Button whose background and text colours are switched by setSelectorColor instead of by a
 * state-list drawable.
 */
package com.prilaria.core.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/** A Button whose colours follow setSelectorColor: android.R.attr.state_enabled or its negation. */
public class SuperButton extends Button {
    public SuperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSelectorColor(int state) {
        // Any other value, such as -android.R.attr.state_enabled, picks the second colour pair.
        boolean enabled = state == android.R.attr.state_enabled;
        setBackgroundColor(enabled ? 0xFFFF6A00 : 0xFFDDDDDD);
        setTextColor(enabled ? Color.WHITE : 0xFF666666);
    }
}
