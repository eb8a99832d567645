package com.artifex.mupdfdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.artifex.mupdfdemo.ui.CustomCanvasView;
import com.google.android.material.tabs.TabLayout;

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
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tw.melveren.bmk.YaimmBmkDbHelper;
import tw.melveren.sqlitebookmark.SqlBmkActivity;
import tw.melveren.yaimm.DBAdapter;
import tw.melveren.yaimm.PublicFunction;
import tw.org.miroria.standingorder.BookShelfActivity;
import tw.org.miroria.standingorder.YaimmStatic;

@RunWith(RobolectricTestRunner.class)
public class MuPDFActivityTest {
    private static final String B = "1044.dcs", PW = PublicFunction.getDecodePassWord("1044");
    private static final ArrayList<?> OUTLINE = new ArrayList<>(Collections.singletonList(Arrays.asList("3", "第一章")));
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
                .putExtra("EBOOK_NAME", "測試書").putExtra("EBOOK_OUTLINE", OUTLINE);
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

    private static Menu menu(Activity a) {
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    private static String title(Activity a, int item) {
        return menu(a).getItem(item).getTitle().toString();
    }

    private static void click(Activity a, int item) {
        shadowOf(a).clickMenuItem(menu(a).getItem(item).getItemId());
        idle();
    }

    private static void touch(ViewGroup p, int action, View at) {
        p.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.getLeft() + at.getWidth() / 2f, at.getTop() + 20f, 0));
    }

    private static void stroke(ViewGroup p, View at) {
        touch(p, MotionEvent.ACTION_DOWN, at);
        touch(p, MotionEvent.ACTION_UP, at);
    }

    private static boolean showsDrawing(View canvasView) {
        return shadowOf(((CustomCanvasView) canvasView).getBitmap()).getDescription().contains("Bitmap for");
    }

    private static List<Object> rows(ListView l) {
        List<Object> r = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) r.add(l.getAdapter().getItem(i));
        return r;
    }

    private static ListView list(Fragment f) {
        ViewGroup g = (ViewGroup) f.getView();
        return (ListView) g.getChildAt(g.getChildCount() - 1);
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

    @Test
    public void shelfOpensBookAndListsItFirstAfterReading() throws Exception {
        DBAdapter db = new DBAdapter(ctx).open();
        db.addBook("0117-1", "聖經一", 0);
        db.addBook("z1045", "乙書", 0);
        db.close();
        writePdf(new File(YaimmStatic.getStorageDirectory(ctx) + "/book/z1045/1045.dcs"), 3);
        so().edit().putLong("recent0117-1.dcs", 1L).commit();
        BookShelfActivity s = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        ListView lv = s.findViewById(R.id.list);
        int row = 1;
        while (!"z1045".equals(((TextView) ((View) lv.getAdapter().getItem(row)).findViewById(R.id.tv2)).getText().toString())) row++;
        lv.performItemClick(null, row, lv.getAdapter().getItemId(row));
        ActivityController<MuPDFActivity> c = Robolectric.buildActivity(MuPDFActivity.class, shadowOf(s).getNextStartedActivity()).setup();
        idle();
        ViewPager p = pager(c.get());
        assertEquals(3, p.getAdapter().getCount());
        turn(p, 1);
        assertEquals(1, view(p, -1).getPage());
        c.pause().stop().destroy();
        assertEquals(1, so().getInt("pagez1045.dcs", -1));
        s.findViewById(R.id.recent).performClick();
        assertEquals("z1045", ((TextView) ((View) lv.getAdapter().getItem(1)).findViewById(R.id.tv2)).getText().toString());
        assertEquals(3, lv.getAdapter().getCount());
    }

    @Test
    public void bookmarkMarksAndUnmarksCurrentPage() {
        MuPDFActivity a = open("0", PW).get();
        ViewPager p = pager(a);
        turn(p, 2);
        assertEquals("加入本頁書籤", title(a, 0));
        click(a, 0);
        assertEquals("已加入書籤", ShadowToast.getTextOfLatestToast());
        assertTrue(DriveStoreHelper.checkBmk(ctx, B, 2));
        assertEquals("移除本頁書籤", title(a, 0));
        turn(p, 3);
        assertEquals("加入本頁書籤", title(a, 0));
        turn(p, 2);
        click(a, 0);
        assertEquals("已移除書籤", ShadowToast.getTextOfLatestToast());
        assertFalse(DriveStoreHelper.checkBmk(ctx, B, 2));
    }

    @Test
    public void noteEditsCurrentPage() {
        MuPDFActivity a = open("1", PW).get();
        turn(pager(a), 2);
        DriveStoreHelper.saveBmk(ctx, B, 3, "1");
        click(a, 1);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("筆記（p.4）", shadowOf(d).getTitle().toString());
        EditText e = (EditText) shadowOf(d).getView();
        assertEquals("", e.getText().toString());
        e.setText("不存");
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", DriveStoreHelper.getNote(ctx, B, 3));
        click(a, 1);
        d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("重點");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("重點", DriveStoreHelper.getNote(ctx, B, 3));
        assertTrue(DriveStoreHelper.checkBmk(ctx, B, 3));
        click(a, 1);
        assertEquals("重點", ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString());
    }

    @Test
    public void penDrawsOnPageAndShowsItAgain() {
        DriveStoreHelper.setLastPencilColor(ctx, DriveStoreHelper.PENCIL_COLOR_RED);
        DriveStoreHelper.setLastPencilSize(ctx, DriveStoreHelper.PENCIL_SIZE_THIN);
        DriveStoreHelper.saveBmk(ctx, B, 0, "1");
        MuPDFActivity a = open("0", PW).get();
        ViewPager p = pager(a);
        View pen = view(p, 0).getChildAt(1);
        stroke(p, pen);
        assertNull(DriveStoreHelper.getMarker(ctx, B, 0));
        click(a, 2);
        assertEquals("關閉畫筆", title(a, 2));
        touch(p, MotionEvent.ACTION_DOWN, pen);
        Canvas c = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        pen.draw(c);
        ShadowLegacyCanvas sc = Shadow.extract(c);
        assertEquals(Color.RED, sc.getDrawnPathPaint(0).getColor());
        assertEquals(2 * ctx.getResources().getDisplayMetrics().density, sc.getDrawnPathPaint(0).getStrokeWidth(), 0);
        touch(p, MotionEvent.ACTION_UP, pen);
        assertNotNull(DriveStoreHelper.getMarker(ctx, B, 0));
        assertNull(DriveStoreHelper.getMarker(ctx, B, 1));
        assertTrue(DriveStoreHelper.checkBmk(ctx, B, 0));
        turn(p, 5);
        turn(p, 0);
        assertNotSame(pen, view(p, 0).getChildAt(1));
        assertTrue(showsDrawing(view(p, 0).getChildAt(1)));
        assertFalse(showsDrawing(view(p, 1).getChildAt(1)));
    }

    @Test
    @Config(qualifiers = "land")
    public void pairKeepsEachPagesDrawingAndMarksLowerPage() {
        ActivityController<MuPDFActivity> c = open("1", PW);
        MuPDFActivity a = c.get();
        ViewPager p = pager(a);
        turn(p, 2);
        click(a, 0);
        assertTrue(DriveStoreHelper.checkBmk(ctx, B, 1));
        click(a, 2);
        stroke(p, view(p, 1).getChildAt(1));
        assertNotNull(DriveStoreHelper.getMarker(ctx, B, 2));
        assertNull(DriveStoreHelper.getMarker(ctx, B, 1));
        c.pause().stop().destroy();
        MuPDFPageView v = view(pager(open("0", PW).get()), 1);
        assertFalse(showsDrawing(v.getChildAt(1)));
        assertTrue(showsDrawing(v.getChildAt(2)));
    }

    @Test
    public void listOfBookmarksAndNotesTakesReaderToPage() {
        DriveStoreHelper.saveBmk(ctx, B, 1, "1");
        DriveStoreHelper.saveBmk(ctx, B, 4, "1");
        DriveStoreHelper.saveNote(ctx, B, 2, "甲筆記");
        DriveStoreHelper.saveNote(ctx, B, 0, "乙");
        MuPDFActivity a = open("1", PW).get();
        click(a, 3);
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(BMKpdfActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(B, i.getStringExtra("EBOOK_FILENAME"));
        assertEquals("1", i.getStringExtra("EBOOK_DIRECTION"));
        assertEquals(6, i.getIntExtra("EBOOK_PDF_MAX_PAGE", 0));
        assertEquals(OUTLINE, i.getSerializableExtra("EBOOK_OUTLINE"));
        for (int tab = 0; tab < 2; tab++) {
            BMKpdfActivity b = Robolectric.buildActivity(BMKpdfActivity.class, i).setup().get();
            idle();
            TabLayout tabs = b.findViewById(R.id.tabLayout);
            assertEquals(" 書籤 ", tabs.getTabAt(0).getText().toString());
            assertEquals(" 筆記 ", tabs.getTabAt(1).getText().toString());
            List<Fragment> f = b.getSupportFragmentManager().getFragments();
            ListView l = list(f.get(tab));
            if (tab == 0) {
                assertEquals(Arrays.asList("第 5 頁", "第 2 頁"), rows(l));
            } else {
                assertEquals(Arrays.asList("乙（p.1）", "甲筆記（p.3）"), rows(l));
                ((SearchView) ((ViewGroup) f.get(1).getView()).getChildAt(0)).setQuery("甲", false);
                assertEquals(Arrays.asList("甲筆記（p.3）"), rows(l));
            }
            l.performItemClick(null, 0, 0);
            assertTrue(b.isFinishing());
            shadowOf(a).receiveResult(i, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
            idle();
            assertEquals(tab == 0 ? 4 : 2, view(pager(a), -1).getPage());
            assertEquals(tab == 0 ? 4 : 2, so().getInt("page" + B, -1));
        }
    }

    @Test
    public void noteRowTakesReaderToItsOwnPage() {
        DriveStoreHelper.saveNote(ctx, B, 1, "乙;見 p.6");
        DriveStoreHelper.saveNote(ctx, B, 4, "第2頁");
        Intent i = new Intent(ctx, BMKpdfActivity.class).putExtra("EBOOK_FILENAME", B);
        int[] pages = {4, 1, -1};
        for (int row = 0; row < 3; row++) {
            BMKpdfActivity b = Robolectric.buildActivity(BMKpdfActivity.class, i).setup().get();
            ListView l = list(b.getSupportFragmentManager().getFragments().get(1));
            assertEquals(Arrays.asList("第2頁（p.5）", "見 p.6（p.2）", "乙"), rows(l));
            l.performItemClick(null, row, row);
            Intent r = shadowOf(b).getResultIntent();
            assertEquals(pages[row], r == null ? -1 : r.getIntExtra("page", -1));
        }
    }

    @Test
    public void listsKeepRowsAndClicksAfterRecreation() {
        DriveStoreHelper.saveBmk(ctx, B, 3, "1");
        ActivityController<BMKpdfActivity> c = Robolectric.buildActivity(BMKpdfActivity.class,
                new Intent(ctx, BMKpdfActivity.class).putExtra("EBOOK_FILENAME", B)).setup().recreate();
        idle();
        ListView l = list(c.get().getSupportFragmentManager().getFragments().get(0));
        assertEquals(Arrays.asList("第 4 頁"), rows(l));
        l.performItemClick(null, 0, 0);
        assertEquals(3, shadowOf(c.get()).getResultIntent().getIntExtra("page", -1));
    }

    private void invert(int on) {
        ContentResolver cr = ctx.getContentResolver();
        Settings.Secure.putInt(cr, "accessibility_display_inversion_enabled", on);
        cr.notifyChange(Settings.Secure.getUriFor("accessibility_display_inversion_enabled"), null);
        idle();
    }

    @Test
    public void pagesFollowColourInversion() {
        ViewPager p = pager(open("0", PW).get());
        assertNull(((ImageView) view(p, 0).getChildAt(0)).getColorFilter());
        invert(1);
        assertNotNull(((ImageView) view(p, 0).getChildAt(0)).getColorFilter());
        turn(p, 3);
        assertNotNull(((ImageView) view(p, 3).getChildAt(0)).getColorFilter());
        invert(0);
        assertNull(((ImageView) view(p, 3).getChildAt(0)).getColorFilter());
    }

    @Test
    public void oldBookmarkScreenReopensReader() {
        SQLiteDatabase db = new YaimmBmkDbHelper(ctx).getWritableDatabase();
        for (Object[] r : new Object[][]{{"1044", 1, 1}, {"1044", 0, 3}, {"1044", 4, 2}, {"2019", 7, 7}}) {
            db.execSQL("INSERT INTO bmk (PID, CH, PP) VALUES (?, ?, ?)", r);
        }
        Intent in = new Intent(ctx, SettingPdfBookActivity.class).setData(Uri.fromFile(dcs))
                .putExtra("EBOOK_PID_STRING", "1044").putExtra("EBOOK_NAME", "測試書")
                .putExtra("EBOOK_DIRECTION", "1").putExtra("BOOK_PASSWORD", PW);
        SettingPdfBookActivity s = Robolectric.buildActivity(SettingPdfBookActivity.class, in).setup().get();
        Spinner sp = s.findViewById(R.id.spinner_dbbook_setting_bmk);
        assertEquals(4, sp.getAdapter().getCount());
        assertEquals("p.1", sp.getAdapter().getItem(1));
        assertEquals("p.4", sp.getAdapter().getItem(3));
        sp.setSelection(2);
        idle();
        assertEquals("書籤好像有點問題", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(s).getNextStartedActivity());
        sp.setSelection(1);
        idle();
        assertTrue(s.isFinishing());
        MuPDFActivity a = Robolectric.buildActivity(MuPDFActivity.class, shadowOf(s).getNextStartedActivity()).setup().get();
        assertFalse(a.isFinishing());
        assertEquals("測試書", a.getTitle().toString());
    }

    @Test
    public void handwritingSavesPngAndSqlBmkShowsMenu() {
        HandwritingActivity h = Robolectric.buildActivity(HandwritingActivity.class,
                new Intent(ctx, HandwritingActivity.class).putExtra("markerId", "m1")).setup().get();
        ViewGroup content = h.findViewById(android.R.id.content);
        assertEquals("儲存", ((Button) content.getChildAt(1)).getText().toString());
        stroke(content, content.getChildAt(0));
        content.getChildAt(1).performClick();
        File png = new File(h.getFilesDir(), "m1.png");
        assertTrue(png.length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(h).getResultCode());
        assertEquals("m1", shadowOf(h).getResultIntent().getStringExtra("markerId"));
        assertEquals(png.getAbsolutePath(), shadowOf(h).getResultIntent().getStringExtra("handwritingFile"));

        SqlBmkActivity q = Robolectric.buildActivity(SqlBmkActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) q.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(ctx.getString(R.string.bmk), ((TextView) root.getChildAt(0)).getText().toString());
        assertEquals(ctx.getString(R.string.pref_theme),
                menu(q).findItem(tw.melveren.sqlitebookmark.R.id.action_settings).getTitle().toString());
    }
}
