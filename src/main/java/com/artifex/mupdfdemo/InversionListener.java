package com.artifex.mupdfdemo;

import android.view.MotionEvent;
import android.view.View;

/**
 * This is a callback for display colour inversion changes and for touches forwarded from a view.
 */
interface InversionListener {
    /**
     * Called when the inversion state changes.
     * @param isInverted true if the display is inverted, false otherwise.
     */
    void onInversionChanged(boolean isInverted);

    /**
     * Handles a touch event on the given view.
     */
    boolean onTouch(View v, MotionEvent event);
}
