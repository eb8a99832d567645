/*
 * Exercises the download screen for a book or a batch: whether its button offers a download,
 * enqueuing the zip with DownloadManager, and installing the zip once a completion broadcast
 * arrives. start() builds the activity from book number, batch and type extras and makes
 * AsyncTasks run inline. serve() writes files into the folder named by the book.server.folder
 * system property, and tests expect the screen's description, cover and zip URLs to return those
 * files. download() copies the requested URL to the request's destination and sets the request's
 * status, and complete() sends the broadcast, after which tests check the button text, the
 * database, the encrypted .dcs on storage and the shelf.
 */
package tw.org.miroria.standingorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.melveren.yaimm.DBAdapter;
import tw.melveren.yaimm.PublicFunction;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Static because start() is static; keeps the controller of the latest screen so a test can
     * pause, stop and restart that same activity.
     */
    private static ActivityController<DownloadActivity> screen;

    static DownloadActivity start(String no, String batch, String type) {
        Intent i = new Intent().putExtra("book_number", no).putExtra("batch", batch).putExtra("type", type);
        // Every start() sets AsyncTask back to running on the calling thread, so a test that wants
        // to hold background tasks must override the executor after its last start().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DownloadActivity a = (screen = Robolectric.buildActivity(DownloadActivity.class, i).setup()).get();
        // Lets a second of main-looper time pass so work posted during setup has run before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return a;
    }

    /**
     * Returns an open adapter; the caller closes it.
     */
    static DBAdapter db(Context c) {
        return new DBAdapter(c).open();
    }

    private static Button button(Activity a) {
        return a.findViewById(R.id.downloadButton);
    }

    /**
     * Asserts exactly count requests were enqueued and returns the first, or null when count is 0.
     */
    private DownloadManager.Request request(Activity a, int count) {
        var dm = shadowOf(a.getSystemService(DownloadManager.class));
        assertEquals(count, dm.getRequestCount());
        return count == 0 ? null : dm.getRequest(0);
    }

    @Test
    public void ownedBatchDownloadsTheZip_elseBuyFirst() {
        DBAdapter db = db(ctx);
        // Owning batch 2024a of type 000 allows downloading book 1044.
        db.addOrderProduct("2024a", "000");
        DownloadActivity a = start("1044", "2024a", "000");
        assertEquals("下載", button(a).getText().toString());
        button(a).performClick();
        assertEquals("https://books.example/subs_product_file/1044.zip",
                shadowOf(request(a, 1)).getUri().toString());
        // While the download runs the button reads 下載中 and is disabled.
        assertEquals("下載中", button(a).getText().toString());
        assertFalse(button(a).isEnabled());

        // Once the book is in the database a new screen offers 重新下載; for a batch not owned, 2024b,
        // the button asks to buy first and is disabled.
        db.addBook("1044", "書", 1);
        assertEquals("重新下載", button(start("1044", "2024a", "000")).getText().toString());
        Button buy = button(start("1045", "2024b", "000"));
        assertEquals("請先購買基本訂戶", buy.getText().toString());
        assertFalse(buy.isEnabled());
        db.close();
    }

    /**
     * new File(null) throws NullPointerException, so the build must set book.server.folder for
     * this class to initialise.
     */
    static final File SERVER = new File(System.getProperty("book.server.folder"));

    /**
     * Writes or overwrites one file at a path relative to the server folder, making its parent
     * folders.
     */
    static void serve(String path, byte[] bytes) throws Exception {
        File f = new File(SERVER, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /**
     * A screen with no cover still has a BitmapDrawable, whose null bitmap counts as width 0.
     */
    static void assertShowsBook(Activity a, String text, int width) {
        assertEquals(text, ((TextView) a.findViewById(R.id.bookInfoTextView)).getText().toString());
        Bitmap cover = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageBookView)).getDrawable()).getBitmap();
        assertEquals(width, cover == null ? 0 : cover.getWidth());
    }

    @Test
    public void showsTheServersDescriptionAndCover_emptyForAMissingNumber() throws Exception {
        // A 40 by 60 JPEG is served as the cover, so a width of 40 shows the served image is
        // displayed.
        Bitmap bmp = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        serve("subs_product_desc/3001.txt", "第一行\n第二行".getBytes("UTF-8"));
        serve("subs_product_pic/3001.jpg", jpg.toByteArray());
        // Each description line is shown followed by a newline, the last one included.
        assertShowsBook(start("3001", "2024a", "000"), "第一行\n第二行\n", 40);
        // Nothing served for 3002 gives empty text and no bitmap.
        assertShowsBook(start("3002", "2024a", "000"), "", 0);
        // The purchase screen takes the number as productid and shows the same description and
        // cover.
        Intent i = new Intent().putExtra("productid", "3001").putExtra("type", "000");
        PurchaseActivity p = Robolectric.buildActivity(PurchaseActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShowsBook(p, "第一行\n第二行\n", 40);
    }

    @Test
    public void unpaidBillingRefusesASingleBook() {
        // Type 001 for a single book: the click enqueues nothing, the button ends disabled, and no
        // 000 order is recorded for 2050.
        DownloadActivity a = start("2050", "2024a", "001");
        button(a).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(request(a, 0));
        assertFalse(button(a).isEnabled());
        DBAdapter db = db(ctx);
        assertFalse(db.IsOrderProductExist("2050", "000"));
        db.close();
    }

    /**
     * Writes a one-page <no>.pdf and a <no>.plist with bookName and bookCategory 2 into dir, and
     * returns dir so calls chain into one folder.
     */
    private File book(File dir, String no, String name) throws Exception {
        PDDocument doc = new PDDocument();
        doc.addPage(new PDPage());
        doc.save(new File(dir, no + ".pdf"));
        doc.close();
        NSDictionary plist = new NSDictionary();
        plist.put("bookName", name);
        plist.put("bookCategory", 2);
        PropertyListParser.saveAsXML(plist, new File(dir, no + ".plist"));
        return dir;
    }

    /**
     * Packs the named cache files into <no>.zip with standard zip encryption; the password is
     * getDecodePassWord of the number with every z removed.
     */
    private byte[] zip(String no, String... files) throws Exception {
        File zip = new File(ctx.getCacheDir(), no + ".zip");
        ZipParameters p = new ZipParameters();
        p.setEncryptFiles(true);
        p.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
        p.setPassword(PublicFunction.getDecodePassWord(no.replaceAll("z", "")));
        ArrayList<File> list = new ArrayList<>();
        for (String f : files) list.add(new File(ctx.getCacheDir(), f));
        new ZipFile(zip).addFiles(list, p);
        return Files.readAllBytes(zip.toPath());
    }

    /**
     * Id of the latest enqueued request, taken as the request count minus one; complete()
     * broadcasts it.
     */
    private long downloadId;

    // the book server holds the zip; Download enqueues its URL; the run plays the system downloader's part
    private DownloadActivity download(String no, byte[] zip, int status) throws Exception {
        serve("subs_product_file/" + no + ".zip", zip);
        DBAdapter db = db(ctx);
        // Owning batch 2024a enables the download button.
        db.addOrderProduct("2024a", "000");
        db.close();
        DownloadActivity a = start(no, "2024a", "000");
        button(a).performClick();
        var dm = shadowOf(a.getSystemService(DownloadManager.class));
        // Picks the request just enqueued by this click, not one left from an earlier download in
        // the same test.
        var r = shadowOf(dm.getRequest(downloadId = dm.getRequestCount() - 1));
        File dest = new File(r.getDestination().getPath());
        dest.getParentFile().mkdirs();
        // Copies the bytes at the requested URL to the request's destination path, after creating
        // its folder.
        try (InputStream in = new URL(r.getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath());
        }
        // The activity reads this status for the id when the completion arrives; SUCCESSFUL leads
        // to an install, FAILED to 下載失敗.
        r.setStatus(status);
        return a;
    }

    private void complete(long id) {
        // Broadcasts the completion for one id and drains the main looper so the receiver has run.
        ctx.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void install(String no, String... files) throws Exception {
        DownloadActivity a = download(no, zip(no, files), DownloadManager.STATUS_SUCCESSFUL);
        complete(downloadId);
        assertEquals("安裝完成", button(a).getText().toString());
    }

    /**
     * Checks the database row, and that storage/book/<no>/<no>.dcs opens only with the derived
     * password.
     */
    private void assertInstalled(String no) throws Exception {
        DBAdapter db = db(ctx);
        assertTrue(db.IsBookExist(no));
        db.close();
        File dcs = new File(YaimmStatic.getStorageDirectory(ctx) + "/book/" + no + "/" + no + ".dcs");
        try {
            PDDocument.load(dcs).close();
            fail("opened without password");
        } catch (java.io.IOException expected) {
        }
        PDDocument.load(dcs, PublicFunction.getDecodePassWord(no)).close();
    }

    private BookShelfActivity shelfActivity;

    private List<String> shelf() {
        // Builds a new shelf each call so it reads the database as it is now, and keeps it for row
        // clicks.
        BookShelfActivity s = shelfActivity = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        ListView lv = s.findViewById(R.id.list);
        ListAdapter ad = lv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++)
            rows.add(((TextView) ad.getView(i, null, lv).findViewById(R.id.tv1)).getText().toString());
        return rows;
    }

    @Test
    public void completedDownloadsInstallAPackageThenABook() throws Exception {
        // All three books are written into the cache folder; each zip packs only the files it
        // names.
        File dir = book(book(book(ctx.getCacheDir(), "1044", "詩歌本"), "2019", "甲"), "2148", "乙");
        // pklist.plist lists the numbers of the books the package holds.
        Files.write(new File(dir, "pklist.plist").toPath(), ("<?xml version=\"1.0\"?>\n<plist><array>\n"
                + "<string>2019</string>\n<string>2148</string>\n</array></plist>\n").getBytes());
        // A package zip installs every listed book: 2019 and 2148 reach the shelf, and the package
        // number itself does not show as a book.
        install("2024pk1", "pklist.plist", "2019.pdf", "2019.plist", "2148.pdf", "2148.plist");
        assertInstalled("2019");
        assertInstalled("2148");
        assertEquals(Arrays.asList("號碼排序：共 2 本", "甲", "乙"), shelf());

        install("1044", "1044.pdf", "1044.plist");
        assertInstalled("1044");
        // A single-book install leaves no downloaded zip in the storage temp folder.
        assertFalse(new File(YaimmStatic.getStorageDirectory(ctx) + "/temp/1044.zip").exists());
        assertEquals(Arrays.asList("號碼排序：共 3 本", "詩歌本", "甲", "乙"), shelf());
        ListView lv = shelfActivity.findViewById(R.id.list);
        // Row 1 is 詩歌本; the intent it starts is used to build the reader.
        lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
        MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class,
                shadowOf(shelfActivity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The reader stays open and takes the book name as its title.
        assertFalse(reader.isFinishing());
        assertEquals("詩歌本", reader.getTitle().toString());
    }

    @Test
    public void installRunsInTheBackground_onlyForItsOwnSuccessfulDownloadOfAWholeZip() throws Exception {
        book(ctx.getCacheDir(), "1046", "讚美");
        DownloadActivity a = download("1046", zip("1046", "1046.pdf", "1046.plist"), DownloadManager.STATUS_SUCCESSFUL);
        // The completion below arrives while the screen is stopped.
        screen.pause().stop();
        // A completion for another id changes nothing; the button still reads 下載中.
        complete(downloadId + 1);
        assertEquals("下載中", button(a).getText().toString());
        List<Runnable> background = new ArrayList<>();
        // From here AsyncTasks are held in a list instead of run; the next start(), inside
        // download(), sets them back to inline.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        complete(downloadId);
        // Exactly one background task is queued for the install, and it is run by hand before the
        // screen comes back.
        assertEquals(1, background.size());
        background.get(0).run();
        screen.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("安裝完成", button(a).getText().toString());
        assertInstalled("1046");

        // A zip holding only 1046.plist under number 1047; cut in half it cannot be unpacked, so
        // the install fails and no book is added.
        byte[] whole = zip("1047", "1046.plist");
        a = download("1047", Arrays.copyOf(whole, whole.length / 2), DownloadManager.STATUS_SUCCESSFUL);
        complete(downloadId);
        assertEquals("安裝失敗", button(a).getText().toString());
        // The whole zip with a FAILED status is never installed; the button reports the failed
        // download.
        a = download("1048", whole, DownloadManager.STATUS_FAILED);
        complete(downloadId);
        assertEquals("下載失敗", button(a).getText().toString());
        DBAdapter db = db(ctx);
        assertFalse(db.IsBookExist("1047"));
        assertFalse(db.IsBookExist("1048"));
        db.close();
    }
}
