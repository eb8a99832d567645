package com.artifex.mupdfdemo;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.Log;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.File;
import java.io.IOException;

/**
 * The document behind the reader, on pdfbox-android. In landscape two pages make one display
 * page: page 0 alone, then pages 2k-1 and 2k as display page k.
 */
public class MuPDFCore {
    private final PDDocument doc;
    private final PDFRenderer renderer;
    private final int pageCount;
    private final int displayPages;
    private boolean rightToLeft;

    /** Throws when the file cannot be opened or the password is wrong. */
    public MuPDFCore(Context context, String path, String password) throws IOException {
        PDFBoxResourceLoader.init(context.getApplicationContext());
        doc = PDDocument.load(new File(path), password);
        renderer = new PDFRenderer(doc);
        pageCount = doc.getNumberOfPages();
        displayPages = context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? 2 : 1;
    }

    /** A right-to-left book puts the higher page of a pair on the left. */
    public void setRightToLeft(boolean rtl) {
        rightToLeft = rtl;
    }

    public int countPagesSynchronized() {
        return pageCount;
    }

    public int getDisplayPages() {
        return displayPages;
    }

    public int countPages() {
        return displayPages == 1 ? pageCount : pageCount / 2 + 1;
    }

    /** The file pages of a display page, left to right. */
    int[] pagesOf(int displayPage) {
        if (displayPages == 1 || displayPage == 0) return new int[]{displayPage};
        if (displayPage * 2 >= pageCount) return new int[]{displayPage * 2 - 1};
        return rightToLeft ? new int[]{displayPage * 2, displayPage * 2 - 1}
                : new int[]{displayPage * 2 - 1, displayPage * 2};
    }

    private PointF filePageSize(int page) {
        PDPage p = doc.getPage(page);
        PDRectangle box = p.getCropBox();
        return p.getRotation() % 180 == 0 ? new PointF(box.getWidth(), box.getHeight())
                : new PointF(box.getHeight(), box.getWidth());
    }

    /** In two-page display the pages stand side by side. */
    public synchronized PointF getPageSize(int displayPage) {
        PointF size = new PointF();
        for (int page : pagesOf(displayPage)) {
            PointF s = filePageSize(page);
            size.x += s.x;
            size.y = Math.max(size.y, s.y);
        }
        return size;
    }

    /** Draws a display page into a new w x h bitmap, each file page fitted into its share. */
    public synchronized Bitmap drawPage(int displayPage, int w, int h) {
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(Color.WHITE);
        int[] pages = pagesOf(displayPage);
        float partW = (float) w / pages.length;
        try {
            for (int i = 0; i < pages.length; i++) {
                PointF s = filePageSize(pages[i]);
                Bitmap page = renderer.renderImage(pages[i], Math.min(partW / s.x, h / s.y));
                canvas.drawBitmap(page, i * partW + (partW - page.getWidth()) / 2,
                        (h - page.getHeight()) / 2f, null);
                page.recycle();
            }
        } catch (IOException e) {
            Log.e("MuPDFCore", "render page " + displayPage, e);
        }
        return bm;
    }

    public synchronized void onDestroy() {
        try {
            doc.close();
        } catch (IOException e) {
            Log.e("MuPDFCore", "close", e);
        }
    }
}
