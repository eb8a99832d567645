package com.artifex.mupdfdemo;

import android.content.Context;

import com.artifex.mupdfdemo.ui.CustomCanvasView;

public class HandwritingView extends CustomCanvasView {
    public HandwritingView(Context context) {
        super(context);
    }
}
