package com.artifex.mupdfdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import tw.melveren.yaimm.PublicFunction;
import tw.org.miroria.standingorder.YaimmStatic;

@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private File dcs;

    public static void writePdf(File f, int pages) throws Exception {
        f.getParentFile().mkdirs();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) doc.addPage(new PDPage());
            doc.save(f);
        }
    }

    @Before
    public void book() throws Exception {
        PDFBoxResourceLoader.init(ctx);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File pdf = new File(YaimmStatic.getStorageDirectory(ctx) + "/book/1044/1044.pdf");
        writePdf(pdf, 6);
        assertTrue(PublicFunction.encryptPdf(ctx, pdf.getPath()));
        dcs = new File(pdf.getParent(), "1044.dcs");
        assertTrue(pdf.renameTo(dcs));
    }

    private ActivityController<MuPDFActivity> open(String direction, String password) {
        Intent i = new Intent(ctx, MuPDFActivity.class).setData(Uri.parse("file://" + dcs.getPath()))
                .putExtra("BOOK_PASSWORD", password).putExtra("EBOOK_DIRECTION", direction)
                .putExtra("EBOOK_NAME", "測試書");
        ActivityController<MuPDFActivity> c = Robolectric.buildActivity(MuPDFActivity.class, i).setup();
        idle();
        return c;
    }

    private static void idle() {
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ViewPager pager(MuPDFActivity a) {
        return (ViewPager) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static MuPDFPageView view(ViewPager p, int page) {
        for (int i = 0; i < p.getChildCount(); i++) {
            MuPDFPageView v = (MuPDFPageView) p.getChildAt(i);
            if (page < 0 ? v.getLeft() == p.getScrollX() : v.getPage() == page) return v;
        }
        return null;
    }

    private static void turn(ViewPager p, int position) {
        p.setCurrentItem(position, false);
        idle();
    }

    private SharedPreferences so() {
        return ctx.getSharedPreferences("SoPrefs", Context.MODE_PRIVATE);
    }

    @Test
    public void readsTurnsAndReopensAtSavedPage() {
        MuPDFActivity bad = open("1", "wrong").get();
        assertEquals("無法開啟本書", ShadowToast.getTextOfLatestToast());
        assertTrue(bad.isFinishing());

        ActivityController<MuPDFActivity> c = open("1", PublicFunction.getDecodePassWord("1044"));
        MuPDFActivity a = c.get();
        ViewPager p = pager(a);
        assertEquals("測試書", a.getTitle().toString());
        assertEquals(6, p.getAdapter().getCount());
        assertEquals(5, p.getCurrentItem());
        assertEquals(0, view(p, -1).getPage());
        assertNotNull(((BitmapDrawable) ((ImageView) view(p, -1).getChildAt(0)).getDrawable()).getBitmap());
        assertTrue(view(p, 1).getLeft() < view(p, 0).getLeft());
        turn(p, 2);
        assertEquals(3, view(p, -1).getPage());
        c.pause().stop().destroy();
        assertEquals(3, so().getInt("page1044.dcs", -1));
        assertTrue(so().getLong("recent1044.dcs", 0) > 0);

        ViewPager q = pager(open("0", PublicFunction.getDecodePassWord("1044")).get());
        assertEquals(3, q.getCurrentItem());
        assertEquals(3, view(q, -1).getPage());
        assertTrue(view(q, 4).getLeft() > view(q, 3).getLeft());
        turn(q, 0);
        assertEquals(0, so().getInt("page1044.dcs", -1));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsPairs() {
        ViewPager p = pager(open("1", PublicFunction.getDecodePassWord("1044")).get());
        assertEquals(4, p.getAdapter().getCount());
        assertEquals(0, view(p, -1).getPage());
        turn(p, 0);
        assertEquals(3, view(p, -1).getPage());
        assertEquals(5, so().getInt("page1044.dcs", -1));
    }
}
