/*
 * Stores annotation data and drawing choices as Gson JSON in private SharedPreferences files. A
 * shared file holds the pencil colour and size choices, the last-upload flag and one
 * DriveStoreModel whose coupon history can be merged with a cloud copy. Each book gets its own
 * file, named from the shared name, an underscore and the filename without ".dcs", holding a
 * DriveStoreModel with that book's page markers, notes and bookmark flags. The save methods load
 * the book's model, find the book and page, carry over the page fields not being changed, replace
 * the page, stamp the update time and write the whole model back. Reads fall back to an empty
 * model when nothing usable is stored.
 */
package com.artifex.mupdfdemo.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.artifex.mupdfdemo.model.BookData;
import com.artifex.mupdfdemo.model.CouponHistoryData;
import com.artifex.mupdfdemo.model.DriveStoreModel;
import com.artifex.mupdfdemo.model.PageData;
import com.artifex.mupdfdemo.utils.Utility;
import com.google.gson.Gson;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DriveStoreHelper {

    private static final String ANNOTATION_PREFS = "ANNOTATION_PREFS";
    private static final String ANNOTATION_DATA = "ANNOTATION_DATA";
    private static final String LAST_UPLOAD_IS_SUCCESS = "LAST_UPLOAD_IS_SUCCESS";
    private static final String AUTO_UPLOAD = "AUTO_UPLOAD";
    private static final String LAST_PENCIL_COLOR = "LAST_PENCIL_COLOR";
    /**
     * These are the values stored under the colour keys and the defaults the colour getters
     * return.
     */
    public static final String PENCIL_COLOR_RED = "PENCIL_COLOR_RED";
    public static final String PENCIL_COLOR_BLUE = "PENCIL_COLOR_BLUE";
    public static final String PENCIL_COLOR_GREEN = "PENCIL_COLOR_GREEN";
    public static final String PENCIL_COLOR_YELLOW = "PENCIL_COLOR_YELLOW";
    private static final String LAST_PENCIL_SIZE = "LAST_PENCIL_SIZE";
    /**
     * Values stored under LAST_PENCIL_SIZE; which one is the default depends on whether the device
     * is a tablet.
     */
    public static final String PENCIL_SIZE_WIDE = "PENCIL_SIZE_WIDE";
    public static final String PENCIL_SIZE_MEDIUM = "PENCIL_SIZE_MEDIUM";
    public static final String PENCIL_SIZE_THIN = "PENCIL_SIZE_THIN";
    /**
     * A single Gson instance serves every model save and load in this class.
     */
    private static final Gson gson = new Gson();
    /**
     * These four strings are preference keys, one stored colour per drawer slot, while the
     * PENCIL_COLOR_ values above are what gets stored under them.
     */
    public static final String PENCIL_COLOR_ABOUT_RED = "PENCIL_COLOR_ABOUT_RED";
    public static final String PENCIL_COLOR_ABOUT_BLUE = "PENCIL_COLOR_ABOUT_BLUE";
    public static final String PENCIL_COLOR_ABOUT_GREEN = "PENCIL_COLOR_ABOUT_GREEN";
    public static final String PENCIL_COLOR_ABOUT_YELLOW = "PENCIL_COLOR_ABOUT_YELLOW";

    /**
     * 儲存整個 DriveStoreModel （覆蓋舊資料）
     */
    public static void setDriveStoreModel(Context context, DriveStoreModel model) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Any exception here is logged and swallowed, so the caller gets no signal and the
            // earlier JSON stays in place.
            String json = gson.toJson(model);
            editor.putString(ANNOTATION_DATA, json);
            editor.apply();
            Log.i("Prefs", "成功寫入 " + ANNOTATION_DATA);
        } catch (Exception e) {
            Log.e("Prefs", "寫入 SharedPreferences 發生錯誤: " + e.getMessage(), e);
        }
    }

    /**
     * 儲存整個 DriveStoreModel （覆蓋舊資料）
     */
    public static void setDriveStoreModelBook(Context context, DriveStoreModel model, String book) {
        try {
            // Each book has its own preferences file; book "abc" lands in ANNOTATION_PREFS_abc, so
            // saving one book never rewrites another's data.
            SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS + "_" + book, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String json = gson.toJson(model);
            editor.putString(ANNOTATION_DATA, json);
            editor.apply();
            Log.i("Prefs", "成功寫入 " + ANNOTATION_DATA + " for book " + book);
        } catch (Exception e) {
            Log.e("Prefs", "寫入 SharedPreferences (book) 發生錯誤: " + e.getMessage(), e);
        }
    }

    /**
     * 讀取 DriveStoreModel（如果沒有資料就回傳新的空物件）
     */
    public static DriveStoreModel getDriveStoreModel(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(ANNOTATION_DATA, null);

        // An absent or empty entry yields a new DriveStoreModel instead of null.
        if (json == null || json.isEmpty()) {
            return new DriveStoreModel();
        }

        try {
            return gson.fromJson(json, DriveStoreModel.class);
        } catch (Exception e) {
            // Corrupt JSON is replaced only in the returned value; the stored string stays until
            // the next save overwrites it.
            Log.w("Prefs", "讀取 " + ANNOTATION_DATA + " JSON 損壞，回傳新物件", e);
            return new DriveStoreModel();
        }
    }

    /**
     * 讀取 DriveStoreModel（如果沒有資料就回傳新的空物件）
     */
    public static DriveStoreModel getDriveStoreModelBook(Context context, String book) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS + "_" + book, Context.MODE_PRIVATE);
        String json = prefs.getString(ANNOTATION_DATA, null);

        // Same fallbacks as getDriveStoreModel, applied to the book's own file.
        if (json == null || json.isEmpty()) {
            return new DriveStoreModel();
        }

        try {
            return gson.fromJson(json, DriveStoreModel.class);
        } catch (Exception e) {
            Log.w("Prefs", "讀取 " + ANNOTATION_DATA + " (book) JSON 損壞，回傳新物件", e);
            return new DriveStoreModel();
        }
    }

    /**
     * 設定最後一次上傳是否成功
     */
    public static void setLastUploadIsSuccess(Context context, boolean isSuccess) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LAST_UPLOAD_IS_SUCCESS, isSuccess);
        editor.apply();
    }

    /**
     * 取得最後一次上傳是否成功
     */
    public static boolean isLastUploadSuccess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(LAST_UPLOAD_IS_SUCCESS, false); // 預設為 false
    }

    /**
     * 抽屜 - 更新最後一支筆的顏色
     */
    public static void setLastPencilColor(Context context, String color) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_PENCIL_COLOR, color);
        editor.apply();
    }

    /**
     * 抽屜 - 取得最後一支筆的顏色
     */
    public static String getLastPencilColor(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        // With nothing saved, the last pencil colour is yellow.
        return prefs.getString(LAST_PENCIL_COLOR, DriveStoreHelper.PENCIL_COLOR_YELLOW);
    }

    /**
     * 抽屜 - RED - 更新最後一支筆的顏色
     */
    public static void setLastPencilColorAboutR(Context context, String color) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PENCIL_COLOR_ABOUT_RED, color);
        editor.apply();
    }

    /**
     * 抽屜 - RED - 取得最後一支筆的顏色
     */
    public static String getLastPencilColorAboutR(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        // Each slot defaults to its own matching colour constant until another value is saved for
        // it.
        return prefs.getString(PENCIL_COLOR_ABOUT_RED, DriveStoreHelper.PENCIL_COLOR_RED);
    }

    /**
     * 抽屜 - BLUE - 更新最後一支筆的顏色
     */
    public static void setLastPencilColorAboutB(Context context, String color) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PENCIL_COLOR_ABOUT_BLUE, color);
        editor.apply();
    }

    /**
     * 抽屜 - BLUE - 取得最後一支筆的顏色
     */
    public static String getLastPencilColorAboutB(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PENCIL_COLOR_ABOUT_BLUE, DriveStoreHelper.PENCIL_COLOR_BLUE);
    }

    /**
     * 抽屜 - GREEN - 更新最後一支筆的顏色
     */
    public static void setLastPencilColorAboutG(Context context, String color) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PENCIL_COLOR_ABOUT_GREEN, color);
        editor.apply();
    }

    /**
     * 抽屜 - GREEN - 取得最後一支筆的顏色
     */
    public static String getLastPencilColorAboutG(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PENCIL_COLOR_ABOUT_GREEN, DriveStoreHelper.PENCIL_COLOR_GREEN);
    }

    /**
     * 抽屜 - YELLOW - 更新最後一支筆的顏色
     */
    public static void setLastPencilColorAboutY(Context context, String color) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PENCIL_COLOR_ABOUT_YELLOW, color);
        editor.apply();
    }

    /**
     * 抽屜 - YELLOW - 取得最後一支筆的顏色
     */
    public static String getLastPencilColorAboutY(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        return prefs.getString(PENCIL_COLOR_ABOUT_YELLOW, DriveStoreHelper.PENCIL_COLOR_YELLOW);
    }

    /**
     * 抽屜 - 更新最後一支筆的粗細
     */
    public static void setLastPencilSize(Context context, String size) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(LAST_PENCIL_SIZE, size);
        editor.apply();
    }

    /**
     * 抽屜 - 取得最後一支筆的粗細
     */
    public static String getLastPencilSize(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ANNOTATION_PREFS, Context.MODE_PRIVATE);

        /* 平板使用大，手機使用寬 */
        if (Utility.isTablet(context)) {
            return prefs.getString(LAST_PENCIL_SIZE, DriveStoreHelper.PENCIL_SIZE_MEDIUM);
        } else {
            return prefs.getString(LAST_PENCIL_SIZE, DriveStoreHelper.PENCIL_SIZE_WIDE);
        }
    }

    /**
     * This history lives inside the shared model and is separate from the list CouponHelper keeps
     * under its own keys.
     */
    public static List<CouponHistoryData> getCouponHistoryDataList(Context context) {
        return getDriveStoreModel(context).getCouponHistoryDataList();
    }

    public static void saveCouponHistory(Context context, CouponHistoryData couponHistoryData) {
        // Loads the shared model, appends through addCouponHistoryData and writes the whole model
        // back.
        DriveStoreModel driveStoreModel = getDriveStoreModel(context);
        driveStoreModel.addCouponHistoryData(couponHistoryData);
        setDriveStoreModel(context, driveStoreModel);
    }

    public static void saveMarker(Context context, String filename, int pageNum, Bitmap markerData) {
        // replace strips every ".dcs" occurrence, so "a.dcs" selects the file key "a", while the
        // full filename is still used as the book name inside it.
        DriveStoreModel driveStoreModel = getDriveStoreModelBook(context, filename.replace(".dcs", ""));
        List<BookData> bookDataList = driveStoreModel.getBookData();

        BookData bookData = null;
        PageData pageData = new PageData();
        String note = "";
        boolean bmk = false;
        // Takes the first book whose name contains filename and removes it from the list, so
        // re-adding it at the end later keeps a single copy; break avoids
        // ConcurrentModificationException after the removal.
        for(BookData old: bookDataList){
            if(old.getBookName().contains(filename)){
                bookData = old;
                bookDataList.remove(old);
                break;
            }
        }

        // A book not stored yet is created with the full filename as its name.
        if (bookData == null) {
            bookData = new BookData();
            bookData.setBookName(filename);
        }

        // The old entry for this page number is dropped once its note and bookmark state are
        // copied, so each page number appears once in the book.
        for (PageData oldPage : bookData.getPageData()) {
            if (oldPage.getPageNum() == pageNum) {
                note = oldPage.getNoteContent();
                bmk = oldPage.checkBmk(context, filename, oldPage.getPageNum());
                bookData.getPageData().remove(oldPage);
                break;
            }
        }

        pageData.setPageNum(pageNum);
        // The bitmap is stored as Base64 text from Utility.encodeBitmapToBase64; getMarker
        // reverses this.
        pageData.setMarkerData(Utility.encodeBitmapToBase64(markerData));
        pageData.setNoteContent(note);
        // Boolean.compare(bmk, false) turns the flag into the int setBmk takes: 1 for true, 0 for
        // false.
        pageData.setBmk(Boolean.compare(bmk, false));
        bookData.addPageData(pageData);

        bookDataList.add(bookData);
        // checkModifyDateAndMerge compares this time to decide which model takes priority.
        driveStoreModel.setUpdateTime(Calendar.getInstance().getTimeInMillis());
        driveStoreModel.setBookData(bookDataList);
        setDriveStoreModelBook(context, driveStoreModel, filename.replace(".dcs", ""));
    }

    /**
     * Same read-modify-write as saveMarker, but it replaces the note and carries over the stored
     * marker data and bookmark flag; a page seen for the first time gets an empty marker string.
     */
    public static void saveNote(Context context, String filename, int pageNum, String noteContent) {
        DriveStoreModel driveStoreModel = getDriveStoreModelBook(context, filename.replace(".dcs", ""));
        List<BookData> bookDataList = driveStoreModel.getBookData();

        BookData bookData = null;
        PageData pageData = new PageData();
        String previousMarkerData = "";
        boolean bmk = false;
        for (BookData old : bookDataList) {
            if (old.getBookName().contains(filename)) {
                bookData = old;
                bookDataList.remove(old);
                break;
            }
        }

        if (bookData == null) {
            bookData = new BookData();
            bookData.setBookName(filename);
        }

        for (PageData oldPage : bookData.getPageData()) {
            if (oldPage.getPageNum() == pageNum) {
                previousMarkerData = oldPage.getMarkerData();
                bmk = oldPage.checkBmk(context, filename, oldPage.getPageNum());
                bookData.getPageData().remove(oldPage);
                break;
            }
        }

        pageData.setPageNum(pageNum);
        pageData.setNoteContent(noteContent);
        pageData.setMarkerData(previousMarkerData);
        pageData.setBmk(Boolean.compare(bmk, false));
        bookData.addPageData(pageData);

        bookDataList.add(bookData);
        driveStoreModel.setUpdateTime(Calendar.getInstance().getTimeInMillis());
        driveStoreModel.setBookData(bookDataList);
        setDriveStoreModelBook(context, driveStoreModel, filename.replace(".dcs", ""));
    }

    /**
     * Sets a page's bookmark from a string and keeps its note and marker data, which default to
     * empty strings for a new page.
     */
    public static void saveBmk(Context context, String filename, int pageNum, String bmk) {
        DriveStoreModel driveStoreModel = getDriveStoreModelBook(context, filename.replace(".dcs", ""));
        List<BookData> bookDataList = driveStoreModel.getBookData();

        BookData bookData = null;
        PageData pageData = new PageData();
        String previousMarkerData = "";
        String previousNoteData = "";
        for(BookData old: bookDataList){
            if(old.getBookName().contains(filename)){
                bookData = old;
                bookDataList.remove(old);
                break;
            }
        }

        if (bookData == null) {
            bookData = new BookData();
            bookData.setBookName(filename);
        }

        for (PageData oldPage : bookData.getPageData()) {
            if (oldPage.getPageNum() == pageNum) {
                previousNoteData = oldPage.getNoteContent();
                previousMarkerData = oldPage.getMarkerData();
                bookData.getPageData().remove(oldPage);
                break;
            }
        }

        pageData.setPageNum(pageNum);
        pageData.setNoteContent(previousNoteData);
        pageData.setMarkerData(previousMarkerData);
        // bmk must parse as an int, such as "1" or "0"; anything else throws NumberFormatException
        // before anything is saved.
        pageData.setBmk(Integer.parseInt(bmk));
        bookData.addPageData(pageData);

        bookDataList.add(bookData);
        driveStoreModel.setUpdateTime(Calendar.getInstance().getTimeInMillis());
        driveStoreModel.setBookData(bookDataList);
        setDriveStoreModelBook(context, driveStoreModel, filename.replace(".dcs", ""));
    }

    /**
     * Finds the book by exact name equality with filename, not the contains match the save methods
     * use, and decodes the page's Base64 marker; null when the book or page is absent.
     */
    public static Bitmap getMarker(Context context, String filename, int pageNum) {
        DriveStoreModel driveStoreModel = getDriveStoreModelBook(context, filename.replace(".dcs", ""));
        List<BookData> bookDataList = driveStoreModel.getBookData();
        for (BookData bookData : bookDataList) {
            if (bookData.getBookName().equals(filename)) {
                for (PageData pageData: bookData.getPageData()) {
                    if (pageData.getPageNum() == pageNum) {
                        return Utility.decodeBase64ToBitmap(pageData.getMarkerData());
                    }
                }
            }
        }

        return null;
    }

    public static Bitmap getMarker(Context context, String filename, int pageNum, int width, int height) {
        Bitmap bitmap = getMarker(context, filename, pageNum);

        if (bitmap != null) {
            // Scaling happens only when both sizes are non-zero; with either at 0 the decoded
            // bitmap is returned at its stored size, and the false flag skips bilinear filtering.
            if (height != 0 && width != 0) {
                return Bitmap.createScaledBitmap(bitmap, width, height, false);
            }

            return bitmap;
        }

        return null;
    }

    public static String getNote(Context context, String filename, int pageNum) {
        DriveStoreModel driveStoreModel = getDriveStoreModelBook(context, filename.replace(".dcs", ""));
        List<BookData> bookDataList = driveStoreModel.getBookData();
        for (BookData bookData : bookDataList) {
            if (bookData.getBookName().equals(filename)) {
                for (PageData pageData: bookData.getPageData()) {
                    if (pageData.getPageNum() == pageNum) {
                        return pageData.getNoteContent();
                    }
                }
            }
        }

        // Empty string when the book or the page has no entry.
        return "";
    }

    /**
     * Joins every non-blank note of the book, in stored page order, as trimmed text plus a page
     * label; note " hi " on stored page 0 gives "hi（p.1）;".
     */
    public static String getNotes(Context context, String filename, int pageNum, String none) {
        DriveStoreModel driveStoreModel = getDriveStoreModelBook(context, filename.replace(".dcs", ""));
        List<BookData> bookDataList = driveStoreModel.getBookData();
        String result = "";
        for (BookData bookData : bookDataList) {
            if (bookData.getBookName().equals(filename)) {
                for (PageData pageData: bookData.getPageData()) {
                    // The label shows the stored page number plus one; stored 4 prints as 5.
                    String currentPageNum = String.valueOf(pageData.getPageNum() + 1);
                    if (!pageData.getNoteContent().trim().isEmpty()) {
                        result += pageData.getNoteContent().trim() + "（p." + currentPageNum + "）;";
                    }
                }
            }
        }

        return result;
    }

    /**
     * Lists each page whose checkBmk is true as "第 N 頁;" with N the stored number plus one; pages
     * 0 and 2 give "第 1 頁;第 3 頁;", and none gives "".
     */
    public static String getBookMarkers(Context context, String filename, int pageNum, String none) {
        DriveStoreModel driveStoreModel = getDriveStoreModelBook(context, filename.replace(".dcs", ""));
        List<BookData> bookDataList = driveStoreModel.getBookData();
        String result = "";
        for (BookData bookData : bookDataList) {
            if (bookData.getBookName().equals(filename)) {
                for (PageData pageData: bookData.getPageData()) {
                    String currentPageNum = String.valueOf(pageData.getPageNum() + 1);
                    if (pageData.checkBmk(context, filename, pageData.getPageNum())) {
                        result += "第 " + currentPageNum + " 頁;";
                    }
                }
            }
        }

        return result;
    }

    /**
     * False when the book or page has no entry; otherwise the answer comes from that page's own
     * checkBmk.
     */
    public static boolean checkBmk(Context context, String filename, int pageNum) {
        DriveStoreModel driveStoreModel = getDriveStoreModelBook(context, filename.replace(".dcs", ""));
        List<BookData> bookDataList = driveStoreModel.getBookData();
        for (BookData bookData : bookDataList) {
            if (bookData.getBookName().equals(filename)) {
                for (PageData pageData: bookData.getPageData()) {
                    if (pageData.getPageNum() == pageNum) {
                        return pageData.checkBmk(context, filename, pageNum);
                    }
                }
            }
        }

        return false;
    }


    /* DriveStoreModel Merge*/
    public static DriveStoreModel checkModifyDateAndMerge(Context context, DriveStoreModel cloud){
        // The cloud copy is merged with the shared model, not with any per-book file.
        DriveStoreModel local = DriveStoreHelper.getDriveStoreModel(context);
        return checkModifyDateAndMerge(cloud, local);
    }

    /**
     * The model with the later update time becomes the merge target and wins conflicts, while
     * equal times favour local; cloud 200 against local 100 makes cloud the target.
     */
    public static DriveStoreModel checkModifyDateAndMerge(DriveStoreModel cloud, DriveStoreModel local){
        /* update time最新的賦予主導權 */
        if(cloud.getUpdateTime() > local.getUpdateTime()){
            return mergeTwoData(cloud, local);
        }

        return mergeTwoData(local, cloud);
    }

    /**
     * Mutates and returns target. Origin books and pages are added only when target has no book of
     * that name or no page of that number, so target pages are never overwritten, and added
     * objects are origin's own instances.
     */
    public static DriveStoreModel mergeTwoData(DriveStoreModel target, DriveStoreModel origin){
        for(BookData originBook: origin.getBookData()){
            boolean findExistBook = false;
            for(BookData targetBook: target.getBookData()){
                if(targetBook.getBookName().equals(originBook.getBookName())){
                    findExistBook = true;
                    for(PageData originPageData: originBook.getPageData()){

                        boolean findExistPage = false;

                        for(PageData targetPageData: targetBook.getPageData()) {

                            if(targetPageData.getPageNum() == originPageData.getPageNum()){
                                findExistPage = true;
                                break;
                            }
                        }

                        if(!findExistPage){
                            // A page-number match alone decides a conflict; the target page keeps
                            // its marker, note and bookmark.
                            targetBook.getPageData().add(originPageData);
                        }

                    }
                    break;
                }
            }

            if(!findExistBook){
                target.getBookData().add(originBook);
            }

        }

        List<CouponHistoryData> originHistory = origin.getCouponHistoryDataList();
        List<CouponHistoryData> targetHistory = target.getCouponHistoryDataList();
        // Removes from origin every history entry whose JSON equals some target entry's, so exact
        // copies are not added twice, while entries that differ in any field both survive; the
        // iterator's remove allows deleting during the walk.
        for(CouponHistoryData target_couponHistoryData: targetHistory){
            for(Iterator<CouponHistoryData> iterator = originHistory.iterator(); iterator.hasNext();){
                CouponHistoryData origin_couponHistoryData = iterator.next();
                if(new Gson().toJson(target_couponHistoryData).equals(new Gson().toJson(origin_couponHistoryData))){
                    iterator.remove();
                }
            }
        }

        // The remaining origin entries follow target's own, keeping target entries first.
        targetHistory.addAll(originHistory);
        target.setCouponHistoryDataList(targetHistory);
        // Stamping the merge time makes the result newer than both inputs, so a later merge gives
        // it priority.
        target.setUpdateTime(Calendar.getInstance().getTimeInMillis());

        return target;
    }

}
