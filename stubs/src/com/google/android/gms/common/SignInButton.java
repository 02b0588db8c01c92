// Stand-in for the Google Play services library: the Google sign-in button, inflated from layout
// XML as the tag com.google.android.gms.common.SignInButton. It is a plain button; what a press
// does is up to the click listener the app sets.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The real button extends FrameLayout, not Button.
 */
public class SignInButton extends Button {

    public static final int SIZE_WIDE = 1;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size only changes how the real button is drawn; this plain button ignores it. */
    public void setSize(int size) {
    }
}
