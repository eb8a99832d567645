/*
 * Keeps app data in step with Google Drive after a Google sign-in. It builds a Drive REST client,
 * finds or creates a Drive folder named after the package, merges a JSON store file and coupon
 * records with the local database, and copies annotation SharedPreferences XML files in both
 * directions. Control runs from signIn or onActivityResult through initializeDriveClient,
 * initData, then syncFile or uploadLatestData, into checkAppFolderExist. From there
 * queryDataInFolder and uploadAnnoBooksAsync start, and the latter chains into
 * downloadAnnoBooksAsync. Network and file work runs on RxJava io threads or single-thread
 * executors, and UI changes are posted to the main thread through the shared progressDialog field.
 */
package tw.org.miroria.standingorder.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.JsonReader;
import android.util.Log;
import android.widget.Toast;

import com.artifex.mupdfdemo.cache.CouponHelper;
import com.artifex.mupdfdemo.cache.DriveStoreHelper;
import com.artifex.mupdfdemo.model.CouponHistoryData;
import com.artifex.mupdfdemo.model.DriveStoreModel;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonWriter;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import tw.org.miroria.standingorder.BaseActivity;
import tw.org.miroria.standingorder.R;
import tw.melveren.yaimm.DBAdapter;

/**
 * Most methods use googleDriveService, which stays null until initializeDriveClient runs, so the
 * public upload and download methods assume sign-in has already finished.
 */
public class NewGoogleDriveHelper {
    /**
     * Its UTF-8 bytes are used directly as the AES key by encrypt and decrypt. AES accepts only
     * 16, 24 or 32 byte keys. Changing this string also makes every value encrypted earlier
     * undecryptable, and callers then fall back to the raw stored text.
     */
    private static final String SECRET_KEY = "YOUR_AES_KEY_16B";
    private final static String TAG = "GoogleDriveHelper";
    /**
     * Supplies the context, the UI thread and startActivityForResult for every operation, so it
     * must stay alive until the Drive chains finish.
     */
    BaseActivity activity;
    /**
     * The package name, used as the name of the Drive folder that holds all uploaded files.
     */
    String parentFileName;
    /**
     * Set by reSignIn so the next initData runs syncFile first. It is cleared only when that
     * listing succeeds.
     */
    private boolean isNeedSync = false;
    /**
     * Set at the start of signIn. initData calls signIn only while this is false, so the first
     * initData triggers sign-in and later calls go straight to syncing.
     */
    private boolean hasLogin = false;

    /**
     * The given dialog is only a starting value: queryDataInFolder replaces the field, and later
     * progress messages go to the replacement.
     */
    public NewGoogleDriveHelper(BaseActivity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        parentFileName = activity.getPackageName();
    }

    /**
     * Reuses the last signed-in account when it already holds both scopes, which skips the account
     * picker. Otherwise it launches the interactive sign-in, whose result arrives through
     * onActivityResult.
     */
    public void signIn() {
        Log.i(TAG, "signIn");
        // This is set before either branch. initializeDriveClient calls initData, which would call
        // signIn again if the flag were still false.
        hasLogin = true;
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(com.google.android.gms.drive.Drive.SCOPE_FILE);
        requiredScopes.add(com.google.android.gms.drive.Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(activity);
        // containsAll means an account that granted only one of the two scopes still goes through
        // the interactive login.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else {
            loginGoogleAccount();
        }
    }

    /**
     * Always shows the sign-in screen and marks a sync as needed. hasLogin is not set here, so the
     * initData reached afterwards passes through signIn once more before syncing.
     */
    public void reSignIn() {
        isNeedSync = true;
        loginGoogleAccount();
    }

