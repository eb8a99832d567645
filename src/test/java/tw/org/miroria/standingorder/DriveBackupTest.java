/*
 * Runs the Google Drive backup started from the shelf's upload button: a confirm dialog, a Google
 * sign-in result for a test account, then background work that syncs per-book
 * ANNOTATION_PREFS_<book> files and a STORE_DATA coupon list with a folder named after the
 * package. The test reaches the same account's server files through its own Drive client, so it
 * can place files before a backup and inspect them after. Per-book files move by update_time, the
 * newer copy, local or server, replacing the other, and a failed transfer leaves the local file as
 * it was. Coupons stored for this account can become order products, and a cancelled dialog, a
 * failed sign-in or a failed listing sets the login or last-upload flag to false.
 */
package tw.org.miroria.standingorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.artifex.mupdfdemo.cache.CouponHelper;
import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.artifex.mupdfdemo.model.CouponHistoryData;
import com.artifex.mupdfdemo.model.DriveStoreModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import tw.melveren.yaimm.DBAdapter;
import tw.org.miroria.standingorder.util.NewGoogleDriveHelper;

/** The Google Drive backup against the sign-in stand-in and the Drive server stand-in (stubs/server/DriveServer). */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * nanoTime makes the account unique per test, so server files kept for other accounts do not
     * show up here.
     */
    private final String email = "reader" + System.nanoTime() + "@example.com";
    /**
     * Sends the account email as the bearer token, so this client sees the same files as the app
     * signed in with that account.
     */
    private final Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
            r -> r.getHeaders().setAuthorization("Bearer " + email)).setApplicationName("test").build();
    private BookShelfActivity act;

    @Before
    public void device() {
        new java.io.File("/data/data/" + app.getPackageName()).mkdirs();
        // A new shelf for each test; its upload button starts the backup.
        act = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
    }

    /**
     * Text in the shape of a preferences XML file holding only ANNOTATION_DATA, quotes escaped as
     * &quot;; e.g. prefs(200) has update_time 200 and empty book_data.
     */
    private static String prefs(long updateTime) {
        return "<?xml version='1.0' encoding='utf-8' standalone='yes' ?>\n<map>\n    <string name=\"ANNOTATION_DATA\">"
                + "{&quot;update_time&quot;:" + updateTime + ",&quot;book_data&quot;:[]}</string>\n</map>\n";
    }

    /**
     * commit() writes the per-book preferences file to disk at once, so localFile(book) exists for
     * upload and byte comparison.
     */
    private void local(String book, long updateTime) {
        app.getSharedPreferences("ANNOTATION_PREFS_" + book, Context.MODE_PRIVATE).edit()
                .putString("ANNOTATION_DATA", "{\"update_time\":" + updateTime + ",\"book_data\":[]}").commit();
    }

    private java.io.File localFile(String book) {
        return new java.io.File(app.getApplicationInfo().dataDir, "shared_prefs/ANNOTATION_PREFS_" + book + ".xml");
    }

    /**
     * Null content creates a folder with no body; a non-null appTime goes into appProperties as
     * update_time, the value compared with the local update_time. Returns the new file's id.
     */
    private String upload(String name, String parent, String appTime, String content) throws Exception {
        File meta = new File().setName(name).setParents(Collections.singletonList(parent));
        if (content == null) meta.setMimeType("application/vnd.google-apps.folder");
        if (appTime != null) meta.setAppProperties(Collections.singletonMap("update_time", appTime));
        return (content == null ? drive.files().create(meta)
                : drive.files().create(meta, new ByteArrayContent("application/xml", content.getBytes("UTF-8")))).execute().getId();
    }

    private File find(String name) throws Exception {
        // Searches the whole account for the first file with that exact name that is not trashed;
        // files(*) fills in parents, appProperties and mimeType. Returns null when none match.
        List<File> files = drive.files().list().setQ("name = '" + name + "' and trashed = false").setFields("files(*)").execute().getFiles();
        return files.isEmpty() ? null : files.get(0);
    }

    /** Where the Drive stand-in keeps this account's files: <id>.json the metadata, <id> the content. */
    private java.nio.file.Path stored(String name) throws Exception {
        // Creates the account's folder first, so a file can be placed there before anything was
        // uploaded.
        return Files.createDirectories(java.nio.file.Paths.get("target/drive-server", email)).resolve(name);
    }

    private String content(File file) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drive.files().get(file.getId()).executeMediaAndDownloadTo(out);
        return out.toString("UTF-8");
    }

    private DriveStoreModel storeData() throws Exception {
        // Reads STORE_DATA from the server as a DriveStoreModel, so it must exist.
        return new Gson().fromJson(content(find("STORE_DATA")), DriveStoreModel.class);
    }

    private ShadowActivity.IntentForResult confirm() {
        // Clicks upload, accepts the confirm dialog, drains the looper and returns the sign-in
        // intent started for a result, or null if none was started.
        act.findViewById(R.id.upload).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(act).getNextStartedActivityForResult();
    }

    private void await(BooleanSupplier done) throws Exception {
        // Up to 300 rounds, each advancing the main looper 100 ms and sleeping 50 ms of real time,
        // so background Drive calls get about 15 seconds before the final assert fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Backup → confirm → the user picks the account; waits for the "backup done" dialog and the recorded upload. */
    private void backup() throws Exception {
        ShadowActivity.IntentForResult signIn = confirm();
        // Hands back a successful sign-in for the test account as the activity result.
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignIn.signInResult(act, signIn.intent, email));
        // Done only when the last upload is marked successful and the latest dialog has the
        // g_bkDone title.
        await(() -> DriveStoreHelper.isLastUploadSuccess(app) && ShadowAlertDialog.getLatestAlertDialog() != null
                && app.getString(R.string.g_bkDone).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    }

    @Test
    public void backupUploadsBooksAndStoreData() throws Exception {
        // One local book file and one order product; the order becomes a coupon in STORE_DATA.
        local("A", 100);
        DBAdapter db = new DBAdapter(app).open();
        db.addOrderProduct("zpk123", "000");
        db.close();
        backup();
        // The signed-in account is saved and login is set.
        assertEquals(email, CouponHelper.getAccount(app));
        assertTrue(CouponHelper.isLogin(app));
        File folder = find(app.getPackageName());
        assertEquals("application/vnd.google-apps.folder", folder.getMimeType());
        File a = find("ANNOTATION_PREFS_A");
        assertEquals(folder.getId(), a.getParents().get(0));
        // The local update_time, 100, is stored as a string app property.
        assertEquals("100", a.getAppProperties().get("update_time"));
        // The uploaded body is the local preferences file byte for byte.
        assertEquals(new String(Files.readAllBytes(localFile("A").toPath()), "UTF-8"), content(a));
        CouponHistoryData coupon = storeData().getCouponHistoryDataList().get(0);
        // Batch and account are stored encrypted in the coupon.
        assertEquals("zpk123", NewGoogleDriveHelper.decrypt(coupon.getBatch()));
        assertEquals(email, NewGoogleDriveHelper.decrypt(coupon.getUuid()));
        assertEquals(app.getString(R.string.g_goDownload),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void newerServerCopyIsDownloaded_newerLocalOneUploaded() throws Exception {
        // B is newer on the server (200 against 100 locally) and C newer locally (300 against
        // 100).
        String folder = upload(app.getPackageName(), "root", null, null);
        upload("ANNOTATION_PREFS_B", folder, "200", prefs(200));
        upload("ANNOTATION_PREFS_C", folder, "100", prefs(100));
        local("B", 100);
        local("C", 300);
        backup();
        // B's local file is replaced by the server body exactly.
        assertEquals(prefs(200), new String(Files.readAllBytes(localFile("B").toPath()), "UTF-8"));
        File c = find("ANNOTATION_PREFS_C");
        // C's server copy takes the local time and body.
        assertEquals("300", c.getAppProperties().get("update_time"));
        assertEquals(new String(Files.readAllBytes(localFile("C").toPath()), "UTF-8"), content(c));
    }

    @Test
    public void serverCouponsOfTheAccountBecomeOrderProducts() throws Exception {
        String folder = upload(app.getPackageName(), "root", null, null);
        DriveStoreModel model = new DriveStoreModel();
        model.setUpdateTime(1);
        // Three coupons: two for this account and one for another.
        for (String[] c : new String[][]{{email, "zpkNEW"}, {"other@example.com", "zpkOTHER"}, {email, "zpk1501"}}) {
            model.addCouponHistoryData(new CouponHistoryData(NewGoogleDriveHelper.encrypt(c[0]),
                    NewGoogleDriveHelper.encrypt(c[1]), "", "", ""));
        }
        upload("STORE_DATA", folder, null, new Gson().toJson(model));
        backup();
        // STORE_DATA's update time moving away from 1 shows the sync wrote it back.
        await(() -> {
            try {
                return storeData().getUpdateTime() != 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        DBAdapter db = new DBAdapter(app).open();
        // Only zpkNEW becomes an order product; neither the other account's coupon nor zpk1501 is
        // added.
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(db.IsOrderProductExist("zpkNEW", "000"),
                db.IsOrderProductExist("zpkOTHER", "000"), db.IsOrderProductExist("zpk1501", "000")));
        db.close();
        // Writing back keeps all three coupons, the other account's included.
        assertEquals(3, storeData().getCouponHistoryDataList().size());
    }

    @Test
    public void trashedFolderAndStoreDataAreNotUsed() throws Exception {
        // A trashed package folder holding a trashed STORE_DATA with a coupon for this account.
        String trashed = drive.files().create(new File().setName(app.getPackageName()).setTrashed(true)
                .setParents(Collections.singletonList("root")).setMimeType("application/vnd.google-apps.folder")).execute().getId();
        DriveStoreModel model = new DriveStoreModel();
        model.addCouponHistoryData(new CouponHistoryData(NewGoogleDriveHelper.encrypt(email), NewGoogleDriveHelper.encrypt("zpkOLD"), "", "", ""));
        drive.files().create(new File().setName("STORE_DATA").setParents(Collections.singletonList(trashed)).setTrashed(true),
                new ByteArrayContent("application/json", new Gson().toJson(model).getBytes("UTF-8"))).execute();
        local("A", 100);
        backup();
        // After the backup a folder that is not trashed exists and A was uploaded into it.
        File folder = find(app.getPackageName());
        assertNotNull(folder);
        assertEquals(folder.getId(), find("ANNOTATION_PREFS_A").getParents().get(0));
        DBAdapter db = new DBAdapter(app).open();
        // The trashed coupon was not read.
        assertFalse(db.IsOrderProductExist("zpkOLD", "000"));
        db.close();
    }

    @Test
    public void failedDownloadKeepsTheLocalFile() throws Exception {
        String folder = upload(app.getPackageName(), "root", null, null);
        // Keeps the id so its stored body can be removed.
        String b = upload("ANNOTATION_PREFS_B", folder, "200", prefs(200));
        Files.delete(stored(b)); // the server can no longer read the newer copy (500)
        local("B", 100);
        // The local bytes before the backup, compared after.
        byte[] before = Files.readAllBytes(localFile("B").toPath());
        backup();
        assertArrayEquals(before, Files.readAllBytes(localFile("B").toPath()));
    }

    @Test
    public void failedListingRecordsLastUploadFailed() throws Exception {
        Files.write(stored("broken.json"), new byte[0]); // the server fails every listing (500)
        // Set true first so the change to false can be seen.
        DriveStoreHelper.setLastUploadIsSuccess(app, true);
        ShadowActivity.IntentForResult signIn = confirm();
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_OK, GoogleSignIn.signInResult(act, signIn.intent, email));
        // Only the flag is awaited; no finished dialog is expected.
        await(() -> !DriveStoreHelper.isLastUploadSuccess(app));
    }

    @Test
    public void failedSignInRecordsLoginFalse() {
        // Two failures: a cancelled result with no data, and an OK result with an empty intent.
        for (Intent result : new Intent[]{null, new Intent()}) {
            // Login is set true each round so each failure must clear it.
            CouponHelper.setLogin(app, true);
            ShadowActivity.IntentForResult signIn = confirm();
            shadowOf(act).receiveResult(signIn.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            assertFalse(CouponHelper.isLogin(app));
            // The toast text is the literal loginFailProcess.
            assertEquals("loginFailProcess", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void cancelRecordsLastUploadFailed() {
        DriveStoreHelper.setLastUploadIsSuccess(app, true);
        act.findViewById(R.id.upload).performClick();
        // Presses the confirm dialog's negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DriveStoreHelper.isLastUploadSuccess(app));
        // No sign-in is started.
        assertNull(shadowOf(act).getNextStartedActivityForResult());
    }
}
