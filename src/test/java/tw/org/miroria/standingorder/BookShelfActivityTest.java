/*
 * Drives the book shelf screen under Robolectric. Each test first writes books into the database
 * through DBAdapter, and sometimes files under the storage book folder or entries in shared
 * preferences, then start() builds the activity. The ListView's adapter items are row views: row 0
 * is a header whose tv1 reads the sort label and book count, and rows 1 onward carry each book's
 * number in tv2, which nos() collects in display order. Tests click buttons or rows and check the
 * header, the order of numbers, toasts, dialogs, started intents and what was written to disk or
 * preferences. The last tests cover one-time data migrations at first start and the export of
 * annotation preferences into the Downloads collection.
 */
package tw.org.miroria.standingorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.melveren.bmk.YaimmBmkDbHelper;
import tw.melveren.yaimm.DBAdapter;
import tw.melveren.yaimm.PublicFunction;

@RunWith(RobolectricTestRunner.class)
public class BookShelfActivityTest {
    /**
     * Robolectric supplies a fresh application for each test, so books and preferences seeded in
     * one test do not show up in another.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by start(), so every helper that reads the list needs start() to have run first.
     */
    private BookShelfActivity act;

    /**
     * Arguments come in pairs of book number then name, e.g. seed("600-1", "詩歌一") adds one book;
     * an odd count throws ArrayIndexOutOfBoundsException on noName[i + 1]. Tests call it before
     * start() so the books are in place when the screen first loads.
     */
    private void seed(String... noName) {
        DBAdapter db = new DBAdapter(app).open();
        for (int i = 0; i < noName.length; i += 2) db.addBook(noName[i], noName[i + 1], 0);
        db.close();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so the list is on screen
        // when it returns.
        act = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
    }

    private ListView lv() {
        return act.findViewById(R.id.list);
    }

    private TextView cell(int row, int id) {
        // The adapter hands back each row as a View from getItem, so the cell is looked up inside
        // that item rather than through getView.
        return ((View) lv().getAdapter().getItem(row)).findViewById(id);
    }

    private String header() {
        // Row 0 is the header; its tv1 holds text such as "號碼排序：共 6 本", the sort label followed by
        // the count.
        return cell(0, R.id.tv1).getText().toString();
    }

    private List<String> nos() {
        List<String> l = new ArrayList<>();
        // Starts at 1 to skip the header, so a shelf with no books yields an empty list.
        for (int i = 1; i < lv().getAdapter().getCount(); i++) l.add(cell(i, R.id.tv2).getText().toString());
        return l;
    }

    private void click(int id) {
        act.findViewById(id).performClick();
    }

    private SharedPreferences so() {
        return app.getSharedPreferences("SoPrefs", Context.MODE_PRIVATE);
    }