    /**
     * Requests the Drive file and app-data scopes plus email and profile. The email is what
     * initializeDriveClient stores as the account used to match coupon owners.
     */
    private void loginGoogleAccount() {
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE),
                                new Scope(DriveScopes.DRIVE_APPDATA))
                        .requestEmail()
                        .requestProfile()
                        .build();

        GoogleSignInClient client = GoogleSignIn.getClient(activity, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        activity.startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Records the account email and the logged-in flag, then builds the Drive REST client and the
     * DriveServiceHelper. googleDriveService must be assigned before initData, because initData
     * does nothing while it is null.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        Log.i(TAG, "001initializeDriveClient");
        CouponHelper.setAccount(activity, signInAccount.getEmail());
        CouponHelper.setLogin(activity, true);
        // The credential carries only the DRIVE_FILE scope. Under that scope Drive lists only
        // files this app created or opened, which limits what every later query can see.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(activity, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(signInAccount.getAccount());
        googleDriveService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                .setApplicationName(activity.getString(R.string.app_name))
                .build();

        mDriveServiceHelper = new DriveServiceHelper(activity, googleDriveService);
        initData();
    }

    /**
     * Picks one of three paths: sign in first, a sync listing followed by upload, or upload
     * directly. With a null client and hasLogin already true, it does nothing.
     */
    public void initData() {
        Log.i(TAG, "initData googleDriveService!=null:" + (googleDriveService != null));
        if (!hasLogin) {
            signIn();
        } else if (googleDriveService != null) {
            if (isNeedSync) {
                syncFile();
            } else {
                uploadLatestData();
            }
        }
    }

    /**
     * Lists the account's files on an io thread, but the listing itself is not used. Success
     * clears isNeedSync, and both success and failure go on to uploadLatestData.
     */
    private void syncFile() {
        Log.i(TAG, "002syncFile");
        Observable.just(googleDriveService)
                .map(googleDrive -> googleDrive.files().list().execute())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fileList -> {
                    isNeedSync = false;
                    uploadLatestData();
                }, e -> {
                    uploadLatestData();
                });
    }

    /**
     * Runs the whole folder check and merge as one Observable. Its single Boolean, or false on
     * error, is stored as the last-upload result through DriveStoreHelper.
     */
    private void uploadLatestData() {
        Log.i(TAG, "003uploadLatestData");
        // subscribeOn(io) makes checkAppFolderExist start on a background thread. The chains
        // inside it switch threads on their own.
        Observable.create(this::checkAppFolderExist)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Boolean success) {
                        DriveStoreHelper.setLastUploadIsSuccess(activity, success);
                    }

                    @Override
                    public void onError(Throwable e) {
                        DriveStoreHelper.setLastUploadIsSuccess(activity, false);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Looks for the package-named folder among files named after the store file, the folder or the
     * database. When it finds the folder it starts the data merge and the annotation upload. When
     * it finds none it creates the folder and calls itself again with the same emitter.
     */
    private void checkAppFolderExist(ObservableEmitter<Boolean> emitter) {
        Log.i(TAG, "004checkAppFolderExist");
        String query = "(name = '" + STORE_NAME + "' or name = '" + parentFileName + "' or name = '" + DB_NAME + "') and trashed = false ";
        // Ordered newest-modified first, so if two folders share the package name, the loop below
        // keeps the more recently modified one.
        Observable.just(googleDriveService)
                .map(googleDrive -> googleDrive.files().list().setQ(query).setOrderBy("modifiedTime desc").setFields("files(id, name, trashed)").execute())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(appList -> {
                    String parentFileId = "";
                    Log.i(TAG, "list size:" + appList.getFiles().size());
                    boolean isFound = false;
                    if (appList.getFiles().size() > 0) {
                        for (File driveFile : appList.getFiles()) {
                            String appName = driveFile.getName();
                            Log.i(TAG, "query app name:" + appName);
                            if (appName.equals(this.parentFileName)) {
                                // The query already excludes trashed files. A null trashed field
                                // is also treated as not trashed here.
                                if (driveFile.getTrashed() == null || !driveFile.getTrashed()) {
                                    isFound = true;//packageName Folder exist or not
                                    parentFileId = driveFile.getId();
                                    break;
                                }
                            }
                        }
                    }
                    // Both calls start together. queryDataInFolder assigns a new progressDialog
                    // synchronously before uploadAnnoBooksAsync starts, so upload progress
                    // messages go to that new dialog.
                    if (isFound) {
                        queryDataInFolder(emitter, parentFileId);
                        uploadAnnoBooksAsync(activity, parentFileId);
                    } else {
                        // After the folder is created, the next query finds it and takes the
                        // isFound branch.
                        createAppFolder(emitter);
                    }
                }, emitter::onError);
    }

    /**
     * Creates a folder under the Drive root with the folder MIME type and requests only its id.
     * The returned id is discarded, because checkAppFolderExist finds the folder again by name.
     */
    private void createAppFolder(ObservableEmitter<Boolean> emitter) {
        Observable.just("")
                .map(item -> {
                    File metadata = new File()
                            .setParents(Collections.singletonList("root"))
                            .setName(this.parentFileName)
                            .setMimeType("application/vnd.google-apps.folder");
                    googleDriveService
                            .files()
                            .create(metadata)
                            .setFields("id")
                            .execute();
                    return 0;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(code -> checkAppFolderExist(emitter), emitter::onError);
    }

    /**
     * Runs uploadAnnoBooks on a one-off background thread. On success it shows the done message,
     * closes the dialog two seconds later and starts downloadAnnoBooksAsync for the same folder.
     * On any exception it shows the failure text and no download is started.
     */
    public void uploadAnnoBooksAsync(Activity activity, String parentFileId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                uploadAnnoBooks(activity, parentFileId);
                activity.runOnUiThread(() -> {
                    progressDialog.setMessage(" " + activity.getString(R.string.uploadDone) + " ");
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                    }, 2000);
                    downloadAnnoBooksAsync(this.activity, parentFileId);
                });
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(() -> {
                    progressDialog.setMessage(activity.getString(R.string.uploadFailed) + " " + e.getMessage());
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                    }, 2000);
                });
            }
        });
        // shutdown lets the already submitted task run to the end and then releases the thread,
        // because no further tasks are accepted.
        executor.shutdown();
    }

    /**
     * Uploads the local annotation preference files to the given Drive folder.
     *
     * @param context
     * @param parentFileId
     * @return number of files uploaded, updated or skipped as not newer
     */
    public int uploadAnnoBooks(Context context, String parentFileId) throws IOException, XmlPullParserException, JSONException, ParserConfigurationException, SAXException {
        // SharedPreferences files are read straight from the app's shared_prefs directory as XML,
        // not through the SharedPreferences API.
        java.io.File dir = new java.io.File(context.getApplicationInfo().dataDir, "shared_prefs");
        if (!dir.exists() || !dir.isDirectory()) {
            Log.w("GoogleDriveHelper", "SharedPreferences directory not found.");
            return 0;
        }

        java.io.File[] prefFiles = dir.listFiles((d, name) -> name.startsWith("ANNOTATION_PREFS_"));
        if (prefFiles == null || prefFiles.length == 0) {
            Log.i("GoogleDriveHelper", "No annotation prefs found to upload.");
            return 0;
        }

        // Used only as the denominator in the progress text, for example "3 / 7".
        int total = prefFiles.length;
        // Counts files that were created, updated or skipped as not newer. Empty files and files
        // whose upload threw IOException are not counted.
        int[] currentCount = {0};

        // One listing of the folder's children feeds both maps. If two Drive files share a name,
        // the one listed later overwrites the earlier one in each map. An IOException here leaves
        // the method, because it sits outside the per-file try.
        FileList fileList = googleDriveService.files().list()
                .setQ("'" + parentFileId + "' in parents and trashed = false")
                .setFields("files(id, name, appProperties)")
                .execute();
        Map<String, Long> updateTimeMap = new HashMap<>();
        Map<String, String> fileIdMap = new HashMap<>();
        for (File file : fileList.getFiles()) {
            String id = file.getId();
            String name = file.getName();

            fileIdMap.put(name, id);

            // 從appProperties讀update_time（需你上傳時有寫入）
            if (file.getAppProperties() != null && file.getAppProperties().containsKey("update_time")) {
                try {
                    long updateTime = Long.parseLong(file.getAppProperties().get("update_time"));
                    updateTimeMap.put(name, updateTime);
                    Log.i("DriveMeta", name + " update_time = " + updateTime);
                } catch (NumberFormatException e) {
                    Log.w("GoogleDriveHelper", "Invalid update_time in appProperties for " + name);
                }
            }
        }
        for (java.io.File prefFile : prefFiles) {
            // Drops the extension, so the Drive name equals the preference name; for example
            // "ANNOTATION_PREFS_12.xml" becomes "ANNOTATION_PREFS_12".
            String fileName = prefFile.getName().replace(".xml", "");
            // Stays 0 when the XML has no ANNOTATION_DATA entry, the JSON has no update_time, or
            // parsing fails.
            long localUpdateTime = 0;

            if (prefFile.exists()) {
                try (FileInputStream fis = new FileInputStream(prefFile)) {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(fis, "UTF-8");

                    int eventType = parser.getEventType();
                    // Walks the preference XML until it reaches the string entry named
                    // ANNOTATION_DATA. That entry's text is a JSON object carrying update_time.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                            String key = parser.getAttributeValue(null, "name");
                            if ("ANNOTATION_DATA".equals(key)) {
                                // nextText returns the element text, which is passed through
                                // Html.fromHtml before being read as JSON.
                                String jsonRaw = Html.fromHtml(parser.nextText(), Html.FROM_HTML_MODE_LEGACY).toString();

                                // ⚠️ 解析 JSON 取 update_time
                                try (JsonReader reader = new JsonReader(new StringReader(jsonRaw))) {
                                    // Expects a top-level JSON object. It stops at the first
                                    // update_time field and skips the values of all earlier
                                    // fields.
                                    reader.beginObject();
                                    while (reader.hasNext()) {
                                        String field = reader.nextName();
                                        if ("update_time".equals(field)) {
                                            localUpdateTime = reader.nextLong();
                                            Log.i("LocalXML", fileName + " update_time = " + localUpdateTime);
                                            break;
                                        } else {
                                            reader.skipValue();
                                        }
                                    }
                                    reader.endObject();
                                }
                                // Only the first ANNOTATION_DATA entry is read, and the rest of
                                // the document is ignored.
                                break;
                            }
                        }
                        eventType = parser.next();
                    }
                } catch (Exception e) {
                    Log.e("GoogleDriveHelper", "Failed to parse local file: " + fileName, e);
                }
            }
            try {
                // Zero-length local files are never uploaded and are not counted in the progress.
                if (prefFile.length() == 0) {
                    Log.w("GoogleDriveHelper", "Skipped empty file: " + fileName);
                    continue;
                } else {
                    java.io.File fileContent = new java.io.File(prefFile.getAbsolutePath());
                    FileContent mediaContent = new FileContent("application/xml", fileContent);

                    if (mediaContent.getLength() == 0) {
                        Log.w("GoogleDriveHelper", "MediaContent is empty for: " + fileName);
                        continue;
                    }

                    File metadata = new File();
                    metadata.setName(fileName);
                    // ✅ 設定上傳的 XML 本地時間為 appProperties
                    Map<String, String> appProps = new HashMap<>();
                    appProps.put("update_time", String.valueOf(localUpdateTime));
                    metadata.setAppProperties(appProps);

                    // 該 XML 檔案線上的update time(不存在則補0)
                    long onlineUpdateTime = updateTimeMap.getOrDefault(fileName, 0L);
                    String fileId = fileIdMap.get(fileName);

                    // A name missing on Drive is always created, whatever its time. An existing
                    // file is replaced only when the local time is strictly larger: local 1700
                    // against online 1700 is skipped, and local 1701 is uploaded.
                    if (fileId == null) {
                        // Parents are set only on create. The update call below leaves the file in
                        // its existing folder.
                        metadata.setParents(Collections.singletonList(parentFileId));
                        File newFile = googleDriveService.files().create(metadata, mediaContent)
                                .setFields("id, appProperties")
                                .execute();
                        Log.i("GoogleDriveHelper", "Uploaded new file: " + fileName + " → " + newFile.getId());
                    } else {
                        Log.i("GoogleDriveHelper", "compare times :" + localUpdateTime + " → " + onlineUpdateTime);
                        if (localUpdateTime > onlineUpdateTime) {
                            File updatedFile = googleDriveService.files().update(fileId, metadata, mediaContent)
                                    .setFields("id, appProperties")
                                    .execute();
                            Log.i("GoogleDriveHelper", "(newer)Updated drive file: " + fileName + " → " + updatedFile.getId());
                        } else {
                            Log.i("GoogleDriveHelper", "Skipped (older): " + fileName);
                        }
                    }
                }
                currentCount[0]++;
                final int count = currentCount[0];

                // The progress text strips the common prefix; for example "ANNOTATION_PREFS_12" is
                // shown as "12".
                activity.runOnUiThread(() -> {
                    progressDialog.setMessage(context.getString(R.string.g_bkingu) + fileName.replace("ANNOTATION_PREFS_", "") + " " + context.getString(R.string.g_bkingc) + " " + count + " / " + total + context.getString(R.string.g_bkingo));
                });

            } catch (IOException e) {
                Log.e("GoogleDriveHelper", "Failed to upload/update " + fileName + e.getMessage(), e);
            }
        }
        return currentCount[0];
    }

    /**
     * Uses its own dialog rather than the shared field. The finally block runs whether or not the
     * download worked, and two seconds later it offers a restart so the replaced preference files
     * are read fresh.
     */
    public void downloadAnnoBooksAsync(Context context, String parentFileId) {
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.g_loading));
        progressDialog.setCancelable(false);
        progressDialog.show();

        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                // The application context is passed so the download does not keep the activity as
                // its context.
                downloadAnnoPrefs(context.getApplicationContext(), parentFileId, progressDialog);
            } finally {
                activity.runOnUiThread(() -> {
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        if (progressDialog.isShowing()) progressDialog.dismiss();
                        new AlertDialog.Builder(activity)
                                .setTitle(context.getString(R.string.g_bkDone))
                                .setMessage(context.getString(R.string.g_goDownload))
                                .setPositiveButton(context.getString(R.string.g_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        restartApp();
                                    }
                                })
                                .setNegativeButton(context.getString(R.string.g_cancel), null)
                                .show();
                    }, 2000);
                });
            }
        });
        executor.shutdown();
    }

    /**
     * Starts a fresh launch of the app's launcher activity, closes all of its activities and task,
     * and ends the process. The new process therefore reads the SharedPreferences XML from disk
     * rather than from in-memory state.
     */
    private void restartApp() {
        Intent intent = activity.getBaseContext().getPackageManager().getLaunchIntentForPackage(
                activity.getBaseContext().getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        activity.finishAffinity();
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.killBackgroundProcesses(activity.getPackageName());
        }
        activity.finishAndRemoveTask();
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Downloads annotation preference files from the folder when Drive holds a newer update_time
     * than the local copy, or when no local copy exists. It writes them over the local XML and
     * then reloads each SharedPreferences. IOException stops the whole pass with a log entry, and
     * any other exception is rethrown as a RuntimeException.
     */
    public void downloadAnnoPrefs(Context context, String folderId, ProgressDialog dialog) {
        java.io.File sharedPrefsDir = new java.io.File(context.getApplicationInfo().dataDir, "shared_prefs");
        if (!sharedPrefsDir.exists()) {
            sharedPrefsDir.mkdirs();
        }

        java.io.File[] localAnnoPrefs = sharedPrefsDir.listFiles((dir, name) -> name.startsWith("ANNOTATION_PREFS_"));
        // Used only to size the progress denominator, together with the number of processed files.
        int localCount = localAnnoPrefs != null ? localAnnoPrefs.length : 0;

        try {
            String query = String.format("'%s' in parents and trashed = false", folderId);
            FileList result = googleDriveService.files().list()
                    .setQ(query)
                    .setFields("files(id, name, size, appProperties)")
                    .execute();

            List<File> driveFiles = result.getFiles();
            int total = driveFiles.size();
            // The maximum counts every child of the folder, including files that are later
            // skipped.
            new Handler(Looper.getMainLooper()).post(() -> dialog.setMax(total));

            int currentCount = 0;
            Map<String, Long> updateTimeMap = new HashMap<>();
            Map<String, String> fileIdMap = new HashMap<>();

            for (File driveFile : driveFiles) {
                String fileName = driveFile.getName();
                if (!fileName.startsWith("ANNOTATION_PREFS_")) continue;

                // A missing size counts as 0, and such files are skipped together with truly empty
                // ones.
                long driveFileSize = driveFile.getSize() != null ? driveFile.getSize() : 0;
                if (driveFileSize == 0) {
                    Log.i("DriveDownload", "Skipped: " + fileName + " (Drive file size is 0)");
                    continue;
                }

                // 取 update_time
                if (driveFile.getAppProperties() != null && driveFile.getAppProperties().containsKey("update_time")) {
                    try {
                        long updateTime = Long.parseLong(driveFile.getAppProperties().get("update_time"));
                        updateTimeMap.put(fileName, updateTime);
                        fileIdMap.put(fileName, driveFile.getId());
                        Log.i("DriveMeta", fileName + " update_time = " + updateTime);
                    } catch (NumberFormatException e) {
                        Log.w("DriveDownload", "Invalid update_time in appProperties for " + fileName);
                    }
                }
            }

            // Iterates in HashMap order, so the order of progress messages is not defined.
            for (String fileName : updateTimeMap.keySet()) {
                long onlineUpdateTime = updateTimeMap.getOrDefault(fileName, 0L);
                String fileId = fileIdMap.get(fileName);

                java.io.File localFile = new java.io.File(sharedPrefsDir, fileName + ".xml");
                boolean shouldDownload = true;

                if (localFile.exists()) {
                    long localUpdateTime = extractUpdateTime(localFile);
                    Log.i("GoogleDriveHelper", "compare times :" + fileName + ":" + localUpdateTime + " → " + onlineUpdateTime);
                    // Local wins ties. For example, local 1700 against online 1700 is skipped,
                    // while a local file with no update_time (0) against online 5 is downloaded.
                    if (localUpdateTime >= onlineUpdateTime) {
                        Log.i("DriveDownload", "Skipped: " + fileName + ".xml" + " (local update_time is newer or same)");
                        shouldDownload = false;
                    }
                }

                if (shouldDownload && fileId != null) {
                    ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
                    // The file is fully buffered in memory before the local file is opened. A
                    // failed download therefore throws before the existing XML is truncated.
                    googleDriveService.files().get(fileId).executeMediaAndDownloadTo(downloaded);
                    try (OutputStream os = new FileOutputStream(localFile)) {
                        downloaded.writeTo(os);
                        Log.i("DriveDownload", "Downloaded: " + fileName + ".xml" + " → " + localFile.getAbsolutePath());
                    }
                    reloadSharedPreferences(context, fileName);
                    context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
                }

                currentCount++;
                final int currentCountFinal = currentCount;
                // Example: with 3 local files, the second processed file shows "2 / 3", and a
                // fifth processed file shows "5 / 5".
                final int totalFinal = Math.max(currentCount, localCount);
                new Handler(Looper.getMainLooper()).post(() -> {
                    dialog.setProgress(currentCountFinal);
                    dialog.setMessage(context.getString(R.string.g_bkingd) + fileName.replace("ANNOTATION_PREFS_", "") + " " + context.getString(R.string.g_bkingc) + " " + currentCountFinal + " / " + totalFinal + context.getString(R.string.g_bkingo));
                });
            }

        } catch (IOException e) {
            Log.e("DriveDownload", "Download failed", e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads update_time from the ANNOTATION_DATA JSON in a local preference XML in the same way
     * uploadAnnoBooks does. It returns 0 for a missing file, a missing entry or any parse failure.
     */
    private long extractUpdateTime(java.io.File localFile) {
        Log.i(TAG, "extractUpdateTime: " + localFile.getName());
        long localUpdateTime = 0;
        if (localFile.exists()) {
            try (FileInputStream fis = new FileInputStream(localFile)) {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(fis, "UTF-8");

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                        String key = parser.getAttributeValue(null, "name");
                        if ("ANNOTATION_DATA".equals(key)) {
                            String jsonRaw = Html.fromHtml(parser.nextText(), Html.FROM_HTML_MODE_LEGACY).toString();

                            // ⚠️ 解析 JSON 取 update_time
                            try (JsonReader reader = new JsonReader(new StringReader(jsonRaw))) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    String field = reader.nextName();
                                    if ("update_time".equals(field)) {
                                        localUpdateTime = reader.nextLong();
                                        Log.i("LocalXML", "update_time = " + localUpdateTime);
                                        break;
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            }
                            break;
                        }
                    }
                    eventType = parser.next();
                }
                Log.i("LocalXML", "成功解析: " + localFile.getName());
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("GoogleDriveHelper", "沒成功解析: " + localFile.getName());
                Log.i("GoogleDriveHelper", "錯誤訊息: " + e.getMessage());
            }
        }
        Log.i("GoogleDriveHelper", "lmt" + "extractUpdateTime: " + localUpdateTime);
        return localUpdateTime;
    }

    /**
     * Downloads a Drive file's content, parses it as a DOM and returns update_time from the first
     * string element named ANNOTATION_DATA. It returns 0 when that element has no text or the
     * field is absent.
     */
    private long extractUpdateTimeFromDriveFile(com.google.api.services.drive.model.File driveFile) throws IOException, ParserConfigurationException, SAXException, JSONException {
        Log.i(TAG, "dmt" + "extractUpdateTime: " + driveFile.getName());
        String fileId = driveFile.getId();
        driveFile.getModifiedTime().toStringRfc3339();
        InputStream inputStream = googleDriveService.files().get(fileId).executeMediaAsInputStream();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Downloaded content is untrusted, so entity references are not expanded
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(inputStream);
        NodeList stringNodes = doc.getElementsByTagName("string");

        for (int j = 0; j < stringNodes.getLength(); j++) {
            Element stringElem = (Element) stringNodes.item(j);
            String name = stringElem.getAttribute("name");

            if ("ANNOTATION_DATA".equals(name)) {
                // Only the element's first child node is read as the JSON text.
                Node contentNode = stringElem.getFirstChild();

                if (contentNode != null) {
                    // 解碼 HTML escape 與格式
                    String htmlEncodedJson = contentNode.getNodeValue().trim();
                    String jsonRaw = Html.fromHtml(htmlEncodedJson, Html.FROM_HTML_MODE_LEGACY).toString();

                    // 使用 JSONObject 解析
                    JSONObject annoJson = new JSONObject(jsonRaw);

                    // 取出 update_time 欄位
                    long updateTime = annoJson.optLong("update_time", 0);
                    Log.i("1DriveXML", "update_time = " + updateTime);
                    return updateTime;
                }
                // An empty ANNOTATION_DATA element ends the search, and the method returns 0.
                break;
            }
        }

        return 0;
    }


    /**
     * Removes the named entry from the SharedPreferences map held in a field named mSharedPrefs,
     * looked up by reflection on the context's own class, and then asks the context for the
     * preferences again. If the field is absent or inaccessible, the exception is only printed and
     * the reload still runs.
     */
    public static SharedPreferences reloadSharedPreferences(Context context, String prefsName) {
        Log.i("reloadSharedPreferences", "reload: " + prefsName);
        // 1. 清空記憶體快取
        try {
            Field field = context.getClass().getDeclaredField("mSharedPrefs");
            field.setAccessible(true);
            Map<String, SharedPreferences> cache = (Map<String, SharedPreferences>) field.get(context);
            if (cache != null) {
                cache.remove(prefsName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 2. 重新載入 SharedPreferences (MODE_MULTI_PROCESS rereads the file when it changed on disk)
        return context.getSharedPreferences(prefsName, Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns the first page_data element of the document, or null when there is none.
     */
    private Node getPageDataNode(Document doc) {
        NodeList list = doc.getElementsByTagName("page_data");
        if (list.getLength() > 0) {
            return list.item(0);
        }
        return null;
    }

    /**
     * Shared by the upload progress, the folder merge and the final message. queryDataInFolder
     * replaces it with a new dialog on each run.
     */
    ProgressDialog progressDialog;
    /**
     * Built together with googleDriveService in initializeDriveClient. It provides the Task-based
     * readFile, getFileMetadata and saveFile calls.
     */
    private DriveServiceHelper mDriveServiceHelper;
    protected static final int REQUEST_CODE_OPEN_ITEM = 1;
    /**
     * Passed with the sign-in intent. The host activity must forward its onActivityResult here for
     * sign-in to finish.
     */
    protected static final int REQUEST_CODE_SIGN_IN = 0;
    private Drive googleDriveService;
    /**
     * Also the local SQLite database name, resolved through getDatabasePath by the methods that
     * copy the database file.
     */
    private String DB_NAME = "YaimmTest";
    private String STORE_NAME = "STORE_DATA";
    private String STORE_NAMER = "STORE_DATAR";
    /**
     * Captured on subscribe and disposed once the merge reports success.
     */
    Disposable checkFileDisposable;

    /**
     * Shows a fresh dialog, then finds the ids of the store file, the second store file and the
     * database file by name. The query matches names across all files the app can see, not only
     * files inside parentFileId. The three ids are handed on to queryDataAndDatabaseInFolder on
     * the main thread.
     */
    private void queryDataInFolder(ObservableEmitter<Boolean> emitter, String parentFileId) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(activity.getApplicationContext().getString(com.artifex.mupdfdemo.R.string.g_loading));
        progressDialog.setCancelable(false);
        activity.runOnUiThread(() -> progressDialog.show());
        String query = "(name = '" + STORE_NAME + "' or name = '" + parentFileName + "' or name = '" + DB_NAME + "') and trashed = false ";
        Observable.just(googleDriveService)
                .map(googleDrive -> googleDrive.files().list().setQ(query).setOrderBy("modifiedTime desc").setFields("files(id, name, trashed)").execute())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(result -> {
                    String storeDataId = "";
                    String storeDataRId = "";
                    String dbId = "";
                    for (File file : result.getFiles()) {
                        Log.i(TAG, "005query app name:" + file.getName());
                        String name = file.getName();
                        // The isEmpty guards keep the first match per name, which is the most
                        // recently modified one because of the ordering.
                        if (name.equals(STORE_NAME) && (file.getTrashed() == null || !file.getTrashed()) && storeDataId.isEmpty()) {
                            storeDataId = file.getId();
                        } else if (name.equals(STORE_NAMER) && (file.getTrashed() == null || !file.getTrashed()) && storeDataRId.isEmpty()) {
                            storeDataRId = file.getId();
                        } else if (name.equals(DB_NAME) && (file.getTrashed() == null || !file.getTrashed()) && dbId.isEmpty()) {
                            Log.i(TAG, "queryDataInFolder " + DB_NAME);
                            dbId = file.getId();
                        } else {
                            Log.i(TAG, "drive file name:" + file.getName());
                        }
                    }
                    // An empty string marks a file that was not found. The order of the list is
                    // store, second store, database.
                    return Arrays.asList(storeDataId, storeDataRId, dbId);
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ids -> queryDataAndDatabaseInFolder(emitter, parentFileId, ids.get(0), ids.get(1), ids.get(2)), emitter::onError);
    }

    /**
     * After checkDataInsideFolder finishes, restores coupon records into the local database.
     * History entries are deduplicated by batch, decrypted, and inserted under "000" when they
     * belong to the signed-in account. Then true is emitted to the upload observer and the dialog
     * text is set to the redeem message.
     */
    private void queryDataAndDatabaseInFolder(ObservableEmitter<Boolean> emitter, String parentFileId, String storeDataId, String storeDataRId, String dbId) {
        Log.i(TAG, "006queryDataAndDatabaseInFolder storeId:" + storeDataId + " dbId:" + dbId);
        checkDataInsideFolder(parentFileId, storeDataId, storeDataRId)
                .map(res -> {
                    Log.i(TAG, "queryDataAndDatabaseInFolder map");
                    DBAdapter dbAdapter = new DBAdapter(activity);
                    dbAdapter.open();
                    List<CouponHistoryData> couponHistoryDataList = DriveStoreHelper.getCouponHistoryDataList(activity);
                    Set<String> uniqueSet = new HashSet<>();
                    List<CouponHistoryData> uniqueDataList = new ArrayList<>();
                    for (CouponHistoryData couponHistoryData : couponHistoryDataList) {
                        // add returns false for a batch already seen, so only the first entry per
                        // batch is kept; for example, batches A, B, A give A, B.
                        if (uniqueSet.add(couponHistoryData.getBatch())) {
                            uniqueDataList.add(couponHistoryData);
                        }
                    }
                    String account = CouponHelper.getAccount(activity);
                    dbAdapter.beginTransaction();  // start a transaction
                    try {
                        for (CouponHistoryData item : uniqueDataList) {
                            String coupon;
                            // If decryption throws, the stored text is used as it is, so both
                            // encrypted and plain entries are handled.
                            try {
                                coupon = decrypt(item.getBatch());
                            } catch (Exception e) {
                                coupon = item.getBatch();
                            }
                            String uuid;
                            try {
                                uuid = decrypt(item.getUuid());
                            } catch (Exception e) {
                                uuid = item.getUuid();
                            }
                            // Entries whose decrypted owner differs from the stored account email
                            // are left out.
                            if (uuid.equals(account)) {
                                if (!dbAdapter.IsOrderProductExist(coupon, "000") && !EXCLUDED_GBDS.contains(coupon)) {
                                    dbAdapter.addOrderProduct(coupon, "000");
                                }
                            }
                        }
                        dbAdapter.setTransactionSuccessful();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dbAdapter.endTransaction();
                        dbAdapter.close();
                    }
                    couponHistoryDataList.clear();
                    uniqueDataList.clear();
                    return res;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(disposable -> checkFileDisposable = disposable)
                .doFinally(() -> {
                    progressDialog.setMessage(activity.getString(R.string.bkRedeem));
                })
                .subscribe(uploaded -> {
                    Log.i(TAG, "queryDataAndDatabaseInFolder onComplete");
                    emitter.onNext(true);
                    emitter.onComplete();
                    checkFileDisposable.dispose();
                }, emitter::onError);
    }

    /**
     * Runs on an io thread and returns a single result. With no store file on Drive it uploads the
     * local model as a new file, folds local database products into the coupon history, merges,
     * saves and uploads again. Otherwise it reads the Drive copy, merges it into local data and
     * uploads the result.
     */
    private Observable<Object> checkDataInsideFolder(String parentFileId, String storeDataId, String storeDataRId) {
        return Observable.fromCallable(() -> {
            Log.i(TAG, "checkDataInsideFolder isEmpty:" + storeDataId.isEmpty());

            if (storeDataId.isEmpty()) {
                // The same fixed temp path is used by updateLocalDataToDrive. FileWriter truncates
                // it on each write.
                String realFilePath = "/data/data/tw.org.miroria.standingorder/temp";
                java.io.File realFile = new java.io.File(realFilePath);
                if (!realFile.exists()) {
                    boolean isCreateFile = realFile.createNewFile();
                    Log.i(TAG, "0080 createNewFile: " + isCreateFile);
                }
                try (FileWriter writer = new FileWriter(realFile);
                     JsonWriter jsonWriter = new JsonWriter(writer)) {
                    jsonWriter.setIndent("  ");
                    Gson gson = new Gson();
                    DriveStoreModel driveStoreModel = DriveStoreHelper.getDriveStoreModel(activity);
                    TypeAdapter<DriveStoreModel> adapter = gson.getAdapter(DriveStoreModel.class);
                    adapter.write(jsonWriter, driveStoreModel);
                    jsonWriter.flush();
                    File fileMetaData = new File();
                    fileMetaData.setName(STORE_NAME);
                    fileMetaData.setParents(Collections.singletonList(parentFileId));
                    FileContent mediaContent = new FileContent("application/json", realFile);
                    File file = googleDriveService.files().create(fileMetaData, mediaContent).setFields("id").execute();
                    Log.i(TAG, "新檔案建立完成 id=" + file.getId());

                    Gson gsonBuilder = new GsonBuilder().disableHtmlEscaping().create();
                    DriveStoreModel storeModel;
                    try {
                        // Parsing "{}" yields a model with default fields, which
                        // checkModifyDateAndMerge then fills from local data.
                        storeModel = gsonBuilder.fromJson("{}", DriveStoreModel.class);
                    } catch (JsonSyntaxException e) {
                        storeModel = new DriveStoreModel();
                    }
                    DBAdapter dbAdapter = new DBAdapter(activity);
                    dbAdapter.open();
                    // Distinct products sorted in reverse string order; for example, ["b", "a",
                    // "b"] becomes ["b", "a"].
                    List<String> result = dbAdapter.getOrderProduct("000")
                            .stream()
                            .distinct()
                            .sorted(Comparator.reverseOrder())
                            .collect(Collectors.toList());
                    dbAdapter.close();
                    // The account and each product id are encrypted before being stored in the
                    // coupon history. Because encryption is deterministic, the same product always
                    // gives the same batch string.
                    String userName = encrypt(CouponHelper.getAccount(activity));
                    for (String gbd : result) {
                        gbd = encrypt(gbd);
                        String uuid = userName;
                        String batch = gbd;
                        String redeemDate = "";
                        String redeemName = "";
                        String redeemCode = "";
                        CouponHistoryData couponHistoryData = new CouponHistoryData(uuid, batch, redeemDate, redeemName, redeemCode);
                        DriveStoreHelper.saveCouponHistory(activity, couponHistoryData);
                    }
                    storeModel = DriveStoreHelper.checkModifyDateAndMerge(activity, storeModel);
                    storeModel.setUpdateTime(Calendar.getInstance().getTimeInMillis());
                    DriveStoreHelper.setDriveStoreModel(activity, storeModel);

                    String driveJson = gsonBuilder.toJson(storeModel);
                    Observable<Object> data = Observable.create(emitter -> updateLocalDataToDrive(emitter, file.getId(), STORE_NAME, driveJson, parentFileId));
                    // Blocks this io thread until updateLocalDataToDrive emits, either a status
                    // string or false.
                    return data.blockingFirst();
                } catch (IOException e) {
                    Log.e(TAG, "checkDataInsideFolder IOException: " + e.getMessage(), e);
                    return false;
                }
            } else {
                // blockingFirst returns with the first emitted value, which comes from
                // mergeDriveToLocalData. The upload that follows runs on its own executor after
                // this method has already returned.
                return Observable.create(emitter ->
                        mDriveServiceHelper.readFile(storeDataId)
                                .addOnSuccessListener(nameAndContent -> {
                                    Log.i(TAG, "008readFile storeDataId " + nameAndContent.first);
                                    mergeDriveToLocalData(emitter, storeDataId, nameAndContent.first, nameAndContent.second);
                                    updateLocalDataToDrive(emitter, storeDataId, nameAndContent.first, nameAndContent.second, parentFileId);
                                })
                                .addOnFailureListener(exception -> {
                                    emitter.onNext(false);
                                    emitter.onComplete();
                                }))
                        .blockingFirst();
            }
        });
    }

    /**
     * When the database file is missing on Drive, uploads the local database file into the folder
     * and emits true, or false on IOException.
     */
    private Observable<Boolean> checkDBInsideFolder(String parentFileId, String dbId) {
        return Observable.create(emitter -> {
            if (dbId.isEmpty()) {
                Log.i(TAG, "checkDBInsideFolder isEmpty");
                try {
                    String realFilePath = activity.getDatabasePath(DB_NAME).getPath();
                    java.io.File realFile = new java.io.File(realFilePath);
                    File fileMetaData = new File();
                    fileMetaData.setName(DB_NAME);
                    fileMetaData.setParents(Collections.singletonList(parentFileId));
                    FileContent mediaContent = new FileContent("text/plain", realFile);
                    googleDriveService
                            .files()
                            .create(fileMetaData, mediaContent)
                            .setFields("id")
                            .execute();
                    emitter.onNext(true);
                    emitter.onComplete();
                } catch (IOException e) {
                    emitter.onNext(false);
                    emitter.onComplete();
                }
            } else {
                Log.i(TAG, "checkDBInsideFolder is not Empty");
                DriveStoreHelper.isLastUploadSuccess(activity);
            }
        });
    }

    /**
     * Downloads the Drive database file fully into memory, then overwrites the local database file
     * and syncs it to disk. It emits true, or false on any error. Because of the buffering, a
     * failed download leaves the local file untouched.
     */
    private void updateLocalDB(ObservableEmitter<Boolean> emitter, String fileId) {
        Log.i(TAG, "007updateLocalDB");
        Observable.just(googleDriveService.files())
                .map(files -> {
                    InputStream is = files.get(fileId).executeMediaAsInputStream();
                    String realFilePath = activity.getDatabasePath(DB_NAME).getPath();
                    java.io.File file = new java.io.File(realFilePath);
                    ByteArrayOutputStream downloaded = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int len;
                    // 循環寫元從抓取的資料串流讀取資料
                    while ((len = is.read(buffer)) != -1) {
                        downloaded.write(buffer, 0, len);
                    }
                    FileOutputStream fos = new FileOutputStream(file);
                    downloaded.writeTo(fos);
                    fos.flush();
                    // getFD().sync() forces the written bytes onto storage before the stream is
                    // closed.
                    fos.getFD().sync();
                    fos.close();
                    is.close();
                    Log.i(TAG, "updateLocalDB success");
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    emitter.onNext(res);
                    emitter.onComplete();
                }, throwable -> {
                    emitter.onNext(false);
                    emitter.onComplete();
                });
    }

    /**
     * Uploads the local database file to the given Drive id through DriveServiceHelper when the
     * file is non-empty. It emits true after the upload, or false on any exception.
     */
    private void updateDriveDB(ObservableEmitter<Boolean> emitter, String fileId) {
        Log.i(TAG, "updateDriveDB");
        String dbPath = activity.getDatabasePath(DB_NAME).getPath();
        try {
            // 檢查檔案是否成功寫入
            java.io.File file = new java.io.File(dbPath);
            if (!file.exists() || file.length() == 0) {
                return;
            } else if (!(file.exists() && file.length() != 0)) {
                Log.e("Upload", "檔案不存在或是空的");
            } else {
                long localLastModified = file.lastModified();
                long driveLastModified = mDriveServiceHelper.getFileMetadata(fileId).getModifiedTime().getValue();
                Log.i(TAG, "Local DB modified: " + localLastModified);
                Log.i(TAG, "Drive DB modified: " + driveLastModified);
                byte[] fileBytes = Files.readAllBytes(Paths.get(dbPath));
                if (fileBytes != null && fileBytes.length > 0) {
                    // 資料有效，繼續上傳
                    Log.i(TAG, "準備上傳檔案大小: " + fileBytes.length);
                    FileContent mediaContent = new FileContent("application/octet-stream", file);
                    mDriveServiceHelper.saveFile(fileId, DB_NAME, mediaContent);
                    Log.i(TAG, "Drive DB updated with local DB");
                } else {
                    // 資料無效，不進行上傳
                    Log.e("GoogleDriveHelper", "檔案較舊，不上傳");
                }
                emitter.onNext(true);
                emitter.onComplete();
            }

        } catch (Exception e) {
            Log.i(TAG, "updateDriveDB IOException");
            e.printStackTrace();
            emitter.onNext(false);
            emitter.onComplete();
        }
    }

    /**
     * Parses the Drive store JSON into a model, falling back to an empty model on a syntax error.
     * It adds the local database's "000" products to the coupon history as encrypted entries,
     * merges with local data, stamps the current time and saves the model locally. It emits true
     * on success and false on any exception.
     */
    private void mergeDriveToLocalData(ObservableEmitter<Object> emitter, String fileId, String fileName, String driveJson) {
        Log.i(TAG, "mergeDriveToLocalData");
        try {
            Gson gsonBuilder = new GsonBuilder().disableHtmlEscaping().create();
            Log.i(TAG, "01mergeDriveToLocalData");
            DriveStoreModel storeModel;
            try {
                storeModel = gsonBuilder.fromJson(driveJson, DriveStoreModel.class);
            } catch (JsonSyntaxException e) {
                storeModel = new DriveStoreModel();
            }

            Log.i(TAG, "02mergeDriveToLocalData");
            DBAdapter dbAdapter = new DBAdapter(activity);
            dbAdapter.open();
            List<String> result = dbAdapter.getOrderProduct("000")
                    .stream()
                    .distinct()
                    .sorted(Comparator.reverseOrder())
                    .collect(Collectors.toList());
            dbAdapter.close();
            String userName = encrypt(CouponHelper.getAccount(activity));
            for (String gbd : result) {
                gbd = encrypt(gbd);
                String uuid = userName;
                String batch = gbd;
                String redeemDate = "";
                String redeemName = "";
                String redeemCode = "";
                CouponHistoryData couponHistoryData = new CouponHistoryData(uuid, batch, redeemDate, redeemName, redeemCode);
                DriveStoreHelper.saveCouponHistory(activity, couponHistoryData);
            }
            Log.i(TAG, "00saveCouponHistory");
            // checkModifyDateAndMerge combines the parsed Drive model with local state, and its
            // result is what gets saved and later uploaded.
            storeModel = DriveStoreHelper.checkModifyDateAndMerge(activity, storeModel);
            storeModel.setUpdateTime(Calendar.getInstance().getTimeInMillis());
            Log.i(TAG, "01setDriveStoreModel");
            DriveStoreHelper.setDriveStoreModel(activity, storeModel);
            Log.i(TAG, "02setDriveStoreModel");

            emitter.onNext(true);
            emitter.onComplete();

        } catch (Exception e) {
            Log.e("GoogleDriveHelper", "mergeDriveToLocalData failed: " + e.getMessage(), e);
            emitter.onNext(false);
            emitter.onComplete();
        }
    }

    /**
     * On a one-off thread, serializes the currently saved local model into the temp file and
     * uploads it. It creates a new store file when fileId is null or empty, otherwise it replaces
     * that file's content. It emits a status string on success, or false on failure.
     */
    private void updateLocalDataToDrive(ObservableEmitter<Object> emitter, String fileId, String fileName, String driveJson, String parentFileId) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            String realFilePath = "/data/data/tw.org.miroria.standingorder/temp";
            java.io.File realFile = new java.io.File(realFilePath);

            if (!realFile.exists()) {
                try {
                    boolean isCreateFile = realFile.createNewFile();
                    Log.i(TAG, "0080 createNewFile: " + isCreateFile);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to create temp file", e);
                    emitter.onNext(false);
                    emitter.onComplete();
                    return;
                }
            }
            try (FileWriter writer = new FileWriter(realFile);
                 JsonWriter jsonWriter = new JsonWriter(writer)) {
                jsonWriter.setIndent("  ");
                Gson gson = new Gson();
                DriveStoreModel driveStoreModel = DriveStoreHelper.getDriveStoreModel(activity);
                TypeAdapter<DriveStoreModel> adapter = gson.getAdapter(DriveStoreModel.class);
                adapter.write(jsonWriter, driveStoreModel);
                jsonWriter.flush();
                File fileMetaData = new File();
                fileMetaData.setName(STORE_NAME);
                fileMetaData.setParents(Collections.singletonList(parentFileId));
                FileContent mediaContent = new FileContent("application/json", realFile);
                File newDriveFile;
                if (fileId == null || fileId.isEmpty()) {
                    newDriveFile = googleDriveService.files().create(fileMetaData, mediaContent)
                            .setFields("id, modifiedTime")
                            .execute();

                    Log.i(TAG, "Created new file id: " + newDriveFile.getId());
                    emitter.onNext("Created new file id: " + newDriveFile.getId());
                } else {
                    // Null metadata keeps the file's name and parents, and only the content is
                    // replaced.
                    newDriveFile = googleDriveService.files().update(fileId, null, mediaContent)
                            .setFields("id, modifiedTime")
                            .execute();
                    Log.i(TAG, "Updated file id: " + newDriveFile.getId());
                    emitter.onNext("Updated file id: " + newDriveFile.getId());
                }

                emitter.onComplete();
            } catch (IOException e) {
                Log.e(TAG, "updateLocalDataToDrive IOException: " + e.getMessage(), e);
                emitter.onNext(false);
                emitter.onComplete();
            }
        });
        executor.shutdown();
    }

    /**
     * AES in ECB mode with PKCS5 padding, encoded as standard Base64. The same input always gives
     * the same output; for example, an 11-byte input pads to one 16-byte block and encodes to 24
     * characters.
     */
    public static String encrypt(String input) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptedBytes = cipher.doFinal(input.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(encryptedBytes);
    }

    /**
     * Reverses encrypt. It throws on text that is not valid Base64 or does not decrypt with valid
     * padding, and callers use that exception to fall back to the raw text.
     */
    public static String decrypt(String encrypted) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes("UTF-8"), "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decryptedBytes = cipher.doFinal(Base64.getDecoder().decode(encrypted));
        return new String(decryptedBytes, "UTF-8");
    }

    /**
     * Shows a toast and clears the stored login flag, leaving the Drive client as it was.
     */
    private void loginFailProcess() {
        Log.i(TAG, "loginFailProcess");
        Toast.makeText(activity, "loginFailProcess", Toast.LENGTH_LONG).show();
        CouponHelper.setLogin(activity, false);
    }

    /**
     * Coupon ids that are never inserted into the local database during the restore in
     * queryDataAndDatabaseInFolder. Set.of rejects duplicate entries, so adding one twice fails
     * when the class initializes.
     */
    private static final Set<String> EXCLUDED_GBDS = Set.of("zpk01200166",
            "zpk60016003", "zpk800_01", "zpk800_0201", "zpk800_0202", "zpk800_0203", "zpk800_0204",
            "zpk800_03", "zpk800_04", "zpk800_05", "zpk800_0708",
            "zpkEXC57", "zpk40134110", "zpk5068S1S2S3",
            "zpk1501", "zpk2371", "zpk2371C01_10", "zpk22262237");

    /**
     * Only REQUEST_CODE_SIGN_IN is handled. A non-OK result, or an account task that did not
     * succeed, marks the login as failed. Otherwise the Drive client is built and syncing starts.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode != Activity.RESULT_OK) {
                    // Sign-in may fail or be cancelled by the user.
                    loginFailProcess();
                    break;
                }

                // getSignedInAccountFromIntent returns a Task that has already completed, so
                // isSuccessful can be checked without waiting.
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (getAccountTask.isSuccessful()) {
                    initializeDriveClient(getAccountTask.getResult());
                } else {
                    loginFailProcess();
                }
                break;
        }
    }

    /**
     * Reads the whole file into memory in 4096-byte chunks and returns it as a string decoded with
     * the platform default charset.
     */
    public String read(java.io.File file) throws IOException {
        byte[] buffer = new byte[4096];

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = new FileInputStream(file);

            int n;
            while ((n = in.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }

            return baos.toString();
        } finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException ignored) {
                }
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
