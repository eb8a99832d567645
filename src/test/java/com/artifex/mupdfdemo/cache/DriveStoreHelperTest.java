/*
 * Checks DriveStoreHelper's per-book page annotations (bookmarks, notes, marker bitmaps), the last
 * pencil settings with their defaults, and the global model that holds coupon history and merges a
 * local copy with a cloud copy. Page numbers passed to the helper are zero-based, while the
 * summary strings label pages one-based. Per-book storage is kept apart from the global model,
 * which this test relies on when it expects the global book list to stay empty.
 */
package com.artifex.mupdfdemo.cache;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;

import com.artifex.mupdfdemo.model.BookData;
import com.artifex.mupdfdemo.model.CouponHistoryData;
import com.artifex.mupdfdemo.model.DriveStoreModel;
import com.artifex.mupdfdemo.model.PageData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DriveStoreHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void bookmarksNotesAndDrawingsPerBook() {
        // Book key with the ".dcs" extension, and "1044" is the same book looked up without it.
        String b = "1044.dcs";
        assertFalse(DriveStoreHelper.checkBmk(ctx, b, 2));
        assertEquals("", DriveStoreHelper.getNote(ctx, b, 2));
        assertNull(DriveStoreHelper.getMarker(ctx, b, 2));

        DriveStoreHelper.saveBmk(ctx, b, 0, "1");
        DriveStoreHelper.saveMarker(ctx, b, 2, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        // The note keeps its surrounding spaces when stored, and the page-4 note is blank.
        DriveStoreHelper.saveNote(ctx, b, 2, " 筆記 ");
        DriveStoreHelper.saveBmk(ctx, b, 2, "1");
        DriveStoreHelper.saveNote(ctx, b, 4, "  ");
        assertTrue(DriveStoreHelper.checkBmk(ctx, b, 2));
        assertEquals(" 筆記 ", DriveStoreHelper.getNote(ctx, b, 2));
        Bitmap m = DriveStoreHelper.getMarker(ctx, b, 2);
        assertEquals(40, m.getWidth());
        assertEquals(30, m.getHeight());
        // A 20x15 target returns a scaled 20-pixel-wide copy, while a zero target width returns
        // the stored bitmap at its own 40-pixel width.
        assertEquals(20, DriveStoreHelper.getMarker(ctx, b, 2, 20, 15).getWidth());
        assertEquals(40, DriveStoreHelper.getMarker(ctx, b, 2, 0, 15).getWidth());
        // Pages 0 and 2 are listed as pages 1 and 3 in save order, each ending in ";".
        assertEquals("第 1 頁;第 3 頁;", DriveStoreHelper.getBookMarkers(ctx, b, 0, ""));
        // The page-2 note is trimmed and tagged as p.3, and the blank page-4 note is left out.
        assertEquals("筆記（p.3）;", DriveStoreHelper.getNotes(ctx, b, 0, ""));

        // Clearing the bookmark leaves the note and marker on that page untouched.
        DriveStoreHelper.saveBmk(ctx, b, 2, "0");
        assertFalse(DriveStoreHelper.checkBmk(ctx, b, 2));
        assertEquals(" 筆記 ", DriveStoreHelper.getNote(ctx, b, 2));
        assertNotNull(DriveStoreHelper.getMarker(ctx, b, 2));
        assertEquals("第 1 頁;", DriveStoreHelper.getBookMarkers(ctx, b, 0, ""));

        // A different book key sees none of the annotations saved under "1044.dcs".
        assertFalse(DriveStoreHelper.checkBmk(ctx, "2019.dcs", 0));
        assertEquals("", DriveStoreHelper.getNote(ctx, "2019.dcs", 2));
        // Exactly one book entry exists for "1044", yet the global model has no books, so page
        // annotations do not go into it.
        assertEquals(1, DriveStoreHelper.getDriveStoreModelBook(ctx, "1044").getBookData().size());
        assertTrue(DriveStoreHelper.getDriveStoreModel(ctx).getBookData().isEmpty());
    }

    @Test
    public void pencilDefaultsAndLastValues() {
        // Defaults when nothing was saved: yellow, red for the R variant, and wide.
        assertEquals(DriveStoreHelper.PENCIL_COLOR_YELLOW, DriveStoreHelper.getLastPencilColor(ctx));
        assertEquals(DriveStoreHelper.PENCIL_COLOR_RED, DriveStoreHelper.getLastPencilColorAboutR(ctx));
        assertEquals(DriveStoreHelper.PENCIL_SIZE_WIDE, DriveStoreHelper.getLastPencilSize(ctx));
        // On a large screen the unsaved default size switches from wide to medium.
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals(DriveStoreHelper.PENCIL_SIZE_MEDIUM, DriveStoreHelper.getLastPencilSize(ctx));
        DriveStoreHelper.setLastPencilColor(ctx, DriveStoreHelper.PENCIL_COLOR_BLUE);
        DriveStoreHelper.setLastPencilColorAboutR(ctx, DriveStoreHelper.PENCIL_COLOR_ABOUT_RED);
        DriveStoreHelper.setLastPencilSize(ctx, DriveStoreHelper.PENCIL_SIZE_THIN);
        assertEquals(DriveStoreHelper.PENCIL_COLOR_BLUE, DriveStoreHelper.getLastPencilColor(ctx));
        assertEquals(DriveStoreHelper.PENCIL_COLOR_ABOUT_RED, DriveStoreHelper.getLastPencilColorAboutR(ctx));
        assertEquals(DriveStoreHelper.PENCIL_SIZE_THIN, DriveStoreHelper.getLastPencilSize(ctx));
    }

    /**
     * The uuid and fourth field are fixed, so coupons built here differ only in batch and update
     * time.
     */
    private static CouponHistoryData coupon(String batch, String time) {
        return new CouponHistoryData("u", batch, "", "q", time);
    }

    /**
     * Builds a model with one book holding one page with the given note, and a coupon list copied
     * into a mutable ArrayList so the test can add to it later.
     */
    private static DriveStoreModel model(long time, String book, int page, String note, CouponHistoryData... c) {
        PageData p = new PageData();
        p.setPageNum(page);
        p.setNoteContent(note);
        BookData b = new BookData();
        b.setBookName(book);
        b.addPageData(p);
        DriveStoreModel m = new DriveStoreModel();
        m.setUpdateTime(time);
        m.setBookData(new ArrayList<>(Arrays.asList(b)));
        m.setCouponHistoryDataList(new ArrayList<>(Arrays.asList(c)));
        return m;
    }

    /**
     * Finds the note for a book and page in a model, or returns null when either is missing.
     */
    private static String note(DriveStoreModel m, String book, int page) {
        for (BookData b : m.getBookData())
            if (b.getBookName().equals(book))
                for (PageData p : b.getPageData()) if (p.getPageNum() == page) return p.getNoteContent();
        return null;
    }

    @Test
    public void globalModelCouponHistoryAndMerge() {
        // A corrupt stored model must load as an empty model.
        ctx.getSharedPreferences("ANNOTATION_PREFS", 0).edit().putString("ANNOTATION_DATA", "{bad").commit();
        assertTrue(DriveStoreHelper.getDriveStoreModel(ctx).getBookData().isEmpty());
        DriveStoreHelper.saveCouponHistory(ctx, coupon("A", "1"));
        DriveStoreHelper.saveCouponHistory(ctx, coupon("A", "2"));
        DriveStoreHelper.saveCouponHistory(ctx, coupon("B", "3"));
        List<CouponHistoryData> h = DriveStoreHelper.getCouponHistoryDataList(ctx);
        // A second coupon with batch "A" is ignored, so the first "A" entry with time "1" stays
        // alongside "B".
        assertEquals(2, h.size());
        assertEquals("1", h.get(0).getUpdateTime());
        assertEquals("B", h.get(1).getBatch());

        long before = System.currentTimeMillis();
        // The older model has page 1 and page 7 of x.dcs plus book y.dcs, while the newer model
        // has only page 1 of x.dcs.
        DriveStoreModel older = model(100, "x.dcs", 1, "old", coupon("A", "1"), coupon("C", "5"));
        older.getBookData().get(0).addPageData(model(0, "", 7, "only old").getBookData().get(0).getPageData().get(0));
        older.getBookData().add(model(0, "y.dcs", 0, "other").getBookData().get(0));
        DriveStoreModel newer = model(200, "x.dcs", 1, "new", coupon("A", "1"));
        DriveStoreModel m = DriveStoreHelper.checkModifyDateAndMerge(older, newer);
        // Page 1 exists in both, so the newer model's note wins. Page 7 and y.dcs exist only in
        // the older model and survive the merge.
        assertEquals("new", note(m, "x.dcs", 1));
        assertEquals("only old", note(m, "x.dcs", 7));
        assertEquals("other", note(m, "y.dcs", 0));
        // Coupons A and C, since the duplicate A from both sides is kept once.
        assertEquals(2, m.getCouponHistoryDataList().size());
        // The merged model is stamped with the current time rather than either input's time.
        assertTrue(m.getUpdateTime() >= before);

        DriveStoreHelper.setDriveStoreModel(ctx, model(300, "x.dcs", 1, "local"));
        // The stored local model (time 300) is newer than the cloud one (time 200), so the local
        // note wins. With a cloud time of 400, the cloud note wins.
        m = DriveStoreHelper.checkModifyDateAndMerge(ctx, model(200, "x.dcs", 1, "cloud"));
        assertEquals("local", note(m, "x.dcs", 1));
        m = DriveStoreHelper.checkModifyDateAndMerge(ctx, model(400, "x.dcs", 1, "cloud"));
        assertEquals("cloud", note(m, "x.dcs", 1));
    }
}
