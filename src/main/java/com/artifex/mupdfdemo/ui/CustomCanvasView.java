package com.artifex.mupdfdemo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.artifex.mupdfdemo.cache.DriveStoreHelper;

/**
 * Finger drawing in the last pencil colour and size. Strokes go into a bitmap of the view's size;
 * setBitmap shows a saved drawing scaled to that size.
 */
public class CustomCanvasView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Bitmap mSaved;

    public CustomCanvasView(Context context) {
        super(context);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        String color = DriveStoreHelper.getLastPencilColor(context);
        mPaint.setColor(DriveStoreHelper.PENCIL_COLOR_RED.equals(color) ? Color.RED
                : DriveStoreHelper.PENCIL_COLOR_BLUE.equals(color) ? Color.BLUE
                : DriveStoreHelper.PENCIL_COLOR_GREEN.equals(color) ? Color.GREEN : Color.YELLOW);
        String size = DriveStoreHelper.getLastPencilSize(context);
        float dp = DriveStoreHelper.PENCIL_SIZE_THIN.equals(size) ? 2
                : DriveStoreHelper.PENCIL_SIZE_MEDIUM.equals(size) ? 4 : 8;
        mPaint.setStrokeWidth(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) makeBitmap(w, h);
    }

    private void makeBitmap(int w, int h) {
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (mSaved != null) mCanvas.drawBitmap(mSaved, null, new Rect(0, 0, w, h), null);
    }

    /** Shows a saved drawing (null clears). */
    public void setBitmap(Bitmap bitmap) {
        mSaved = bitmap;
        if (getWidth() > 0 && getHeight() > 0) makeBitmap(getWidth(), getHeight());
        invalidate();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 畫筆時不讓外層翻頁
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                mPath.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(x, y);
                if (mCanvas != null) mCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }
}
