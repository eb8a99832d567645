package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.artifex.mupdfdemo.ui.CustomCanvasView;

/**
 * One display page fitted into the view, with a drawing layer over each of its file pages. The
 * layers take strokes only while the reader's pen is on, and save each stroke for their page.
 */
public class MuPDFPageView extends ViewGroup {
    private static final ColorMatrixColorFilter INVERT = new ColorMatrixColorFilter(new float[]{
            -1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
    private final MuPDFCore mCore;
    private final Point mParentSize;
    private final ImageView mEntire;
    private final CustomCanvasView[] mCanvas = new CustomCanvasView[2];
    private final int[] mDrawPages = {-1, -1};
    private String mBook;
    private int mPage = -1;
    private PointF mSize;
    private int mRenderW, mRenderH;

    public MuPDFPageView(Context c, MuPDFCore core, Point parentSize) {
        super(c);
        mCore = core;
        mParentSize = parentSize;
        mEntire = new ImageView(c);
        mEntire.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mEntire);
        for (int i = 0; i < 2; i++) {
            final int half = i;
            mCanvas[i] = new CustomCanvasView(c) {
                @Override
                public boolean onTouchEvent(MotionEvent event) {
                    if (!MuPDFActivity.penOn || mDrawPages[half] < 0) return false;
                    super.onTouchEvent(event);
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        DriveStoreHelper.saveMarker(getContext(), mBook, mDrawPages[half], getBitmap());
                    }
                    return true;
                }
            };
            addView(mCanvas[i]);
        }
        updateInversion();
    }

    public int getPage() {
        return mPage;
    }

    public void blank(int page) {
        mPage = page;
        mSize = null;
        clear();
    }

    public void setPage(int page, PointF size) {
        mPage = page;
        mSize = size;
        clear();
        requestLayout();
    }

    private void clear() {
        mRenderW = mRenderH = 0;
        mEntire.setImageBitmap(null);
        for (int i = 0; i < 2; i++) {
            mDrawPages[i] = -1;
            mCanvas[i].setBitmap(null);
        }
    }

    public void setSaveCustomDrawing(String book, int page) {
        showDrawings(book, page);
    }

    /** page and page2 are the pair; the layers follow the core's left-to-right order. */
    public void setSaveCustomDrawing(String book, int page, int page2) {
        if (mCore.pagesOf(mPage)[0] == page) {
            showDrawings(book, page, page2);
        } else {
            showDrawings(book, page2, page);
        }
    }

    private void showDrawings(String book, int... pages) {
        mBook = book;
        for (int i = 0; i < 2; i++) {
            mDrawPages[i] = i < pages.length ? pages[i] : -1;
            mCanvas[i].setBitmap(mDrawPages[i] < 0 ? null
                    : DriveStoreHelper.getMarker(getContext(), book, mDrawPages[i]));
        }
    }

    /** Colour-inverts the page while MuPDFActivity.inverted is set. */
    void updateInversion() {
        mEntire.setColorFilter(MuPDFActivity.inverted ? INVERT : null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? mParentSize.x : MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? mParentSize.y : MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        if (mSize == null || w == 0 || h == 0) return;
        float scale = Math.min(w / mSize.x, h / mSize.y);
        int cw = (int) (mSize.x * scale), ch = (int) (mSize.y * scale);
        int x = (w - cw) / 2, y = (h - ch) / 2;
        int parts = mCore.pagesOf(mPage).length;
        place(mEntire, x, y, cw, ch);
        place(mCanvas[0], x, y, cw / parts, ch);
        place(mCanvas[1], x + cw / parts, y, parts == 2 ? cw - cw / 2 : 0, ch);
        if (cw != mRenderW || ch != mRenderH) render(cw, ch);
    }

    private static void place(View v, int x, int y, int w, int h) {
        v.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        v.layout(x, y, x + w, y + h);
    }

    private void render(final int w, final int h) {
        final int page = mPage;
        mRenderW = w;
        mRenderH = h;
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... v) {
                return mCore.drawPage(page, w, h);
            }

            @Override
            protected void onPostExecute(Bitmap bm) {
                if (mPage == page && mRenderW == w && mRenderH == h) mEntire.setImageBitmap(bm);
            }
        }.execute();
    }
}
