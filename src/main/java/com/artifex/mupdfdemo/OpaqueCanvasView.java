/*
 * A CustomCanvasView that reports itself opaque, so Android can skip drawing whatever lies beneath
 * it.
 */
package com.artifex.mupdfdemo;

import android.content.Context;

import com.artifex.mupdfdemo.ui.CustomCanvasView;

class OpaqueCanvasView extends CustomCanvasView {
    public OpaqueCanvasView(Context context) {
        super(context);
    }

    @Override
    public boolean isOpaque() {
        return true;
    }
}