    private void longPressOk(int row) {
        // Calls the long-click listener directly with a null view and requires it to return true,
        // meaning the press was handled; then confirms the dialog and drains the main looper so
        // work posted by the OK button finishes before the caller checks.
        assertTrue(lv().getOnItemLongClickListener().onItemLongClick(lv(), null, row, lv().getAdapter().getItemId(row)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listByCategory() {
        // Six books in three groups: numbers starting 01 under the bible button, 600-1 under the
        // hymn button, and the 4xxx ones under LS.
        seed("0117-1", "聖經一", "0120-2", "聖經二", "600-1", "詩歌一", "4113-1", "生命讀經乙", "4185-1", "生命讀經甲", "4000-1", "生命讀經丙");
        start();
        assertEquals("號碼排序：共 6 本", header());
        // Default order compares numbers as strings, so 4000-1, 4113-1 and 4185-1 come before
        // 600-1 because '4' sorts before '6'.
        assertEquals(Arrays.asList("0117-1", "0120-2", "4000-1", "4113-1", "4185-1", "600-1"), nos());
        click(R.id.orderbybible);
        assertEquals("聖經排序：共 2 本", header());
        assertEquals(Arrays.asList("0117-1", "0120-2"), nos());
        click(R.id.orderbyhy);
        assertEquals(Arrays.asList("600-1"), nos());
        click(R.id.orderbytype);
        assertEquals("LS排序：共 3 本", header());
        // The LS list runs 4185-1, 4113-1, 4000-1, the reverse of number order.
        assertEquals(Arrays.asList("4185-1", "4113-1", "4000-1"), nos());
        // While a category is shown, the number button opens a dialog instead of re-sorting, so
        // the header keeps the LS label.
        click(R.id.orderbynumber);
        assertEquals("LS排序：共 3 本", header());
        // Picking the dialog's first item switches back to all six books.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("全部排序：共 6 本", header());
    }

    @Test
    public void search() {
        seed("0117-1", "聖經一", "600-1", "詩歌一", "600-2", "詩歌二");
        start();
        EditText field = act.findViewById(R.id.search_data);
        field.setText("0117");
        // Both the key-down and key-up of Enter are sent, as a real key press delivers both; after
        // the search the field is empty.
        field.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(Arrays.asList("0117-1"), nos());
        assertEquals("", field.getText().toString());
        field.setText("詩歌");
        // The search button matches titles too: 詩歌 selects both hymn books by name.
        click(R.id.search);
        assertEquals(Arrays.asList("600-1", "600-2"), nos());
        // A second press with no new text brings back the full number-sorted shelf of three.
        click(R.id.search);
        assertEquals("號碼排序：共 3 本", header());
    }

    @Test
    public void recentlyRead() {
        seed("0117-1", "聖經一", "600-1", "詩歌一", "8886", "x");
        start();
        // With no recent entries the button only shows the noRecent toast and leaves the number
        // view in place.
        click(R.id.recent);
        assertEquals(app.getString(R.string.noRecent), ShadowToast.getTextOfLatestToast());
        assertEquals("號碼排序：共 3 本", header());
        so().edit().putLong("recent0117-1.dcs", 100L).putLong("recent600-1.dcs", 300L)
                .putLong("recent8886.dcs", 900L).putInt("page600-1.dcs", 4).commit();
        click(R.id.recent);
        // Two books are expected, 600-1 (time 300) ahead of 0117-1 (time 100), so later reads come
        // first; 8886 is not among them.
        assertEquals("最近閱讀排序：共 2 本", header());
        assertEquals(Arrays.asList("600-1", "0117-1"), nos());
    }

    @Test
    public void headerSortToggle() {
        seed("2-10", "課程（七）", "2-9", "課程（四）", "10-1", "課程（一）", "3", "課程（二）");
        start();
        // Default order is plain string order: "10-1" < "2-10" < "2-9" < "3" character by
        // character.
        assertEquals(Arrays.asList("10-1", "2-10", "2-9", "3"), nos());
        // Each click on the header's sort_type view moves to the next order, and its text names
        // the current mode.
        TextView toggle = cell(0, R.id.sort_type);
        assertTrue(toggle.getText().toString().startsWith("預設"));
        toggle.performClick();
        assertTrue(toggle.getText().toString().startsWith("號碼升冪"));
        // Ascending by number compares the parts as numbers, so 2-9 precedes 2-10 and 3 precedes
        // 10-1.
        assertEquals(Arrays.asList("2-9", "2-10", "3", "10-1"), nos());
        toggle.performClick();
        assertEquals(Arrays.asList("10-1", "3", "2-10", "2-9"), nos());
        toggle.performClick();
        assertTrue(toggle.getText().toString().startsWith("書名"));
        // In the expected name order the titles' numerals read 一, 二, 四, 七.
        assertEquals(Arrays.asList("10-1", "3", "2-9", "2-10"), nos());
        toggle.performClick();
        // A fourth click gives ascending number order again.
        assertEquals(Arrays.asList("2-9", "2-10", "3", "10-1"), nos());
    }

    @Test
    public void longPressDeletesOrUnlists() throws Exception {
        seed("0117-1", "聖經一", "600-1", "詩歌一");
        // A book folder holding its .dcs file, which deleting the book must remove.
        File dir = new File(YaimmStatic.getStorageDirectory(app) + "/book/600-1/");
        dir.mkdirs();
        assertTrue(new File(dir, "600-1.dcs").createNewFile());
        // 0117-1 gets a reading record so it shows in the recent view later.
        so().edit().putLong("recent0117-1.dcs", 1L).putInt("page0117-1.dcs", 3).commit();
        start();
        // A long press on the header row is not handled and returns false.
        assertFalse(lv().getOnItemLongClickListener().onItemLongClick(lv(), null, 0, 0));
        // Row 2 is 600-1, after the header and 0117-1; confirming removes its folder, its row and
        // shows the delBookHint toast.
        longPressOk(2);
        assertFalse(dir.exists());
        assertEquals(Arrays.asList("0117-1"), nos());
        assertEquals(app.getString(R.string.delBookHint), ShadowToast.getTextOfLatestToast());
        click(R.id.recent);
        // In the recent view the same long press only clears the recent and page entries; the book
        // stays in the database.
        longPressOk(1);
        assertFalse(so().contains("recent0117-1.dcs") || so().contains("page0117-1.dcs"));
        DBAdapter db = new DBAdapter(app).open();
        assertTrue(db.IsBookExist("0117-1"));
        db.close();
    }

    @Test
    public void openBook() throws Exception {
        // The database number has a leading z, while the files in its folder are named without it
        // and the password is derived from the number without it.
        seed("z5068-1", "書");
        File dir = new File(YaimmStatic.getStorageDirectory(app) + "/book/z5068-1/");
        dir.mkdirs();
        File dcs = new File(dir, "5068-1.dcs");
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            // Saved as a plain one-page PDF with no password.
            doc.save(dcs);
        }
        // Index entries become the outline passed to the reader, each as a page and title pair.
        NSDictionary entry = new NSDictionary();
        entry.put("PageNum", "3");
        entry.put("Title", "第一章");
        NSDictionary root = new NSDictionary();
        root.put("bookName", "書名甲");
        root.put("pdfDirection", "01");
        root.put("Index", new NSArray(entry));
        PropertyListParser.saveAsXML(root, new File(dir, "5068-1.plist"));
        start();
        lv().performItemClick(null, 1, lv().getAdapter().getItemId(1));
        Intent i = shadowOf(act).getNextStartedActivity();
        assertEquals(MuPDFActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(Uri.parse("file://" + dcs.getPath()), i.getData());
        String pw = PublicFunction.getDecodePassWord("5068-1");
        assertEquals(pw, i.getStringExtra("BOOK_PASSWORD"));
        assertEquals("書名甲", i.getStringExtra("EBOOK_NAME"));
        assertEquals("01", i.getStringExtra("EBOOK_DIRECTION"));
        // The outline extra prints as a list of [page, title] lists.
        assertEquals("[[3, 第一章]]", String.valueOf(i.getSerializableExtra("EBOOK_OUTLINE")));
        // The plist direction "01" is kept in SoPrefs as "1".
        assertEquals("1", so().getString("pdfDirection", null));
        // The file was written with no password above, so this passing shows that opening the book
        // encrypted it in place with the derived password.
        try (PDDocument doc = PDDocument.load(dcs, pw)) {
            assertTrue(doc.isEncrypted());
        }
    }

    /**
     * NATIVE mode runs real bitmap encoding and decoding, so the PNG written here decodes to its
     * true size.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsBookWithIconUnderNativeGraphics() throws Exception {
        seed("600-1", "詩歌一");
        File dir = new File(YaimmStatic.getStorageDirectory(app) + "/book/600-1/");
        dir.mkdirs();
        // A PNG named <number>l.png inside the book folder becomes the row icon; at 12 by 16
        // pixels, a width of 12 shows that file was loaded.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "600-1l.png"))) {
            Bitmap.createBitmap(12, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        start();
        assertEquals(Arrays.asList("600-1"), nos());
        ImageView icon = ((View) lv().getAdapter().getItem(1)).findViewById(R.id.icon);
        assertEquals(12, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void marketOpensStore() {
        start();
        click(R.id.market);
        assertEquals(WebLoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsOpenAndReload() {
        seed("600-1", "詩歌一");
        start();
        click(R.id.setting);
        assertEquals(Preferences.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Row 1 is the only book; its title size is the baseline.
        float size = cell(1, R.id.tv1).getTextSize();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
        // The size is stored as a string; "2.0" doubles the title size, and the check passes with
        // no restart, so the screen reacts to the preference change itself.
        p.edit().putString("book_fontsize", "2.0").commit();
        assertEquals(size * 2, cell(1, R.id.tv1).getTextSize(), 0.5f);
        // Keeps the current adapter so the theme change can be shown to replace it.
        Object adapter = lv().getAdapter();
        p.edit().putString("theme", "3").commit();
        // Theme "3" builds a new adapter and paints book_ll with grey_color.
        assertNotSame(adapter, lv().getAdapter());
        assertEquals(app.getResources().getColor(R.drawable.grey_color),
                ((ColorDrawable) act.findViewById(R.id.book_ll).getBackground()).getColor());
    }

    @Test
    public void firstStartMigrations() throws Exception {
        // Old shared store: update_time 5 and book_data for A.dcs and B.dcs, where B's entry has
        // no page_data.
        app.getSharedPreferences("ANNOTATION_PREFS", Context.MODE_PRIVATE).edit().putString("ANNOTATION_DATA",
                "{\"update_time\":5,\"book_data\":[{\"book_name\":\"A.dcs\",\"page_data\":[]},{\"book_name\":\"B.dcs\"}]}").commit();
        // Writes a bookmark row for C.dcs page 7 straight into the old bmk table before the
        // activity starts.
        YaimmBmkDbHelper old = new YaimmBmkDbHelper(app);
        old.getWritableDatabase().execSQL("INSERT INTO bmk VALUES (?, ?, ?)", new Object[]{"C.dcs", 7, 0});
        old.close();
        start();
        // Starting the activity moved each book entry into its own store, keyed by the name
        // without .dcs; an absent page_data does not stop B.
        assertEquals("A.dcs", DriveStoreHelper.getDriveStoreModelBook(app, "A").getBookData().get(0).getBookName());
        assertEquals("B.dcs", DriveStoreHelper.getDriveStoreModelBook(app, "B").getBookData().get(0).getBookName());
        String rest = app.getSharedPreferences("ANNOTATION_PREFS", Context.MODE_PRIVATE).getString("ANNOTATION_DATA", "");
        // The moved entries are taken out of the shared store, and both flags below read 1.
        assertFalse(new JSONObject(rest).has("book_data"));
        SharedPreferences once = app.getSharedPreferences("split_prefs_once", Context.MODE_PRIVATE);
        assertEquals(1, once.getInt("split_once", 0));
        assertEquals(1, once.getInt("splitdb_once", 0));
        // The old bookmark now answers for page 7 only.
        assertTrue(DriveStoreHelper.checkBmk(app, "C.dcs", 7));
        assertFalse(DriveStoreHelper.checkBmk(app, "C.dcs", 8));
    }

    @Test
    public void exportPrefsToDownloads() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Uri downloads = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        // With no annotation preferences written, the export inserts nothing.
        BookShelfActivity.exportSharedPrefsToDownloads(app);
        assertTrue(resolver.getInsertStatements().isEmpty());
        app.getSharedPreferences("ANNOTATION_PREFS", Context.MODE_PRIVATE).edit()
                .putString("ANNOTATION_DATA", "{}").putBoolean("LAST_UPLOAD_IS_SUCCESS", true).commit();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first insert returns the Downloads URI with id 1 appended; the bytes the export
        // writes there are captured in out.
        resolver.registerOutputStream(Uri.parse(downloads + "/1"), out);
        BookShelfActivity.exportSharedPrefsToDownloads(app);
        ContentValues v = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals(downloads, resolver.getInsertStatements().get(0).getUri());
        assertTrue(v.getAsString(MediaStore.Downloads.DISPLAY_NAME).matches("annotation_prefs_backup_\\d+\\.json"));
        assertEquals("application/json", v.getAsString(MediaStore.Downloads.MIME_TYPE));
        // The JSON keeps each preference with its type: the string stays a string and the boolean
        // a boolean.
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        assertEquals("{}", json.getString("ANNOTATION_DATA"));
        assertTrue(json.getBoolean("LAST_UPLOAD_IS_SUCCESS"));
        // The update clears IS_PENDING to 0, which in MediaStore makes the finished file visible.
        assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.Downloads.IS_PENDING));
    }
}
