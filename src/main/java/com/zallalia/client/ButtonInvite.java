/*
 * A Button subclass that adds nothing. Each constructor only delegates to the matching Button
 * constructor, allowing layout inflation by this class name.
 */
package com.zallalia.client;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonInvite extends Button {
    public ButtonInvite(Context context) {
        super(context);
    }

    public ButtonInvite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonInvite(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
